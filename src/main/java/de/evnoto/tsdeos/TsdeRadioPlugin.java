/*
 * Native helpers for a radio web layer: site() fetches a response from a fixed list of HTTPS
 * hosts, and icy() reads the current StreamTitle of an ICY stream. Both check their URL on the
 * calling thread, then do the network work on a new thread that resolves or rejects the call.
 * fetchTitle speaks HTTP/1.0 over a raw (optionally TLS) socket, parses the response head,
 * recurses on redirects, then skips icy-metaint audio bytes and decodes the first metadata block.
 * endsWithLfLf helps detect the end of a head that uses bare line feeds.
 */
package de.evnoto.tsdeos;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * tsde-radio: zwei Dinge und nichts mehr:
 *   - site()  holt JSON von einer festen Liste erlaubter Hosts.
 *   - icy()   liest den aktuellen Titel (StreamTitle) eines ICY-Streams.
 */
@CapacitorPlugin(name = "TsdeRadio")
public class TsdeRadioPlugin extends Plugin {

  /**
   * Milliseconds; used for connect and read timeouts in site() and as connect and socket timeout
   * in fetchTitle.
   */
  private static final int TIMEOUT = 8000;
  private static final int MAX_HEAD = 16 * 1024; // Obergrenze fuer den Antwortkopf
  private static final int MAX_META = 128 * 1024; // Obergrenze fuer einen Metadaten-Block
  /**
   * Lazy match up to the first "';", e.g. "StreamTitle='A - B';StreamUrl='';" yields "A - B".
   */
  private static final Pattern TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

  // site() darf nur diese Hosts abfragen.
  private static final String[] SITE_HOSTS = {
      "asw.api.iris.radiorepo.io", "www.jam.fm", "www.dasding.de", "www.radiokoeln.de", "api.deezer.com",
  };

