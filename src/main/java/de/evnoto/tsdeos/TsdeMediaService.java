/*
 * A foreground service that mirrors the playback state reported by the web layer as a media
 * notification plus media session, and forwards that session's and notification's buttons back
 * through TsdeMediaPlugin.fire. The plugin's update() writes the static fields below and then
 * either calls refresh() on the running instance or starts the service, whose onStartCommand also
 * ends in refresh(). refresh() rebuilds metadata, playback state and notification from those
 * fields on every call, and takes or drops a partial wakelock depending on playing. stop() and
 * onDestroy() release the wakelock; onDestroy() clears instance so the next update starts a fresh
 * service.
 */
package de.evnoto.tsdeos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Vordergrund-Dienst fuer die Wiedergabe: zeigt den gemeldeten Stand als Media-Benachrichtigung
 * mit Media-Session, reicht deren Knoepfe an die Web-Ebene weiter und haelt waehrend der
 * Wiedergabe die CPU per Wakelock wach.
 */
public class TsdeMediaService extends Service {

  /**
   * Channel id used both when the channel is created on API 26+ and when the notification builder
   * is made there.
   */
  static final String CH = "tsde-media";
  /**
   * The same id serves startForeground and the plain notify fallback, so the fallback replaces the
   * same notification.
   */
  static final int ID = 4711;

  // Der Dienst zeigt nur, was ihm ueber TsdeMediaPlugin.update() gemeldet wurde.
  static volatile TsdeMediaService instance; // TsdeMediaPlugin findet den laufenden Dienst hier
  /**
   * Shared with TsdeMediaPlugin.update(), which writes them before refresh() reads them; they
   * outlive any service instance.
   */
  static String title = "", artist = "", album = "";
  static boolean playing = false;
  /**
   * dur is in seconds, and -1 (or any value up to 0) marks an unknown length: refresh() then omits
   * duration metadata and the seek action, and reports the position as unknown.
   */
  static double dur = -1, pos = 0, rate = 1;
  static Bitmap art;

  private MediaSession session;
  private PowerManager.WakeLock wake;

