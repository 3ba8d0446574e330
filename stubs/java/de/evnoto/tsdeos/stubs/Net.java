/*
 * Stand-in for the network. stubs/hosts sends the hosts that the app's code names to 127.0.0.1;
 * here one HTTPS server on port 443 answers for them, each host through the handler that the
 * stand-in for its service registers. Its certificate (made once with the JDK's keytool) names
 * every such host and localhost, and this JVM trusts it, so the app checks identities as usual.
 */
package de.evnoto.tsdeos.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Net {

  /** Key store of the stand-in certificate (PKCS12, password PASSWORD), for servers started here. */
  public static final File KEYSTORE = new File("target/stand-in-tls.p12");
  public static final String PASSWORD = "stand-in";
  private static final char[] PASS = PASSWORD.toCharArray();
  private static final String HOSTS = "localhost,www.jam.fm,asw.api.iris.radiorepo.io,www.dasding.de,"
      + "www.radiokoeln.de,api.deezer.com,login.microsoftonline.com,graph.microsoft.com,www.google.com,"
      + "consent.google.com,www.bing.com";
  private static final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
  private static SSLContext tls;
  private static HttpsServer server;

  private Net() {}

  /** TLS with the stand-in certificate, trusted by this JVM from now on. */
  public static synchronized SSLContext tls() throws Exception {
    if (tls != null) return tls;
    File store = KEYSTORE;
    if (!store.exists()) {
      StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
      for (String h : HOSTS.split(",")) san.append(",dns:").append(h);
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
          "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
          "-dname", "CN=localhost", "-ext", san.toString(), "-storetype", "PKCS12",
          "-keystore", store.getPath(), "-storepass", new String(PASS)).inheritIO().start();
      if (p.waitFor() != 0) throw new IllegalStateException("keytool");
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      ks.load(in, PASS);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASS);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext c = SSLContext.getInstance("TLS");
    c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    SSLContext.setDefault(c);
    HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
    tls = c;
    return c;
  }

  /** Answers https://host/... with the handler, on 127.0.0.1:443. */
  public static synchronized void serve(String host, HttpHandler handler) throws Exception {
    handlers.put(host, handler);
    if (server != null) return;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 32);
    server.setHttpsConfigurator(new HttpsConfigurator(tls()));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", ex -> {
      String host0 = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
      HttpHandler h = handlers.get(host0);
      if (h != null) {
        h.handle(ex);
      } else {
        ex.sendResponseHeaders(404, -1);
        ex.close();
      }
    });
    server.start();
  }
}
