/*
 * Stand-in for Google's and Bing's search (www.google.com, consent.google.com, www.bing.com), served
 * through Net. It does the work on a small document set, stubs/documents.tsv (title, address,
 * snippet and, for some, the colour of their picture): start pages with the search form, result
 * pages at /search with the entries that match the query's words, best first, a correction when a
 * word of the query is a misspelt word of the set, and "no results" when nothing matches; on Bing's
 * text search an overview above the hits, the snippets of the best three with their links as sources. Google's
 * links go through its /url redirect, Bing's through /ck/a. Bing's image search pages through the
 * entries' pictures (solid JPEGs of their colour, served at /th) with first=, and its visual search
 * answers an uploaded picture (imageBin) with the entries whose pictures are nearest its average
 * colour. Google sends its pages to consent.google.com until its consent cookie (SOCS) is set there.
 */
package de.evnoto.tsdeos.stubs;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Answers every search from the local document set instead of the web, and ranks hits only by how
 * many query words an entry's title and snippet contain (100 points each), with a point per word
 * found in the title deciding between equal counts, unlike the real engines' ranking. The entries
 * and the word list are read once and then shared by all three hosts' handlers; apart from the
 * consent cookie that the browser sends back, no state is kept between requests.
 */
public final class SearchEngines {

  private static final int PAGE = 10;
  private static final List<String[]> ENTRIES = new ArrayList<>();
  private static final Set<String> WORDS = new LinkedHashSet<>();
  private static final String NO_RESULTS = "Es wurden keine mit deiner Suchanfrage übereinstimmenden Dokumente gefunden.";

  private SearchEngines() {}

  /** Reads the document set and serves the three hosts. */
  public static synchronized void install() throws Exception {
    if (ENTRIES.isEmpty()) {
      for (String line : Files.readAllLines(Paths.get("stubs/documents.tsv"), StandardCharsets.UTF_8)) {
        if (line.isEmpty() || line.startsWith("#")) continue;
        String[] e = Arrays.copyOf(line.split("\t"), 4);
        if (e[3] != null && e[3].isEmpty()) e[3] = null;
        ENTRIES.add(e);
        WORDS.addAll(words(e[0] + " " + e[2]));
      }
    }
    Net.serve("www.google.com", SearchEngines::google);
    Net.serve("consent.google.com", SearchEngines::consent);
    Net.serve("www.bing.com", SearchEngines::bing);
  }

