package de.evnoto.tsdeos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Sperrbild-Ansicht von der Seite aus: ein- und ausschalten, Blick, Pfad und Vorschaubilder
 * setzen, die Inbox leeren. Aktionen der Sperrseite (osAction) gehen ueber toOs an die Seite.
 */
@CapacitorPlugin(name = "TsdeLock")
public class TsdeLockPlugin extends Plugin {

  // Zuletzt geladene Instanz: ueber sie erreichen die Aktionen der Sperrseite die Web-Ebene.
  private static TsdeLockPlugin self;

  // Geht der Bildschirm aus, kommt die Sperrseite ueber die Sperre, solange die Ansicht an ist.
  private final BroadcastReceiver screenOff = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent in) {
      if (!Intent.ACTION_SCREEN_OFF.equals(in.getAction()) || !TsdeLockStore.on(c)) return;
      c.startActivity(new Intent(c, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  };

  @Override
  public void load() {
    self = this;
    Context app = getContext().getApplicationContext();
    IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(screenOff, f, Context.RECEIVER_NOT_EXPORTED);
    else app.registerReceiver(screenOff, f);
  }

  @Override
  protected void handleOnDestroy() {
    try {
      getContext().getApplicationContext().unregisterReceiver(screenOff);
    } catch (Exception ignored) {
    }
  }

  @PluginMethod
  public void on(PluginCall call) {
    JSObject r = new JSObject();
    r.put("on", TsdeLockStore.on(getContext()));
    call.resolve(r);
  }

  @PluginMethod
  public void setOn(PluginCall call) {
    TsdeLockStore.setOn(getContext(), Boolean.TRUE.equals(call.getBoolean("on", false)));
    call.resolve();
  }

  @PluginMethod
  public void setGlance(PluginCall call) {
    TsdeLockStore.setGlance(getContext(), call.getString("json"));
    call.resolve();
  }

  @PluginMethod
  public void path(PluginCall call) {
    JSObject r = new JSObject();
    r.put("path", TsdeLockStore.path(getContext()));
    call.resolve(r);
  }

  @PluginMethod
  public void setPath(PluginCall call) {
    TsdeLockStore.setPath(getContext(), call.getString("path"));
    call.resolve();
  }

  @PluginMethod
  public void setThumbs(PluginCall call) {
    TsdeLockStore.setThumbs(getContext(), call.getString("json"));
    call.resolve();
  }

  /** Leert die Inbox: die wartenden Zeilen (je ein JSON-Objekt als Text) in ihrer Reihenfolge. */
  @PluginMethod
  public void drain(PluginCall call) {
    JSArray items = new JSArray();
    for (String line : TsdeLockStore.drain(getContext())) items.put(line);
    JSObject r = new JSObject();
    r.put("items", items);
    call.resolve(r);
  }

  /** Reicht eine Aktion der Sperrseite (JSON) als Text an window.tsdeOsAction der Seite. */
  static void toOs(String json) {
    TsdeLockPlugin plugin = self;
    if (plugin == null || plugin.getBridge() == null || json == null) return;
    android.webkit.WebView web = plugin.getBridge().getWebView();
    // quote() macht aus dem JSON einen JavaScript-String: es kommt als Daten an, nie als Code.
    web.post(() -> web.evaluateJavascript(
        "window.tsdeOsAction&&window.tsdeOsAction(" + JSONObject.quote(json) + ")", null));
  }
}
