/*
 * Capacitor host activity. It registers the app's plugins before super.onCreate, then adjusts the
 * bridge WebView, recovers from render-process loss and forwards Back to the page. The system bar
 * color and the immersive mode live in static fields set through setBars and setImmersive. They
 * are applied again on resume, configuration change and focus return.
 */
package de.evnoto.tsdeos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

  /**
   * Stores t (time of the last render-process loss), why (crash or memory) and n (the running
   * count).
   */
  static final String CRASH_PREFS = "tsde-crash";

  // Von der Seite gesetzte Leistenfarbe; null, solange noch keine gesetzt
  // wurde. Nicht gespeichert.
  private static Integer barBg = null;
  /**
   * True asks for dark icons on light bars, through setAppearanceLight....
   */
  private static boolean barLight = false;
  // Vollbild ohne Systemleisten
  private static boolean immersive = false;

  /**
   * Stores the values in statics, then applies them, so later resumes and configuration changes
   * apply them again.
   */
  static void setBars(Activity act, int color, boolean light) {
    barBg = color;
    barLight = light;
    applyBars(act);
  }

  static void applyBars(Activity act) {
    // Nothing is applied until the page has set a color.
    if (barBg == null || act == null) return;
    // Hintergrund und Leistenfarbe setzen, die vom System erzwungene
    // Kontrastabdeckung abschalten
    act.getWindow().getDecorView().setBackgroundColor(barBg);
    // Below API 35 the bar colors are set directly. From 35 the bars draw edge to edge and the
    // decor background shows through them.
    if (android.os.Build.VERSION.SDK_INT < 35) {
    act.getWindow().setStatusBarColor(barBg);
    act.getWindow().setNavigationBarColor(barBg);
    }
    if (android.os.Build.VERSION.SDK_INT >= 29) {
      // Contrast enforcement exists from API 29. Turning it off keeps the system from laying a
      // scrim over the chosen color.
      act.getWindow().setNavigationBarContrastEnforced(false);
      act.getWindow().setStatusBarContrastEnforced(false);
    }
    WindowInsetsControllerCompat c =
        WindowCompat.getInsetsController(act.getWindow(), act.getWindow().getDecorView());
    c.setAppearanceLightStatusBars(barLight);
    c.setAppearanceLightNavigationBars(barLight);
  }

  static void setImmersive(Activity act, boolean on) {
    immersive = on;
    applyImmersive(act);
  }

  /**
   * When immersive is off the bars are shown, so switching it off restores them.
   */
  static void applyImmersive(Activity act) {
    if (act == null) return;
    WindowInsetsControllerCompat c =
        WindowCompat.getInsetsController(act.getWindow(), act.getWindow().getDecorView());
    if (immersive) {
      c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      c.hide(WindowInsetsCompat.Type.systemBars());
    } else {
      c.show(WindowInsetsCompat.Type.systemBars());
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Vollbild nach Rueckkehr des Fokus erneut anwenden
    if (hasFocus && immersive) applyImmersive(this);
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration cfg) {
    super.onConfigurationChanged(cfg);
    applyBars(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    applyBars(this);
    if (immersive) applyImmersive(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, because BridgeActivity builds the bridge
    // there.
    registerPlugin(TsdeFoldersPlugin.class);
    registerPlugin(TsdeFilesPlugin.class);
    registerPlugin(TsdeAppsPlugin.class);
    registerPlugin(TsdeMediaPlugin.class);
    registerPlugin(TsdeMailPlugin.class);
    registerPlugin(TsdeLockPlugin.class);
    registerPlugin(TsdeRadioPlugin.class);
    registerPlugin(TsdeUiPlugin.class);
    registerPlugin(ResearchThreadPlugin.class);
    registerPlugin(TsdeSpeechPlugin.class);
    registerPlugin(TsdeSharePlugin.class);
    super.onCreate(savedInstanceState);

    bridge.setWebViewClient(new FrameUnlockClient(bridge));
    // Allows third-party cookies in the bridge WebView.
    android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(
        bridge.getWebView(), true);

    // Stirbt der Render-Prozess: Grund und Zeitpunkt merken und die
    // Activity neu erstellen, ausser wenn das letzte Mal weniger als 15 s
    // zurueckliegt.
    bridge.addWebViewListener(new WebViewListener() {
      @Override
      public boolean onRenderProcessGone(WebView view,
          android.webkit.RenderProcessGoneDetail d) {
        // Below API 26, or without detail, the loss counts as a crash. didCrash() false means the
        // system killed the renderer, stored as "speicher".
        boolean absturz = Build.VERSION.SDK_INT < 26 || d == null || d.didCrash();
        SharedPreferences p = getSharedPreferences(CRASH_PREFS, MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long letzter = p.getLong("t", 0);
        // commit() writes synchronously, so the record is kept even if the process ends right
        // after.
        p.edit().putLong("t", now)
            .putString("why", absturz ? "absturz" : "speicher")
            .putInt("n", p.getInt("n", 0) + 1).commit();
        // Example: the last loss was at 10000 ms and now is 20000. The difference of 10000 is
        // below 15000, so false is returned and the app process is killed. The first loss compares
        // with 0 and recreates.
        if (now - letzter < 15000) return false;
        runOnUiThread(() -> recreate());
        return true;
      }
    });

    bridge.getWebView().setWebChromeClient(new TsdeChromeClient(bridge));
    WebSettings ws = bridge.getWebView().getSettings();
    ws.setSupportZoom(false);
    ws.setBuiltInZoomControls(false);
    ws.setDisplayZoomControls(false);

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // Back only calls the page's tsdeBack if it exists, so Back never finishes the activity
        // from here.
        bridge.getWebView().evaluateJavascript("window.tsdeBack&&window.tsdeBack()", null);
      }
    });
  }
}