  @Override
  public void onCreate() {
    super.onCreate();
    // Set first so the plugin refreshes this instance instead of starting another.
    instance = this;
    if (android.os.Build.VERSION.SDK_INT >= 26) {
      NotificationChannel kanal = new NotificationChannel(CH, "Wiedergabe",
          NotificationManager.IMPORTANCE_LOW);
      kanal.setShowBadge(false);
      getSystemService(NotificationManager.class).createNotificationChannel(kanal);
    }
    session = new MediaSession(this, "TSDE");
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { TsdeMediaPlugin.fire("play", 0); }
      @Override public void onPause() { TsdeMediaPlugin.fire("pause", 0); }
      @Override public void onSkipToNext() { TsdeMediaPlugin.fire("nexttrack", 0); }
      @Override public void onSkipToPrevious() { TsdeMediaPlugin.fire("previoustrack", 0); }
      // Session positions arrive in milliseconds and the web layer gets seconds, e.g. 90500 ms
      // becomes 90.5.
      @Override public void onSeekTo(long posMs) { TsdeMediaPlugin.fire("seekto", posMs / 1000.0); }
    });
    session.setActive(true);
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tsde:media");
    // Not reference-counted, so the acquire repeated in each refresh() needs no matching releases
    // and a single release() frees it.
    wake.setReferenceCounted(false);
  }

  @Override
  public int onStartCommand(android.content.Intent intent, int flags, int startId) {
    String aktion = intent == null ? null : intent.getAction(); // Knopf der Benachrichtigung
    // Notification buttons start this service with action "tsde.<name>"; substring(5) strips the
    // prefix, e.g. "tsde.nexttrack" becomes "nexttrack".
    if (aktion != null && aktion.startsWith("tsde.")) TsdeMediaPlugin.fire(aktion.substring(5), 0);
    refresh(); // jeder Start frischt die Benachrichtigung auf
    // A killed service is not recreated by the system; the next update() from the plugin starts it
    // again.
    return START_NOT_STICKY;
  }

  /**
   * The distinct request codes passed in through act() keep the button intents apart next to their
   * differing actions.
   */
  private PendingIntent actionIntent(String aktion, int code) {
    android.content.Intent intent = new android.content.Intent(this, TsdeMediaService.class).setAction("tsde." + aktion);
    return PendingIntent.getService(this, code, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification.Action act(int icon, String label, String aktion, int code) {
    return new Notification.Action.Builder(
        android.graphics.drawable.Icon.createWithResource(this, icon), label,
        actionIntent(aktion, code)).build();
  }

  @SuppressWarnings("deprecation")
  void refresh() {
    MediaMetadata.Builder meta = new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
    // Seconds to milliseconds, e.g. 215.4 becomes 215400.
    if (dur > 0) meta.putLong(MediaMetadata.METADATA_KEY_DURATION, (long) (dur * 1000));
    if (art != null) meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
    session.setMetadata(meta.build());

    long aktionen = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
        | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
    if (dur > 0) aktionen |= PlaybackState.ACTION_SEEK_TO;
    // The position is reported only with a known duration, and the speed is 0 while paused so the
    // system does not advance the position.
    session.setPlaybackState(new PlaybackState.Builder().setActions(aktionen)
        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
            dur > 0 ? (long) (pos * 1000) : PlaybackState.PLAYBACK_POSITION_UNKNOWN,
            playing ? (float) rate : 0f)
        .build());

    Notification.Builder note = android.os.Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CH) : new Notification.Builder(this);
    // The compact view indices 0, 1 and 2 refer to the three actions in the order added: previous,
    // play or pause, next.
    note.setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(title).setContentText(artist)
        .setOngoing(playing) // nur waehrend der Wiedergabe nicht wegwischbar
        .setShowWhen(false)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setStyle(new Notification.MediaStyle()
            .setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
        .addAction(act(android.R.drawable.ic_media_previous, "Zurück", "previoustrack", 1))
        .addAction(playing ? act(android.R.drawable.ic_media_pause, "Pause", "pause", 2)
            : act(android.R.drawable.ic_media_play, "Wiedergabe", "play", 3))
        .addAction(act(android.R.drawable.ic_media_next, "Weiter", "nexttrack", 4));
    if (art != null) note.setLargeIcon(art);
    // Can be null when the package has no launcher activity; then tapping the notification does
    // nothing.
    android.content.Intent tap = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (tap != null) note.setContentIntent(PendingIntent.getActivity(this, 0, tap,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    Notification n = note.build();
    try {
      if (android.os.Build.VERSION.SDK_INT >= 29) {
        // From API 29 the media-playback service type is passed along with the notification.
        startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      } else {
        startForeground(ID, n);
      }
    } catch (Exception verweigert) {
      try { // Vordergrund verweigert -> Benachrichtigung wenigstens anzeigen
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID, n);
      } catch (Exception ignored) {
      }
    }
    // The 6-hour timeout is 21,600,000 ms, and each refresh while playing restarts it, so long
    // sessions stay covered as long as updates keep coming.
    try { // Wakelock fuer hoechstens 6 Stunden, bei jedem refresh neu gesetzt
      if (playing) wake.acquire(6 * 60 * 60 * 1000L);
      else if (wake.isHeld()) wake.release();
    } catch (Exception ignored) {
    }
  }

  /**
   * Called on the main thread by the plugin's clear() and from onTaskRemoved; it does not clear
   * instance, which waits for onDestroy.
   */
  void stop() {
    try {
      if (wake.isHeld()) wake.release();
    } catch (Exception ignored) {
    }
    // true also removes the notification.
    stopForeground(true);
    stopSelf();
  }

  @Override
  public void onTaskRemoved(android.content.Intent rootIntent) {
    stop(); // App weggewischt -> Dienst beenden
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    instance = null;
    try {
      if (wake.isHeld()) wake.release();
    } catch (Exception ignored) {
    }
    // Releasing the session removes it from the system's media controls.
    if (session != null) session.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(android.content.Intent intent) {
    // The service is only started, never bound.
    return null;
  }
}
