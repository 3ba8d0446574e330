/*
 * Robolectric tests of the media notification path. A TsdeMedia update from the page asks for
 * TsdeMediaService, and the test starts that service the way the phone would. It then checks the
 * foreground notification, the refresh of a running service, the stop on clear, and that buttons
 * on the notification and on the lock screen come back to the page as tsdeMediaAction scripts.
 * startAsked joins the two halves by reading the start intent that the application recorded.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

  /** Das Telefon startet den Dienst, den die App angefordert hat. */
  private static ServiceController<TsdeMediaService> startAsked(Page page) {
    // Idling first makes sure the start request posted by the update has been made before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent asked = shadowOf(page.act().getApplication()).getNextStartedService();
    assertEquals(TsdeMediaService.class.getName(), asked.getComponent().getClassName());
    // The recorded intent is reused, so the service gets exactly what the app sent. startId 1
    // marks the first start.
    return Robolectric.buildService(TsdeMediaService.class, asked).create().startCommand(0, 1);
  }

  @Test
  public void updateShowsThePlaybackAndClearStopsTheService() throws Exception {
    Page page = Page.open();
    page.ok("TsdeMedia", "update", new JSONObject().put("title", "Nachtflug").put("artist", "Radio Eins")
        .put("playing", true).put("duration", 215.4).put("position", 12));
    ServiceController<TsdeMediaService> svc = startAsked(page);
    TsdeMediaService s = svc.get();
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals(TsdeMediaService.ID, shadowOf(s).getLastForegroundNotificationId());
    assertEquals("Nachtflug", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Radio Eins", n.extras.getString(Notification.EXTRA_TEXT));
    // Action 1 is the play/pause button. Its title follows playing: Pause while playing,
    // Wiedergabe when stopped, as the second update shows. Only the playing state sets the ongoing
    // flag.
    assertEquals("Pause", n.actions[1].title.toString());
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));

    // Laeuft der Dienst, wird er nur aufgefrischt.
    page.ok("TsdeMedia", "update", new JSONObject().put("title", "Nachtflug").put("playing", false));
    shadowOf(Looper.getMainLooper()).idle();
    // No new start request is made; the running service only refreshes its foreground
    // notification, which is read again below.
    assertNull(shadowOf(page.act().getApplication()).getNextStartedService());
    n = shadowOf(s).getLastForegroundNotification();
    assertEquals("Wiedergabe", n.actions[1].title.toString());
    assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);

    page.ok("TsdeMedia", "clear", null);
    shadowOf(Looper.getMainLooper()).idle();
    // clear makes the service stop itself and leave the foreground. After destroy, the static
    // instance is null again.
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertTrue(shadowOf(s).isForegroundStopped());
    svc.destroy();
    assertNull(TsdeMediaService.instance);
  }

  @Test
  public void mediaButtonsReachThePage() throws Exception {
    Page page = Page.open();
    page.ok("TsdeMedia", "update", new JSONObject().put("title", "Nachtflug").put("playing", true));
    ServiceController<TsdeMediaService> svc = startAsked(page);
    // Knopf der Benachrichtigung: das Telefon schickt dessen Intent an den Dienst.
    Notification n = shadowOf(svc.get()).getLastForegroundNotification();
    assertEquals("Pause", n.actions[1].title.toString());
    // The button's saved pending intent is delivered as a second start command, as a tap would do.
    // The page then gets the pause action with position 0.0.
    svc.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
    page.script("window.tsdeMediaAction&&window.tsdeMediaAction('pause',0.0)"::equals);

    // Knopf der Sperrseite
    LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
    ((LockActivity.Bridge) shadowOf((android.webkit.WebView) ((android.view.ViewGroup)
        lock.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("TsdeLockNative"))
        .mediaAction("nexttrack");
    // The lock activity's WebView is the first child of its content view, and its TsdeLockNative
    // interface is called directly. The same action script, again with 0.0, must reach the main
    // page.
    page.script("window.tsdeMediaAction&&window.tsdeMediaAction('nexttrack',0.0)"::equals);
    // Destroying the controller ends the service built in this test.
    svc.destroy();
  }
}
