/*
 * Robolectric tests of the TsdeMail plugin for a Microsoft account. Before each test the login,
 * mail API, key store and storage helpers are installed, and then the page is opened. A login
 * posts msLogin, waits for the browser intent, lets MicrosoftLogin answer that address, and feeds
 * the result back to the activity as a new VIEW intent; this completes the held call. The tests
 * then drive folders, list, get, att, flag, del, move, purge, empty, search, mkdir and send
 * through Page.ok or Page.error, and check the mailbox state through Graph.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import de.evnoto.tsdeos.stubs.AndroidKeyStore;
import de.evnoto.tsdeos.stubs.Graph;
import de.evnoto.tsdeos.stubs.MicrosoftLogin;
import de.evnoto.tsdeos.stubs.Storage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsMailTest {

  private Page page;

  /**
   * The helpers are installed before the page is opened, so they are in place before any plugin
   * call.
   */
  @Before
  public void microsoft() throws Exception {
    MicrosoftLogin.install();
    Graph.install("anna@outlook.com", "Anna Beispiel");
    AndroidKeyStore.install();
    Storage.install();
    page = Page.open();
  }

  /** Startet msLogin und gibt die Adresse zurueck, die die App im Browser oeffnet. */
  private Uri startLogin(String callId) throws Exception {
    // The browser is launched later on the main thread, so until keeps running tasks until a
    // started activity is waiting.
    page.until(() -> shadowOf(page.act()).peekNextStartedActivity() != null);
    Intent browser = shadowOf(page.act()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    return browser.getData();
  }

  private void redirect(Uri back) {
    // The redirect reaches the running activity as a new VIEW intent, just as the browser hands
    // the app's auth address back.
    page.ctl.newIntent(new Intent(Intent.ACTION_VIEW, back));
  }

  private void login() throws Exception {
    // msLogin stays unanswered until the redirect arrives, so its answer is read only after
    // redirect.
    String id = page.post("TsdeMail", "msLogin", new JSONObject().put("id", "ms1"));
    redirect(MicrosoftLogin.authorize(startLogin(id)));
    assertTrue(page.answer(id).getBoolean("success"));
  }

  private JSONObject with(Object... kv) throws Exception {
    // Every option object carries the account ms1 with p set to "ms". The kv pairs are added after
    // it in order; for example with("folder", f, "uid", u) yields acc, folder and uid.
    JSONObject o = new JSONObject().put("acc", new JSONObject().put("id", "ms1").put("p", "ms").put("user", "anna@outlook.com"));
    // kv must alternate String keys and their values. An odd count throws on kv[i + 1].
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  private static JSONObject text(String s) throws Exception {
    return new JSONObject().put("contentType", "text").put("content", s);
  }

  /** n Mails im Eingang, die i-te am i-ten Dezember. */
  private static void fill(String folder, int n) throws Exception {
    for (int i = 1; i <= n; i++) {
      // The day is i capped at 28. With n = 30, mails 28, 29 and 30 therefore share one timestamp.
      Graph.deliver(folder, "bert@example.org", "Mail " + i, String.format("2026-12-%02dT08:00:00Z", Math.min(i, 28)), text("Hallo"), null);
    }
  }

  @Test
  public void loginOpensTheBrowserWithPkceAndTheRedirectResolvesTheAccount() throws Exception {
    String id = page.post("TsdeMail", "msLogin", new JSONObject().put("id", "ms1"));
    Uri auth = startLogin(id);
    assertEquals("login.microsoftonline.com", auth.getHost());
    assertEquals("/common/oauth2/v2.0/authorize", auth.getPath());
    // The authorize address must ask for PKCE with S256 and redirect to the app's own scheme.
    assertEquals("S256", auth.getQueryParameter("code_challenge_method"));
    assertEquals("de.evnoto.tsdeos://auth", auth.getQueryParameter("redirect_uri"));
    redirect(MicrosoftLogin.authorize(auth));
    // The resolved address and display name come back in the answer's data. hasSecret then shows
    // that a token was stored for ms1.
    JSONObject r = page.answer(id).getJSONObject("data");
    assertEquals("anna@outlook.com", r.getString("user"));
    assertEquals("Anna Beispiel", r.getString("name"));
    assertTrue(page.ok("TsdeMail", "hasSecret", new JSONObject().put("id", "ms1")).getBoolean("has"));
  }

  @Test
  public void aRedirectWithAnotherStateLeavesThePendingLoginAndCancelRejectsTheHeldCall() throws Exception {
    page.ok("TsdeMail", "setSecret", new JSONObject().put("id", "ms1").put("password", "altes-token"));
    String id = page.post("TsdeMail", "msLogin", new JSONObject().put("id", "ms1"));
    Uri back = MicrosoftLogin.authorize(startLogin(id));
    // Die Rueckkehr einer frueheren Anmeldung traegt deren state.
    redirect(Uri.parse(back.toString().replace("state=", "state=x")));
    assertTrue(page.ok("TsdeMail", "hasSecret", new JSONObject().put("id", "ms1")).getBoolean("has"));

    // msCancel itself succeeds, and the held msLogin call is then rejected with the cancel
    // message.
    page.ok("TsdeMail", "msCancel", null);
    assertEquals("Anmeldung abgebrochen", page.answer(id).getJSONObject("error").getString("message"));
  }

  @Test
  public void foldersNameTheirUseAndAnExpiredTokenIsRenewedSilently() throws Exception {
    login();
    fill("inbox", 3);
    // After expire, the next request needs a renewed token. Exactly one refresh must happen, and
    // the folders call still succeeds.
    MicrosoftLogin.expire();
    JSONArray fs = page.ok("TsdeMail", "folders", with()).getJSONArray("folders");
    assertEquals(1, MicrosoftLogin.refreshed());
    // Six folders come back. The known ones are matched by the full id from Graph.folder: inbox
    // shows 3 unread, and the deleted and sent folders carry the use values trash and sent.
    assertEquals(6, fs.length());
    for (int i = 0; i < fs.length(); i++) {
      JSONObject f = fs.getJSONObject(i);
      if (f.getString("full").equals(Graph.folder("inbox"))) assertEquals(3, f.getInt("unread"));
      if (f.getString("full").equals(Graph.folder("deleteditems"))) assertEquals("trash", f.getString("use"));
      if (f.getString("full").equals(Graph.folder("sentitems"))) assertEquals("sent", f.getString("use"));
    }
  }

  @Test
  public void listPagesNewestFirst() throws Exception {
    login();
    fill("inbox", 5);
    // With 5 mails listed newest first, start 1 skips Mail 5 and count 2 returns Mail 4 and Mail
    // 3. total still counts all 5.
    JSONObject r = page.ok("TsdeMail", "list", with("folder", Graph.folder("inbox"), "start", 1, "count", 2));
    assertEquals(5, r.getInt("total"));
    assertEquals("Mail 4", r.getJSONArray("msgs").getJSONObject(0).getString("subject"));
    assertEquals("Mail 3", r.getJSONArray("msgs").getJSONObject(1).getString("subject"));
  }

  /**
   * Delivers an HTML mail that references one inline image by cid and carries one ordinary PDF
   * attachment, and returns the message id.
   */
  private static String rich() throws Exception {
    return Graph.deliver("inbox", "carla@example.org", "Bilder", "2026-12-10T10:00:00Z",
        new JSONObject().put("contentType", "html").put("content", "<p>Siehe <img src=\"cid:bild1\"></p>"),
        new JSONArray()
            .put(new JSONObject().put("name", "bild.png").put("contentType", "image/png").put("size", 3)
                .put("isInline", true).put("contentId", "bild1").put("contentBytes", "AQID"))
            .put(new JSONObject().put("name", "Rechnung.pdf").put("contentType", "application/pdf").put("size", 10)
                .put("isInline", false).put("contentBytes", Base64.encodeToString("PDF-Inhalt".getBytes(), Base64.NO_WRAP))));
  }

  @Test
  public void getReadsBodyAttachmentsAndInlineImagesMarksReadAndAttSaves() throws Exception {
    login();
    String mid = rich();
    JSONObject r = page.ok("TsdeMail", "get", with("folder", Graph.folder("inbox"), "uid", mid));
    assertTrue(r.getString("html").contains("cid:bild1"));
    assertEquals("", r.getString("text"));
    // atts lists only the non-inline attachment, numbered i from 0. The inline image goes to inl
    // with its cid and base64 content. text is empty because the body is HTML only.
    assertEquals("Rechnung.pdf", r.getJSONArray("atts").getJSONObject(0).getString("name"));
    assertEquals(0, r.getJSONArray("atts").getJSONObject(0).getInt("i"));
    assertEquals("bild1", r.getJSONArray("inl").getJSONObject(0).getString("cid"));
    assertEquals("AQID", r.getJSONArray("inl").getJSONObject(0).getString("b64"));
    // Reading the mail with get marks it read.
    assertTrue(Graph.message(mid).getBoolean("isRead"));

    JSONObject b = page.ok("TsdeMail", "att", with("uid", mid, "i", 0));
    assertEquals("PDF-Inhalt", new String(Base64.decode(b.getString("b64"), 0), StandardCharsets.UTF_8));
    // With save true the attachment is written to storage and the shown name is returned;
    // Storage.file maps that name to the written file. Index 1 is refused because only one
    // attachment is counted.
    JSONObject saved = page.ok("TsdeMail", "att", with("uid", mid, "i", 0, "save", true));
    assertEquals("PDF-Inhalt", Files.readString(Storage.file(saved.getString("shown")).toPath()));
    assertEquals("Anhang nicht gefunden", page.error("TsdeMail", "att", with("uid", mid, "i", 1)));

    // flag with seen false clears isRead again.
    page.ok("TsdeMail", "flag", with("uid", mid, "seen", false));
    assertFalse(Graph.message(mid).getBoolean("isRead"));
  }

  @Test
  public void delMovesToDeletedItemsAndDeletesThereForGood() throws Exception {
    login();
    fill("inbox", 1);
    String mid = page.ok("TsdeMail", "list", with("folder", Graph.folder("inbox"))).getJSONArray("msgs").getJSONObject(0).getString("uid");
    // The first del moves the mail from the inbox to deleted items. The same del inside deleted
    // items removes it.
    page.ok("TsdeMail", "del", with("folder", Graph.folder("inbox"), "uid", mid));
    assertEquals(1, Graph.count("deleteditems"));
    page.ok("TsdeMail", "del", with("folder", Graph.folder("deleteditems"), "uid", mid));
    assertEquals(0, Graph.count("deleteditems"));
  }

  private JSONArray uids(String folder) throws Exception {
    // count 100 lets one list call return every mail these tests put in a folder.
    JSONArray m = page.ok("TsdeMail", "list", with("folder", Graph.folder(folder), "count", 100)).getJSONArray("msgs");
    JSONArray out = new JSONArray();
    for (int i = 0; i < m.length(); i++) out.put(m.getJSONObject(i).getString("uid"));
    return out;
  }

  @Test
  public void moveTakesMoreThan20MailsToAFolderAndToArchiveAndTrash() throws Exception {
    login();
    fill("inbox", 25);
    String reisen = page.ok("TsdeMail", "mkdir", with("name", "Reisen")).getString("full");
    // All 25 ids are moved in one call, above the 20 named in the test, and n must report all 25.
    assertEquals(25, page.ok("TsdeMail", "move", with("folder", Graph.folder("inbox"), "to", "folder", "dest", reisen,
        "uids", uids("inbox"))).getInt("n"));
    assertEquals(25, Graph.count(reisen));
    JSONArray u = uids(reisen);
    // The archive and trash targets need no dest. Trash on a mail that is already in deleted items
    // removes it, so that folder ends up empty.
    page.ok("TsdeMail", "move", with("folder", reisen, "to", "archive", "uids", new JSONArray().put(u.get(0))));
    page.ok("TsdeMail", "move", with("folder", reisen, "to", "trash", "uids", new JSONArray().put(u.get(1))));
    assertEquals(1, Graph.count("archive"));
    assertEquals(1, Graph.count("deleteditems"));
    assertEquals(23, Graph.count(reisen));
    page.ok("TsdeMail", "move", with("folder", Graph.folder("deleteditems"), "to", "trash", "uids", new JSONArray().put(u.get(1))));
    assertEquals(0, Graph.count("deleteditems"));
  }

  @Test
  public void purgeAndEmptyCountWhatTheyDelete() throws Exception {
    login();
    fill("inbox", 3);
    // The mail dated now survives purge with days 1, while the three older mails are removed and
    // counted.
    Graph.deliver("inbox", "neu@example.org", "Heute", java.time.Instant.now().toString(), text("neu"), null);
    assertEquals(3, page.ok("TsdeMail", "purge", with("folder", Graph.folder("inbox"), "days", 1)).getInt("n"));
    assertEquals(1, Graph.count("inbox"));
    // 130 junk mails check that empty removes and counts every one of them in a single call.
    fill("junkemail", 130);
    assertEquals(130, page.ok("TsdeMail", "empty", with("folder", Graph.folder("junkemail"))).getInt("n"));
    assertEquals(0, Graph.count("junkemail"));
  }

  @Test
  public void searchFindsBySenderOverSeveralPages() throws Exception {
    login();
    fill("inbox", 60);
    // The one mail from the other sender must be found among 61. The second query matches the
    // sender prefix of all 60 filled mails.
    Graph.deliver("inbox", "dora@example.net", "Von Dora", "2026-12-12T09:00:00Z", text("d"), null);
    JSONObject r = page.ok("TsdeMail", "search", with("folder", Graph.folder("inbox"), "q", "dora"));
    assertEquals(1, r.getInt("total"));
    assertEquals("Von Dora", r.getJSONArray("msgs").getJSONObject(0).getString("subject"));
    assertEquals(60, page.ok("TsdeMail", "search", with("folder", Graph.folder("inbox"), "q", "bert@")).getInt("total"));
  }

  @Test
  public void mkdirRefusesAnExistingName() throws Exception {
    login();
    page.ok("TsdeMail", "mkdir", with("name", "Belege"));
    // A second mkdir with the same name fails, and the page receives that sentence as the error
    // message.
    assertEquals("A folder with the specified name already exists.", page.error("TsdeMail", "mkdir", with("name", "Belege")));
  }

  @Test
  public void sendMailsAndRepliesWithAttachments() throws Exception {
    login();
    JSONArray att = new JSONArray().put(new JSONObject().put("name", "plan.txt").put("type", "text/plain")
        .put("b64", Base64.encodeToString("Plan".getBytes(), Base64.NO_WRAP)));
    // send answers saved true. The attachment is given with the keys name, type and b64.
    assertTrue(page.ok("TsdeMail", "send", with("to", new JSONArray().put("bert@example.org"), "subject", "Urlaub",
        "text", "Hallo", "atts", att)).getBoolean("saved"));
    String orig = Graph.deliver("inbox", "carla@example.org", "Treffen", "2026-12-10T10:00:00Z", text("Wann?"), null);
    // replyTo carries the original's id. The reply's first internet header must hold that id in
    // angle brackets, and both sent mails land in sent items with their attachment.
    page.ok("TsdeMail", "send", with("to", new JSONArray().put("carla@example.org"), "subject", "Re: Treffen",
        "text", "Morgen", "replyTo", orig, "atts", att));
    List<JSONObject> sent = Graph.sent();
    assertEquals(2, sent.size());
    assertEquals("plan.txt", sent.get(0).getJSONArray("attachments").getJSONObject(0).getString("name"));
    JSONObject reply = sent.get(1);
    assertEquals("Re: Treffen", reply.getString("subject"));
    assertEquals("<" + orig + "@stand-in>", reply.getJSONArray("internetMessageHeaders").getJSONObject(0).getString("value"));
    assertEquals("plan.txt", reply.getJSONArray("attachments").getJSONObject(0).getString("name"));
    assertEquals(2, Graph.count("sentitems"));
  }
}
