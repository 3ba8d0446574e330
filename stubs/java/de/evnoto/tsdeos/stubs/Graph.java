/*
 * Stand-in for Microsoft Graph's mail (graph.microsoft.com), which cannot be had here: a small
 * server, reached through Net, with only the calls that TsdeMailPlugin makes. It keeps one
 * mailbox in memory (folders with their well-known names, messages, attachments) and answers from
 * it by its own rules: bearer tokens from MicrosoftLogin only, 401 for any other; at most 20
 * requests in a $batch; $top, $skip, $orderby, $filter and $search on message pages.
 */
package de.evnoto.tsdeos.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Graph {

  private static final String BASE = "https://graph.microsoft.com/v1.0";
  private static final String[] WELL_KNOWN = {"inbox", "drafts", "sentitems", "deleteditems", "junkemail", "archive"};
  private static final Map<String, JSONObject> FOLDERS = new LinkedHashMap<>();
  private static final Map<String, JSONObject> MESSAGES = new LinkedHashMap<>();
  private static final Map<String, JSONArray> ATTACHMENTS = new HashMap<>();
  private static final List<JSONObject> SENT = new ArrayList<>();
  private static JSONObject me;
  private static int ids;

  private Graph() {}

  /** A new mailbox for the user, with the well-known folders, served from now on. */
  public static synchronized void install(String mail, String name) throws Exception {
    FOLDERS.clear();
    MESSAGES.clear();
    ATTACHMENTS.clear();
    SENT.clear();
    me = new JSONObject().put("displayName", name).put("mail", mail).put("userPrincipalName", mail);
    for (String wk : WELL_KNOWN) {
      String id = "AQMk" + wk.toUpperCase();
      FOLDERS.put(id, new JSONObject().put("id", id).put("displayName", wk).put("wellKnownName", wk));
    }
    Net.serve("graph.microsoft.com", Graph::serve);
  }

  /** The id of a folder by id or well-known name, or null. */
  public static synchronized String folder(String idOrWellKnown) {
    if (FOLDERS.containsKey(idOrWellKnown)) return idOrWellKnown;
    for (JSONObject f : FOLDERS.values()) {
      if (idOrWellKnown.equals(f.optString("wellKnownName", null))) return f.optString("id");
    }
    return null;
  }

  /** Puts a message into a folder; received as ISO time; attachments as Graph gives them. */
  public static synchronized String deliver(String folder, String from, String subject, String received,
      JSONObject body, JSONArray attachments) throws Exception {
    String id = "AAMk" + (++ids);
    MESSAGES.put(id, new JSONObject().put("id", id).put("parentFolderId", folder(folder))
        .put("subject", subject).put("from", address(from)).put("toRecipients", new JSONArray().put(address(me.getString("mail"))))
        .put("ccRecipients", new JSONArray()).put("receivedDateTime", received).put("isRead", false)
        .put("internetMessageId", "<" + id + "@stand-in>").put("body", body));
    JSONArray atts = attachments == null ? new JSONArray() : attachments;
    for (int i = 0; i < atts.length(); i++) atts.getJSONObject(i).put("id", id + "-" + i);
    ATTACHMENTS.put(id, atts);
    return id;
  }

  public static synchronized JSONObject message(String id) {
    return MESSAGES.get(id);
  }

  public static synchronized int count(String folder) {
    return messages(folder(folder)).size();
  }

  /** Messages that left the mailbox, as sent. */
  public static synchronized List<JSONObject> sent() {
    return new ArrayList<>(SENT);
  }

  private static JSONObject address(String a) throws Exception {
    return new JSONObject().put("emailAddress", new JSONObject().put("address", a).put("name", a.split("@")[0]));
  }

  private static List<JSONObject> messages(String folder) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject m : MESSAGES.values()) if (m.optString("parentFolderId").equals(folder)) out.add(m);
    return out;
  }

  private static void serve(HttpExchange ex) throws java.io.IOException {
    String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
    Object[] r;
    try {
      if (!auth.startsWith("Bearer ") || !MicrosoftLogin.valid(auth.substring(7))) {
        r = error(401, "InvalidAuthenticationToken", "Access token has expired or is not yet valid.");
      } else {
        String raw = ex.getRequestURI().getRawPath();
        String q = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        r = handle(ex.getRequestMethod(), raw.substring(raw.indexOf("/v1.0") + 5) + (q == null ? "" : "?" + q),
            body.isEmpty() ? null : new JSONObject(body));
      }
    } catch (Exception e) {
      r = error(400, "BadRequest", String.valueOf(e.getMessage()));
    }
    int status = (Integer) r[0];
    byte[] out = r[1] == null ? new byte[0] : r[1].toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json");
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(out);
    }
  }

  private static Object[] error(int status, String code, String message) {
    try {
      return new Object[] {status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message))};
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object[] ok(int status, JSONObject body) {
    return new Object[] {status, body};
  }

  /** One request; url is relative to /v1.0, as in a $batch. */
  private static synchronized Object[] handle(String method, String url, JSONObject body) throws Exception {
    // Query options are parsed for every request, but only the message page reads them. $select
    // and the rest are ignored, so every call returns all properties, unlike Graph, which honors
    // $select.
    URI u = URI.create(url);
    Map<String, String> q = new HashMap<>();
    if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&")) {
      int eq = kv.indexOf('=');
      q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
    }
    String[] p = u.getRawPath().substring(1).split("/");
    for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
    String route = method + " " + String.join("/", p).replaceAll("^me/mailFolders/[^/]+", "me/mailFolders/F")
        .replaceAll("^me/messages/[^/]+", "me/messages/M").replaceAll("attachments/[^/]+$", "attachments/A");
    if (route.equals("POST $batch")) return batch(body.getJSONArray("requests"));
    if (route.equals("GET me")) return ok(200, me);
    if (route.equals("GET me/mailFolders")) {
      JSONArray v = new JSONArray();
      for (String id : FOLDERS.keySet()) v.put(counted(id));
      return ok(200, new JSONObject().put("value", v));
    }
    if (route.equals("POST me/mailFolders")) {
      String name = body.getString("displayName");
      for (JSONObject f : FOLDERS.values()) {
        if (f.getString("displayName").equalsIgnoreCase(name)) return error(409, "ErrorFolderExists", "A folder with the specified name already exists.");
      }
      String id = "AQMk" + (++ids);
      FOLDERS.put(id, new JSONObject().put("id", id).put("displayName", name));
      return ok(201, counted(id));
    }
    if (route.startsWith("GET me/mailFolders/F")) {
      String f = folder(p[2]);
      if (f == null) return error(404, "ErrorItemNotFound", "The specified object was not found in the store.");
      return route.endsWith("/messages") ? ok(200, page(f, q, url)) : ok(200, counted(f));
    }
    if (route.startsWith("POST me/sendMail")) {
      JSONObject m = body.getJSONObject("message");
      if (body.optBoolean("saveToSentItems", true)) keep(m, "sentitems");
      SENT.add(m);
      return ok(202, null);
    }
    JSONObject m = p.length > 2 && p[0].equals("me") && p[1].equals("messages") ? MESSAGES.get(p[2]) : null;
    if (m == null) return error(404, "ErrorItemNotFound", "The specified object was not found in the store.");
    String id = m.getString("id");
    switch (route) {
      case "GET me/messages/M":
        return ok(200, shown(m));
      case "PATCH me/messages/M":
        for (Iterator<String> k = body.keys(); k.hasNext(); ) {
          String key = k.next();
          m.put(key, body.get(key));
        }
        return ok(200, shown(m));
      case "DELETE me/messages/M":
        MESSAGES.remove(id);
        ATTACHMENTS.remove(id);
        return ok(204, null);
      case "POST me/messages/M/move": {
        String to = folder(body.getString("destinationId"));
        if (to == null) return error(404, "ErrorItemNotFound", "The specified folder was not found.");
        m.put("parentFolderId", to);
        return ok(201, shown(m));
      }
      case "GET me/messages/M/attachments": {
        JSONArray v = new JSONArray();
        JSONArray all = ATTACHMENTS.get(id);
        for (int i = 0; i < all.length(); i++) {
          JSONObject a = new JSONObject(all.getJSONObject(i).toString());
          a.remove("contentBytes");
          v.put(a);
        }
        return ok(200, new JSONObject().put("value", v));
      }
      case "GET me/messages/M/attachments/A": {
        JSONArray all = ATTACHMENTS.get(id);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(p[4])) return ok(200, all.getJSONObject(i));
        return error(404, "ErrorItemNotFound", "The attachment was not found.");
      }
      case "POST me/messages/M/attachments": {
        JSONArray all = ATTACHMENTS.get(id);
        // Size is taken as three quarters of the Base64 length, which can exceed the real byte
        // count when padding is present; Graph reports the stored size.
        body.put("id", id + "-" + all.length()).put("size", body.optString("contentBytes").length() * 3 / 4)
            .put("isInline", false);
        all.put(body);
        return ok(201, body);
      }
      case "POST me/messages/M/createReply": {
        JSONObject d = body == null ? new JSONObject() : body.optJSONObject("message");
        JSONObject reply = new JSONObject().put("subject", "RE: " + m.optString("subject"))
            .put("toRecipients", new JSONArray().put(m.get("from")))
            .put("internetMessageHeaders", new JSONArray().put(new JSONObject().put("name", "In-Reply-To")
                .put("value", m.getString("internetMessageId"))));
        for (Iterator<String> k = d.keys(); k.hasNext(); ) {
          String key = k.next();
          reply.put(key, d.get(key));
        }
        return ok(201, shown(MESSAGES.get(keep(reply, "drafts"))));
      }
      case "POST me/messages/M/send":
        if (!folder("drafts").equals(m.getString("parentFolderId"))) return error(400, "ErrorInvalidRequest", "Only drafts can be sent.");
        m.put("parentFolderId", folder("sentitems"));
        SENT.add(new JSONObject(m.toString()).put("attachments", ATTACHMENTS.get(id)));
        return ok(202, null);
      default:
        return error(400, "BadRequest", "Unsupported: " + method + " " + url);
    }
  }

  /** Keeps a message of the app's in a folder, from the user, read. */
  private static String keep(JSONObject m, String folder) throws Exception {
    String id = "AAMk" + (++ids);
    JSONObject k = new JSONObject(m.toString()).put("id", id).put("parentFolderId", folder(folder))
        .put("from", address(me.getString("mail"))).put("isRead", true)
        .put("receivedDateTime", java.time.Instant.now().toString()).put("internetMessageId", "<" + id + "@stand-in>");
    JSONArray atts = k.has("attachments") ? (JSONArray) k.remove("attachments") : new JSONArray();
    MESSAGES.put(id, k);
    ATTACHMENTS.put(id, atts);
    return id;
  }

  private static JSONObject shown(JSONObject m) throws Exception {
    JSONArray atts = ATTACHMENTS.get(m.getString("id"));
    boolean has = false;
    for (int i = 0; atts != null && i < atts.length(); i++) has |= !atts.getJSONObject(i).optBoolean("isInline");
    return new JSONObject(m.toString()).put("hasAttachments", has);
  }

  private static JSONObject counted(String id) throws Exception {
    int unread = 0;
    List<JSONObject> ms = messages(id);
    for (JSONObject m : ms) if (!m.optBoolean("isRead")) unread++;
    return new JSONObject(FOLDERS.get(id).toString()).put("totalItemCount", ms.size()).put("unreadItemCount", unread);
  }

  /**
   * Filters, searches and then sorts newest first whatever $orderby says, because $orderby is
   * never read, so an ascending order is not given as it is in Graph. $skip and $top (10 by
   * default, at most 1000) then pick the slice.
   */
  private static JSONObject page(String folder, Map<String, String> q, String url) throws Exception {
    List<JSONObject> ms = messages(folder);
    String filter = q.get("$filter");
    if (filter != null) {
      String[] f = filter.split(" ");
      // Only the form "receivedDateTime lt time" is accepted, with times compared as strings; any
      // other filter gets a 400 here, even one Graph would accept.
      if (f.length != 3 || !f[0].equals("receivedDateTime") || !f[1].equals("lt")) throw new Exception("Unsupported filter: " + filter);
      ms.removeIf(m -> m.optString("receivedDateTime").compareTo(f[2]) >= 0);
    }
    String search = q.get("$search");
    if (search != null) {
      String term = search.replaceAll("^\"|\"$", "");
      // Only a from: search is understood, matched case-insensitively against the sender object as
      // JSON text; other searches that Graph accepts get a 400 here.
      if (!term.startsWith("from:")) throw new Exception("Unsupported search: " + search);
      String who = term.substring(5).toLowerCase();
      ms.removeIf(m -> !m.optJSONObject("from").toString().toLowerCase().contains(who));
    }
    // Neueste zuerst, wie $orderby=receivedDateTime desc (und die Vorgabe von $search)
    ms.sort((a, b) -> b.optString("receivedDateTime").compareTo(a.optString("receivedDateTime")));
    int skip = Integer.parseInt(q.getOrDefault("$skip", "0"));
    int top = Math.min(Integer.parseInt(q.getOrDefault("$top", "10")), 1000);
    JSONArray v = new JSONArray();
    for (int i = skip; i < Math.min(ms.size(), skip + top); i++) v.put(shown(ms.get(i)));
    JSONObject out = new JSONObject().put("value", v);
    if (skip + top < ms.size()) {
      String next = url.replaceAll("&?\\$skip=\\d+", "");
      out.put("@odata.nextLink", BASE + next + (next.contains("?") ? "&" : "?") + "$skip=" + (skip + top));
    }
    return out;
  }

  private static Object[] batch(JSONArray requests) throws Exception {
    if (requests.length() > 20) return error(400, "BadRequest", "The number of batch requests exceeds 20.");
    JSONArray responses = new JSONArray();
    // Requests run one after another in the given order, and responses come back in that order;
    // Graph may run and return them in any order unless dependsOn is used.
    for (int i = 0; i < requests.length(); i++) {
      JSONObject rq = requests.getJSONObject(i);
      Object[] r = handle(rq.getString("method"), rq.getString("url"), rq.optJSONObject("body"));
      JSONObject one = new JSONObject().put("id", rq.getString("id")).put("status", r[0]);
      if (r[1] != null) one.put("body", r[1]);
      responses.put(one);
    }
    return ok(200, new JSONObject().put("responses", responses));
  }
}
