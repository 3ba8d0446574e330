/*
 * Stand-in for the WebView of a separate profile (a renderer is not rebuilt, this is no browser),
 * built on Robolectric's ShadowWebView, which stays as it is for every WebView without a profile.
 * A WebView that WebViewCompat.setProfile gave a profile loads for real: loadUrl fetches the address
 * over the network (stubs/hosts and Net), with the profile's cookies sent and kept and redirects
 * followed, shows the page in a jsdom window (stubs/webview.js, one node process per WebView) and
 * tells its WebViewClient on the main looper, as a WebView would: onPageStarted, then
 * onReceivedHttpError (4xx/5xx) or onReceivedError (host not reached), then onPageFinished, with the
 * final address. evaluateJavascript runs the script in that window and hands the callback the value
 * as JSON. A form that the script sends, or a location that it sets, is loaded as the next page once
 * the client lets it. Loads and scripts of one WebView run in the order they were asked for. No CSS,
 * layout, images, sub-resources or frames, and the page's own scripts don't run.
 */
package de.evnoto.tsdeos.stubs;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.Profile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowProfileWebView extends ShadowWebView {

  @RealObject private WebView web;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Profile profile;
  private ExecutorService tasks;
  private volatile Process node;
  private BufferedReader fromNode;
  private Writer toNode;
  private volatile boolean destroyed;
  private volatile String shown;

  /** The answer to one request: the final address, the status, the page or why it failed. */
  private static final class Response {
    String url;
    int status;
    String reason = "OK";
    String html = "";
    String error;
    boolean lookup;
  }

  /** WebViewCompat.setProfile: from now on the WebView loads for real, with the profile's cookies. */
  void use(Profile p) {
    profile = p;
    tasks = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "WebView-Profil");
      t.setDaemon(true);
      return t;
    });
  }

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    if (profile != null) load(url, "GET", null, null);
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    if (profile == null) return;
    later(() -> {
      JSONObject r = node(new JSONObject().put("script", script));
      JSONObject nav = r.optJSONObject("nav");
      main.post(() -> {
        if (destroyed) return;
        if (callback != null) callback.onReceiveValue(r.optString("value", "null"));
        WebViewClient client = getWebViewClient();
        if (nav == null || client != null && client.shouldOverrideUrlLoading(web, Start.get(nav.optString("url"), true))) return;
        load(nav.optString("url"), nav.optString("method"), nav.optString("type"),
            nav.has("body") ? Base64.decode(nav.optString("body"), Base64.DEFAULT) : null);
      });
    });
  }

  @Implementation
  @Override
  protected String getUrl() {
    return profile == null ? super.getUrl() : shown;
  }

  @Implementation
  @Override
  protected void destroy() {
    super.destroy();
    destroyed = true;
    // no interrupt: a host name lookup that is cut off counts as unknown in the JVM's cache
    if (tasks != null) tasks.shutdown();
    Process p = node;
    if (p != null) p.destroy();
  }

  private void load(String url, String method, String type, byte[] body) {
    later(() -> {
      Response r = fetch(url, method, type, body);
      node(new JSONObject().put("url", r.url).put("html", r.html));
      main.post(() -> {
        WebViewClient client = getWebViewClient();
        if (destroyed || client == null) return;
        shown = r.url;
        client.onPageStarted(web, r.url, null);
        if (r.error != null) {
          client.onReceivedError(web, Start.get(r.url, true), new WebResourceError() {
            @Override public int getErrorCode() { return r.lookup ? WebViewClient.ERROR_HOST_LOOKUP : WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return r.error; }
          });
        } else if (r.status >= 400) {
          client.onReceivedHttpError(web, Start.get(r.url, true), new WebResourceResponse("text/html", "utf-8",
              r.status, r.reason, Collections.emptyMap(), null));
        }
        client.onPageFinished(web, r.url);
      });
    });
  }

  private interface Step {
    void run() throws Exception;
  }

  /** Queues a load or a script behind those that the WebView was asked for before. */
  private void later(Step step) {
    if (destroyed) return;
    tasks.execute(() -> {
      try {
        if (!destroyed) step.run();
      } catch (Exception e) {
        if (!destroyed) e.printStackTrace();
      }
    });
  }

  /** One navigation over the network: redirects followed by hand, so that every hop keeps its cookies. */
  private Response fetch(String url, String method, String type, byte[] body) {
    Response r = new Response();
    r.url = url;
    try {
      for (int hop = 0; ; hop++) {
        HttpURLConnection c = (HttpURLConnection) new URL(r.url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setRequestMethod(method);
        String cookie = profile.getCookieManager().getCookie(r.url);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
          c.setDoOutput(true);
          c.setRequestProperty("Content-Type", type);
          try (OutputStream o = c.getOutputStream()) {
            o.write(body);
          }
        }
        r.status = c.getResponseCode();
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
          if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) profile.getCookieManager().setCookie(r.url, c.getHeaderField(i));
        }
        String next = c.getHeaderField("Location");
        if (r.status / 100 == 3 && next != null && hop < 10) {
          r.url = new URL(new URL(r.url), next).toString();
          if (r.status != 307 && r.status != 308) {
            method = "GET";
            body = null;
          }
          continue;
        }
        r.reason = c.getResponseMessage() == null ? "HTTP" : c.getResponseMessage();
        try (InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream()) {
          if (in != null) r.html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return r;
      }
    } catch (IOException e) {
      r.lookup = e instanceof UnknownHostException;
      r.error = (r.lookup ? "net::ERR_NAME_NOT_RESOLVED" : "net::ERR_CONNECTION_FAILED") + " (" + e.getMessage() + ")";
      return r;
    }
  }

  /** One request to the page's node process, one answer. */
  private JSONObject node(JSONObject request) throws Exception {
    if (node == null) {
      node = new ProcessBuilder("node", "stubs/webview.js").redirectError(ProcessBuilder.Redirect.INHERIT).start();
      if (destroyed) node.destroy();
      fromNode = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8));
      toNode = new OutputStreamWriter(node.getOutputStream(), StandardCharsets.UTF_8);
    }
    toNode.write(request + "\n");
    toNode.flush();
    String line = fromNode.readLine();
    if (line == null) throw new IOException("node beendet");
    return new JSONObject(line);
  }
}
