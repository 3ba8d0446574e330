/*
 * Capacitor plugin that lists launchable apps, renders an app's icon as a PNG data URL and starts
 * an app. launch() records the package it started, and handleOnResume reports it once to the page
 * through window.tsdeAppBack when the activity resumes.
 */
package de.evnoto.tsdeos;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Listet alle Apps mit Starteintrag mit ihrem Namen und Symbol und
 * startet sie.
 */
@CapacitorPlugin(name = "TsdeApps")
public class TsdeAppsPlugin extends Plugin {

  // zuletzt gestartetes Paket, wird bei der Rueckkehr an die Seite gemeldet
  private String gestartet;

  @PluginMethod
  public void list(PluginCall call) {
    PackageManager pm = getContext().getPackageManager();
    // nur Apps mit Starteintrag (CATEGORY_LAUNCHER), ohne die eigene
    Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // One entry is kept per package even if it has several launcher activities. The own package is
    // left out, and the order is that of queryIntentActivities.
    List<ResolveInfo> res = pm.queryIntentActivities(q, 0);
    JSArray apps = new JSArray();
    Set<String> gesehen = new HashSet<>();
    String ich = getContext().getPackageName();
    for (ResolveInfo ri : res) {
      if (ri.activityInfo == null) continue;
      String pkg = ri.activityInfo.packageName;
      if (pkg == null || pkg.equals(ich) || !gesehen.add(pkg)) continue;
      JSObject o = new JSObject();
      o.put("pkg", pkg);
      o.put("name", String.valueOf(ri.loadLabel(pm))); // Name der App
      apps.put(o);
    }
    JSObject out = new JSObject();
    out.put("apps", apps);
    call.resolve(out);
  }

  @PluginMethod
  public void icon(PluginCall call) {
    try {
      PackageManager pm = getContext().getPackageManager();
      // An unknown package throws, and the call is rejected with "kein Symbol".
      Drawable d = pm.getApplicationIcon(call.getString("pkg", ""));
      // Every icon is drawn into a 96×96 bitmap and scaled to fill it, whatever its own size.
      int n = 96;
      Bitmap bmp = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
      Canvas cv = new Canvas(bmp);
      d.setBounds(0, 0, n, n);
      d.draw(cv);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // PNG is lossless, so the quality value of 100 has no effect.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
      String src = "data:image/png;base64,"
          + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
      JSObject o = new JSObject();
      o.put("src", src);
      call.resolve(o);
    } catch (Exception e) {
      call.reject("kein Symbol");
    }
  }

  @PluginMethod
  public void launch(PluginCall call) {
    String pkg = call.getString("pkg", "");
    try {
      PackageManager pm = getContext().getPackageManager();
      Intent in = pm.getLaunchIntentForPackage(pkg);
      // A package without a launch intent is rejected instead of being started.
      if (in == null) {
        call.reject("App nicht gefunden");
        return;
      }
      in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Set before starting and cleared on failure, so only a started app is reported on return.
      gestartet = pkg;
      getContext().startActivity(in);
      call.resolve();
    } catch (Exception e) {
      gestartet = null;
      call.reject("Start fehlgeschlagen: " + e.getMessage());
    }
  }

  // Rueckkehr aus der gestarteten App: der Seite das Paket melden
  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // Read and cleared first, so each launch is reported once.
    String pkg = gestartet;
    if (pkg == null) return;
    gestartet = null;
    WebView wv = getBridge().getWebView();
    // Posted to the WebView's thread. JSONObject.quote turns the package name into a quoted,
    // escaped JavaScript string.
    wv.post(() -> wv.evaluateJavascript(
        "window.tsdeAppBack&&window.tsdeAppBack(" + JSONObject.quote(pkg) + ")",
        null));
  }
}
