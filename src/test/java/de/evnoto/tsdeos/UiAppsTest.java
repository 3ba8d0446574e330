/*
 * Robolectric tests for the TsdeUi calls that colour or hide the system bars and give a haptic
 * tick, and for the TsdeApps calls that list launcher apps, render an app's icon and start an app.
 * After UI calls the tests idle the main looper before reading the window, so changes posted there
 * have run. install() enters fake apps into the shadow PackageManager, giving each activity a
 * MAIN/LAUNCHER filter. The launch test drives the activity lifecycle through page.ctl to imitate
 * leaving for the started app and coming back.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.WindowInsetsController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiAppsTest {

  @Test
  public void barsTakeAColourAndRejectAnUnreadableOne() throws Exception {
    Page page = Page.open();
    page.ok("TsdeUi", "bars", new JSONObject().put("bg", "#204060").put("light", true));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Color.parseColor("#204060"),
        ((ColorDrawable) page.act().getWindow().getDecorView().getBackground()).getColor());
    WindowInsetsController c = page.act().getWindow().getInsetsController();
    // Only the light-status-bars bit is compared; other appearance bits may be set or not.
    assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        c.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    // A colour name given instead of a colour string is rejected with this message.
    assertEquals("Farbe?", page.error("TsdeUi", "bars", new JSONObject().put("bg", "dunkelblau")));
  }

  @Test
  public void immersiveHidesAndShowsTheBars() throws Exception {
    Page page = Page.open();
    page.ok("TsdeUi", "immersive", new JSONObject().put("on", true));
    shadowOf(Looper.getMainLooper()).idle();
    WindowInsetsController c = page.act().getWindow().getInsetsController();
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, c.getSystemBarsBehavior());
    // Turning immersive mode off is only required to resolve; no state is checked afterwards.
    page.ok("TsdeUi", "immersive", new JSONObject().put("on", false));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void tickResolves() throws Exception {
    // Robolectric's views do not record a haptic tick with flags; the call must still resolve.
    Page.open().ok("TsdeUi", "tick", null);
  }

  private static void install(String pkg, String label, String... activities) {
    PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
    // A drawable icon lets the icon test render it as a PNG.
    shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
    for (String a : activities) {
      ComponentName cn = new ComponentName(pkg, pkg + "." + a);
      ActivityInfo ai = shadowOf(pm).addActivityIfNotPresent(cn);
      // The label is set on both the activity and its application, so either one may be the source
      // of the name the list reports.
      ai.nonLocalizedLabel = label;
      ai.applicationInfo.nonLocalizedLabel = label;
      IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
      f.addCategory(Intent.CATEGORY_LAUNCHER);
      try {
        // Checked exceptions from the shadow are turned into test failures.
        shadowOf(pm).addIntentFilterForActivity(cn, f);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }
  }

  @Test
  public void listNamesEachLauncherAppOnceWithoutThisOne() throws Exception {
    // Karte has two launcher activities, yet the list must name it only once, so apps are counted
    // per package.
    install("org.example.karte", "Karte", "Start", "Suche");
    install("org.example.uhr", "Uhr", "Start");
    Page page = Page.open();
    JSONArray apps = page.ok("TsdeApps", "list", null).getJSONArray("apps");
    assertEquals(2, apps.length());
    for (int i = 0; i < apps.length(); i++) {
      JSONObject a = apps.getJSONObject(i);
      assertNotEquals("de.evnoto.tsdeos", a.getString("pkg"));
      assertEquals(a.getString("pkg").endsWith("karte") ? "Karte" : "Uhr", a.getString("name"));
    }
  }

  @Test
  public void iconIsAPngDataUrlAndAnUnknownPackageIsRejected() throws Exception {
    install("org.example.uhr", "Uhr", "Start");
    Page page = Page.open();
    String src = page.ok("TsdeApps", "icon", new JSONObject().put("pkg", "org.example.uhr")).getString("src");
    assertTrue(src.startsWith("data:image/png;base64,"));
    assertEquals("kein Symbol", page.error("TsdeApps", "icon", new JSONObject().put("pkg", "org.example.fehlt")));
  }

  @Test
  public void launchStartsTheAppAndReportsTheReturnOnce() throws Exception {
    install("org.example.uhr", "Uhr", "Start");
    Page page = Page.open();
    assertEquals("App nicht gefunden", page.error("TsdeApps", "launch", new JSONObject().put("pkg", "org.example.fehlt")));
    page.ok("TsdeApps", "launch", new JSONObject().put("pkg", "org.example.uhr"));
    Intent started = shadowOf(page.act().getApplication()).getNextStartedActivity();
    assertEquals("org.example.uhr", started.getComponent().getPackageName());

    // Pausing and stopping, then restarting and resuming, imitates leaving for the launched app
    // and returning.
    page.ctl.pause().stop();
    page.ctl.restart().start().resume();
    // The return must run this exact script, which calls the page's tsdeAppBack hook with the
    // package only if the page defines the hook.
    page.script("window.tsdeAppBack&&window.tsdeAppBack(\"org.example.uhr\")"::equals);
    page.ctl.pause().resume();
    page.idle();
    // After a pause and resume with no launch in between, no tsdeAppBack script may be recorded,
    // so the return is reported only once.
    assertFalse(page.scripts().toString().contains("tsdeAppBack"));
  }
}
