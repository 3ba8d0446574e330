/*
 * Shows a full-screen WebView page over the lock screen and serves it only bundled assets from a
 * fixed local host; every other request gets an empty 403. The page reaches the app through the
 * Bridge object. Notes and drafts go to TsdeLockStore, the torch goes through the camera service,
 * and requests to open mail, calendar or camera go through unlockThen. unlockThen stores the work
 * in pending and runs it once the keyguard is gone. Lifecycle callbacks tell the page through js()
 * to reset, wake or sleep, and a USER_PRESENT receiver also runs pending work and closes the
 * activity.
 */
package de.evnoto.tsdeos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * TsdeOS · mobiles Sperrbild. Eigene Activity ueber der Sperre: ein fester
 * lokaler Host liefert nur mitgebaute Dateien (/lock.html und
 * /os/lockscreen/...), der Zugriff auf die App geht ueber
 * window.TsdeLockNative.
 */
public class LockActivity extends Activity {

  /**
   * Fixed host of the page. serve() rejects any request for another host, so the page can load
   * nothing but bundled files.
   */
  static final String HOST = "lock.localhost";

  /** Zeitpunkt, zu dem die Sperre zuletzt angezeigt wurde. */
  volatile static long startedAt = 0;

  /**
   * Set to null in onDestroy, and js() checks for that so late callbacks do not touch a destroyed
   * WebView.
   */
  private WebView web;
  private BroadcastReceiver rx;
  /**
   * Work to run after unlocking. runPending clears it before running it, so it runs at most once,
   * whether the dismiss callback or the USER_PRESENT receiver comes first.
   */
  private Runnable pending;
  private CameraManager cams;
  /**
   * Id of the first camera that reports a flash unit. It stays null when there is none, and
   * torch() then returns false.
   */
  private String torchId;
  /**
   * Written by the torch callback and by torch(), and read by torchOn() on the bridge thread,
   * hence volatile.
   */
  private volatile boolean torchOn;

  private final CameraManager.TorchCallback torchCb = new CameraManager.TorchCallback() {
    @Override
    public void onTorchModeChanged(@NonNull String id, boolean on) {
      // The callback reports changes for every camera, so only the chosen torch camera updates the
      // state.
      if (!id.equals(torchId)) return;
      torchOn = on;
      // evaluateJavascript must run on the UI thread. This call also tells the page about torch
      // changes made outside it.
      runOnUiThread(() -> js("window.tsdeLock&&tsdeLock.torch(" + on + ")"));
    }
  };

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startedAt = System.currentTimeMillis();
    // From API 27 showing over the keyguard is set by method calls, and setTurnScreenOn(false)
    // keeps the start from waking the screen. Older versions use the window flag.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(false);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);
    hideBars();