  /** Holt eine Antwort (Status + Text, hoechstens ca. 512 KB) von einem erlaubten HTTPS-Host. */
  @PluginMethod
  public void site(final PluginCall call) {
    final String url = call.getString("url", "");
    String host;
    try {
      host = new URI(url).getHost();
    } catch (Exception ignored) {
      call.reject("url?");
      return;
    }
    // Both the scheme and a parsed host are required; hosts are compared case-insensitively and
    // must match a list entry exactly, so subdomains are refused.
    boolean erlaubt = url.startsWith("https://") && host != null;
    if (erlaubt) {
      boolean known = false;
      for (String allowed : SITE_HOSTS) if (allowed.equalsIgnoreCase(host)) known = true;
      erlaubt = known;
    }
    if (!erlaubt) {
      call.reject("host?");
      return;
    }
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "TSDE-OS");
        int code = conn.getResponseCode();
        // Statuses of 400 or more read the error stream so the web layer gets the error body with
        // its status; a null stream yields an empty body.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        if (in != null) {
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // The check runs after each write, so the body can exceed 512 KB by up to one 8 KB
            // buffer, and the cut may split a UTF-8 character.
            if (out.size() > (512 * 1024)) break;
          }
          in.close();
        }
        JSObject ret = new JSObject();
        ret.put("status", code);
        ret.put("body", new String(out.toByteArray(), StandardCharsets.UTF_8));
        call.resolve(ret);
      } catch (Exception e) {
        // String.valueOf turns a null message into the text "null".
        call.reject(String.valueOf(e.getMessage()));
      } finally {
        if (conn != null) conn.disconnect();
      }
    }, "tsde-site").start();
  }

  /** Liest den aktuellen Titel eines ICY-Streams. */
  @PluginMethod
  public void icy(final PluginCall call) {
    final String url = call.getString("url", "");
    if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
      call.reject("url?");
      return;
    }
    new Thread(() -> {
      try {
        String title = fetchTitle(url, 0);
        JSObject ret = new JSObject();
        // Both null (no usable metadata, too many redirects, oversized head) and an empty block
        // end up as "".
        ret.put("title", title == null ? "" : title); // leer: (noch) kein Titel zu melden
        call.resolve(ret);
      } catch (Exception e) {
        call.reject(String.valueOf(e.getMessage()));
      }
    }, "tsde-icy").start();
  }

  /**
   * Fragt einen ICY-Stream mit Icy-MetaData an und liest den StreamTitle aus dem ersten
   * Metadaten-Block -- per rohem Socket, weil HttpURLConnection mit "ICY 200 OK" nicht
   * zurechtkommt. Folgt hoechstens 5 Weiterleitungen.
   */
  private static String fetchTitle(String url, int depth) throws Exception {
    // Depths 0 to 5 are fetched, so the first request plus five redirects; the sixth redirect
    // yields null.
    if (depth > 5) return null; // Schutz vor Weiterleitungs-Schleifen
    URI uri = new URI(url);
    boolean tls = "https".equalsIgnoreCase(uri.getScheme());
    String host = uri.getHost();
    int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);
    String pfad = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
        + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");

    Socket plain = new Socket();
    // sock starts as the plain socket so the finally block closes whichever is in use; the TLS
    // socket is created with autoClose, so closing it closes the plain one too.
    Socket sock = plain;
    try {
      plain.connect(new InetSocketAddress(host, port), TIMEOUT);
      plain.setSoTimeout(TIMEOUT);
      if (tls) {
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
            .createSocket(plain, host, port, true);
        // The handshake must finish before the session holds the peer certificate that the
        // hostname check inspects.
        ssl.startHandshake();
        sock = ssl;
        // Zertifikat muss zum Host passen
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession()))
          throw new SSLPeerUnverifiedException(host);
      }
      OutputStream out = sock.getOutputStream();
      // The Host header carries the port only when the URL named one explicitly.
      String req = "GET " + pfad + " HTTP/1.0\r\n" + "Host: " + host
          + (uri.getPort() > 0 ? (":" + uri.getPort()) : "") + "\r\n"
          + "User-Agent: TSDE-OS\r\n" + "Icy-MetaData: 1\r\n" + "Accept: */*\r\n"
          + "Connection: close\r\n\r\n";
      out.write(req.getBytes(StandardCharsets.ISO_8859_1));
      out.flush();

      InputStream in = sock.getInputStream();
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      int b, zeilenEnden = 0;
      // Reading one byte at a time consumes nothing past the head, which matters because the
      // metaint count starts at the first body byte.
      while ((b = in.read()) != -1) { // Kopf bis zur Leerzeile (\r\n\r\n oder \n\n)
        head.write(b);
        // zeilenEnden counts consecutive CR/LF bytes; four in a row means "\r\n\r\n".
        if (b == '\r' || b == '\n') zeilenEnden++;
        else zeilenEnden = 0;
        // Four CR/LF bytes in a row, as in "\r\n\r\n", end the head.
        if (zeilenEnden >= 4) break;
        // Heads terminated by bare "\n\n" end here.
        if (zeilenEnden >= 2 && endsWithLfLf(head)) break;
        if (head.size() > MAX_HEAD) return null;
      }
      String headText = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
      // The first line is the status line, e.g. "ICY 200 OK" or "HTTP/1.1 302 Found".
      String[] lines = headText.split("\r?\n");
      String code = lines.length > 0 ? lines[0] : "";
      int metaint = 0;
      String loc = null;
      for (String line : lines) {
        int colon = line.indexOf(':');
        if (colon <= 0) continue;
        String key = line.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT);
        String value = line.substring(colon + 1).trim();
        if (key.equals("icy-metaint")) try {
          metaint = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        if (key.equals("location")) loc = value;
      }
      // Redirects are 301, 302, 303, 307 and 308 with a Location, resolved against the current URI
      // so relative targets work; an "ICY" status line never matches.
      if (code.matches("HTTP/\\d(\\.\\d)? 30[12378].*") && loc != null)
          return fetchTitle(uri.resolve(loc).toString(), depth + 1);
      // A missing icy-metaint leaves 0 here, and values above 1 MiB are rejected.
      if (metaint <= 0 || metaint > (1 * 1024 * 1024)) return null; // kein oder unplausibles Metadaten-Intervall
      // Exactly metaint audio bytes precede the first metadata block; e.g. 16000 is skipped as
      // 8192 then 7808.
      long skip = metaint;
      byte[] skipBuf = new byte[8192];
      while (true) {
        if (skip > 0) {
          int n = in.read(skipBuf, 0, (int) Math.min(skipBuf.length, skip));
          if (n < 0) return null;
          skip -= n;
          continue;
        }
        int lengthByte = in.read();
        // A length byte of 0 (empty block) or -1 (end of stream) returns "".
        if (lengthByte <= 0) return ""; // leerer Metadaten-Block: (noch) kein Titel
        // The length byte counts 16-byte units, e.g. 3 means 48 bytes.
        int size = lengthByte * 16;
        if (size > MAX_META) return null;
        byte[] meta = new byte[size];
        int filled = 0;
        while (filled < size) {
          int n = in.read(meta, filled, size - filled);
          // At end of stream only the filled part is decoded below.
          if (n < 0) break;
          filled += n;
        }
        String clean = new String(meta, 0, filled, StandardCharsets.UTF_8);
        // Any replacement character means the bytes were not valid UTF-8, so they are decoded
        // again as Latin-1.
        if (clean.indexOf('\uFFFD') >= 0)
          clean = new String(meta, 0, filled, StandardCharsets.ISO_8859_1); // kein gueltiges UTF-8 -> Latin-1
        Matcher m = TITLE.matcher(clean);
        return m.find() ? m.group(1).trim() : "";
      }
    } finally {
      try {
        sock.close();
      } catch (Exception ignored) {
      }
    }
  }

  // Enden die bisher gelesenen Bytes auf zwei Zeilenvorschuebe?
  private static boolean endsWithLfLf(ByteArrayOutputStream head) {
    // Only reached after at least two CR/LF bytes in a row, so the copy is made only near possible
    // head ends.
    byte[] a = head.toByteArray();
    int n = a.length;
    return n >= 2 && a[n - 1] == '\n' && a[n - 2] == '\n';
  }
}