  private static void google(HttpExchange ex) throws IOException {
    Uri u = Uri.parse(ex.getRequestURI().toString());
    String q = u.getQueryParameter("q");
    if ("/url".equals(u.getPath())) {
      int id = number(u.getQueryParameter("id"), -1);
      String to = q != null ? q : id >= 0 && id < ENTRIES.size() ? ENTRIES.get(id)[1] : null;
      if (to == null) send(ex, 404, "text/plain", new byte[0]);
      else redirect(ex, URI.create(to).toASCIIString(), null);
      return;
    }
    if (!String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).contains("SOCS=")) {
      redirect(ex, "https://consent.google.com/ml?continue=" + Uri.encode("https://www.google.com" + ex.getRequestURI())
          + "&hl=de", null);
      return;
    }
    String form = "<form action=\"/search\"><input type=\"hidden\" name=\"hl\" value=\"de\"><textarea name=\"q\">"
        + esc(q == null ? "" : q) + "</textarea><button type=\"submit\">Google Suche</button></form>";
    if ("/".equals(u.getPath())) {
      html(ex, "Google", form);
    } else if ("/search".equals(u.getPath()) && q != null) {
      // Only query words that are missing from the set and lie within one edit (four to six
      // letters) or two edits (seven or more) of a word in the set get corrected; the results are
      // then given for the corrected query alone. Google also offers a link to search the original
      // spelling, which this stub leaves out.
      String fix = correction(words(q));
      List<Integer> hits = find(words(fix == null ? q : fix));
      StringBuilder b = new StringBuilder(form);
      if (fix != null) b.append("<p>Ergebnisse für <a id=\"fprsl\" href=\"/search?q=").append(Uri.encode(fix)).append("\">")
          .append(esc(fix)).append("</a></p>");
      if (hits.isEmpty()) b.append("<div id=\"topstuff\">").append(NO_RESULTS).append("</div>");
      b.append("<div id=\"search\">");
      // Only the first ten hits are ever shown, because the start parameter that Google uses for
      // paging is ignored here.
      for (int i : hits.subList(0, Math.min(PAGE, hits.size()))) {
        b.append("<div class=\"MjjYud\"><a href=\"/url?sa=t&amp;id=").append(i).append("\"><h3>").append(esc(ENTRIES.get(i)[0]))
            .append("</h3></a><div class=\"VwiC3b\">").append(esc(ENTRIES.get(i)[2])).append("</div></div>");
      }
      html(ex, q + " - Google Suche", b.append("</div>").toString());
    } else {
      send(ex, 404, "text/plain", new byte[0]);
    }
  }

  private static void consent(HttpExchange ex) throws IOException {
    if ("/save".equals(ex.getRequestURI().getPath()) && "POST".equals(ex.getRequestMethod())) {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String back = Uri.parse("?" + body).getQueryParameter("continue");
      redirect(ex, back != null && back.startsWith("https://www.google.com/") ? back : "https://www.google.com/",
          "SOCS=" + UUID.randomUUID() + "; Domain=.google.com; Path=/; Max-Age=33696000; Secure");
      return;
    }
    String back = Uri.parse(ex.getRequestURI().toString()).getQueryParameter("continue");
    html(ex, "Bevor Sie zu Google weitergehen", "<h1>Bevor Sie zu Google weitergehen</h1>"
        + "<p>Wir verwenden Cookies und Daten, um unsere Dienste bereitzustellen.</p>"
        + "<form action=\"https://consent.google.com/save\" method=\"POST\"><input type=\"hidden\" name=\"continue\" value=\""
        + esc(back == null ? "https://www.google.com/" : back) + "\"><button type=\"submit\">Alle akzeptieren</button></form>");
  }

  private static void bing(HttpExchange ex) throws IOException {
    Uri u = Uri.parse(ex.getRequestURI().toString());
    String q = u.getQueryParameter("q");
    String path = String.valueOf(u.getPath());
    if ("/".equals(path)) {
      html(ex, "Bing", "<form action=\"/search\" id=\"sb_form\"><input name=\"q\" id=\"sb_form_q\"></form>");
    } else if ("/search".equals(path) && q != null) {
      String fix = correction(words(q));
      List<Integer> hits = find(words(fix == null ? q : fix));
      StringBuilder b = new StringBuilder();
      if (fix != null) b.append("<div id=\"sp_requery\">Ergebnisse für <a href=\"/search?q=").append(Uri.encode(fix)).append("\">")
          .append(esc(fix)).append("</a></div>");
      if (!hits.isEmpty()) {
        StringBuilder text = new StringBuilder();
        StringBuilder sources = new StringBuilder();
        for (int i : hits.subList(0, Math.min(3, hits.size()))) {
          text.append(text.length() == 0 ? "" : " ").append(esc(ENTRIES.get(i)[2]));
          sources.append(link(i));
        }
        b.append("<div id=\"b_genserp_container\" class=\"b_genserp\"><p class=\"b_gs_text\">").append(text).append("</p>")
            .append(sources).append("</div>");
      }
      b.append("<ol id=\"b_results\">");
      if (hits.isEmpty()) b.append("<li class=\"b_no\">Es gibt keine Ergebnisse für ").append(esc(q)).append("</li>");
      for (int i : hits.subList(0, Math.min(PAGE, hits.size()))) {
        b.append("<li class=\"b_algo\"><h2>").append(link(i)).append("</h2>")
            .append("<div class=\"b_caption\"><p>").append(esc(ENTRIES.get(i)[2])).append("</p></div></li>");
      }
      html(ex, q + " - Suchen", b.append("</ol>").toString());
    } else if ("/ck/a".equals(path) && String.valueOf(u.getQueryParameter("u")).startsWith("a1")) {
      String to = new String(Base64.getUrlDecoder().decode(u.getQueryParameter("u").substring(2)), StandardCharsets.UTF_8);
      redirect(ex, URI.create(to).toASCIIString(), null);
    } else if ("/images".equals(path)) {
      html(ex, "Bing Bilder", "<form action=\"/images/search\"><input name=\"q\"><input type=\"hidden\" name=\"form\" value=\"HDRSC2\"></form>");
    } else if ("/images/search".equals(path) && "sbiupload".equals(u.getQueryParameter("iss"))) {
      visualSearch(ex);
    } else if ("/images/search".equals(path) && q != null) {
      List<Integer> hits = find(words(q));
      hits.removeIf(i -> ENTRIES.get(i)[3] == null);
      int first = Math.min(hits.size(), Math.max(1, number(u.getQueryParameter("first"), 1)) - 1);
      html(ex, q + " - Bing Bilder", "<ul class=\"dgControl_list\">"
          + images(hits.subList(first, Math.min(hits.size(), first + PAGE))) + "</ul>");
    } else if ("/th".equals(path) && number(String.valueOf(u.getQueryParameter("id")).replace("OIP.", ""), -1) >= 0) {
      picture(ex, number(u.getQueryParameter("id").replace("OIP.", ""), -1));
    } else {
      send(ex, 404, "text/plain", new byte[0]);
    }
  }

  /** Bing's link to an entry, through its /ck/a redirect. */
  private static String link(int i) {
    String target = Base64.getUrlEncoder().withoutPadding().encodeToString(ENTRIES.get(i)[1].getBytes(StandardCharsets.UTF_8));
    return "<a href=\"https://www.bing.com/ck/a?!&amp;&amp;p=" + Integer.toHexString(i) + "&amp;u=a1" + target + "&amp;ntb=1\">"
        + esc(ENTRIES.get(i)[0]) + "</a>";
  }

  /** The upload of the visual search: the entries whose pictures are nearest the picture's average colour. */
  private static void visualSearch(HttpExchange ex) throws IOException {
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    String image = null;
    for (String part : body.split(boundary)) {
      int head = part.indexOf("\r\n\r\n");
      if (head > 0 && part.substring(0, head).contains("name=\"imageBin\"")) {
        image = part.substring(head + 4).replaceAll("\r\n$", "");
      }
    }
    BufferedImage picture = null;
    try {
      picture = image == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image)));
    } catch (IllegalArgumentException ignored) {
      // no Base64: no picture
    }
    if (picture == null) {
      html(ex, "Visuelle Suche - Bing", "<p>Kein Bild erkannt.</p>");
      return;
    }
    // Bing's visual search recognises what a picture shows; here only the average colour counts,
    // so two uploads with the same average colour always get the same answer.
    long[] sum = new long[3];
    for (int y = 0; y < picture.getHeight(); y++) {
      for (int x = 0; x < picture.getWidth(); x++) {
        int rgb = picture.getRGB(x, y);
        sum[0] += (rgb >> 16) & 0xff;
        sum[1] += (rgb >> 8) & 0xff;
        sum[2] += rgb & 0xff;
      }
    }
    long n = (long) picture.getWidth() * picture.getHeight();
    List<Integer> near = new ArrayList<>();
    for (int i = 0; i < ENTRIES.size(); i++) if (ENTRIES.get(i)[3] != null) near.add(i);
    int[] dist = new int[ENTRIES.size()];
    for (int i : near) {
      int c = Integer.parseInt(ENTRIES.get(i)[3], 16);
      for (int k = 0; k < 3; k++) {
        long d = sum[k] / n - ((c >> (16 - 8 * k)) & 0xff);
        dist[i] += (int) (d * d);
      }
    }
    near.sort((a, b) -> dist[a] - dist[b]);
    StringBuilder pages = new StringBuilder();
    for (int i : near.subList(0, 3)) {
      pages.append("<li><a href=\"").append(esc(ENTRIES.get(i)[1])).append("\"><h3>").append(esc(ENTRIES.get(i)[0]))
          .append("</h3></a><p>").append(esc(ENTRIES.get(i)[2])).append("</p></li>");
    }
    html(ex, "Visuelle Suche - Bing", "<div data-tag=\"bestrep\">" + esc(ENTRIES.get(near.get(0))[0]) + "</div>"
        + "<ul class=\"dgControl_list\">" + images(near.subList(0, 5)) + "</ul><ul data-tag=\"pages\">" + pages + "</ul>");
  }

  private static String images(List<Integer> hits) {
    StringBuilder b = new StringBuilder();
    for (int i : hits) {
      String img = "https://www.bing.com/th?id=OIP." + i;
      try {
        JSONObject m = new JSONObject().put("murl", img).put("purl", ENTRIES.get(i)[1])
            .put("turl", img + "&pid=Api").put("t", ENTRIES.get(i)[0]);
        b.append("<li><a class=\"iusc\" m=\"").append(esc(m.toString())).append("\" href=\"/images/search?view=detailV2&amp;id=")
            .append(i).append("\"></a></li>");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    return b.toString();
  }

  /** An entry's picture: a JPEG in its colour. */
  private static void picture(HttpExchange ex, int id) throws IOException {
    if (id >= ENTRIES.size() || ENTRIES.get(id)[3] == null) {
      send(ex, 404, "text/plain", new byte[0]);
      return;
    }
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, Integer.parseInt(ENTRIES.get(id)[3], 16));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "jpeg", out);
    send(ex, 200, "image/jpeg", out.toByteArray());
  }

  /** The entries that have words of the query, those with more of them first, then those with them in the title. */
  private static List<Integer> find(List<String> query) {
    Set<String> want = new LinkedHashSet<>(query);
    List<Integer> hits = new ArrayList<>();
    int[] score = new int[ENTRIES.size()];
    for (int i = 0; i < ENTRIES.size(); i++) {
      List<String> title = words(ENTRIES.get(i)[0]);
      List<String> all = words(ENTRIES.get(i)[0] + " " + ENTRIES.get(i)[2]);
      for (String w : want) {
        if (all.contains(w)) score[i] += 100;
        if (title.contains(w)) score[i]++;
      }
      if (score[i] > 0) hits.add(i);
    }
    hits.sort((a, b) -> score[b] - score[a]);
    return hits;
  }

  /** The query with each word that the set lacks put as the nearest word of the set; null when there is none. */
  private static String correction(List<String> query) {
    List<String> out = new ArrayList<>();
    boolean fixed = false;
    for (String w : query) {
      String best = w;
      int allowed = w.length() < 4 ? 0 : w.length() > 6 ? 2 : 1;
      if (!WORDS.contains(w)) {
        for (String v : WORDS) {
          int d = distance(w, v);
          if (d <= allowed) {
            allowed = d - 1;
            best = v;
          }
        }
      }
      fixed |= !best.equals(w);
      out.add(best);
    }
    return fixed ? String.join(" ", out) : null;
  }

  /** Levenshtein distance. */
  private static int distance(String a, String b) {
    int[] d = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) d[j] = j;
    for (int i = 1; i <= a.length(); i++) {
      int diagonal = d[0];
      d[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        int above = d[j];
        d[j] = Math.min(Math.min(d[j] + 1, d[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
        diagonal = above;
      }
    }
    return d[b.length()];
  }

  private static List<String> words(String s) {
    List<String> out = new ArrayList<>();
    // Words are compared only after German lower-casing, with no stemming, so "Hund" does not
    // match "Hunde", although the real engines would treat the two as related.
    for (String w : s.toLowerCase(Locale.GERMAN).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
    return out;
  }

  private static int number(String s, int otherwise) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return otherwise;
    }
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void html(HttpExchange ex, String title, String body) throws IOException {
    send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>"
        + esc(title) + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
  }

  private static void redirect(HttpExchange ex, String to, String cookie) throws IOException {
    ex.getResponseHeaders().add("Location", to);
    if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
    send(ex, 302, "text/plain", new byte[0]);
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getRequestBody().readAllBytes();
    ex.getResponseHeaders().add("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(body);
    }
  }
}
