/*
 * Robolectric tests of the ResearchThread plugin. They cover searching with two providers, where
 * one needs cookie consent given by hand in a dialog WebView, image search with paging and reverse
 * lookup, image fetching with a fallback, and reading a page's main text. The search tests install
 * SearchEngines before opening the page, while the fetch tests serve their own content from a
 * local HttpServer. Calls that must stay open, such as consent, search and cancel, are posted
 * first and answered later through Page.answer.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import de.evnoto.tsdeos.stubs.SearchEngines;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResearchTest {

  @Test
  public void searchFindsBothProvidersEntriesOnceGoogleHasConsentUntilClearData() throws Exception {
    SearchEngines.install();
    Page page = Page.open();
    // info reports multi-profile support and the WebView package with its version, as installed
    // for the test.
    JSONObject info = page.ok("ResearchThread", "info", null);
    assertTrue(info.getBoolean("multiProfile"));
    assertEquals("com.google.android.webview 130.0.6723.58", info.getString("webView"));

    JSONObject query = new JSONObject().put("query", "Kölner Dom").put("jobId", "j1");
    JSONObject r = page.ok("ResearchThread", "search", query);
    // Without consent the google provider is blocked with an error asking for consent. bing still
    // succeeds, so the best result comes from bing.
    assertEquals("blocked", r.getJSONObject("providers").getString("google"));
    assertTrue(r.getJSONObject("errors").getString("google").startsWith("Cookie-Zustimmung nötig"));
    assertEquals("success", r.getJSONObject("providers").getString("bing"));
    JSONObject best = r.getJSONArray("results").getJSONObject(0);
    assertEquals("Kölner Dom – Wikipedia", best.getString("title"));
    assertEquals("https://de.wikipedia.org/wiki/Kölner_Dom", best.getString("url"));
    assertEquals("bing", best.getString("source"));
    // Bings Zusammenfassung: die Ausschnitte der besten Treffer, ihre Links als Quellen
    JSONObject overview = r.getJSONObject("overview");
    assertTrue(overview.getString("text").startsWith(best.getString("snippet") + " "));
    assertEquals(best.getString("url"), overview.getJSONArray("src").getJSONObject(0).getString("url"));
    assertEquals(r.getJSONArray("results").getJSONObject(1).getString("url"),
        overview.getJSONArray("src").getJSONObject(1).getString("url"));

    // Zustimmung von Hand: im Dialog "Alle akzeptieren" klicken, dann "Fertig"
    String consent = page.post("ResearchThread", "consent", new JSONObject().put("provider", "google"));
    page.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Inside the dialog's content, a box holds the consent WebView as child 1 and the view that
    // finishes the dialog as child 0.
    ViewGroup box = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    WebView web = (WebView) box.getChildAt(1);
    page.until(() -> String.valueOf(web.getUrl()).startsWith("https://consent.google.com/ml"));
    // Clicking the form's button accepts. The WebView must then reach the search start page before
    // the finish view is clicked.
    web.evaluateJavascript("document.querySelector('form button').click()", null);
    page.until(() -> "https://www.google.com/".equals(web.getUrl()));
    box.getChildAt(0).performClick();
    JSONObject closed = page.answer(consent).getJSONObject("data");
    assertEquals("google", closed.getString("provider"));
    assertTrue(closed.getBoolean("closed"));

    // The same query now succeeds for google, whose results come first, with its redirect link
    // resolved to the percent-encoded target. bing results follow at the end.
    r = page.ok("ResearchThread", "search", query);
    assertEquals("success", r.getJSONObject("providers").getString("google"));
    best = r.getJSONArray("results").getJSONObject(0);
    assertEquals("google", best.getString("source"));
    assertEquals("Kölner Dom – Wikipedia", best.getString("title"));
    // Googles /url-Weiterleitung ist aufgeloest
    assertEquals("https://de.wikipedia.org/wiki/K%C3%B6lner_Dom", best.getString("url"));
    assertEquals("bing", r.getJSONArray("results").getJSONObject(r.getJSONArray("results").length() - 1).getString("source"));

    // status for j1 keeps the finished job with its last result. An unknown job id has no result.
    JSONObject status = page.ok("ResearchThread", "status", new JSONObject().put("jobId", "j1"));
    assertEquals("fertig", status.getString("stage"));
    assertFalse(status.getBoolean("busy"));
    assertEquals("success", status.getJSONObject("result").getJSONObject("providers").getString("google"));
    assertFalse(page.ok("ResearchThread", "status", new JSONObject().put("jobId", "j2")).has("result"));

    // clearData removes the consent, so google is blocked again.
    assertTrue(page.ok("ResearchThread", "clearData", null).getBoolean("cleared"));
    assertEquals("blocked", page.ok("ResearchThread", "search", query).getJSONObject("providers").getString("google"));
  }

  @Test
  public void searchCorrectsAMisspeltWordTellsNoResultsAndIsCancelled() throws Exception {
    SearchEngines.install();
    Page page = Page.open();
    JSONArray bing = new JSONArray().put("bing");
    // With providers limited to bing, the misspelt query gets a correction and results for the
    // corrected word.
    JSONObject r = page.ok("ResearchThread", "search", new JSONObject().put("query", "Schokoladenmusem").put("providers", bing));
    assertEquals("schokoladenmuseum", r.getJSONObject("corrections").getString("bing"));
    assertEquals("Schokoladenmuseum Köln", r.getJSONArray("results").getJSONObject(0).getString("title"));

    // A query with no hits gives the state empty, no results and no overview key.
    r = page.ok("ResearchThread", "search", new JSONObject().put("query", "Xylophonwerkstatt").put("providers", bing));
    assertEquals("empty", r.getJSONObject("providers").getString("bing"));
    assertEquals(0, r.getJSONArray("results").length());
    assertFalse(r.has("overview"));

    // Beide Aufrufe stehen beim Haupt-Thread an, bevor er weiterlaeuft: der Abbruch trifft die laufende Suche.
    String search = page.post("ResearchThread", "search", new JSONObject().put("query", "Rhein"));
    String cancel = page.post("ResearchThread", "cancel", null);
    Thread.sleep(300);
    // The cancel answers cancelled true, and the search ends with both providers cancelled. A
    // later cancel with nothing running answers false.
    assertTrue(page.answer(cancel).getJSONObject("data").getBoolean("cancelled"));
    r = page.answer(search).getJSONObject("data");
    assertEquals("cancelled", r.getJSONObject("providers").getString("google"));
    assertEquals("cancelled", r.getJSONObject("providers").getString("bing"));
    assertEquals("Abgebrochen", r.getJSONObject("errors").getString("bing"));
    assertFalse(page.ok("ResearchThread", "cancel", null).getBoolean("cancelled"));
    // A query made only of spaces is rejected.
    assertEquals("Leere Suchanfrage", page.error("ResearchThread", "search", new JSONObject().put("query", " ")));
  }

  @Test
  public void imagesPageOnWithTheOffsetAndReverseFindsThePicturesEntry() throws Exception {
    SearchEngines.install();
    Page page = Page.open();
    // An offset equal to the first page's length asks for the next page. The two pages must not
    // share any URL.
    JSONArray first = page.ok("ResearchThread", "images", new JSONObject().put("query", "Köln")).getJSONArray("results");
    JSONArray next = page.ok("ResearchThread", "images",
        new JSONObject().put("query", "Köln").put("offset", first.length())).getJSONArray("results");
    assertEquals(10, first.length());
    assertTrue(next.length() > 0);
    Set<String> pages = new HashSet<>();
    for (JSONArray a : new JSONArray[] {first, next}) for (int i = 0; i < a.length(); i++) pages.add(a.getJSONObject(i).getString("url"));
    assertEquals(first.length() + next.length(), pages.size());

    JSONObject hit = next.getJSONObject(0);
    // The image of a second-page hit is fetched, and its base64 data and mime are sent to reverse.
    // The answer must name that hit's title and page.
    JSONObject picture = page.ok("ResearchThread", "fetchImage", new JSONObject().put("url", hit.getString("img")));
    JSONObject r = page.ok("ResearchThread", "reverse",
        new JSONObject().put("image", picture.getString("data")).put("mime", picture.getString("mime")));
    assertEquals("success", r.getJSONObject("providers").getString("bing"));
    JSONObject reverse = r.getJSONObject("reverse");
    assertEquals(hit.getString("title"), reverse.getString("desc"));
    assertEquals(hit.getString("url"), reverse.getJSONArray("sim").getJSONObject(0).getString("url"));
    assertEquals(hit.getString("title"), reverse.getJSONArray("pages").getJSONObject(0).getString("title"));

    // Image search with only google is rejected, and so is reverse with data that is not an image.
    assertEquals("Bilder nur über Bing", page.error("ResearchThread", "images",
        new JSONObject().put("query", "Dom").put("providers", new JSONArray().put("google"))));
    assertEquals("Kein Bild", page.error("ResearchThread", "reverse", new JSONObject().put("image", "abc")));
  }

  @Test
  public void fetchImageTakesOnlyImagesAndFallsBack() throws Exception {
    byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
    answer(server, "/bild.png", "image/png", png);
    answer(server, "/seite", "text/html; charset=utf-8", "<p".getBytes());
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Page page = Page.open();
      // The main URL serves HTML, so fetchImage falls back and reports the fallback URL, its type,
      // and the bytes as base64 without line breaks. Without a fallback, the HTML answer is an
      // error that names its type.
      JSONObject r = page.ok("ResearchThread", "fetchImage",
          new JSONObject().put("url", base + "/seite").put("fallback", base + "/bild.png"));
      assertEquals("image/png", r.getString("mime"));
      assertEquals(base + "/bild.png", r.getString("url"));
      assertEquals(Base64.encodeToString(png, Base64.NO_WRAP), r.getString("data"));
      assertEquals("Bild nicht ladbar: kein Bild (text/html)",
          page.error("ResearchThread", "fetchImage", new JSONObject().put("url", base + "/seite")));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void pageReadsTheTextOfAPageWithoutItsEdges() throws Exception {
    // The page wraps its text in nav, footer and script. Only the heading and paragraph text may
    // remain, with runs of spaces and line breaks collapsed, and with br and paragraph ends turned
    // into newlines.
    byte[] html = ("<html><head><title>Himmel un Ääd</title></head><body><nav>Menü</nav><article><h1>Himmel un Ääd</h1>"
        + "<p>Kartoffeln,  Äpfel\n und <b>Blutwurst</b>.</p><p>Dazu Zwiebeln<br>und Senf.</p><script>var x;</script></article>"
        + "<footer>Impressum</footer></body></html>")
        .getBytes(StandardCharsets.UTF_8);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
    answer(server, "/rezept", "text/html; charset=utf-8", html);
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rezept";
      Page page = Page.open();
      // With clock set, until advances system time by 10 ms on each idle wait, so the delayed read
      // falls due within the wait limit.
      page.clock = true; // gelesen wird 1,5 s nach dem Laden
      JSONObject r = page.ok("ResearchThread", "page", new JSONObject().put("url", url));
      assertEquals("Himmel un Ääd", r.getString("title"));
      assertEquals(url, r.getString("url"));
      assertEquals("Himmel un Ääd\nKartoffeln, Äpfel und Blutwurst.\nDazu Zwiebeln\nund Senf.", r.getString("text"));
      // A closed port gives an unreachable error, file addresses are refused, and consent with an
      // unknown provider is rejected.
      assertTrue(page.error("ResearchThread", "page", new JSONObject().put("url", "http://127.0.0.1:1/"))
          .startsWith("Seite nicht erreichbar: "));
      assertEquals("Nur http(s)-Adressen", page.error("ResearchThread", "page", new JSONObject().put("url", "file:///etc/hosts")));
      assertEquals("Unbekannter Anbieter", page.error("ResearchThread", "consent", new JSONObject().put("provider", "x")));
    } finally {
      server.stop(0);
    }
  }

  /** Der Server liefert unter path den Inhalt body mit dem Typ type. */
  private static void answer(HttpServer server, String path, String type, byte[] body) {
    // Each path gets a fixed 200 reply with a known length, and the handler closes the exchange
    // after writing.
    server.createContext(path, ex -> {
      ex.getResponseHeaders().add("Content-Type", type);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
  }
}
