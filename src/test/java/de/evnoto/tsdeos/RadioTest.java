/*
 * Robolectric tests of the TsdeRadio plugin. site fetches JSON only from listed hosts over https.
 * icy follows a redirect on a local socket server and reads the stream title from ICY metadata.
 * The stream thread answers two connections in turn, so the plugin must connect again after the
 * 302.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;

import de.evnoto.tsdeos.stubs.Net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

  @Test
  public void siteFetchesOnlyFromTheListedHosts() throws Exception {
    // The handler echoes the Accept header it received, so the body proves that site asks for
    // application/json.
    Net.serve("www.jam.fm", ex -> {
      byte[] body = ("{\"accept\":\"" + ex.getRequestHeaders().getFirst("Accept") + "\"}").getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    Page page = Page.open();
    JSONObject r = page.ok("TsdeRadio", "site", new JSONObject().put("url", "https://www.jam.fm/api/jetzt.json"));
    assertEquals(200, r.getInt("status"));
    assertEquals("{\"accept\":\"application/json\"}", r.getString("body"));
    // A host not on the list, plain http, and a subdomain of the listed host are each rejected
    // with host?.
    for (String url : new String[] {"https://example.org/api", "http://www.jam.fm/api", "https://radio.www.jam.fm/"}) {
      assertEquals(url, "host?", page.error("TsdeRadio", "site", new JSONObject().put("url", url)));
    }
  }

  /**
   * Reads one byte at a time until the blank line that ends the HTTP header. Latin-1 is used so
   * that each byte maps to exactly one char.
   */
  private static String head(InputStream in) throws Exception {
    ByteArrayOutputStream h = new ByteArrayOutputStream();
    while (!h.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) h.write(in.read());
    return h.toString(StandardCharsets.ISO_8859_1);
  }

  @Test
  public void icyReadsTheStreamTitleAfterARedirect() throws Exception {
    // Port 0 takes any free port on loopback, with a backlog of 5.
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    int port = server.getLocalPort();
    Thread stream = new Thread(() -> {
      try {
        try (Socket s = server.accept()) {
          head(s.getInputStream());
          s.getOutputStream().write(("HTTP/1.1 302 Found\r\nLocation: /live\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        try (Socket s = server.accept()) {
          String req = head(s.getInputStream());
          OutputStream out = s.getOutputStream();
          out.write(("ICY 200 OK\r\nicy-metaint: 8\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
          // With icy-metaint 8, eight audio bytes come before the first metadata block.
          out.write(new byte[8]);
          // Latin-1, kein gueltiges UTF-8
          byte[] meta = ("StreamTitle='Mötley Crüe - Kickstart';" + (req.contains("Icy-MetaData: 1") ? "" : "?"))
              .getBytes(StandardCharsets.ISO_8859_1);
          // Metadata is padded to a multiple of 16, and the length byte counts 16-byte blocks. The
          // 38-byte title gives (38 + 15) / 16 * 16 = 48 bytes and a length byte of 3. If the
          // request lacks the Icy-MetaData header, a ? is appended, so the exact title check also
          // proves that the header was sent.
          byte[] block = new byte[(meta.length + 15) / 16 * 16];
          System.arraycopy(meta, 0, block, 0, meta.length);
          out.write(block.length / 16);
          out.write(block);
        }
        server.close();
      } catch (Exception ignored) {
      }
    });
    stream.start();
    Page page = Page.open();
    JSONObject r = page.ok("TsdeRadio", "icy", new JSONObject().put("url", "http://127.0.0.1:" + port + "/radio"));
    // The title bytes are Latin-1 and not valid UTF-8, yet the page must get the same umlauts
    // back.
    assertEquals("Mötley Crüe - Kickstart", r.getString("title"));
    // Schemes other than http are refused with url?.
    assertEquals("url?", page.error("TsdeRadio", "icy", new JSONObject().put("url", "ftp://127.0.0.1/radio")));
  }
}
