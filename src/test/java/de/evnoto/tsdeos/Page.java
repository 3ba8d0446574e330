package de.evnoto.tsdeos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import de.evnoto.tsdeos.stubs.Start;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Die Seite der App: startet MainActivity und ruft Plugins wie window.Capacitor ueber androidBridge. */
final class Page {

  final ActivityController<MainActivity> ctl;
  private int ids;

  private Page(Intent start) {
    Start.installWebView();
    ctl = Robolectric.buildActivity(MainActivity.class, start).setup();
  }

  static Page open() {
    return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  static Page open(Intent start) {
    return new Page(start.setClassName("de.evnoto.tsdeos", MainActivity.class.getName()));
  }

  /** Die laufende Activity; nach recreate() die neue. */
  MainActivity act() {
    return ctl.get();
  }

  WebView web() {
    return act().getBridge().getWebView();
  }

  /** Schickt einen Aufruf wie die Seite und gibt die callbackId zurueck. */
  String post(String plugin, String method, JSONObject options) throws Exception {
    String id = "t" + (++ids);
    JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", method)
        .put("options", options == null ? new JSONObject() : options);
    ((MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
    return id;
  }

  /** Wartet auf die Antwort der Bridge auf den Aufruf id: {success, data | error}. */
  JSONObject answer(String id) throws Exception {
    String js = script(s -> s.startsWith("window.Capacitor.fromNative(") && s.contains("\"callbackId\":\"" + id + "\""));
    return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
  }

  JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return answer(post(plugin, method, options));
  }

  /** Daten eines erfolgreichen Aufrufs; ein Fehler laesst den Test scheitern. */
  JSONObject ok(String plugin, String method, JSONObject options) throws Exception {
    JSONObject r = call(plugin, method, options);
    if (!r.getBoolean("success")) throw new AssertionError(method + ": " + r);
    return r.optJSONObject("data") == null ? new JSONObject() : r.getJSONObject("data");
  }

  /** Fehlermeldung eines abgelehnten Aufrufs. */
  String error(String plugin, String method, JSONObject options) throws Exception {
    JSONObject r = call(plugin, method, options);
    if (r.getBoolean("success")) throw new AssertionError(method + " hat nicht abgelehnt: " + r);
    return r.getJSONObject("error").getString("message");
  }

  // Skripte, die die WebView ausgefuehrt hat und die noch kein Test abgeholt hat
  private final java.util.List<String> scripts = new java.util.ArrayList<>();
  private String lastSeen;

  private void collect() {
    String s = shadowOf(web()).getLastEvaluatedJavascript();
    if (s != null && s != lastSeen) {
      lastSeen = s;
      scripts.add(s);
    }
  }

  /** Ob die Uhr des Haupt-Threads im Leerlauf mitlaeuft, damit verzoegerte Aufgaben faellig werden. */
  boolean clock;

  /** Laesst den Haupt-Thread Aufgabe fuer Aufgabe laufen, bis die Bedingung gilt (hoechstens 10 s). */
  void until(java.util.function.BooleanSupplier cond) throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    for (int waited = 0; waited < 5000; ) {
      collect();
      if (cond.getAsBoolean()) return;
      if (!main.isIdle()) main.runOneTask();
      else {
        Thread.sleep(2);
        waited++;
        if (clock) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
      }
    }
    throw new AssertionError("Zeit abgelaufen, offen: " + scripts);
  }

  /** Laesst den Haupt-Thread laufen, bis nichts mehr ansteht. */
  void idle() throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    until(main::isIdle);
  }

  /** Die ausgefuehrten, noch nicht abgeholten Skripte. */
  java.util.List<String> scripts() {
    collect();
    return scripts;
  }

  /** Wartet auf ein passendes Skript der WebView und holt es ab. */
  String script(java.util.function.Predicate<String> want) throws Exception {
    String[] found = {null};
    until(() -> {
      for (String s : scripts) {
        if (want.test(s)) {
          found[0] = s;
          scripts.remove(s);
          return true;
        }
      }
      return false;
    });
    return found[0];
  }
}
