package de.evnoto.tsdeos;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Medien-Steuerung: die Web-Ebene meldet den Wiedergabe-Stand an den Medien-Dienst,
 * der ihn als Benachrichtigung und Media-Session zeigt; dessen Knoepfe werden hier
 * an die Web-Ebene zurueckgereicht.
 */
@CapacitorPlugin(name = "TsdeMedia")
public class TsdeMediaPlugin extends Plugin {

  // Zuletzt geladene Instanz: ueber sie erreichen die Befehle des Dienstes die Web-Ebene.
  private static TsdeMediaPlugin self;
  /**
   * Work posted here runs on the main thread, where the permission request and the service start
   * happen.
   */
  private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
  private boolean asked;

  @Override
  public void load() {
    // Each load overwrites the previous instance, so fire() always reaches the latest bridge.
    self = this;
  }

  @PluginMethod
  public void update(PluginCall call) {
    TsdeMediaService.title = call.getString("title", "");
    TsdeMediaService.artist = call.getString("artist", "");
    TsdeMediaService.album = call.getString("album", "");
    // Boolean.TRUE.equals turns a null into false.
    TsdeMediaService.playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
    // -1 marks an unknown duration; the service shows duration and seeking only when it is above
    // 0.
    TsdeMediaService.dur = call.getDouble("duration", -1.0);
    TsdeMediaService.pos = call.getDouble("position", 0.0);
    TsdeMediaService.rate = call.getDouble("rate", 1.0);
    // Art changes only when the key is present; without it the previous image stays.
    if (call.getData().has("art")) { // data-URL: Base64-Teil nach dem Komma
      String url = call.getString("art", "");
      // Cleared first, so an undecodable or comma-less URL removes the old image.
      TsdeMediaService.art = null;
      int comma = url == null ? -1 : url.indexOf(',');
      if (comma > 0) {
        try {
          byte[] bytes = android.util.Base64.decode(url.substring(comma + 1), android.util.Base64.DEFAULT);
          TsdeMediaService.art = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignored) {
        }
      }
    }
    // Laufender Dienst wird aufgefrischt, sonst als Vordergrund-Dienst gestartet.
    MAIN.post(() -> {
      // The POST_NOTIFICATIONS runtime permission exists only from API 33.
      if (!asked && android.os.Build.VERSION.SDK_INT >= 33) {
        if (getContext().checkSelfPermission("android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
          asked = true; // nur einmal je Plugin-Instanz fragen
          try {
            getActivity().requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 9917);
          } catch (Exception ignored) {
          }
        }
      }
      TsdeMediaService dienst = TsdeMediaService.instance;
      if (dienst != null) {
        dienst.refresh();
      } else {
        try {
          android.content.Intent start = new android.content.Intent(getContext(), TsdeMediaService.class);
          // From API 26 the service must call startForeground soon after this; onStartCommand does
          // that through refresh().
          if (android.os.Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(start);
          else getContext().startService(start);
        } catch (Exception ignored) { // Start verweigert -> beim naechsten update erneut
        }
      }
    });
    // Resolves before the posted work runs, so the caller never learns whether the service
    // started.
    call.resolve();
  }

  @PluginMethod
  public void clear(PluginCall call) {
    MAIN.post(() -> {
      TsdeMediaService dienst = TsdeMediaService.instance;
      if (dienst != null) {
        dienst.stop();
      }
    });
    call.resolve();
  }

  /** Reicht eine Aktion ("play", "pause", "nexttrack", "previoustrack", "seekto") an die Web-Ebene. */
  static void fire(String aktion, double position) {
    TsdeMediaPlugin plugin = self;
    if (plugin == null || plugin.getBridge() == null) return; // keine Bridge -> nichts zu melden
    // The name is quoted into JavaScript, so only lowercase letters pass. position is appended as
    // a double, e.g. 90.5 gives ('seekto',90.5).
    if (!aktion.matches("[a-z]+")) return; // nur reine Aktions-Namen ins JavaScript
    android.webkit.WebView web = plugin.getBridge().getWebView();
    // evaluateJavascript has to run on the WebView's thread, hence web.post.
    web.post(() -> web.evaluateJavascript("window.tsdeMediaAction&&window.tsdeMediaAction('" + aktion + "'," + position + ")", null));
  }
}
