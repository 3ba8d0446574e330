package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResearchTest {

  private static final String NO_PROFILE = "Getrennte WebView-Profile werden nicht unterstützt";

  @Test
  public void searchWithoutSeparateProfilesIsUnavailableAndStatusKeepsTheResult() throws Exception {
    Page page = Page.open();
    JSONObject info = page.ok("ResearchThread", "info", null);
    assertFalse(info.getBoolean("multiProfile"));
    assertFalse(info.getBoolean("busy"));
    assertEquals("com.google.android.webview 130.0.6723.58", info.getString("webView"));
    assertEquals("[\"google\",\"bing\"]", info.getJSONArray("providers").toString());

    JSONObject r = page.ok("ResearchThread", "search", new JSONObject().put("query", "Wetter Köln").put("jobId", "j1"));
    assertEquals("unavailable", r.getJSONObject("providers").getString("google"));
    assertEquals("unavailable", r.getJSONObject("providers").getString("bing"));
    assertTrue(r.getJSONObject("errors").getString("bing").contains("MULTI_PROFILE"));

    JSONObject status = page.ok("ResearchThread", "status", new JSONObject().put("jobId", "j1"));
    assertEquals("fertig", status.getString("stage"));
    assertFalse(status.getBoolean("busy"));
    assertTrue(status.getBoolean("mainResponsive"));
    assertEquals("j1", status.getJSONObject("result").getString("jobId"));
    assertFalse(page.ok("ResearchThread", "status", new JSONObject().put("jobId", "j2")).has("result"));

    assertFalse(page.ok("ResearchThread", "cancel", null).getBoolean("cancelled"));
    assertEquals("Leere Suchanfrage", page.error("ResearchThread", "search", new JSONObject().put("query", " ")));
    assertEquals("Bilder nur über Bing", page.error("ResearchThread", "images",
        new JSONObject().put("query", "Dom").put("providers", new org.json.JSONArray().put("google"))));
    assertEquals("Kein Bild", page.error("ResearchThread", "reverse", new JSONObject().put("image", "abc")));
  }

  @Test
  public void fetchImageTakesOnlyImagesAndFallsBack() throws Exception {
    byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
    server.createContext("/bild.png", ex -> {
      ex.getResponseHeaders().add("Content-Type", "image/png");
      ex.sendResponseHeaders(200, png.length);
      ex.getResponseBody().write(png);
      ex.close();
    });
    server.createContext("/seite", ex -> {
      ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      ex.sendResponseHeaders(200, 2);
      ex.getResponseBody().write("<p".getBytes());
      ex.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Page page = Page.open();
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
  public void pageClearDataAndConsentNeedSeparateProfiles() throws Exception {
    Page page = Page.open();
    assertEquals(NO_PROFILE, page.error("ResearchThread", "page", new JSONObject().put("url", "https://example.org/")));
    assertEquals(NO_PROFILE, page.error("ResearchThread", "clearData", null));
    assertEquals(NO_PROFILE, page.error("ResearchThread", "consent", new JSONObject().put("provider", "bing")));
    assertEquals("Unbekannter Anbieter", page.error("ResearchThread", "consent", new JSONObject().put("provider", "x")));
  }
}
