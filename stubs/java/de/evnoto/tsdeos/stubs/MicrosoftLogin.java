/*
 * Stand-in for Microsoft's sign-in (login.microsoftonline.com), which is not rebuilt. authorize()
 * does the browser's and the user's part for the address the app opened and gives the redirect
 * back to the app; the token endpoint (served through Net) checks what the app sends - grant type,
 * code, redirect, the PKCE code_verifier against the S256 challenge, the refresh token - and hands
 * out bearer tokens that the Graph stand-in accepts until expire() ends them.
 */
package de.evnoto.tsdeos.stubs;

import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class MicrosoftLogin {

  private static final Map<String, String[]> CODES = new ConcurrentHashMap<>(); // code -> [challenge, redirect]
  private static final Map<String, Boolean> REFRESH = new ConcurrentHashMap<>();
  private static final Map<String, Boolean> ACCESS = new ConcurrentHashMap<>();
  private static int refreshed;

  private MicrosoftLogin() {}

  /** Serves the token endpoint; forgets all codes and tokens. */
  public static void install() throws Exception {
    CODES.clear();
    REFRESH.clear();
    ACCESS.clear();
    refreshed = 0;
    Net.serve("login.microsoftonline.com", MicrosoftLogin::token);
  }

  /** The user signs in at the address the app opened: the redirect that the browser then opens. */
  public static Uri authorize(Uri url) {
    if (!"S256".equals(url.getQueryParameter("code_challenge_method"))) {
      return Uri.parse(url.getQueryParameter("redirect_uri") + "?error=invalid_request"
          + "&error_description=PKCE%20fehlt&state=" + url.getQueryParameter("state"));
    }
    String code = UUID.randomUUID().toString();
    CODES.put(code, new String[] {url.getQueryParameter("code_challenge"), url.getQueryParameter("redirect_uri")});
    return Uri.parse(url.getQueryParameter("redirect_uri")).buildUpon()
        .appendQueryParameter("code", code).appendQueryParameter("state", url.getQueryParameter("state")).build();
  }

  /** Whether Graph takes this bearer token. */
  static boolean valid(String token) {
    return ACCESS.containsKey(token);
  }

  /** Ends every access token, as their lifetime running out would. */
  public static void expire() {
    ACCESS.clear();
  }

  /** How often a refresh token was redeemed. */
  public static int refreshed() {
    return refreshed;
  }

  private static void token(HttpExchange ex) throws java.io.IOException {
    Map<String, String> f = new HashMap<>();
    for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0) f.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
    }
    String error = null;
    if (!ex.getRequestURI().getPath().equals("/common/oauth2/v2.0/token") || !"POST".equals(ex.getRequestMethod())) {
      error = "invalid_request";
    } else if ("authorization_code".equals(f.get("grant_type"))) {
      String[] c = f.get("code") == null ? null : CODES.remove(f.get("code"));
      if (c == null || !c[1].equals(f.get("redirect_uri")) || !c[0].equals(s256(f.get("code_verifier")))) error = "invalid_grant";
    } else if ("refresh_token".equals(f.get("grant_type"))) {
      if (f.get("refresh_token") == null || REFRESH.remove(f.get("refresh_token")) == null) error = "invalid_grant";
      else refreshed++;
    } else {
      error = "unsupported_grant_type";
    }
    JSONObject out = new JSONObject();
    try {
      if (error != null) {
        out.put("error", error).put("error_description", "AADSTS: " + error + "\r\nTrace ID: stand-in");
      } else {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        ACCESS.put(access, true);
        REFRESH.put(refresh, true);
        out.put("token_type", "Bearer").put("access_token", access).put("refresh_token", refresh)
            .put("expires_in", 3600).put("scope", f.get("scope"));
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json");
    ex.sendResponseHeaders(error == null ? 200 : 400, body.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(body);
    }
  }

  private static String s256(String verifier) {
    if (verifier == null) return "";
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.encodeToString(d, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
