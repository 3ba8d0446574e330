/*
 * The app's start on this machine, where Robolectric is the host in place of a phone. It does the
 * launcher's and the WebView's part only: it starts MainActivity as the launcher would, asks the
 * bridge's local server for the page it loaded, as the WebView would, and prints the plugins that
 * the page is told about and the page's address. The other stand-ins of stubs/ (keystore, storage,
 * Microsoft's sign-in and Graph, Google and Bing behind the network stand-in) are installed for the
 * app as in the tests. Run it with the README's start command.
 */
package de.evnoto.tsdeos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import de.evnoto.tsdeos.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {

  /** The phone's WebView package; Capacitor checks its version before it loads the page. */
  public static void installWebView() {
    PackageInfo wv = new PackageInfo();
    wv.packageName = "com.google.android.webview";
    wv.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(wv);
  }

  /** What the WebView asks of its client for a main-frame GET of the address. */
  public static WebResourceRequest get(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test
  public void start() throws Exception {
    installWebView();
    AndroidKeyStore.install();
    Storage.install();
    MicrosoftLogin.install();
    Graph.install("anna@outlook.com", "Anna Beispiel");
    SearchEngines.install();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("de.evnoto.tsdeos", MainActivity.class.getName());
    MainActivity app = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    // The WebView asks for "https://localhost" as "https://localhost/".
    String url = Uri.parse(shadowOf(app.getBridge().getWebView()).getLastLoadedUrl())
        .buildUpon().path("/").build().toString();
    WebResourceResponse page = app.getBridge().getLocalServer().shouldInterceptRequest(get(url, true));
    String html;
    try (InputStream in = page.getData()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      html = out.toString(StandardCharsets.UTF_8);
    }
    Matcher m = Pattern.compile("window\\.Capacitor\\.PluginHeaders = (\\[.*?\\]);").matcher(html);
    JSONArray plugins = new JSONArray(m.find() ? m.group(1) : "[]");
    System.out.println("Plugins (" + plugins.length() + "):");
    for (int i = 0; i < plugins.length(); i++) {
      System.out.println("  " + plugins.getJSONObject(i).getString("name"));
    }
    System.out.println("Seite: " + url + " (" + page.getStatusCode() + ", " + page.getMimeType() + ")");
  }
}