    web = new WebView(this);
    web.setBackgroundColor(Color.BLACK);
    WebSettings s = web.getSettings();
    // JavaScript is needed for the page and the bridge. DOM storage, file access and content
    // access are off, so the page reaches data only through serve() and the Bridge.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setSupportZoom(false);
    s.setMediaPlaybackRequiresUserGesture(true);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        // Every request, the main page included, is answered here. serve() never returns null, so
        // nothing falls through to the network.
        return serve(req.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // Returning true cancels every navigation, so the page cannot leave lock.html.
        return true;
      }
    });
    web.addJavascriptInterface(new Bridge(), "TsdeLockNative");
    setContentView(web);
    web.loadUrl("https://" + HOST + "/lock.html");

    // entsperrt der Nutzer selbst: ausstehenden Auftrag ausfuehren und
    // die Sperrseite schliessen
    rx = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent in) {
        if (Intent.ACTION_USER_PRESENT.equals(in.getAction())) {
          // Covers unlocking that did not go through unlockThen: stored work still runs and the
          // lock page closes.
          runPending();
          leave();
        }
      }
    };

    try {
      cams = (CameraManager) getSystemService(CAMERA_SERVICE);
      // Takes the first camera whose FLASH_INFO_AVAILABLE is true. A null value counts as no
      // flash.
      for (String id : cams.getCameraIdList()) {
        Boolean flash = cams.getCameraCharacteristics(id)
            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (Boolean.TRUE.equals(flash)) {
          torchId = id;
          break;
        }
      }
      // Registered only when a torch exists, which matches the check in onDestroy.
      if (torchId != null) cams.registerTorchCallback(torchCb, null);
    } catch (Exception ignored) {
    }

    IntentFilter f = new IntentFilter(Intent.ACTION_USER_PRESENT);
    // From API 33 a dynamically registered receiver must declare whether it is exported. System
    // broadcasts such as USER_PRESENT still arrive with RECEIVER_NOT_EXPORTED.
    if (Build.VERSION.SDK_INT >= 33)
      registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(rx, f);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A restart of the running activity refreshes startedAt and tells the page to reset, without
    // recreating the WebView.
    startedAt = System.currentTimeMillis();
    js("window.tsdeLock&&tsdeLock.reset()");
  }

  @Override
  protected void onResume() {
    super.onResume();
    hideBars();
    js("window.tsdeLock&&tsdeLock.wake()");
  }

  @Override
  protected void onPause() {
    // Sent before super.onPause so the page can stop its work while the WebView is still active.
    js("window.tsdeLock&&tsdeLock.sleep()");
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    try {
      // Each cleanup step catches its own errors, so a failed unregister does not skip destroying
      // the WebView.
      if (rx != null) unregisterReceiver(rx);
    } catch (Exception ignored) {
    }
    try {
      if (cams != null && torchId != null) cams.unregisterTorchCallback(torchCb);
    } catch (Exception ignored) {
    }
    if (web != null) {
      // The interface is removed and the WebView destroyed before web is cleared. After that, js()
      // does nothing.
      web.removeJavascriptInterface("TsdeLockNative");
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  @Override
  @SuppressWarnings("MissingSuperCall")
  public void onBackPressed() {
    // Zurueck ist auf der Sperre wirkungslos
  }

  /** Fuehrt den ausstehenden Auftrag einmal aus. */
  private void runPending() {
    Runnable r = pending;
    pending = null;
    if (r != null) r.run();
  }

  /**
   * Runs after, then leave(), once the keyguard is gone. This happens at once when it is already
   * unlocked, after onDismissSucceeded from API 26, or right after adding FLAG_DISMISS_KEYGUARD on
   * older versions. A null after only unlocks and closes. If the dismissal is cancelled, pending
   * stays set and can still run when USER_PRESENT arrives.
   */
  private void unlockThen(Runnable after) {
    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    // Replaces any earlier pending work, so only the latest request runs.
    pending = after;
    Runnable fin = () -> {
      runPending();
      leave();
    };
    if (km != null && km.isKeyguardLocked()) {
      if (Build.VERSION.SDK_INT >= 26) {
        km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
          @Override
          public void onDismissSucceeded() {
            fin.run();
          }
        });
      } else {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        fin.run();
      }
    } else
      fin.run();
  }

  private void js(String code) {
    if (web != null) web.evaluateJavascript(code, null);
  }

  private void leave() {
    js("window.tsdeLock&&tsdeLock.sleep()");
    // Removes the task as well as finishing, so the lock page is not left in the recent-apps list.
    finishAndRemoveTask();
  }

  private void hideBars() {
    // API 30 and later hide the bars through the insets controller. Older versions use the
    // deprecated system UI flags. In both cases a swipe shows the bars only briefly.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  private WebResourceResponse serve(Uri url) {
    String rel = url.getPath();
    // Rejects a foreign host, a missing path and any path containing '..', so requests cannot
    // climb out of the public asset folder.
    if (!HOST.equals(url.getHost()) || rel == null || rel.contains(".."))
      return deny();
    // nur die Sperrseite und ihre Dateien unter /os/lockscreen
    if (!rel.equals("/lock.html") && !rel.startsWith("/os/lockscreen"))
      return deny();
    try {
      // The path maps onto assets under public/, so /lock.html opens public/lock.html. A missing
      // file throws and gets a 403.
      InputStream in = getAssets().open("public" + rel);
      // The MIME type comes from the extension, and any other file, such as .png, is sent as
      // application/octet-stream. The open stream is handed to the WebView to read.
      String mime = rel.endsWith(".html") ? "text/html"
          : rel.endsWith(".js") ? "text/javascript"
              : rel.endsWith(".css") ? "text/css" : "application/octet-stream";
      return new WebResourceResponse(mime, "utf-8", in);
    } catch (Exception e) {
      return deny();
    }
  }

  private static WebResourceResponse deny() {
    // 403 with no headers and an empty body, used for every refused or failed request.
    return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
        new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Schnittstelle der Sperrseite zur App (window.TsdeLockNative).
   */
  final class Bridge {
    /**
     * Bridge methods run on a WebView background thread. Those that touch the window or call
     * unlockThen switch to the UI thread with runOnUiThread.
     */
    @JavascriptInterface
    public String glance() {
      return TsdeLockStore.glance(LockActivity.this);
    }

    @JavascriptInterface
    public boolean sketch(String letter) {
      // Uses the same TsdeLockStore.add call that openWith uses to queue open requests.
      return TsdeLockStore.add(LockActivity.this, letter);
    }

    @JavascriptInterface
    public String draft() {
      return TsdeLockStore.draft(LockActivity.this);
    }

    @JavascriptInterface
    public void setDraft(String text) {
      TsdeLockStore.setDraft(LockActivity.this, text);
    }

    /** ist die Sperre jetzt dran, oder steht sie offen? */
    @JavascriptInterface
    public boolean locked() {
      KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      // True only while the keyguard is showing. A missing KeyguardManager counts as unlocked.
      return km != null && km.isKeyguardLocked();
    }

    @JavascriptInterface
    public void unlock() {
      // Unlocks with no follow-up work, then closes the lock page.
      runOnUiThread(() -> unlockThen(null));
    }

    /** Mail oder Kalender nach dem Entsperren oeffnen */
    @JavascriptInterface
    public void openApp(String app) {
      // Only the literals mail and cal get through, so the JSON built by hand stays well formed.
      if (!"mail".equals(app) && !"cal".equals(app)) return;
      openWith("{\"k\":\"open\",\"app\":\"" + app + "\"}");
    }

    /** Kalender auf einem Tag oeffnen */
    @JavascriptInterface
    public void openCal(String day, String uid) {
      // day must be four, two and two digits joined by dashes. A uid that is not 0 to 40 letters,
      // digits, '_' or '-' becomes empty instead of rejecting the call, so the calendar still
      // opens on that day.
      if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) return;
      String u = uid == null || !uid.matches("[A-Za-z0-9_-]{0,40}") ? "" : uid;
      openWith("{\"k\":\"open\",\"app\":\"cal\",\"day\":\"" + day + "\",\"id\":\"" + u + "\"}");
    }

    /** Auftrag ablegen, entsperren und die App nach vorne holen */
    private void openWith(final String app) {
      // The open request is queued only after unlocking succeeds. Then the app's launch intent is
      // started, and REORDER_TO_FRONT brings an already running activity forward.
      runOnUiThread(() -> unlockThen(() -> {
        TsdeLockStore.add(LockActivity.this, app);
        Intent i = getPackageManager()
            .getLaunchIntentForPackage(getPackageName());
        if (i != null) {
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          try {
            startActivity(i);
          } catch (Exception ignored) {
          }
        }
      }));
    }

    /** Taschenlampe an/aus */
    @JavascriptInterface
    public boolean torch(boolean on) {
      // Returns false when there is no flash camera or setTorchMode throws.
      if (cams == null || torchId == null) return false;
      try {
        cams.setTorchMode(torchId, on);
        // Set right away so torchOn() answers at once. The torch callback later confirms the same
        // value.
        torchOn = on;
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    @JavascriptInterface
    public boolean torchOn() {
      return torchOn;
    }

    @JavascriptInterface
    public String thumbs() {
      return TsdeLockStore.thumbs(LockActivity.this);
    }

    /** Stand der laufenden Medienwiedergabe als JSON */
    @JavascriptInterface
    public String media() {
      try {
        org.json.JSONObject o = new org.json.JSONObject();
        // on reports whether a media service instance exists. A null title or artist is sent as an
        // empty string, and a JSON error yields "{}".
        o.put("on", TsdeMediaService.instance != null);
        o.put("title", TsdeMediaService.title == null ? "" : TsdeMediaService.title);
        o.put("artist", TsdeMediaService.artist == null ? "" : TsdeMediaService.artist);
        o.put("playing", TsdeMediaService.playing);
        return o.toString();
      } catch (Exception e) {
        return "{}";
      }
    }

    @JavascriptInterface
    public void mediaAction(String act) {
      // Only these four action names are passed to TsdeMediaPlugin.fire. Anything else is ignored.
      if ("play".equals(act) || "pause".equals(act)
          || "nexttrack".equals(act) || "previoustrack".equals(act))
        TsdeMediaPlugin.fire(act, 0.0);
    }

    @JavascriptInterface
    public void osAction(String json) {
      // Forwards the page's JSON string to TsdeLockPlugin as it is.
      TsdeLockPlugin.toOs(json);
    }

    /** sichere Kamera ueber der Sperre, sonst erst entsperren und dann
     *  die normale Kamera starten */
    @JavascriptInterface
    public void camera() {
      runOnUiThread(() -> {
        // Tries the secure still-camera intent first, which can open over the lock. If no activity
        // handles it, startActivity throws, and the code unlocks and then starts the normal camera
        // in a new task.
        Intent sec = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
        try {
          startActivity(sec);
          return;
        } catch (Exception ignored) { }
        unlockThen(() -> {
          try {
            startActivity(new Intent("android.media.action.STILL_IMAGE_CAMERA")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          } catch (Exception ignored) { }
        });
      });
    }

    /** Bildschirm abdunkeln oder die Helligkeit zuruecksetzen */
    @JavascriptInterface
    public void dim(boolean on) {
      runOnUiThread(() -> {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.04 is the fraction of full brightness and applies to this window only.
        // BRIGHTNESS_OVERRIDE_NONE goes back to the system setting.
        lp.screenBrightness = on ? 0.04f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
      });
    }

    /** kurzes Vibrieren */
    @JavascriptInterface
    public void buzz() {
      try {
        android.os.Vibrator v =
            (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;
        // A 12 ms one-shot. API 26 and later use VibrationEffect, older versions the plain
        // duration call.
        if (Build.VERSION.SDK_INT >= 26)
          v.vibrate(android.os.VibrationEffect.createOneShot(12,
              android.os.VibrationEffect.DEFAULT_AMPLITUDE));
        else
          v.vibrate(12);
      } catch (Exception ignored) {
      }
    }
  }
}
