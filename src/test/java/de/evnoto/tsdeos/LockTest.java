/*
 * Exercises the lock page under Robolectric from both sides. One side is the TsdeLock plugin,
 * called through an opened page. The other is LockActivity with its web view and the object that
 * view exposes to script as TsdeLockNative. The tests follow where the two meet: the screen-off
 * broadcast, the inbox that the page drains, values the page sets for the lock page, and actions
 * passed back to the page's script. Each test builds the page and activity it needs itself.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.evnoto.tsdeos.stubs.Start;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The lock page's WebView is taken as the first child of the activity's content view, so the
   * cast depends on that layout.
   */
  private static WebView web(LockActivity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Returns the object exposed to script as TsdeLockNative, so tests call its methods the way the
   * lock page's script would.
   */
  private static LockActivity.Bridge lockPage(LockActivity a) {
    return (LockActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("TsdeLockNative");
  }

  /**
   * Calls TsdeLock.drain and copies its items into strings, one JSON text per waiting line,
   * keeping the order given.
   */
  private static String[] drain(Page page) throws Exception {
    JSONArray items = page.ok("TsdeLock", "drain", null).getJSONArray("items");
    String[] out = new String[items.length()];
    for (int i = 0; i < out.length; i++) out[i] = items.getString(i);
    return out;
  }

  @Test
  public void screenOffBringsTheLockPageOnlyWhileTheViewIsOn() throws Exception {
    Page page = Page.open();
    page.ok("TsdeLock", "setOn", new JSONObject().put("on", true));
    assertTrue(page.ok("TsdeLock", "on", null).getBoolean("on"));
    // With the view on, a screen-off broadcast must start LockActivity; idling the main looper
    // lets the receiver run before the check.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    page.ok("TsdeLock", "setOn", new JSONObject().put("on", false));
    // With the view off, the receiver returns early, so no activity is started.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void lockPageIsServedOnlyItsOwnFiles() throws Exception {
    LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
    WebView w = web(a);
    // The activity loads its page from its own host, and every later request goes through its
    // client's shouldInterceptRequest.
    assertEquals("https://lock.localhost/lock.html", shadowOf(w).getLastLoadedUrl());
    WebViewClient c = shadowOf(w).getWebViewClient();
    WebResourceResponse page = c.shouldInterceptRequest(w, Start.get("https://lock.localhost/lock.html", true));
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("window.tsdeLock = {"));
    // Four requests are refused with 403: another file on the same host, the same file on another
    // host, a path that climbs out with '..', and a foreign site.
    for (String other : new String[] {"https://lock.localhost/index.html", "https://localhost/lock.html",
        "https://lock.localhost/os/lockscreen/../../capacitor.config.json", "https://example.org/lock.html"}) {
      assertEquals(other, 403, c.shouldInterceptRequest(w, Start.get(other, false)).getStatusCode());
    }
  }

  @Test
  public void notesAndOpenJobsLeaveTheInboxInOrderOnce() throws Exception {
    Page page = Page.open();
    LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
    // The note's text carries an escaped newline, which must come back from the inbox unchanged.
    String note = "{\"k\":\"note\",\"text\":\"Milch\\nBrot\"}";
    assertTrue(lockPage(a).sketch(note));
    lockPage(a).openApp("mail");
    // The expected inbox holds only the note and the mail job, not this one. The second drain
    // returning nothing shows that items leave the inbox once.
    lockPage(a).openApp("kamera");
    assertArrayEquals(new String[] {"{\"k\":\"note\",\"text\":\"Milch\\nBrot\"}", "{\"k\":\"open\",\"app\":\"mail\"}"},
        drain(page));
    assertEquals(0, drain(page).length);
  }

  @Test
  public void glancePathAndThumbsReachTheLockPageAndAGlanceOverTheLimitKeepsTheOldOne() throws Exception {
    Page page = Page.open();
    LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
    page.ok("TsdeLock", "setGlance", new JSONObject().put("json", "{\"wetter\":\"Sonne\"}"));
    // This glance is over 70,000 characters; the earlier glance must still be read back, so an
    // oversized value does not replace the stored one.
    page.ok("TsdeLock", "setGlance", new JSONObject().put("json", "{\"x\":\"" + "a".repeat(70_000) + "\"}"));
    assertEquals("{\"wetter\":\"Sonne\"}", lockPage(a).glance());
    page.ok("TsdeLock", "setThumbs", new JSONObject().put("json", "{\"a\":\"data:image/png;base64,AA\"}"));
    assertEquals("{\"a\":\"data:image/png;base64,AA\"}", lockPage(a).thumbs());
    page.ok("TsdeLock", "setPath", new JSONObject().put("path", "Mail/Eingang"));
    // The path comes back with ' · ' and a number appended, so only its shape is checked.
    assertTrue(page.ok("TsdeLock", "path", null).getString("path").matches("Mail/Eingang · \\d+"));
  }

  @Test
  public void osActionReachesThePage() throws Exception {
    Page page = Page.open();
    LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
    // The action holds both a single quote and escaped double quotes; quote() must turn the whole
    // JSON into one JavaScript string literal.
    String json = "{\"k\":\"os\",\"action\":\"it's \\\"home\\\"\"}";
    lockPage(a).osAction(json);
    // The page must receive exactly the script toOs builds: the guarded call to
    // window.tsdeOsAction with the JSON quoted.
    page.script(("window.tsdeOsAction&&window.tsdeOsAction(" + JSONObject.quote(json) + ")")::equals);
  }

  @Test
  public void openAppWhileLockedWaitsForTheDismiss() throws Exception {
    Page page = Page.open();
    KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    // While the keyguard reports locked, openApp neither queues a job nor starts an activity.
    shadowOf(km).setKeyguardLocked(true);
    LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
    assertTrue(lockPage(a).locked());
    lockPage(a).openApp("cal");
    assertEquals(0, drain(page).length);
    assertNull(shadowOf(a).getNextStartedActivity());

    // Unlocking releases the waiting job: MainActivity is reordered to the front, the lock
    // activity finishes, and only then does the job reach the inbox.
    shadowOf(km).setKeyguardLocked(false);
    Intent front = shadowOf(a).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
    assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    assertTrue(a.isFinishing());
    assertArrayEquals(new String[] {"{\"k\":\"open\",\"app\":\"cal\"}"}, drain(page));
  }

  @Test
  public void torchAndBuzzUseThePhone() {
    CameraManager cams = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    // A camera with a flash unit is registered as id 0, so the torch has a device to switch.
    CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
    ((ShadowCameraCharacteristics) Shadow.extract(flash)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    shadowOf(cams).addCamera("0", flash);
    LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
    assertFalse(lockPage(a).torchOn());
    assertTrue(lockPage(a).torch(true));
    assertTrue(lockPage(a).torchOn());
    assertTrue(shadowOf(cams).getTorchMode("0"));

    // buzz must start a vibration of 12 ms.
    lockPage(a).buzz();
    Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    assertTrue(shadowOf(v).isVibrating());
    assertEquals(12, shadowOf(v).getMilliseconds());
  }
}
