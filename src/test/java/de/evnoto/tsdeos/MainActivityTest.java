/*
 * Robolectric tests of the main activity. Each test opens a fresh Page, which builds MainActivity,
 * and then checks one of three things: the start page from the local server and the WebView
 * wiring, how a lost renderer is recorded in the crash preferences and limits re-creation, or that
 * back is handed to the page script. Plugin calls go through Page.ok, so a rejected call fails the
 * test.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;

import de.evnoto.tsdeos.stubs.Start;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithAllPluginsAndThePage() throws Exception {
    Page page = Page.open();
    // The request goes straight to the bridge's local server through shouldInterceptRequest, so
    // the served start page can be read back as bytes.
    WebResourceResponse r = page.act().getBridge().getLocalServer()
        .shouldInterceptRequest(Start.get("https://localhost/", true));
    String html = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html.contains("<title>TsdeOS</title>"));
    for (String name : new String[] {"TsdeFolders", "TsdeFiles", "TsdeApps", "TsdeMedia", "TsdeMail",
        "TsdeLock", "TsdeRadio", "TsdeUi", "ResearchThread", "TsdeSpeech", "TsdeShare"}) {
      // Each plugin must appear as a quoted "name" entry in the HTML. The name is passed as the
      // assertion message, so a failure says which plugin is missing.
      assertTrue(name, html.contains("\"name\":\"" + name + "\""));
    }
    // The WebView has loaded the local origin without a trailing slash, the bridge holds the app's
    // own client classes, and zoom is switched off.
    assertEquals("https://localhost", shadowOf(page.web()).getLastLoadedUrl());
    assertTrue(page.act().getBridge().getWebViewClient() instanceof FrameUnlockClient);
    assertTrue(shadowOf(page.web()).getWebChromeClient() instanceof TsdeChromeClient);
    assertFalse(page.web().getSettings().supportZoom());
  }

  /**
   * Reports a renderer loss to the bridge's WebView client and returns whether the client reports
   * it as handled. The detail says didCrash false and priority 0.
   */
  private static boolean gone(Page page) {
    return page.act().getBridge().getWebViewClient().onRenderProcessGone(page.web(),
        new RenderProcessGoneDetail() {
          @Override public boolean didCrash() { return false; }
          @Override public int rendererPriorityAtExit() { return 0; }
        });
  }

  @Test
  public void rendererLossIsRecordedAndRecreatesOnlyOnceIn15s() throws Exception {
    Page page = Page.open();
    MainActivity first = page.act();
    // The first loss returns true. Once the main looper has run, the controller holds a different
    // activity, which shows that it was recreated.
    assertTrue(gone(page));
    shadowOf(Looper.getMainLooper()).idle();
    SharedPreferences p = first.getSharedPreferences(MainActivity.CRASH_PREFS, 0);
    // The count and the reason are kept in CRASH_PREFS under the keys n and why.
    assertEquals(1, p.getInt("n", 0));
    assertEquals("speicher", p.getString("why", ""));
    assertNotSame(first, page.ctl.get());

    // Gleich danach noch einmal: gemerkt, aber kein neuer Aufbau mehr.
    MainActivity second = page.ctl.get();
    // A second loss right afterwards returns false and the controller keeps the same activity. The
    // loss is still counted, as the report with n 2 below shows.
    assertFalse(gone(page));
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(second, page.ctl.get());

    JSONObject report = page.ok("TsdeUi", "crash", null);
    assertEquals(2, report.getInt("n"));
    assertEquals("speicher", report.getString("why"));
    // Passing clear true empties the report, so the next crash call answers with an empty object.
    page.ok("TsdeUi", "crash", new JSONObject().put("clear", true));
    assertEquals(0, page.ok("TsdeUi", "crash", null).length());
  }

  @Test
  public void backCallsThePageAndKeepsTheAppOpen() throws Exception {
    Page page = Page.open();
    // Back goes through the dispatcher. The page must then run the guarded tsdeBack script, and
    // the activity must not be finishing.
    page.act().getOnBackPressedDispatcher().onBackPressed();
    page.script("window.tsdeBack&&window.tsdeBack()"::equals);
    assertFalse(page.act().isFinishing());
  }
}
