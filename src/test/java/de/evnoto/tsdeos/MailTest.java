/*
 * Runs the TsdeMail plugin against a local GreenMail server with three services: plain IMAP
 * reached through a TLS front that rewrites one form of LIST command, SMTPS, and plain SMTP. Each
 * test gets a fresh server and an account that already holds Trash, Archive and Sent. The key
 * store and storage helpers are installed, and a page is opened to make plugin calls and read
 * their answers or errors. The account sent with each call points IMAP at the TLS front and SMTP
 * at the SMTPS port with ssl. Tests store the password first through setSecret, then check both
 * the plugin's answer and GreenMail's folders directly.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.evnoto.tsdeos.stubs.AndroidKeyStore;
import de.evnoto.tsdeos.stubs.Net;
import de.evnoto.tsdeos.stubs.Storage;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

// GreenMail offers cipher suites that Robolectric's Conscrypt refuses: the JDK's TLS serves here.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class MailTest {

  /**
   * Serves as mail address, server login and account user; login() stores the same password the
   * server was given.
   */
  private static final String USER = "anna@localhost";
  private GreenMail mail;
  private GreenMailUser anna;
  private Page page;
  /**
   * The TLS front; the plugin reaches IMAP only through its port.
   */
  private ServerSocket imaps;

  /**
   * IMAPS in front of GreenMail's IMAP. GreenMail refuses ']' in an unquoted LIST mailbox, which
   * RFC 3501 allows (resp-specials) and which JavaMail sends for "[Gmail]/Trash"; here such a
   * mailbox goes on quoted. Everything else passes as it is.
   */
  private static ServerSocket imapsQuotingList(int imapPort) throws Exception {
    // The front binds an ephemeral port (0) on loopback with a backlog of 10, using the server
    // socket factory from Net.tls().
    ServerSocket front = Net.tls().getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    // Matches a whole LIST line with an empty reference and an unquoted mailbox containing ']'.
    // For example, 'A3 LIST "" [X]/Trash\r\n' gives group 1 'A3 LIST "" ' and group 2 '[X]/Trash'.
    Pattern list = Pattern.compile("^(\\S+ LIST \"\" )([^\"\\s]*\\][^\"\\s]*)\r\n$");
    // Each accepted client gets its own plain socket to GreenMail and two pumps: replies from the
    // server pass unchanged, and commands from the client get the LIST rewrite.
    Thread accept = new Thread(() -> {
      while (!front.isClosed()) {
        try {
          Socket c = front.accept();
          Socket g = new Socket("127.0.0.1", imapPort);
          new Thread(() -> pump(g, c, null)).start();
          new Thread(() -> pump(c, g, list)).start();
        } catch (Exception e) {
          // Closing the front makes accept throw, which ends this loop and the thread.
          return;
        }
      }
    });
    // A daemon thread, so the accept loop cannot keep the test JVM alive.
    accept.setDaemon(true);
    accept.start();
    return front;
  }

  /**
   * Copies bytes from one socket to the other, collecting them into lines and writing each line as
   * one piece.
   */
  private static void pump(Socket from, Socket to, Pattern list) {
    try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) {
        line.write(b);
        // With a pattern, bytes are held until the newline so a whole command can be matched.
        // Without one, a partial line is also sent once no more bytes are waiting, so output
        // without a trailing newline is not held back.
        if (b != '\n' && (list != null || in.available() > 0)) continue;
        // ISO-8859-1 maps each byte to one char and back, so both unmatched and rewritten lines
        // keep their exact bytes.
        String l = line.toString(StandardCharsets.ISO_8859_1);
        Matcher m = list == null ? null : list.matcher(l);
        // Only a matching line is rebuilt: 'A3 LIST "" [X]/Trash' goes out as 'A3 LIST ""
        // "[X]/Trash"'.
        out.write(m != null && m.matches() ? (m.group(1) + "\"" + m.group(2) + "\"\r\n").getBytes(StandardCharsets.ISO_8859_1)
            : line.toByteArray());
        out.flush();
        line.reset();
      }
    } catch (Exception ignored) {
    } finally {
      try {
        // When this direction ends, by end of stream or by error, closing the target makes the
        // opposite pump's read fail too, so both threads stop.
        to.close();
      } catch (Exception ignored) {
      }
    }
  }

  @Before
  public void server() throws Exception {
    Net.tls();
    // GreenMail reads its TLS key store from these system properties, so they are set before the
    // server is created.
    System.setProperty("greenmail.tls.keystore.file", Net.KEYSTORE.getAbsolutePath());
    System.setProperty("greenmail.tls.keystore.password", Net.PASSWORD);
    System.setProperty("greenmail.tls.key.password", Net.PASSWORD);
    // Port 0 gives each service a free port. Plain SMTP serves the test that asks for STARTTLS
    // from a server without it.
    mail = new GreenMail(new ServerSetup[] {
        new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
        new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
        new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
    mail.start();
    // The front forwards to GreenMail's IMAP port, so all of the plugin's IMAP traffic passes the
    // LIST rewrite.
    imaps = imapsQuotingList(mail.getImap().getPort());
    anna = mail.setUser(USER, USER, "geheim");
    // Together with INBOX these make the four folders that the folder test counts; del, move and
    // send rely on Trash, Archive and Sent.
    for (String f : new String[] {"Trash", "Archive", "Sent"}) {
      mail.getManagers().getImapHostManager().createMailbox(anna, f);
    }
    AndroidKeyStore.install();
    Storage.install();
    page = Page.open();
  }

  @After
  public void stop() throws Exception {
    // The front is closed before GreenMail stops, which ends its accept loop.
    imaps.close();
    mail.stop();
  }

  private JSONObject acc() throws Exception {
    // The account is tied to the secret stored by login() only through the id a1. Its IMAP port is
    // the front's, not GreenMail's own.
    return new JSONObject().put("id", "a1").put("user", USER)
        .put("imapHost", "localhost").put("imapPort", imaps.getLocalPort())
        .put("smtpHost", "localhost").put("smtpPort", mail.getSmtps().getPort()).put("smtpSec", "ssl");
  }

  private JSONObject with(Object... kv) throws Exception {
    // Builds call data from acc plus key/value pairs, which must come in an even count. For
    // example, with("folder", "INBOX", "uid", 7) gives acc, folder INBOX and uid 7.
    JSONObject o = new JSONObject().put("acc", acc());
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  private void login() throws Exception {
    page.ok("TsdeMail", "setSecret", new JSONObject().put("id", "a1").put("password", "geheim"));
  }

  private MailFolder folder(String name) {
    return mail.getManagers().getImapHostManager().getFolder(anna, name);
  }

  private static MimeMessage text(String from, String subject, Date sent) throws Exception {
    // A null session is enough to build the message; it goes to USER with a UTF-8 subject and the
    // body 'Hallo ' plus the subject.
    MimeMessage m = new MimeMessage((jakarta.mail.Session) null);
    m.setFrom(new InternetAddress(from));
    m.setRecipients(Message.RecipientType.TO, USER);
    m.setSubject(subject, "UTF-8");
    m.setSentDate(sent);
    m.setText("Hallo " + subject, "UTF-8");
    return m;
  }

  /** Legt n Mails in den Ordner; die i-te ist i Minuten alt gegenueber der naechsten. */
  private void fill(String name, int n) throws Exception {
    for (int i = 1; i <= n; i++) {
      // With n = 5, both the sent date and the append order rise with i, so Mail 5 is the newest
      // and Mail 1 the oldest.
      folder(name).appendMessage(text("bert@example.org", "Mail " + i, new Date(1_700_000_000_000L + i * 60_000L)),
          new Flags(), new Date());
    }
  }

  private long[] uids(JSONObject list) throws Exception {
    // Reads the uid of each listed message, in list order.
    JSONArray m = list.getJSONArray("msgs");
    long[] out = new long[m.length()];
    for (int i = 0; i < out.length; i++) out[i] = m.getJSONObject(i).getLong("uid");
    return out;
  }

  @Test
  public void secretsAreKeptEncrypted() throws Exception {
    assertFalse(page.ok("TsdeMail", "hasSecret", new JSONObject().put("id", "a1")).getBoolean("has"));
    login();
    assertTrue(page.ok("TsdeMail", "hasSecret", new JSONObject().put("id", "a1")).getBoolean("has"));
    String stored = page.act().getSharedPreferences("tsde-mail-secrets", 0).getString("a1", "");
    // The stored value must not hold the password in clear text, and must contain a colon.
    assertFalse(stored.contains("geheim"));
    assertTrue(stored.contains(":"));
    page.ok("TsdeMail", "removeSecret", new JSONObject().put("id", "a1"));
    assertFalse(page.ok("TsdeMail", "hasSecret", new JSONObject().put("id", "a1")).getBoolean("has"));
  }

  @Test
  public void testLogsInAndExplainsAWrongPassword() throws Exception {
    login();
    page.ok("TsdeMail", "test", with());
    // STARTTLS verlangt: ein Server ohne STARTTLS (GreenMail kennt es nicht) wird abgelehnt, nicht
    // unverschluesselt benutzt.
    JSONObject starttls = with();
    starttls.getJSONObject("acc").put("smtpPort", mail.getSmtp().getPort()).put("smtpSec", "starttls");
    assertTrue(page.error("TsdeMail", "test", starttls).startsWith("SMTP (localhost): STARTTLS is required"));
    // A second setSecret replaces the stored password. test then fails at the IMAP login with a
    // readable message before SMTP is tried.
    page.ok("TsdeMail", "setSecret", new JSONObject().put("id", "a1").put("password", "falsch"));
    String why = page.error("TsdeMail", "test", with());
    assertTrue(why, why.startsWith("IMAP (localhost): Anmeldung abgelehnt – Adresse oder App-Passwort prüfen"));
  }

  @Test
  public void foldersNameTheirUseAndUnreadCount() throws Exception {
    login();
    fill("INBOX", 2);
    JSONArray fs = page.ok("TsdeMail", "folders", with()).getJSONArray("folders");
    JSONObject inbox = null;
    for (int i = 0; i < fs.length(); i++) if ("INBOX".equals(fs.getJSONObject(i).getString("full"))) inbox = fs.getJSONObject(i);
    // Four folders: INBOX plus the three made in server(). The inbox is marked with use inbox and
    // counts both filled mails as unread.
    assertEquals(4, fs.length());
    assertEquals("inbox", inbox.getString("use"));
    assertEquals(2, inbox.getInt("unread"));
  }

  @Test
  public void listPagesNewestFirst() throws Exception {
    login();
    fill("INBOX", 5);
    // With five mails, start 0 and count 2 give Mail 5 and Mail 4; start 4 gives only Mail 1, the
    // one remaining; start 5 lies past the end and gives none.
    JSONObject first = page.ok("TsdeMail", "list", with("folder", "INBOX", "start", 0, "count", 2));
    assertEquals(5, first.getInt("total"));
    assertEquals("Mail 5", first.getJSONArray("msgs").getJSONObject(0).getString("subject"));
    assertEquals("Mail 4", first.getJSONArray("msgs").getJSONObject(1).getString("subject"));
    JSONObject last = page.ok("TsdeMail", "list", with("folder", "INBOX", "start", 4, "count", 2));
    assertEquals(1, last.getJSONArray("msgs").length());
    assertEquals("Mail 1", last.getJSONArray("msgs").getJSONObject(0).getString("subject"));
    assertEquals(0, page.ok("TsdeMail", "list", with("folder", "INBOX", "start", 5)).getJSONArray("msgs").length());
  }

  private long rich() throws Exception {
    // Builds a mixed message with three parts. The first is an alternative part whose HTML refers
    // to cid bild1. The second is an inline image with that content id. The third is a PDF whose
    // file name holds a colon and a non-ASCII letter. Returns the UID that GreenMail assigns.
    MimeMessage m = text("Carla <carla@example.org>", "Bilder", new Date());
    MimeMultipart alt = new MimeMultipart("alternative");
    MimeBodyPart plain = new MimeBodyPart();
    plain.setText("Siehe Bild", "UTF-8");
    MimeBodyPart html = new MimeBodyPart();
    html.setContent("<p>Siehe <img src=\"cid:bild1\"></p>", "text/html; charset=UTF-8");
    alt.addBodyPart(plain);
    alt.addBodyPart(html);
    MimeBodyPart altPart = new MimeBodyPart();
    altPart.setContent(alt);
    MimeBodyPart img = new MimeBodyPart();
    img.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {1, 2, 3}, "image/png")));
    img.setContentID("<bild1>");
    img.setDisposition("inline");
    MimeBodyPart pdf = new MimeBodyPart();
    pdf.setDataHandler(new DataHandler(new ByteArrayDataSource("PDF-Inhalt".getBytes(StandardCharsets.UTF_8), "application/pdf")));
    pdf.setFileName("Rechnung:März.pdf");
    MimeMultipart mixed = new MimeMultipart("mixed");
    mixed.addBodyPart(altPart);
    mixed.addBodyPart(img);
    mixed.addBodyPart(pdf);
    m.setContent(mixed);
    m.saveChanges();
    return folder("INBOX").appendMessage(m, new Flags(), new Date());
  }

  @Test
  public void getReadsTextHtmlAttachmentsAndInlineImagesAndMarksSeen() throws Exception {
    login();
    long uid = rich();
    JSONObject r = page.ok("TsdeMail", "get", with("folder", "INBOX", "uid", uid));
    assertEquals("Siehe Bild", r.getString("text"));
    assertTrue(r.getString("html").contains("cid:bild1"));
    assertEquals("Carla", r.getJSONArray("from").getJSONObject(0).getString("name"));
    // get returns the attachment name as stored, colon included; only saving changes it.
    assertEquals("Rechnung:März.pdf", r.getJSONArray("atts").getJSONObject(0).getString("name"));
    assertTrue(r.getJSONArray("atts").getJSONObject(0).getString("type").equalsIgnoreCase("application/pdf"));
    JSONObject inl = r.getJSONArray("inl").getJSONObject(0);
    assertEquals("bild1", inl.getString("cid"));
    // The inline image comes back as Base64, keyed by its content id without the angle brackets.
    assertArrayEquals(new byte[] {1, 2, 3}, Base64.decode(inl.getString("b64"), 0));
    // Reading the message with get sets its seen flag, which the next list shows.
    assertTrue(page.ok("TsdeMail", "list", with("folder", "INBOX")).getJSONArray("msgs").getJSONObject(0).getBoolean("seen"));
  }

  @Test
  public void attComesAsBase64OrSavedToDownloadsOrAPickedFolder() throws Exception {
    login();
    long uid = rich();
    // Without save, attachment 0 comes back as Base64 data.
    JSONObject b = page.ok("TsdeMail", "att", with("folder", "INBOX", "uid", uid, "i", 0));
    assertEquals("PDF-Inhalt", new String(Base64.decode(b.getString("b64"), 0), StandardCharsets.UTF_8));

    JSONObject saved = page.ok("TsdeMail", "att", with("folder", "INBOX", "uid", uid, "i", 0, "save", true));
    // Saving puts the file under Download/TSDE/Mail with the colon replaced, so
    // 'Rechnung:März.pdf' becomes 'Rechnung_März.pdf'; the umlaut stays.
    assertEquals("Download/TSDE/Mail/Rechnung_März.pdf", saved.getString("shown"));
    assertEquals("PDF-Inhalt", Files.readString(Storage.file(saved.getString("shown")).toPath()));

    // With a picked documents tree, the file lands in that folder under the same cleaned name.
    Uri tree = DocumentsContract.buildTreeDocumentUri(Storage.DOCUMENTS, "primary:Documents/Belege");
    JSONObject picked = page.ok("TsdeMail", "att", with("folder", "INBOX", "uid", uid, "i", 0, "save", true,
        "tree", tree.toString()));
    assertEquals("Documents/Belege/Rechnung_März.pdf", picked.getString("shown"));
    assertEquals("PDF-Inhalt", Files.readString(Storage.file(picked.getString("shown")).toPath()));
    // Index 5 lies past the single attachment, so the call fails with an error text.
    assertEquals("Anhang nicht gefunden", page.error("TsdeMail", "att", with("folder", "INBOX", "uid", uid, "i", 5)));
  }

  @Test
  public void flagSetsAndClearsSeen() throws Exception {
    login();
    fill("INBOX", 1);
    long uid = uids(page.ok("TsdeMail", "list", with("folder", "INBOX")))[0];
    // seen true and seen false each change the flag, and the next list shows the result.
    page.ok("TsdeMail", "flag", with("folder", "INBOX", "uid", uid, "seen", true));
    assertTrue(page.ok("TsdeMail", "list", with("folder", "INBOX")).getJSONArray("msgs").getJSONObject(0).getBoolean("seen"));
    page.ok("TsdeMail", "flag", with("folder", "INBOX", "uid", uid, "seen", false));
    assertFalse(page.ok("TsdeMail", "list", with("folder", "INBOX")).getJSONArray("msgs").getJSONObject(0).getBoolean("seen"));
  }

  @Test
  public void delMovesToTheTrashAndDeletesThereForGood() throws Exception {
    login();
    fill("INBOX", 1);
    long uid = uids(page.ok("TsdeMail", "list", with("folder", "INBOX")))[0];
    // In INBOX, del moves the mail into Trash; a del inside Trash then removes it for good.
    page.ok("TsdeMail", "del", with("folder", "INBOX", "uid", uid));
    assertEquals(0, folder("INBOX").getMessageCount());
    assertEquals(1, folder("Trash").getMessageCount());
    long inTrash = uids(page.ok("TsdeMail", "list", with("folder", "Trash")))[0];
    page.ok("TsdeMail", "del", with("folder", "Trash", "uid", inTrash));
    assertEquals(0, folder("Trash").getMessageCount());
  }

  @Test
  public void moveGoesToAFolderTheArchiveAndTheTrash() throws Exception {
    login();
    fill("INBOX", 4);
    mail.getManagers().getImapHostManager().createMailbox(anna, "Reisen");
    long[] u = uids(page.ok("TsdeMail", "list", with("folder", "INBOX")));
    // The uid list mixes two valid UIDs with the string x; n counts only the two messages moved.
    assertEquals(2, page.ok("TsdeMail", "move", with("folder", "INBOX", "to", "folder", "dest", "Reisen",
        "uids", new JSONArray().put(u[0]).put(u[1]).put("x"))).getInt("n"));
    assertEquals(1, page.ok("TsdeMail", "move", with("folder", "INBOX", "to", "archive", "uids", new JSONArray().put(u[2]))).getInt("n"));
    assertEquals(1, page.ok("TsdeMail", "move", with("folder", "INBOX", "to", "trash", "uids", new JSONArray().put(u[3]))).getInt("n"));
    assertEquals(0, folder("INBOX").getMessageCount());
    assertEquals(2, folder("Reisen").getMessageCount());
    assertEquals(1, folder("Archive").getMessageCount());
    assertEquals(1, folder("Trash").getMessageCount());
    // Moving into a folder that does not exist fails with this message; the uid comes from the
    // mails now in Reisen.
    assertEquals("Zielordner gibt es nicht mehr", page.error("TsdeMail", "move", with("folder", "Reisen", "to", "folder",
        "dest", "Weg", "uids", new JSONArray().put(uids(page.ok("TsdeMail", "list", with("folder", "Reisen")))[0]))));
  }

  @Test
  public void purgeDeletesOnlyMailOlderThanTheDaysAndEmptyDeletesAll() throws Exception {
    login();
    fill("INBOX", 2);
    // fill's sent dates lie long in the past, yet those mails stay, so purge goes by the internal
    // date. Only this mail, dated 40 days back, is older than 30 days. empty then removes the
    // other two.
    folder("INBOX").appendMessage(text("alt@example.org", "Alt", new Date(0)), new Flags(),
        new Date(System.currentTimeMillis() - 40L * 86_400_000L));
    assertEquals(1, page.ok("TsdeMail", "purge", with("folder", "INBOX", "days", 30)).getInt("n"));
    assertEquals(2, folder("INBOX").getMessageCount());
    assertEquals(2, page.ok("TsdeMail", "empty", with("folder", "INBOX")).getInt("n"));
    assertEquals(0, folder("INBOX").getMessageCount());
  }

  @Test
  public void searchFindsBySender() throws Exception {
    login();
    fill("INBOX", 2);
    folder("INBOX").appendMessage(text("dora@example.net", "Von Dora", new Date()), new Flags(), new Date());
    // The query is the sender address, and only the third mail has that sender, so total is 1.
    JSONObject r = page.ok("TsdeMail", "search", with("folder", "INBOX", "q", "dora@example.net"));
    assertEquals(1, r.getInt("total"));
    assertEquals("Von Dora", r.getJSONArray("msgs").getJSONObject(0).getString("subject"));
  }

  @Test
  public void mkdirMakesAFolderAndRefusesAnExistingName() throws Exception {
    login();
    // Surrounding spaces are trimmed from the name before the folder is made; the same name a
    // second time is refused.
    assertEquals("Belege", page.ok("TsdeMail", "mkdir", with("name", " Belege ")).getString("full"));
    assertEquals("Diesen Ordner gibt es schon", page.error("TsdeMail", "mkdir", with("name", "Belege")));
  }

  @Test
  public void sendDeliversWithAttachmentAndReplyHeadersAndKeepsACopyInSent() throws Exception {
    login();
    // Sends to a local recipient with reply headers and one attachment given as Base64.
    JSONObject r = page.ok("TsdeMail", "send", with("to", new JSONArray().put("bert@localhost"),
        "fromName", "Anna", "subject", "Re: Urlaub", "text", "Gern!", "inReplyTo", "<m2@example.org>",
        "references", "<m1@example.org>", "atts", new JSONArray().put(new JSONObject().put("name", "plan.txt")
            .put("type", "text/plain").put("b64", Base64.encodeToString("Plan".getBytes(), Base64.NO_WRAP)))));
    assertTrue(r.getBoolean("saved"));
    assertTrue(mail.waitForIncomingEmail(5000, 1));
    MimeMessage got = mail.getReceivedMessages()[0];
    assertEquals("Re: Urlaub", got.getSubject());
    assertEquals("<m2@example.org>", got.getHeader("In-Reply-To")[0]);
    // References gets the In-Reply-To id appended after the given references, so <m1> and <m2>
    // become '<m1> <m2>'.
    assertEquals("<m1@example.org> <m2@example.org>", got.getHeader("References")[0]);
    MimeMultipart mp = (MimeMultipart) got.getContent();
    // Body part 1 is the attachment, which puts the text in part 0.
    assertEquals("plan.txt", mp.getBodyPart(1).getFileName());
    // The copy in Sent matches saved being true in the answer.
    assertEquals(1, folder("Sent").getMessageCount());
    // A send without any recipient fails with this message.
    assertEquals("Kein Empfänger", page.error("TsdeMail", "send", with("subject", "x")));
  }

  @Test
  public void pickDirAnswersTheTreeOrNothing() throws Exception {
    Uri tree = DocumentsContract.buildTreeDocumentUri(Storage.DOCUMENTS, "primary:Documents/Belege");
    // pickDir is posted rather than awaited, since it answers only after the folder picker
    // returns; until() waits for the picker intent.
    String id = page.post("TsdeMail", "pickDir", null);
    page.until(() -> shadowOf(page.act()).peekNextStartedActivityForResult() != null);
    Intent asked = shadowOf(page.act()).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
    // Returning a tree URI answers with that URI and a readable name taken from its document id.
    shadowOf(page.act()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(tree));
    JSONObject r = page.answer(id).getJSONObject("data");
    assertEquals(tree.toString(), r.getString("tree"));
    assertEquals("Documents/Belege", r.getString("name"));

    id = page.post("TsdeMail", "pickDir", null);
    page.until(() -> shadowOf(page.act()).peekNextStartedActivityForResult() != null);
    asked = shadowOf(page.act()).getNextStartedActivityForResult().intent;
    // A cancelled picker answers with an empty data object.
    shadowOf(page.act()).receiveResult(asked, Activity.RESULT_CANCELED, null);
    assertEquals(0, page.answer(id).getJSONObject("data").length());
  }
}
