/*
 * Exposes mail operations to the app's web layer as a Capacitor plugin, with one contract served
 * by two backends: IMAP/SMTP through JavaMail, or the Microsoft Graph REST API when the account
 * object carries p:"ms". Each operation hands its work to a shared three-thread pool, reads the
 * account, and either calls msDo for Graph or uses a held IMAP Store from store(). For each call
 * it opens a folder and closes it again in finally. Passwords and Graph refresh tokens share one
 * SharedPreferences file, encrypted with AES-GCM under an Android Keystore key. A Graph login
 * spans two steps: msLogin saves the call and opens the browser, and handleOnNewIntent later
 * completes it. Every failure goes to the caller through fail, or through why for the connection
 * test.
 */
package de.evnoto.tsdeos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.activation.DataHandler;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mail: zwei Wege, gleicher Plugin-Vertrag.
 *  - IMAP/SMTP: Passwort/App-Passwort, Android-Keystore-verschlüsselt;
 *    je Konto wird eine IMAP-Verbindung gehalten.
 *  - Outlook.com über die Microsoft Graph API: Anmelden per PKCE im Browser,
 *    keine Bibliothek.
 * Jeder Aufruf entscheidet über p:'ms' im Konto-Objekt.
 */
@CapacitorPlugin(name = "TsdeMail")
public class TsdeMailPlugin extends Plugin {

    /**
     * All plugin work after the argument check runs here, so at most three operations (for any mix
     * of accounts) run at once and further calls queue in order.
     */
    private final ExecutorService ex = Executors.newFixedThreadPool(3); // mehrere Konten parallel
    // Eine gehaltene Verbindung je Konto.
    private final Map<String, Store> stores = new ConcurrentHashMap<>();
    /**
     * Last-use time in epoch ms per account id; store() compares it with IDLE_MS to decide whether
     * the held Store may be reused.
     */
    private final Map<String, Long> used = new ConcurrentHashMap<>();
    /**
     * A held Store unused for this long is replaced on the next store() call. For example, a last
     * use 90 s ago reuses it, while 130 s ago forces a reconnect.
     */
    private static final long IDLE_MS = 120000; // 2 Min ohne Nutzung -> neu verbinden
    /**
     * One monitor object per account id. It lets store() serialise connecting for the same account
     * while other accounts connect in parallel.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    /**
     * One entry per account id, whose value is "base64(iv):base64(ciphertext)". IMAP passwords and
     * Graph refresh tokens live side by side under the same id.
     */
    private static final String PREFS = "tsde-mail-secrets";
    private static final String KS = "AndroidKeyStore";
    /**
     * Alias of the single AES key in the Keystore. Entries written under one alias cannot be
     * decrypted with a key under another.
     */
    private static final String ALIAS = "tsde-mail-v1";
    /**
     * Client id sent both in the authorize URL and in every token request. Both must use the same
     * value.
     */
    private static final String MS_CLIENT = "YOUR_MS_CLIENT_ID";
    /**
     * Custom-scheme redirect. handleOnNewIntent only accepts URIs whose scheme and host match this
     * value.
     */
    private static final String MS_REDIRECT = "de.evnoto.tsdeos://auth";
    /**
     * offline_access is what makes the token endpoint return a refresh token, which msKeep stores
     * as the account's secret.
     */
    private static final String MS_SCOPE = "offline_access User.Read Mail.ReadWrite Mail.Send";
    private static final String MS_AUTH = "https://login.microsoftonline.com/common/oauth2/v2.0/";
    private static final String GRAPH = "https://graph.microsoft.com/v1.0";

    /**
     * State of the one pending Graph login, written by msLogin and read by handleOnNewIntent. A
     * second msLogin overwrites all four values.
     */
    private String msState, msVerifier, msId, msCallId;
    /**
     * Access-token cache. The value is {access token, expiry as epoch-ms string}, and msToken uses
     * it until 60 s before expiry.
     */
    private final Map<String, String[]> msTok = new ConcurrentHashMap<>(); // id -> [token, ablauf ms]

    /* ------------------------------------------------------------------
     * Geheimnis-Speicher: AES-GCM, Schlüssel liegt im Android Keystore
     * ------------------------------------------------------------------ */

    private SecretKey key() throws Exception {
        // Returns the existing key when the alias is present, and otherwise creates it. Every
        // encryption and decryption after the first therefore uses the same key.
        KeyStore ks = KeyStore.getInstance(KS);
        // The AndroidKeyStore must be loaded (with a null parameter) before aliases can be
        // queried.
        ks.load(null);
        if (ks.containsAlias(ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KS);
        // The key is restricted to GCM without padding, which matches the "AES/GCM/NoPadding"
        // cipher used in putSecret and getSecret. A different transformation would be rejected by
        // the Keystore.
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return g.generateKey();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void putSecret(String id, String pw) throws Exception {
        // Encrypts the secret and stores it under the account id, replacing any earlier value.
        // Each call gets a fresh IV generated by the cipher.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        // With a Keystore key the cipher picks the IV itself. It must be kept with the ciphertext,
        // because GCM decryption needs the exact same IV.
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(pw.getBytes(StandardCharsets.UTF_8));
        // Base64 output never contains ':', so the single ':' separator splits the value cleanly
        // in getSecret. apply() writes to disk asynchronously.
        prefs().edit().putString(id, Base64.encodeToString(iv, Base64.NO_WRAP)
                + ":" + Base64.encodeToString(ct, Base64.NO_WRAP)).apply();
    }

    private String getSecret(String id) throws Exception {
        // Decrypts the value stored by putSecret. A missing entry becomes a readable exception
        // rather than a null.
        String s = prefs().getString(id, null);
        if (s == null) throw new Exception("Kein Passwort für dieses Konto gespeichert");
        String[] p = s.split(":");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches what the cipher produced on encryption. If the data or
        // the key does not match, doFinal throws instead of returning text.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
        return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    @PluginMethod
    public void setSecret(PluginCall call) {
        // Stores the new password and drops the held IMAP connection, so the next store() logs in
        // with the new credentials instead of reusing a session opened with the old ones.
        ex.execute(() -> {
            try {
                String id = req(call, "id");
                putSecret(id, req(call, "password"));
                closeStore(id);
                call.resolve();
            } catch (Exception e) { fail(call, e); }
        });
    }

    @PluginMethod
    public void removeSecret(PluginCall call) {
        ex.execute(() -> {
            // An absent id becomes "", which removes nothing and closes nothing.
            String id = call.getString("id", "");
            prefs().edit().remove(id).apply();   // beide Wege ab — egal welcher galt
            // Clearing both the held Store and the cached Graph token means neither backend keeps
            // working with credentials that are no longer stored.
            closeStore(id);
            msTok.remove(id);
            call.resolve();
        });
    }

    @PluginMethod
    public void hasSecret(PluginCall call) {
        // Runs on the calling thread and only checks that an entry exists. It does not test
        // whether the entry still decrypts.
        JSObject r = new JSObject();
        r.put("has", prefs().contains(call.getString("id", "")));
        call.resolve(r);
    }

    /* ------------------------------------------------------------------
     * Verbindungen
     * ------------------------------------------------------------------ */

    private static class Acc {
        /**
         * Account settings for the IMAP/SMTP path. smtpSec is "starttls" or anything else, which
         * is treated as implicit SSL.
         */
        String id, user, imapHost, smtpHost, smtpSec;
        int imapPort, smtpPort;
        /**
         * Derived from the IMAP host. It switches archive to delete-from-folder and skips saving a
         * copy to the sent folder.
         */
        boolean gmail;
    }

    /** Konto-Objekt aus dem Aufruf lesen; smtpSec = SMTP-Verschlüsselung (ssl/starttls). */
    private Acc acc(PluginCall call) throws Exception {
        // Ports fall back to 993 and 465. When smtpSec is missing, it is derived from the port:
        // smtpPort 587 gives "starttls", while 465 or any other port gives "ssl".
        JSObject a = call.getObject("acc");
        if (a == null) throw new Exception("Konto fehlt");
        Acc x = new Acc();
        x.id = a.getString("id");
        x.user = a.getString("user");
        x.imapHost = a.getString("imapHost");
        x.smtpHost = a.getString("smtpHost");
        x.imapPort = a.has("imapPort") ? a.getInt("imapPort") : 993;
        x.smtpPort = a.has("smtpPort") ? a.getInt("smtpPort") : 465;
        x.smtpSec = a.has("smtpSec") ? a.getString("smtpSec") : (x.smtpPort == 587 ? "starttls" : "ssl");
        // A suffix match, so for example "imap.gmail.com" counts as Gmail.
        x.gmail = x.imapHost != null && x.imapHost.endsWith("gmail.com");
        // Validation runs after the defaults are applied, so only the four string fields are
        // required. Ports are taken as given.
        if (x.id == null || x.user == null || x.imapHost == null || x.smtpHost == null)
            throw new Exception("Konto unvollständig");
        return x;
    }

    private Session session(Acc a) {
        // One Session carries both the IMAP settings (always implicit TLS, "imaps") and the SMTP
        // settings. All timeouts are in milliseconds: 15 s to connect and 30 s per read or write.
        Properties p = new Properties();
        p.put("mail.store.protocol", "imaps");
        p.put("mail.imaps.host", a.imapHost);
        p.put("mail.imaps.port", String.valueOf(a.imapPort));
        p.put("mail.imaps.ssl.checkserveridentity", "true");
        p.put("mail.imaps.connectiontimeout", "15000");
        p.put("mail.imaps.timeout", "30000");
        p.put("mail.imaps.writetimeout", "30000");
        // Tells JavaMail's IMAP provider to fetch body parts whole instead of in partial chunks.
        p.put("mail.imaps.partialfetch", "false");
        // The property prefix must match the protocol name later passed to getTransport ("smtp" vs
        // "smtps"). Otherwise host, port and auth settings would not be picked up.
        if ("starttls".equals(a.smtpSec)) {
            p.put("mail.transport.protocol", "smtp");
            p.put("mail.smtp.host", a.smtpHost);
            p.put("mail.smtp.port", String.valueOf(a.smtpPort));
            p.put("mail.smtp.auth", "true");
            p.put("mail.smtp.starttls.enable", "true");
            // With starttls.required, the connection fails when the server does not offer
            // STARTTLS, instead of continuing unencrypted.
            p.put("mail.smtp.starttls.required", "true");
            p.put("mail.smtp.ssl.checkserveridentity", "true");
            p.put("mail.smtp.connectiontimeout", "15000");
            p.put("mail.smtp.timeout", "30000");
            p.put("mail.smtp.writetimeout", "30000");
        } else {
            p.put("mail.transport.protocol", "smtps");
            p.put("mail.smtps.host", a.smtpHost);
            p.put("mail.smtps.port", String.valueOf(a.smtpPort));
            p.put("mail.smtps.auth", "true");
            p.put("mail.smtps.ssl.checkserveridentity", "true");
            p.put("mail.smtps.connectiontimeout", "15000");
            p.put("mail.smtps.timeout", "30000");
            p.put("mail.smtps.writetimeout", "30000");
        }
        return Session.getInstance(p);
    }

    /** Gehaltene Verbindung fuer dieses Konto — neu anmelden nur, wenn noetig. */
    private Store store(Acc a) throws Exception {
        // computeIfAbsent returns the same monitor for concurrent callers of one account. Only one
        // of them connects, and the others then reuse its fresh Store.
        Object lk = locks.computeIfAbsent(a.id, k -> new Object());
        synchronized (lk) {
            Store s = stores.get(a.id);
            long now = System.currentTimeMillis();
            Long last = used.get(a.id);
            // Reuse needs all four conditions: a held Store, a recorded use, an idle time below
            // IDLE_MS and a live connection.
            if (s != null && last != null && now - last < IDLE_MS && s.isConnected()) {
                used.put(a.id, now); // geteilte Verbindung: nie hier schliessen
                return s;
            }
            if (s != null) {
                // The stale Store leaves the map before a new one is stored. Closing it on a
                // separate thread keeps a slow logout from holding the account's lock.
                stores.remove(a.id);
                // alte Verbindung im Hintergrund schliessen
                new Thread(() -> {
                    try { s.close(); } catch (Exception ignore) {}
                }).start();
            }
            // If getSecret throws because nothing is stored, or connect fails, the exception
            // propagates and the map holds no Store for the account.
            Store fresh = session(a).getStore("imaps");
            fresh.connect(a.imapHost, a.imapPort, a.user, getSecret(a.id));
            stores.put(a.id, fresh);
            // The timestamp is taken after connect, so the time spent logging in does not count
            // towards IDLE_MS.
            used.put(a.id, System.currentTimeMillis());
            return fresh;
        }
    }
    /** Verbindung vergessen (Konto geändert/entfernt/Test). */
    private void closeStore(String id) {
        // Runs without the account's lock and closes synchronously. Removing both map entries
        // guarantees that the next store() call connects anew.
        Store s = stores.remove(id);
        used.remove(id);
        if (s != null) try { s.close(); } catch (Exception ignore) {}
    }

    /* ------------------------------------------------------------------
     * Operationen
     * ------------------------------------------------------------------ */

    @PluginMethod
    public void test(PluginCall call) {
        ex.execute(() -> {
            try {
                // Checks IMAP first and then SMTP. Each failure is rethrown with the host and a
                // plain-text reason from why, so the caller can see which side failed.
                Acc a = acc(call);
                closeStore(a.id); // sonst testet 'Test' immer die ALTE Verbindung
                try {
                    store(a);   // haelt die Probe-Verbindung gleich als Store
                } catch (Exception e) {
                    throw new Exception("IMAP (" + a.imapHost + "): " + why(e), e);
                }
                // The SMTP probe only authenticates and closes again, so no mail is sent. The
                // protocol name follows the same smtpSec rule as session().
                Session s = session(a);
                Transport t = s.getTransport("starttls".equals(a.smtpSec) ? "smtp" : "smtps");
                try { t.connect(a.smtpHost, a.smtpPort, a.user, getSecret(a.id)); t.close(); }
                catch (Exception e) {
                    throw new Exception("SMTP (" + a.smtpHost + "): " + why(e), e);
                }
                call.resolve();
            } catch (Exception e) { fail(call, e); }
        });
    }

    /** Klartext statt Java-Ausnahme. */
    private static String why(Exception e) {
        // Collapses whitespace runs and cuts the message at 120 characters plus "…". An
        // authentication failure or an unreachable host gets a German explanation that still
        // includes the trimmed server text.
        String m = e.getMessage() == null ? e.getClass().getSimpleName()
                : e.getMessage().replaceAll("\\s+", " ").trim();
        if (m.length() > 120) m = m.substring(0, 120) + "…";
        if (e instanceof AuthenticationFailedException)
            return "Anmeldung abgelehnt – Adresse oder App-Passwort prüfen (Server: " + m + ")";
        // Matching on message text covers connection errors whose exception type is a wrapper. For
        // example, "Couldn't connect to host, port: …" is reported as a network problem.
        if (m.contains("Couldn't connect") || m.contains("UnknownHost"))
            return "Server nicht erreichbar – Netz prüfen (" + m + ")";
        return m;
    }

    @PluginMethod
    public void folders(PluginCall call) {
        ex.execute(() -> {
            try {
                // list("*") returns folders at every level of the hierarchy. Entries that cannot
                // hold messages are skipped.
                if (isMs(call)) { msDo(call, "folders"); return; }
                Store s = store(acc(call));
                JSArray out = new JSArray();
                for (Folder f : s.getDefaultFolder().list("*")) {
                    if ((f.getType() & Folder.HOLDS_MESSAGES) == 0) continue;
                    JSObject o = new JSObject();
                    o.put("full", f.getFullName());
                    o.put("name", f.getName());
                    // The "use" value comes from the IMAP special-use attributes (\Sent, \Trash
                    // and so on) and stays "" when there are none. When a folder has several
                    // attributes, the last matching one in the loop wins.
                    String use = "";
                    if (f instanceof IMAPFolder) {
                        for (String at : ((IMAPFolder) f).getAttributes()) {
                            String al = at.toLowerCase();
                            if (al.equals("\\sent")) use = "sent";
                            else if (al.equals("\\trash")) use = "trash";
                            else if (al.equals("\\drafts")) use = "drafts";
                            else if (al.equals("\\junk")) use = "junk";
                            else if (al.equals("\\all")) use = "all";      // Gmail: Alle Nachrichten
                            else if (al.equals("\\flagged")) use = "flagged";  // Gmail: Markiert
                            else if (al.equals("\\archive")) use = "archive";
                            // This check is not part of the else-chain, so \Noselect replaces any
                            // special use found before it, and such folders are dropped below.
                            if (al.equals("\\noselect")) use = "noselect";
                        }
                    }
                    if ("noselect".equals(use)) continue;   // IMAP-Container ohne eigene Mails
                    // Posteingang immer als inbox kennzeichnen
                    if (f.getFullName().equalsIgnoreCase("INBOX")) use = "inbox";
                    o.put("use", use);
                    // No "unread" key is sent for all, sent, drafts and trash folders. It is also
                    // absent when the server refuses the count.
                    if (!use.equals("all") && !use.equals("sent") && !use.equals("drafts") && !use.equals("trash")) {
                        try { o.put("unread", f.getUnreadMessageCount()); } catch (Exception ignore) {}
                    }
                    out.put(o);
                }
                JSObject r = new JSObject();
                r.put("folders", out);
                call.resolve(r);
            } catch (Exception e) { fail(call, e); }
        });
    }

    /** Seite lesen: start/count Richtung älter. Antwort: { total, msgs, uv }. */
    @PluginMethod
    public void list(PluginCall call) {
        ex.execute(() -> {
            Folder f = null;
            try {
                if (isMs(call)) { msDo(call, "list"); return; }
                Store s = store(acc(call));
                f = s.getFolder(req(call, "folder"));
                f.open(Folder.READ_ONLY);
                // Pages count backwards from the newest sequence number. Example: total 120, start
                // 0, count 50 gives hi 120 and lo 71; start 100 gives hi 20 and lo 1, so only 20
                // mails. start 130 gives hi -10, and the page is empty.
                int total = f.getMessageCount();
                int start = call.getInt("start", 0);
                // Page size defaults to 50 and is capped at 200.
                int count = Math.min(call.getInt("count", 50), 200);
                int hi = total - start;
                int lo = Math.max(1, hi - count + 1);
                JSArray out = new JSArray();
                if (hi >= 1) {
                    Message[] ms = f.getMessages(lo, hi);
                    // One fetch loads envelope, flags, UID and content type for the whole range,
                    // rather than one round trip per message in the loop below.
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.ENVELOPE);
                    fp.add(FetchProfile.Item.FLAGS);
                    fp.add(UIDFolder.FetchProfileItem.UID);
                    fp.add(FetchProfile.Item.CONTENT_INFO);  // multipart/mixed: hat meist Anhang
                    f.fetch(ms, fp);
                    // The cast relies on the IMAP provider's folders implementing UIDFolder. UIDs
                    // stay stable while sequence numbers shift whenever mail arrives or is
                    // expunged.
                    UIDFolder uf = (UIDFolder) f;
                    for (int i = ms.length - 1; i >= 0; i--) {  // neueste zuerst
                        Message m = ms[i];
                        JSObject o = new JSObject();
                        o.put("uid", uf.getUID(m));
                        o.put("from", addr(m.getFrom()));
                        o.put("subject", m.getSubject() == null ? "" : m.getSubject());
                        // The Date header is preferred and the server arrival time is the
                        // fallback. 0 means neither is known.
                        Date d = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
                        o.put("date", d == null ? 0 : d.getTime());
                        o.put("seen", m.isSet(Flags.Flag.SEEN));
                        // Eingang = wann DER SERVER sie hatte, nicht der Datum-Kopf
                        Date rc = m.getReceivedDate();
                        o.put("rcv", rc == null ? 0 : rc.getTime());
                        // Only a heuristic: a top-level multipart/mixed is reported as having
                        // attachments, without inspecting its parts.
                        o.put("att", m.isMimeType("multipart/mixed"));
                        out.put(o);
                    }
                }
                JSObject r = new JSObject();
                r.put("total", total);
                r.put("msgs", out);
                // UIDVALIDITY: ändert er sich, sind alle UIDs des Ordners wertlos
                r.put("uv", ((UIDFolder) f).getUIDValidity());
                call.resolve(r);
            } catch (Exception e) { fail(call, e); }
            finally { close(f); }
        });
    }

    /** Mail lesen: Text, inline-Bilder und Anhangsliste. Legt gleich als gelesen ab. */
    @PluginMethod
    public void get(PluginCall call) {
        ex.execute(() -> {
            Folder f = null;
            try {
                if (isMs(call)) { msDo(call, "get"); return; }
                // Opened read-write so the \Seen flag can be set. The message is located by UID
                // via uid(), which requires a numeric "uid".
                Store s = store(acc(call));
                f = s.getFolder(req(call, "folder"));
                f.open(Folder.READ_WRITE);   // \Seen darf gesetzt werden
                Message m = ((UIDFolder) f).getMessageByUID(uid(call));
                if (m == null) throw new Exception("Mail nicht mehr auf dem Server");
                Body b = new Body();
                // walk sorts the MIME tree into body text, HTML, attachments and inline images
                // before any field is built.
                walk(m, b);
                // The flag is only sent when it is not already set, which saves a store command on
                // mails that were already read.
                if (!m.isSet(Flags.Flag.SEEN)) m.setFlag(Flags.Flag.SEEN, true);

                JSObject r = new JSObject();
                r.put("from", addr(m.getFrom()));
                r.put("to", addr(m.getRecipients(Message.RecipientType.TO)));
                r.put("cc", addr(m.getRecipients(Message.RecipientType.CC)));
                r.put("subject", m.getSubject() == null ? "" : m.getSubject());
                Date d = m.getSentDate();
                r.put("date", d == null ? 0 : d.getTime());
                String[] mid = m.getHeader("Message-ID");
                r.put("mid", mid != null && mid.length > 0 ? mid[0] : "");
                String[] refs = m.getHeader("References");
                r.put("refs", refs != null && refs.length > 0 ? refs[0] : "");
                // Text und HTML auf eine feste Größe kappen
                r.put("text", b.text.length() > 400000 ? b.text.substring(0, 400000) : b.text.toString());
                r.put("html", b.html.length() > 800000 ? b.html.substring(0, 800000) : b.html.toString());

                JSArray at = new JSArray();
                for (int i = 0; i < b.atts.size(); i++) {
                    JSObject o = new JSObject();
                    Part p = b.atts.get(i);
                    // "i" is the position in b.atts. att() walks the MIME tree again and selects
                    // by the same index, so both methods depend on walk producing the same order.
                    o.put("i", i);
                    o.put("name", name(p));
                    o.put("size", p.getSize());
                    // Parameters are dropped, so "application/pdf; name=x.pdf" becomes
                    // "application/pdf".
                    o.put("type", p.getContentType().split(";")[0]);
                    at.put(o);
                }
                r.put("atts", at);

                // inline-Bilder (per Content-ID verwiesen)
                JSArray il = new JSArray();
                // Inline images are limited to 12 entries, 3,145,728 bytes each (bytes() returns
                // null above that) and 6,291,456 bytes in total. An image that does not fit is
                // skipped rather than ending the loop, so a later smaller one may still be
                // included.
                long tot = 0;
                for (Part p : b.inl) {
                    if (il.length() >= 12) break;
                    byte[] dat = bytes(p, 3145728);
                    if (dat == null || tot + dat.length > 6291456) continue;
                    tot += dat.length;
                    JSObject o = new JSObject();
                    // walk only puts parts with a non-empty Content-ID header into inl, so element
                    // 0 exists. The angle brackets are stripped, so "<img1@x>" becomes "img1@x".
                    String cd = p.getHeader("Content-ID")[0];
                    o.put("cid", cd.replaceAll("^<|>$", ""));
                    o.put("type", p.getContentType().split(";")[0].trim().toLowerCase());
                    o.put("b64", Base64.encodeToString(dat, Base64.NO_WRAP));
                    il.put(o);
                }
                r.put("inl", il);
                call.resolve(r);
            } catch (Exception e) { fail(call, e); } finally { close(f); }
        });
    }

    /** Anhang holen: als base64 oder gespeichert/geöffnet (siehe attOut). */
    @PluginMethod
    public void att(PluginCall call) {
        ex.execute(() -> {
            Folder f = null;
            try {
                if (isMs(call)) { msDo(call, "att"); return; }
                Store s = store(acc(call));
                f = s.getFolder(req(call, "folder"));
                f.open(Folder.READ_ONLY);
                // Looks up the mail by UID and walks it again, so the attachment list matches the
                // one get() returned.
                Message m = ((UIDFolder) f).getMessageByUID(uid(call));
                if (m == null) throw new Exception("Mail nicht mehr auf dem Server");
                Body b = new Body();
                walk(m, b);
                int i = call.getInt("i", -1);
                if (i < 0 || i >= b.atts.size()) throw new Exception("Anhang nicht gefunden");
                Part p = b.atts.get(i);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                InputStream in = p.getInputStream();
                byte[] buf = new byte[65536];
                int n;
                // Copies in 64 KiB chunks and aborts once more than 26,214,400 bytes (25 MiB) are
                // buffered, so oversized attachments never reach the bridge.
                while ((n = in.read(buf)) > 0) {
                    o.write(buf, 0, n);
                    if (o.size() > 26214400) throw new Exception("Anhang größer als 25 MB");
                }
                // attOut decides between returning base64 and saving the file, based on the call's
                // "save" flag.
                call.resolve(attOut(call, name(p), p.getContentType().split(";")[0].trim(), o.toByteArray()));
            } catch (Exception e) { fail(call, e); } finally { close(f); }
        });
    }

    /** Gelesen-Markierung setzen. Verschwundene UID -> nichts tun. */
    @PluginMethod
    public void flag(PluginCall call) {
        ex.execute(() -> {
            Folder f = null;
            try {
                if (isMs(call)) { msDo(call, "flag"); return; }
                Store s = store(acc(call));
                f = s.getFolder(req(call, "folder"));
                f.open(Folder.READ_WRITE);
                Message m = ((UIDFolder) f).getMessageByUID(uid(call));
                // A UID that no longer exists is silently ignored. "seen" defaults to true, so a
                // call without it marks the mail as read.
                if (m != null) m.setFlag(Flags.Flag.SEEN,
                        Boolean.TRUE.equals(call.getBoolean("seen", true)));
                call.resolve();
            } catch (Exception e) { fail(call, e); } finally { close(f); }
        });
    }

    /** Löschen: in den Papierkorb. Im Papierkorb selbst: endgültig. */
    @PluginMethod
    public void del(PluginCall call) {
        ex.execute(() -> {
            Folder f = null;
            try {
                if (isMs(call)) { msDo(call, "del"); return; }
                Store s = store(acc(call));
                String full = req(call, "folder");
                f = s.getFolder(full);
                f.open(Folder.READ_WRITE);
                Message m = ((UIDFolder) f).getMessageByUID(uid(call));
                if (m != null) {
                    // special prefers the folder with the \Trash attribute and only then tries
                    // these names in order. A null result means the mail is deleted permanently
                    // below.
                    Folder trash = special(s, "trash", new String[]{"[Gmail]/Papierkorb","[Gmail]/Trash","[Google Mail]/Papierkorb","Deleted Messages","Trash","Papierkorb","Gelöschte Elemente"});
                    // A copy is only made when the mail is not already in the trash. Deleting from
                    // the trash is therefore final.
                    if (trash != null && !trash.getFullName().equals(full)) {
                        f.copyMessages(new Message[]{m}, trash);
                    }
                    m.setFlag(Flags.Flag.DELETED, true);
                    // IMAP expunge removes every message in the folder that carries \Deleted, not
                    // just the one flagged here.
                    f.expunge();
                }
                call.resolve();
            } catch (Exception e) { fail(call, e); } finally { close(f); }
        });
    }

    /**
     * Verschieben in Ordner ("folder", Ziel in dest) / Archiv / Papierkorb.
     * MOVE, wenn der Server es kann; sonst kopieren und im Quellordner löschen.
     */
    @PluginMethod
    public void move(PluginCall call) {
        ex.execute(() -> {
            Folder f = null;
            try {
                if (isMs(call)) { msDo(call, "move"); return; }
                Acc a = acc(call);
                Store s = store(a);
                String full = req(call, "folder");
                String to = req(call, "to");
                f = s.getFolder(full);
                f.open(Folder.READ_WRITE);
                // Only numeric UIDs that still exist are collected. Strings and vanished UIDs are
                // skipped, and "n" in the reply counts just the mails found.
                JSONArray uids = call.getArray("uids");
                List<Message> found = new ArrayList<>();
                if (uids != null) for (int i = 0; i < uids.length(); i++) {
                    Object v = uids.get(i);
                    if (!(v instanceof Number)) continue;
                    Message m = ((UIDFolder) f).getMessageByUID(((Number) v).longValue());
                    if (m != null) found.add(m);
                }
                Message[] ms = found.toArray(new Message[0]);
                if (ms.length > 0) {
                    // "to" chooses the target: "folder" uses "dest", "archive" uses the archive
                    // folder, and any other value means trash.
                    if ("folder".equals(to)) {
                        Folder dst = s.getFolder(req(call, "dest"));
                        if (!dst.exists()) throw new Exception("Zielordner gibt es nicht mehr");
                        // Moving into the source folder itself does nothing, and the call still
                        // reports the mails as counted.
                        if (dst.getFullName().equals(full)) { /* schon im Ziel */ }
                        else mv(s, f, ms, dst);
                    } else if ("archive".equals(to)) {
                        // For Gmail accounts, archiving flags the mails deleted and expunges them
                        // from the source folder; no archive folder is looked up.
                        if (a.gmail) {
                            f.setFlags(ms, new Flags(Flags.Flag.DELETED), true);
                            f.expunge();
                        } else {
                            Folder ar = special(s, "archive", new String[]{"Archive","Archiv","INBOX.Archive","INBOX.Archiv"});
                            if (ar == null) throw new Exception("Kein Archiv-Ordner auf dem Server");
                            if (!ar.getFullName().equals(full)) mv(s, f, ms, ar);
                        }
                    } else {
                        // If the source already is the trash, or no trash exists, the mails are
                        // deleted permanently instead of moved.
                        Folder tr = special(s, "trash", new String[]{"[Gmail]/Papierkorb","[Gmail]/Trash","[Google Mail]/Papierkorb","Deleted Messages","Trash","Papierkorb","Gelöschte Elemente"});
                        if (tr != null && !tr.getFullName().equals(full)) mv(s, f, ms, tr);
                        else { f.setFlags(ms, new Flags(Flags.Flag.DELETED), true); f.expunge(); }
                    }
                }
                JSObject r = new JSObject();
                r.put("n", ms.length);
                call.resolve(r);
            } catch (Exception e) { fail(call, e); } finally { close(f); }
        });
    }

    /** Ordner trimmen: älter als N Tage endgültig löschen. */
    @PluginMethod
    public void purge(PluginCall call) {
        ex.execute(() -> {
            Folder f = null;
            try {
                if (isMs(call)) { msDo(call, "purge"); return; }
                Store s = store(acc(call));
                f = s.getFolder(req(call, "folder"));
                f.open(Folder.READ_WRITE);
                // "days" defaults to 7 and is raised to at least 1. The cast to long matters: 30
                // days × 86,400,000 ms is 2,592,000,000, which overflows int.
                Date lim = new Date(System.currentTimeMillis()
                        - (long) Math.max(1, call.getInt("days", 7)) * 86400000L);
                // Matches by server receive date (INTERNALDATE), not by the Date header. "n" is
                // the number of matches flagged and expunged.
                Message[] ms = f.search(new ReceivedDateTerm(ComparisonTerm.LT, lim));
                if (ms.length > 0) {
                    f.setFlags(ms, new Flags(Flags.Flag.DELETED), true);
                    f.expunge();
                }
                JSObject r = new JSObject();
                r.put("n", ms.length);
                call.resolve(r);
            } catch (Exception e) { fail(call, e); } finally { close(f); }
        });
    }

    /** Ordner leeren (Papierkorb entleeren). */
    @PluginMethod
    public void empty(PluginCall call) {
        ex.execute(() -> {
            Folder f = null;
            try {
                if (isMs(call)) { msDo(call, "empty"); return; }
                Store s = store(acc(call));
                f = s.getFolder(req(call, "folder"));
                f.open(Folder.READ_WRITE);
                // Flags sequence numbers 1..n, the whole folder as counted at open, and expunges
                // them. The reply reports that count.
                int n = f.getMessageCount();
                if (n > 0) {
                    f.setFlags(1, n, new Flags(Flags.Flag.DELETED), true);
                    f.expunge();
                }
                JSObject r = new JSObject();
                r.put("n", n);
                call.resolve(r);
            } catch (Exception e) { fail(call, e); } finally { close(f); }
        });
    }

    /** MOVE, sobald der Server es kann; sonst kopieren und löschen. */
    private static void mv(Store s, Folder from, Message[] ms, Folder to) throws Exception {
        // Uses the atomic IMAP MOVE when the server advertises it. Otherwise it copies, flags the
        // source copies deleted and expunges, so a failure between those steps can leave a copy in
        // both folders.
        if (s instanceof IMAPStore && ((IMAPStore) s).hasCapability("MOVE")) {
            ((IMAPFolder) from).moveMessages(ms, to);
        } else {
            from.copyMessages(ms, to);
            from.setFlags(ms, new Flags(Flags.Flag.DELETED), true);
            from.expunge();
        }
    }

    /** Suche nach Absender. Wie list, aber mit search-Term. */
    @PluginMethod
    public void search(PluginCall call) {
        ex.execute(() -> {
            Folder f = null;
            try {
                if (isMs(call)) { msDo(call, "search"); return; }
                Store s = store(acc(call));
                f = s.getFolder(req(call, "folder"));
                f.open(Folder.READ_ONLY);
                // FromStringTerm is evaluated by the server against the From header. The result is
                // in ascending sequence order, oldest first.
                Message[] all = f.search(new FromStringTerm(req(call, "q")));
                // höchstens die 200 neuesten Treffer
                int n = all.length;
                // Keeps the last 200 hits, which are the newest. For example, 350 hits become
                // copyOfRange(150, 350), while "total" still reports 350.
                Message[] ms = Arrays.copyOfRange(all, Math.max(0, n - 200), n);
                FetchProfile fp = new FetchProfile(); fp.add(FetchProfile.Item.ENVELOPE);
                fp.add(FetchProfile.Item.FLAGS); fp.add(UIDFolder.FetchProfileItem.UID);
                fp.add(FetchProfile.Item.CONTENT_INFO);
                f.fetch(ms, fp);
                UIDFolder uf = (UIDFolder) f;
                JSArray out = new JSArray();
                // Walks backwards so the reply lists newest first, with the same item fields as
                // list().
                for (int i = ms.length - 1; i >= 0; i--) {
                    Message m = ms[i];
                    JSObject o = new JSObject();
                    o.put("uid", uf.getUID(m));
                    o.put("from", addr(m.getFrom()));
                    o.put("subject", m.getSubject() == null ? "" : m.getSubject());
                    Date d = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
                    o.put("date", d == null ? 0 : d.getTime());
                    Date rc = m.getReceivedDate(); // Eingang wie in der Liste
                    o.put("rcv", rc == null ? 0 : rc.getTime());
                    o.put("seen", m.isSet(Flags.Flag.SEEN));
                    o.put("att", m.isMimeType("multipart/mixed"));
                    out.put(o);
                }
                JSObject r = new JSObject(); r.put("total", n); r.put("msgs", out);
                r.put("uv", uf.getUIDValidity());
                call.resolve(r);
            } catch (Exception e) { fail(call, e); } finally { close(f); }
        });
    }

    /** Neuen Ordner anlegen. */
    @PluginMethod
    public void mkdir(PluginCall call) {
        ex.execute(() -> {
            try {
                if (isMs(call)) { msDo(call, "mkdir"); return; }
                Store s = store(acc(call));
                String name = req(call, "name").trim();
                // The trimmed name is used as a full folder name, so any hierarchy separator in it
                // is interpreted by the server.
                Folder nf = s.getFolder(name);
                if (nf.exists()) throw new Exception("Diesen Ordner gibt es schon");
                // create returns false when the server refuses. That case becomes an exception
                // instead of a silent success.
                if (!nf.create(Folder.HOLDS_MESSAGES)) throw new Exception("Der Server hat den Ordner abgelehnt");
                JSObject r = new JSObject(); r.put("full", nf.getFullName());
                call.resolve(r);
            } catch (Exception e) { fail(call, e); }
        });
    }

    /** Senden. inReplyTo → In-Reply-To/References gesetzt; Text 1:1. */
    @PluginMethod
    public void send(PluginCall call) {
        ex.execute(() -> {
            try {
                if (isMs(call)) { msDo(call, "send"); return; }
                Acc a = acc(call);
                Session s = session(a);
                MimeMessage m = new MimeMessage(s);
                // The sender defaults to the account login. A display name, when given, is encoded
                // as UTF-8 inside the header.
                String from = call.getString("from", a.user);
                String fname = call.getString("fromName", "");
                m.setFrom(fname.isEmpty() ? new InternetAddress(from)
                        : new InternetAddress(from, fname, "UTF-8"));
                JSONArray to = call.getArray("to");
                if (to == null || to.length() == 0) throw new Exception("Kein Empfänger");
                List<Address> rcpt = new ArrayList<>();
                for (int i = 0; i < to.length(); i++)
                    rcpt.add(new InternetAddress(to.getString(i), true));
                m.setRecipients(Message.RecipientType.TO, rcpt.toArray(new Address[0]));
                m.setSubject(call.getString("subject", ""), "UTF-8");
                m.setSentDate(new Date());
                String irt = call.getString("inReplyTo", "");
                if (!irt.isEmpty()) {
                    m.setHeader("In-Reply-To", irt);
                    // The References header appends the replied-to id to any existing chain. For
                    // example, references "<a@x>" plus inReplyTo "<b@x>" gives "<a@x> <b@x>"; with
                    // no references it is just "<b@x>".
                    m.setHeader("References", (call.getString("references", "") + " " + irt).trim());
                }
                JSONArray atts = call.getArray("atts"); // [{name,type,b64}]
                String text = call.getString("text", "");
                // Without attachments the mail is a single text/plain part. With attachments it
                // becomes multipart/mixed with the text as the first part.
                if (atts == null || atts.length() == 0) {
                    m.setText(text, "UTF-8");
                } else {
                    MimeMultipart mp = new MimeMultipart();
                    MimeBodyPart tp = new MimeBodyPart();
                    tp.setText(text, "UTF-8");
                    mp.addBodyPart(tp);
                    for (int i = 0; i < atts.length(); i++) {
                        JSONObject o = atts.getJSONObject(i);
                        MimeBodyPart bp = new MimeBodyPart();
                        bp.setDataHandler(new DataHandler(new ByteArrayDataSource(
                                Base64.decode(o.getString("b64"), Base64.DEFAULT), o.optString("type", "application/octet-stream"))));
                        // The file name is MIME-encoded (RFC 2047) so that non-ASCII names survive
                        // in the header.
                        bp.setFileName(MimeUtility.encodeText(o.optString("name", "anhang"), "UTF-8", null));
                        mp.addBodyPart(bp);
                    }
                    m.setContent(mp);
                }
                // saveChanges fixes headers such as Message-ID before sending. The copy appended
                // to the sent folder below is therefore the same message that was sent.
                m.saveChanges();
                Transport t = s.getTransport("starttls".equals(a.smtpSec) ? "smtp" : "smtps");
                t.connect(a.smtpHost, a.smtpPort, a.user, getSecret(a.id));
                // The transport is closed even when sending throws.
                try { t.sendMessage(m, m.getAllRecipients()); } finally { t.close(); }
                boolean saved = a.gmail; // Gmail: keine eigene Kopie in Gesendet ablegen
                if (!saved) try {   // gehaltene IMAP-Verbindung nutzen
                    Folder sent = special(store(a), "sent",
                            new String[]{"Sent Messages","Sent","Gesendet","Gesendete Elemente","INBOX.Sent"});
                    // The local \Seen flag travels with the append, so the copy appears read. Any
                    // failure here is swallowed, and "saved" then stays false.
                    if (sent != null) { m.setFlag(Flags.Flag.SEEN, true); sent.appendMessages(new Message[]{m}); saved = true; }
                } catch (Exception ignore) {}
                JSObject r = new JSObject();
                r.put("saved", saved);
                call.resolve(r);
            } catch (Exception e) { fail(call, e); }
        });
    }

    /* =================================================================
     * Microsoft: Anmeldung per PKCE, Graph API
     * ================================================================= */

    private static boolean isMs(PluginCall call) {
        // The single routing switch between the two backends, taken from the "p" field of the
        // account object.
        JSObject a = call.getObject("acc");
        return a != null && "ms".equals(a.getString("p"));
    }

    private static String enc(String v) throws Exception {
        // Form encoding turns spaces into "+". That suits query strings and form bodies, but gid()
        // corrects it for path segments.
        return URLEncoder.encode(v, "UTF-8");
    }

    private static String b64u(byte[] b) {
        // PKCE (RFC 7636) expects base64url without padding for both the verifier and the
        // challenge.
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Anmeldung: baut die Adresse, der gehaltene Call antwortet spaeter aus dem onNewIntent. */
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void msLogin(PluginCall call) {
        try {
            // 48 random bytes give a 64-character verifier and 16 bytes give a 22-character state.
            // The challenge is the base64url of SHA-256 over the verifier, 43 characters, sent
            // with method S256.
            String id = req(call, "id");
            SecureRandom rnd = new SecureRandom();
            byte[] v = new byte[48], st = new byte[16];
            rnd.nextBytes(v); rnd.nextBytes(st);
            msVerifier = b64u(v);
            msState = b64u(st);
            // Remembers which account the pending login belongs to, so the callback stores tokens
            // under that id.
            msId = id;
            String challenge = b64u(MessageDigest.getInstance("SHA-256")
                    .digest(msVerifier.getBytes(StandardCharsets.US_ASCII)));
            String url = MS_AUTH + "authorize?client_id=" + MS_CLIENT
                + "&response_type=code&response_mode=query"
                + "&redirect_uri=" + enc(MS_REDIRECT)
                + "&scope=" + enc(MS_SCOPE)
                + "&state=" + msState
                + "&code_challenge=" + challenge + "&code_challenge_method=S256"
                + "&prompt=select_account";
            msCancelSaved("Neue Anmeldung gestartet");   // nur eine Anmeldung zur Zeit
            // setKeepAlive plus saveCall let the bridge hold the call after this method returns.
            // It is resolved or rejected later from handleOnNewIntent or msCancelSaved.
            call.setKeepAlive(true);   // der Call lebt bis zur Rueckkehr aus dem Browser
            getBridge().saveCall(call);
            msCallId = call.getCallbackId();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The browser opens as a new task. The promise stays pending until the redirect comes
            // back.
            getActivity().startActivity(i);
        } catch (Exception e) { fail(call, e); }
    }

    @PluginMethod
    public void msCancel(PluginCall call) {
        // Rejects the pending login call, if any, and then resolves this call.
        msCancelSaved("Anmeldung abgebrochen");
        call.resolve();
    }

    private void msCancelSaved(String why) {
        // msCallId is cleared before rejecting, so a redirect arriving afterwards finds no pending
        // call and is ignored.
        PluginCall c = msCallId == null ? null : getBridge().getSavedCall(msCallId);
        msCallId = null;
        if (c != null) { c.reject(why); getBridge().releaseCall(c); }
    }

    /** Rückkehr aus dem Browser: Code gegen Schlüssel tauschen und Konto auslesen. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Runs for every new intent the activity receives. Non-matching intents return early and
        // leave the pending login untouched.
        Uri u = intent == null ? null : intent.getData();
        // Only redirects matching MS_REDIRECT (scheme de.evnoto.tsdeos, host auth) are handled.
        // Other intents pass through untouched.
        if (u == null || !"de.evnoto.tsdeos".equals(u.getScheme())
            || !"auth".equals(u.getHost())) return;
        PluginCall c = msCallId == null ? null : getBridge().getSavedCall(msCallId);
        // A redirect with no saved login call, whether cancelled or already handled, does nothing.
        if (c == null) return;
        String state = u.getQueryParameter("state");
        // A redirect from an earlier login carries its own state and leaves the pending one alone.
        if (state != null && !state.equals(msState)) return;
        // Clearing the id here, before the async exchange, means a repeated redirect for the same
        // login is ignored.
        msCallId = null;
        String code = u.getQueryParameter("code");
        String err = u.getQueryParameter("error_description");
        // Account id and verifier are copied on this thread before the work moves to the pool.
        String id = msId, ver = msVerifier;
        ex.execute(() -> {
            try {
                if (code == null) throw new Exception(err != null ? err : "Anmeldung abgebrochen");
                // The state must equal the one from msLogin. A redirect carrying no state is
                // rejected before the code is exchanged.
                if (state == null || !state.equals(msState))
                    throw new Exception("Antwort passt nicht zur Anmeldung – bitte neu versuchen");
                // Exchanges the one-time code together with the PKCE verifier. The redirect URI
                // and scope must equal those sent in msLogin.
                JSONObject t = msForm("client_id=" + MS_CLIENT
                    + "&grant_type=authorization_code&code=" + enc(code)
                    + "&redirect_uri=" + enc(MS_REDIRECT)
                    + "&code_verifier=" + enc(ver)
                    + "&scope=" + enc(MS_SCOPE));
                msKeep(id, t);
                // Uses the new token at once to read the account's address and name for the
                // caller.
                JSONObject me = graph("GET", "/me?$select=displayName,mail,userPrincipalName", id, null);
                String user = me.optString("mail", "");
                // Falls back to the principal name when "mail" is empty or the literal string
                // "null".
                if (user.isEmpty() || "null".equals(user)) user = me.optString("userPrincipalName", "");
                JSObject r = new JSObject();
                r.put("user", user);
                r.put("name", me.optString("displayName", ""));
                c.resolve(r);
            } catch (Exception e) {
                // On any failure, the stored secret and the cached token for this id are removed,
                // so no half-finished login remains behind.
                prefs().edit().remove(id).apply();
                msTok.remove(id);
                fail(c, e);
            } finally { getBridge().releaseCall(c); }
        });
    }

    private void msKeep(String id, JSONObject t) throws Exception {
        // Caches the access token with its expiry. For example, expires_in 3600 gives now +
        // 3,600,000 ms, and 3600 is also the default when the field is absent.
        String at = t.optString("access_token", "");
        if (at.isEmpty()) throw new Exception("Microsoft hat keinen Schlüssel geliefert");
        msTok.put(id, new String[]{at,
            String.valueOf(System.currentTimeMillis() + t.optLong("expires_in", 3600) * 1000)});
        String rt = t.optString("refresh_token", "");
        // The refresh token is only overwritten when the response contains one. Otherwise the
        // previously stored one stays valid for the next refresh.
        if (!rt.isEmpty()) putSecret(id, rt);
    }

    /** Schlüssel je Konto erneuert. synchronized: mehrere Abrufe können gleichzeitig verlangen. */
    private synchronized String msToken(String id) throws Exception {
        // synchronized on the plugin means only one refresh runs at a time. A token with more than
        // 60 s left is reused, while one expiring in 50 s is refreshed first.
        String[] t = msTok.get(id);
        if (t != null && Long.parseLong(t[1]) > System.currentTimeMillis() + 60000) return t[0];
        String rt;
        // The refresh token lives in the same encrypted store that holds IMAP passwords for other
        // accounts.
        try { rt = getSecret(id); }
        catch (Exception e) { throw new Exception("Microsoft-Anmeldung fehlt – Konto entfernen und neu anmelden"); }
        msKeep(id, msForm("client_id=" + MS_CLIENT
            + "&grant_type=refresh_token&refresh_token=" + enc(rt)
            + "&scope=" + enc(MS_SCOPE)));
        // msKeep has just put the new entry, so the lookup finds it.
        return msTok.get(id)[0];
    }

    private JSONObject msForm(String body) throws Exception {
        // POSTs a form-encoded body to the token endpoint and parses the JSON reply. An empty body
        // becomes an empty object.
        HttpURLConnection c = (HttpURLConnection) new URL(MS_AUTH + "token").openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        // For status 400 and above the body is on the error stream.
        String txt = rd(code >= 400 ? c.getErrorStream() : c.getInputStream());
        JSONObject j = txt.isEmpty() ? new JSONObject() : new JSONObject(txt);
        if (code >= 400) {
            // invalid_grant means the refresh token no longer works, so only a fresh login helps.
            // Other errors report the first line of error_description.
            if ("invalid_grant".equals(j.optString("error")))
                throw new Exception("Microsoft-Anmeldung abgelaufen – Konto entfernen und neu anmelden");
            String m = j.optString("error_description", "Microsoft lehnt die Anmeldung ab");
            throw new Exception(m.split("\r?\n")[0]);
        }
        return j;
    }

    /** Ein Aufruf gegen Outlook; einmal still erneuern bei 401. */
    private JSONObject graph(String method, String path, String id, JSONObject body) throws Exception {
        // Makes at most two rounds. A 401 in the first round drops the cached token so msToken
        // refreshes it, and the request is repeated once; a second 401 falls through to the error
        // branch.
        for (int round = 0; ; round++) {
            HttpURLConnection c = (HttpURLConnection)
                new URL(path.startsWith("http") ? path : GRAPH + path).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + msToken(id));
            c.setRequestProperty("Accept", "application/json");
            String txt = "";
            // Every POST gets a JSON body, empty when none is given, so requests like /send still
            // carry a Content-Type and a request body.
            if (body != null || "POST".equals(method)) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write((body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            if (code == 401 && round == 0) { msTok.remove(id); continue; }
            // 202 and 204 carry no body, so nothing is read and an empty JSONObject is returned.
            if (code != 202 && code != 204) txt = rd(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code >= 400) {
                String m = "Microsoft-Fehler " + code;
                // Uses error.message from a Graph error body when present, and otherwise keeps
                // "Microsoft-Fehler" plus the status code.
                try { m = new JSONObject(txt).getJSONObject("error").optString("message", m); }
                catch (Exception ignore) {}
                throw new Exception(m);
            }
            return txt.isEmpty() ? new JSONObject() : new JSONObject(txt);
        }
    }

    private static String rd(InputStream in) throws Exception {
        return in == null ? "" : str(in);
    }

    /**
     * Encodes an id for use in a URL path. URLEncoder's "+" for a space would not mean space in a
     * path, so it becomes "%20"; "a b/c" ends up as "a%20b%2Fc".
     */
    private static String gid(String v) throws Exception {
        return enc(v).replace("+", "%20");
    }

    private static long iso(String s) {
        // Only the first 19 characters, date and time to the second, are parsed as UTC, so
        // fractional seconds and the zone suffix are dropped. Shorter or unparsable input yields
        // 0.
        if (s == null || s.length() < 19) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s.substring(0, 19)).getTime();
        } catch (Exception e) { return 0; }
    }

    private static JSObject who(JSONObject r) {
        // Produces the same {name, addr} shape as addr() does for IMAP, with "" for missing parts.
        JSObject o = new JSObject();
        JSONObject e = r == null ? null : r.optJSONObject("emailAddress");
        o.put("name", e == null ? "" : e.optString("name", ""));
        o.put("addr", e == null ? "" : e.optString("address", ""));
        return o;
    }

    private static JSArray whoL(JSONArray a) {
        JSArray o = new JSArray();
        if (a != null) for (int i = 0; i < a.length(); i++) o.put(who(a.optJSONObject(i)));
        return o;
    }

    /** Sonderordner je Well-Known-Name, EINE Sammel-Anfrage statt neun. */
    private static final String[][] WK = {
        {"inbox","inbox"},{"drafts","drafts"},{"sentitems","sent"},
        {"deleteditems","trash"},{"junkemail","junk"},{"archive","archive"},
        {"syncissues","sys"},{"conversationhistory","sys"},{"outbox","sys"}};

    /**
     * Sends all WK lookups in one $batch request, using the array index as the request id.
     * Responses are mapped back through that id rather than their position, and failed lookups are
     * skipped.
     */
    private Map<String, String> msWellKnown(String id) throws Exception {
        JSONArray rq = new JSONArray();
        for (int i = 0; i < WK.length; i++)
            rq.put(new JSONObject().put("id", String.valueOf(i)).put("method", "GET")
                .put("url", "/me/mailFolders/" + WK[i][0] + "?$select=id"));
        JSONArray rs = graph("POST", "/$batch", id, new JSONObject().put("requests", rq))
            .optJSONArray("responses");
        Map<String, String> m = new HashMap<>();
        if (rs != null) for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.getJSONObject(i);
            if (r.optInt("status") != 200) continue;
            JSONObject b = r.optJSONObject("body");
            // The result maps a folder's Graph id to its use, such as "trash". That lets callers
            // compare it with the folder ids they pass in.
            if (b != null) m.put(b.optString("id"), WK[Integer.parseInt(r.getString("id"))][1]);
        }
        return m;
    }

    /** Gelesen-Flag setzen/löschen. */
    private void msRead(String id, String mid, boolean seen) throws Exception {
        // A one-request batch PATCHes isRead. The batch's own status is checked by graph(), but
        // the inner response is not read.
        JSONArray rq = new JSONArray().put(new JSONObject().put("id", "1").put("method", "PATCH")
            .put("url", "/me/messages/" + gid(mid))
            .put("headers", new JSONObject().put("Content-Type", "application/json"))
            .put("body", new JSONObject().put("isRead", seen)));
        graph("POST", "/$batch", id, new JSONObject().put("requests", rq));
    }

    /** Dateianhänge einer Graph-Mail; inline-eingebettete Bilder fliegen raus. */
    private JSONArray msAtts(String id, String mid) throws Exception {
        // Returns only real attachments, in server order. The "att" case indexes into this list,
        // so its order must match the counting in "get".
        JSONArray all = graph("GET", "/me/messages/" + gid(mid)
            + "/attachments?$select=id,name,size,contentType,isInline", id, null)
            .optJSONArray("value");
        JSONArray out = new JSONArray();
        if (all != null) for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (!a.optBoolean("isInline")) out.put(a);
        }
        return out;
    }

    private void msDo(PluginCall call, String op) throws Exception {
        // isMs has already confirmed that "acc" exists. Every case fills r, and the call is
        // resolved once at the end.
        String id = call.getObject("acc").getString("id");
        JSObject r = new JSObject();
        switch (op) {
            case "folders": {
                Map<String, String> wk = msWellKnown(id);
                // A single request with $top=100, so at most 100 folders are listed.
                JSONArray list = graph("GET", "/me/mailFolders?$top=100"
                    + "&$select=id,displayName,unreadItemCount,totalItemCount", id, null)
                    .optJSONArray("value");
                JSArray out = new JSArray();
                if (list != null) for (int i = 0; i < list.length(); i++) {
                    JSONObject f = list.getJSONObject(i);
                    JSObject o = new JSObject();
                    String u = wk.get(f.optString("id"));
                    o.put("full", f.optString("id"));   // Graph braucht die ID, nicht den Namen
                    o.put("name", f.optString("displayName"));
                    o.put("use", u == null ? "" : u);
                    o.put("unread", f.optInt("unreadItemCount"));
                    out.put(o);
                }
                r.put("folders", out);
                break;
            }
            case "list": {
                // Folder ids are used as the "full" name on this path, so the id goes into the URL
                // path through gid.
                String fid = gid(req(call, "folder"));
                int start = call.getInt("start", 0);
                // Pages use $skip with a 100-item cap, newest first by receive time. The total
                // comes from a separate folder request.
                int count = Math.min(call.getInt("count", 50), 100);
                int total = graph("GET", "/me/mailFolders/" + fid + "?$select=totalItemCount", id, null)
                    .optInt("totalItemCount");
                JSONArray list = graph("GET", "/me/mailFolders/" + fid + "/messages?$top=" + count
                    + "&$skip=" + start + "&$select=id,subject,from,receivedDateTime,isRead,hasAttachments"
                    + "&$orderby=receivedDateTime%20desc", id, null).optJSONArray("value");
                JSArray out = new JSArray();
                if (list != null) for (int i = 0; i < list.length(); i++) {
                    JSONObject m = list.getJSONObject(i);
                    JSObject o = new JSObject();
                    o.put("uid", m.optString("id"));
                    o.put("from", new JSArray().put(who(m.optJSONObject("from"))));
                    o.put("subject", m.optString("subject", ""));
                    o.put("date", iso(m.optString("receivedDateTime")));
                    o.put("seen", m.optBoolean("isRead"));
                    o.put("att", m.optBoolean("hasAttachments"));
                    out.put(o);
                }
                r.put("total", total);
                r.put("msgs", out);
                r.put("uv", "ms");   // Graph-IDs: keine UIDVALIDITY
                break;
            }
            case "get": {
                String mid = req(call, "uid");
                JSONObject m = graph("GET", "/me/messages/" + gid(mid)
                    + "?$select=subject,from,toRecipients,ccRecipients,receivedDateTime,body,internetMessageId,isRead,hasAttachments", id, null);
                r.put("from", new JSArray().put(who(m.optJSONObject("from"))));
                r.put("to", whoL(m.optJSONArray("toRecipients")));
                r.put("cc", whoL(m.optJSONArray("ccRecipients")));
                r.put("subject", m.optString("subject", ""));
                r.put("date", iso(m.optString("receivedDateTime")));
                r.put("mid", m.optString("internetMessageId", ""));
                r.put("refs", "");
                JSONObject b = m.optJSONObject("body");
                String bt = b == null ? "" : b.optString("content", "");
                // Graph returns one body, so only the field matching its contentType is filled and
                // the other is "". Both use the same caps as the IMAP path.
                boolean html = b != null && "html".equalsIgnoreCase(b.optString("contentType"));
                r.put("html", html ? (bt.length() > 800000 ? bt.substring(0, 800000) : bt) : "");
                r.put("text", html ? "" : (bt.length() > 400000 ? bt.substring(0, 400000) : bt));
                JSArray at = new JSArray(), il = new JSArray();
                JSONArray all = graph("GET", "/me/messages/" + gid(mid)
                    + "/attachments?$select=id,name,size,contentType,isInline", id, null)
                    .optJSONArray("value");
                // ai counts only non-inline attachments, which keeps the index in step with msAtts
                // for a later "att" call. Inline limits use the declared size, checked before each
                // image is downloaded.
                int ai = 0; long tot = 0;
                if (all != null) for (int i = 0; i < all.length(); i++) {
                    JSONObject a = all.getJSONObject(i);
                    String ty = a.optString("contentType", "application/octet-stream");
                    // Inline attachments that are not images are neither listed nor shown.
                    if (a.optBoolean("isInline") && ty.startsWith("image/")) {
                        int sz = a.optInt("size");
                        if (il.length() >= 12 || sz > 3145728 || tot + sz > 6291456) continue;
                        tot += sz;
                        JSONObject f = graph("GET", "/me/messages/" + gid(mid)
                            + "/attachments/" + gid(a.getString("id")), id, null);
                        JSObject o = new JSObject();
                        o.put("cid", f.optString("contentId", ""));
                        o.put("type", ty.toLowerCase());
                        o.put("b64", f.optString("contentBytes", ""));
                        il.put(o);
                    } else if (!a.optBoolean("isInline")) {
                        JSObject o = new JSObject();
                        o.put("i", ai++);
                        o.put("name", a.optString("name", "anhang"));
                        o.put("size", a.optInt("size"));
                        o.put("type", ty);
                        at.put(o);
                    }
                }
                r.put("atts", at);
                r.put("inl", il);
                // Marks the mail read after building the reply. A failure here does not fail the
                // read.
                if (!m.optBoolean("isRead")) try { msRead(id, mid, true); } catch (Exception ignore) {}
                break;
            }
            case "att": {
                String mid = req(call, "uid");
                int i = call.getInt("i", -1);
                JSONArray atts = msAtts(id, mid);
                // Re-reads the attachment list, so "i" refers to the order the "get" case
                // produced.
                if (i < 0 || i >= atts.length()) throw new Exception("Anhang nicht gefunden");
                JSONObject a = graph("GET", "/me/messages/" + gid(mid) + "/attachments/"
                    + gid(atts.getJSONObject(i).getString("id")), id, null);
                String b64 = a.optString("contentBytes", "");
                // This caps the base64 text. Encoding grows data by 4/3, so a limit of 35,651,584
                // characters corresponds to roughly 26 MiB of data.
                if (b64.length() > 35651584) throw new Exception("Anhang größer als 25 MB");
                r = attOut(call, a.optString("name", "anhang"), a.optString("contentType",
                    "application/octet-stream"), Base64.decode(b64, Base64.DEFAULT));
                break;
            }
            case "flag":
                msRead(id, req(call, "uid"), Boolean.TRUE.equals(call.getBoolean("seen", true)));
                break;
            case "del": {
                String mid = req(call, "uid");
                String fid = req(call, "folder");
                Map<String, String> wk = msWellKnown(id);
                // Deleting from the trash removes the mail; from any other folder it is moved to
                // the well-known "deleteditems" folder.
                if ("trash".equals(wk.get(fid))) { // schon im Papierkorb -> endgueltig
                    graph("DELETE", "/me/messages/" + gid(mid), id, null);
                    break;
                }
                graph("POST", "/me/messages/" + gid(mid) + "/move", id,
                    new JSONObject().put("destinationId", "deleteditems"));
                break;
            }
            case "send": {
                JSONArray to = call.getArray("to");
                if (to == null || to.length() == 0) throw new Exception("Kein Empfänger");
                JSONArray rc = new JSONArray();
                for (int i = 0; i < to.length(); i++)
                    rc.put(new JSONObject().put("emailAddress", new JSONObject().put("address", to.getString(i))));
                JSONArray atts = call.getArray("atts");
                JSONArray ga = new JSONArray();
                if (atts != null) for (int i = 0; i < atts.length(); i++) {
                    JSONObject o = atts.getJSONObject(i);
                    String b64 = o.getString("b64");
                    // Attachments are sent inline in the request's JSON body.
                    if (b64.length() > 4194304) // base64 über 4 MB = Anhang über 3 MB
                        throw new Exception("Microsoft: Anhang „" + o.optString("name") + "“ größer als 3 MB");
                    ga.put(new JSONObject()
                        .put("@odata.type", "#microsoft.graph.fileAttachment")
                        .put("name", o.optString("name", "anhang"))
                        .put("contentType", o.optString("type", "application/octet-stream"))
                        .put("contentBytes", b64));
                }
                JSONObject msg = new JSONObject()
                    .put("subject", call.getString("subject", ""))
                    .put("toRecipients", rc)
                    .put("body", new JSONObject().put("contentType", "Text")
                        .put("content", call.getString("text", "")));
                String rid = call.getString("replyTo", "");
                // A new mail goes out in one sendMail call. A reply is created as a draft via
                // createReply, then attachments are added one by one, then it is sent.
                if (rid.isEmpty()) {
                    if (ga.length() > 0) msg.put("attachments", ga);
                    graph("POST", "/me/sendMail", id,
                        new JSONObject().put("message", msg).put("saveToSentItems", true));
                } else {
                    // Antwort per createReply anlegen, Anhänge anhängen, dann abschicken.
                    String did = graph("POST", "/me/messages/" + gid(rid) + "/createReply", id,
                        new JSONObject().put("message", msg)).getString("id");
                    for (int i = 0; i < ga.length(); i++)
                        graph("POST", "/me/messages/" + gid(did) + "/attachments", id, ga.getJSONObject(i));
                    graph("POST", "/me/messages/" + gid(did) + "/send", id, null);
                }
                // Graph keeps the sent copy itself (saveToSentItems, and the draft-send path), so
                // "saved" is reported as true.
                r.put("saved", true);
                break;
            }
            case "move": {
                String fid = req(call, "folder");
                String to = req(call, "to");
                JSONArray uids = call.getArray("uids");
                int n = uids == null ? 0 : uids.length();
                boolean perm = false;
                // Deletion is permanent only when moving to trash from a folder that is the trash
                // itself.
                if ("trash".equals(to)) perm = "trash".equals(msWellKnown(id).get(fid));
                // Ids are sent in batches of 20, so 45 ids take requests of 20, 20 and 5. The
                // batch ids use the overall index j.
                for (int i = 0; i < n; i += 20) {
                    // 20 Anfragen je $batch-Block
                    JSONArray rq = new JSONArray();
                    for (int j = i; j < Math.min(n, i + 20); j++) {
                        String mid = String.valueOf(uids.get(j));
                        JSONObject q = new JSONObject().put("id", String.valueOf(j));
                        if (perm) q.put("method", "DELETE").put("url", "/me/messages/" + gid(mid));
                        else q.put("method", "POST")
                            .put("url", "/me/messages/" + gid(mid) + "/move")
                            .put("headers", new JSONObject().put("Content-Type", "application/json"))
                            .put("body", new JSONObject().put("destinationId",
                                "folder".equals(to) ? req(call, "dest")
                                : "archive".equals(to) ? "archive" : "deleteditems"));
                        rq.put(q);
                    }
                    // Only the batch request's status is checked here. "n" reports how many ids
                    // were submitted, not how many moved.
                    graph("POST", "/$batch", id, new JSONObject().put("requests", rq));
                }
                r.put("n", n);
                break;
            }
            case "empty": {
                String fid = gid(req(call, "folder"));
                int n = 0;
                // Each round lists up to 100 messages and deletes them in batches of 20, counting
                // responses below 300, for at most 200 rounds. A round that deletes none throws,
                // since repeating it would list the same messages again.
                for (int round = 0; round < 200; round++) { // je 100 löschen, bis leer
                    JSONArray list = graph("GET", "/me/mailFolders/" + fid
                        + "/messages?$top=100&$select=id", id, null).optJSONArray("value");
                    if (list == null || list.length() == 0) break;
                    int ok = 0;
                    for (int i = 0; i < list.length(); i += 20) {
                        JSONArray rq = new JSONArray();
                        for (int j = i; j < Math.min(list.length(), i + 20); j++)
                            rq.put(new JSONObject().put("id", String.valueOf(j)).put("method", "DELETE")
                                .put("url", "/me/messages/" + gid(list.getJSONObject(j).getString("id"))));
                        JSONArray rs = graph("POST", "/$batch", id,
                            new JSONObject().put("requests", rq)).optJSONArray("responses");
                        if (rs != null) for (int k = 0; k < rs.length(); k++)
                            if (rs.getJSONObject(k).optInt("status") < 300) ok++;
                    }
                    // nichts gelöscht: weitere Runden wären zwecklos
                    if (ok == 0) throw new Exception("Microsoft hat das Leeren abgelehnt");
                    n += ok;
                }
                r.put("n", n);
                break;
            }
            case "search": {
                String fid = gid(req(call, "folder"));
                // Double quotes are removed so the term stays inside the quoted from: search
                // phrase.
                String q = req(call, "q").replace("\"", "");
                String url = "/me/mailFolders/" + fid + "/messages?$search="
                    + enc("\"from:" + q + "\"").replace("+", "%20")
                    + "&$top=50&$select=id,subject,from,receivedDateTime,isRead,hasAttachments";
                JSArray out = new JSArray();
                // Follows @odata.nextLink for at most 5 pages of 50. "total" is the number
                // collected, at most 250.
                for (int pg = 0; pg < 5 && url != null; pg++) {
                    // höchstens 5 Seiten
                    JSONObject res = graph("GET", url, id, null);
                    JSONArray list = res.optJSONArray("value");
                    if (list != null) for (int i = 0; i < list.length(); i++) {
                        JSONObject m = list.getJSONObject(i);
                        JSObject o = new JSObject();
                        o.put("uid", m.optString("id"));
                        o.put("from", new JSArray().put(who(m.optJSONObject("from"))));
                        o.put("subject", m.optString("subject", ""));
                        o.put("date", iso(m.optString("receivedDateTime")));
                        o.put("seen", m.optBoolean("isRead"));
                        o.put("att", m.optBoolean("hasAttachments"));
                        out.put(o);
                    }
                    String nx = res.optString("@odata.nextLink", "");
                    url = nx.isEmpty() ? null : nx; // nächste Seite
                }
                r.put("total", out.length());
                r.put("msgs", out);
                r.put("uv", "ms");   // Graph-IDs: keine UIDVALIDITY
                break;
            }
            case "mkdir":
                r.put("full", graph("POST", "/me/mailFolders", id,
                    new JSONObject().put("displayName", req(call, "name").trim())).optString("id"));
                break;
            case "purge": {
                // The cutoff is formatted as UTC with a Z suffix for the receivedDateTime filter.
                // "days" is handled as in the IMAP purge.
                SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                fm.setTimeZone(TimeZone.getTimeZone("UTC"));
                String lim = fm.format(new Date(System.currentTimeMillis()
                    - (long) Math.max(1, call.getInt("days", 7)) * 86400000L));
                String fid = gid(req(call, "folder"));
                int n = 0;
                // Deletes matches in rounds of up to 100, for at most 100 rounds. Unlike "empty",
                // a round that deletes nothing simply stops.
                for (int round = 0; round < 100; round++) { // bis der Filter leerläuft
                    JSONArray list = graph("GET", "/me/mailFolders/" + fid
                        + "/messages?$filter=" + enc("receivedDateTime lt " + lim).replace("+", "%20")
                        + "&$top=100&$select=id", id, null).optJSONArray("value");
                    if (list == null || list.length() == 0) break;
                    int ok = 0;
                    for (int i = 0; i < list.length(); i += 20) { // 20 je $batch-Block
                        JSONArray rq = new JSONArray();
                        for (int j = i; j < Math.min(list.length(), i + 20); j++)
                            rq.put(new JSONObject().put("id", String.valueOf(j)).put("method", "DELETE")
                                .put("url", "/me/messages/" + gid(list.getJSONObject(j).getString("id"))));
                        JSONArray rs = graph("POST", "/$batch", id,
                            new JSONObject().put("requests", rq)).optJSONArray("responses");
                        if (rs != null) for (int k = 0; k < rs.length(); k++)
                            if (rs.getJSONObject(k).optInt("status") < 300) ok++;
                    }
                    if (ok == 0) break;
                    n += ok;
                }
                r.put("n", n);
                break;
            }
            default: throw new Exception("unbekannt: " + op);
        }
        call.resolve(r);
    }

    /* ------------------------------------------------------------------
     * Anhang speichern / öffnen (Ziel frei wählbar, Standard: Downloads/TSDE/Mail)
     * ------------------------------------------------------------------ */

    /**
     * Antwortobjekt für einen Anhang. save=false → nur base64.
     * Sonst in den gewählten Ordner (tree) oder Downloads/TSDE/Mail; open=true →
     * anschließend mit dem Viewer öffnen (mit „Öffnen mit…"-Auswahl).
     */
    private JSObject attOut(PluginCall call, String name, String type, byte[] data) throws Exception {
        // Three outcomes: base64 only when save is false; a file in a user-chosen tree; or the
        // Downloads/TSDE/Mail folder, which on Android versions before Q is replaced by the app's
        // own external files directory.
        JSObject r = new JSObject();
        r.put("name", name);
        r.put("type", type);
        if (!Boolean.TRUE.equals(call.getBoolean("save", false))) {
            r.put("b64", Base64.encodeToString(data, Base64.NO_WRAP));
            return r;
        }
        // Characters not allowed in file names become "_", so "a/b:c.pdf" turns into "a_b_c.pdf".
        String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        String tree = call.getString("tree", "");
        ContentResolver cr = getContext().getContentResolver();
        Uri u; String shown;
        if (tree != null && !tree.isEmpty()) {
            Uri t = Uri.parse(tree);
            // Builds the document URI of the tree's root and creates the file inside it. A null
            // result usually means the granted access is gone.
            Uri dir = DocumentsContract.buildDocumentUriUsingTree(t,
                    DocumentsContract.getTreeDocumentId(t));
            u = DocumentsContract.createDocument(cr, dir, type, safe);
            if (u == null) throw new Exception("Im gewählten Ordner kann nicht gespeichert werden – Ordner neu wählen");
            String tid = DocumentsContract.getTreeDocumentId(t);
            // The display path drops the volume prefix of the tree id, so "primary:Documents" with
            // name x.pdf shows as "Documents/x.pdf".
            shown = (tid.contains(":") ? tid.substring(tid.indexOf(':') + 1) : tid) + "/" + safe;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Writes into the app-specific external folder. The file is not opened even when
            // "open" is requested, and "opened" is reported false.
            File d = new File(getContext().getExternalFilesDir(null), "Mail");
            d.mkdirs();
            File f = new File(d, safe);
            try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
            r.put("shown", f.getAbsolutePath());
            r.put("opened", false);
            return r;
        } else {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, safe);
            v.put(MediaStore.Downloads.MIME_TYPE, type);
            // On Q and later, MediaStore puts the file under Download/TSDE/Mail without storage
            // permission.
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/TSDE/Mail");
            u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            shown = "Download/TSDE/Mail/" + safe;
            if (u == null) throw new Exception("Speichern nicht möglich");
        }
        // Both the tree and the MediaStore targets write through the ContentResolver.
        try (OutputStream o = cr.openOutputStream(u)) {
            if (o == null) throw new Exception("Speichern nicht möglich");
            o.write(data);
        }
        r.put("shown", shown);
        if (Boolean.TRUE.equals(call.getBoolean("open", false))) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(u, type);
                // The read grant lets the chosen viewer app open the content URI. A failure to
                // start the chooser only sets "opened" to false.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(
                    Intent.createChooser(i, "Öffnen mit").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
                r.put("opened", true);
            } catch (Exception e) { r.put("opened", false); }
        }
        return r;
    }

    /** SAF-Ordnerwähler. Antwort: { tree, name } — leer, wenn abgebrochen. */
    @PluginMethod
    public void pickDir(PluginCall call) {
        // Asks the user for a folder through the Storage Access Framework. dirPicked receives the
        // result.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, i, "dirPicked");
    }

    @ActivityCallback
    private void dirPicked(PluginCall call, ActivityResult res) {
        // A null call means the saved call is gone, so there is nothing to answer.
        if (call == null) return;
        Intent d = res.getData();
        if (res.getResultCode() == android.app.Activity.RESULT_OK
                && d != null && d.getData() != null) {
            Uri t = d.getData();
            try {
                // Taking the persistable grant keeps the tree URI usable in later sessions. If
                // that fails, the URI is still returned.
                getContext().getContentResolver().takePersistableUriPermission(t,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignore) {}
            String tid = DocumentsContract.getTreeDocumentId(t);
            JSObject o = new JSObject();
            o.put("tree", t.toString());
            // Same display-name rule as in attOut: the part after ':' of the tree id.
            o.put("name", tid.contains(":") ? tid.substring(tid.indexOf(':') + 1) : tid);
            call.resolve(o);
        } else {
            call.resolve(new JSObject()); // abgebrochen: leere Antwort
        }
    }

    /* ------------------------------------------------------------------
     * MIME-Baum zerlegen
     * ------------------------------------------------------------------ */

    private static class Body {
        /**
         * Holds only the first text/plain and first text/html parts. Later text parts are dropped
         * by walk.
         */
        StringBuilder text = new StringBuilder();
        StringBuilder html = new StringBuilder();
        List<Part> atts = new ArrayList<>();
        List<Part> inl = new ArrayList<>();   // cid-referenzierte Bilder
    }

    /**
     * Returns null instead of throwing, both when reading fails and when more than max bytes
     * arrive. Callers treat null as "skip this part".
     */
    private static byte[] bytes(Part p, int max) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                o.write(buf, 0, n);
                if (o.size() > max) return null;
            }
            return o.toByteArray();
        } catch (Exception e) { return null; }
    }

    private void walk(Part p, Body b) throws Exception {
        // The order of the checks decides where a part lands. An image with a Content-ID goes to
        // inl unless its disposition is attachment; a part with a file name that is not text goes
        // to atts; a second plain-text part without a file name is dropped.
        String disp = p.getDisposition();
        // The alternative branch recurses just like the generic multipart branch, so every
        // alternative is visited and the first text and first HTML found win.
        if (p.isMimeType("multipart/alternative")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) walk(mp.getBodyPart(i), b);
        } else if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) walk(mp.getBodyPart(i), b);
        } else if (p.isMimeType("message/rfc822")) {
            // An attached mail is offered as one attachment and not expanded into its parts.
            b.atts.add(p);   // eingebettete Mail als Anhang
        } else if (p.getHeader("Content-ID") != null && p.getHeader("Content-ID").length > 0
                && p.isMimeType("image/*") && !"attachment".equalsIgnoreCase(disp)) {
            b.inl.add(p);
        } else if ("attachment".equalsIgnoreCase(disp) || p.getFileName() != null && !p.isMimeType("text/*")) {
            b.atts.add(p);
        } else if (p.isMimeType("text/plain") && b.text.length() == 0) {
            b.text.append(str(p.getContent()));
        } else if (p.isMimeType("text/html") && b.html.length() == 0) {
            b.html.append(str(p.getContent()));
        } else if (!p.isMimeType("text/*")) {
            b.atts.add(p);   // ICS, PDF, …
        }
    }

    /**
     * Turns getContent() results into text. Raw streams are decoded as UTF-8 whatever their
     * declared charset, and other objects use their toString.
     */
    private static String str(Object o) throws Exception {
        if (o instanceof String) return (String) o;
        if (o instanceof InputStream) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = (InputStream) o;
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        }
        return String.valueOf(o);
    }

    private static String name(Part p) {
        try {
            // The file name is decoded from MIME encoding. A missing or undecodable name becomes
            // "anhang".
            String n = p.getFileName();
            return n == null ? "anhang" : MimeUtility.decodeText(n);
        } catch (Exception e) { return "anhang"; }
    }

    private static JSArray addr(Address[] as) {
        // A null address array, such as a mail without CC, gives an empty list rather than null.
        JSArray a = new JSArray();
        if (as == null) return a;
        for (Address x : as) {
            JSObject o = new JSObject();
            if (x instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) x;
                o.put("name", ia.getPersonal() == null ? "" : ia.getPersonal());
                o.put("addr", ia.getAddress());
            } else {
                o.put("name", "");
                o.put("addr", x.toString());
            }
            a.put(o);
        }
        return a;
    }

    /** Special-Use-Ordner per Attribut finden, sonst nach Namen. */
    private static Folder special(Store s, String use, String[] names) throws Exception {
        // First pass: the first folder carrying the matching special-use attribute,
        // case-insensitive. Second pass: the first existing name from the list, in the order
        // given. Otherwise null.
        for (Folder f : s.getDefaultFolder().list("*")) {
            if (f instanceof IMAPFolder) {
                for (String at : ((IMAPFolder) f).getAttributes()) {
                    if (at.equalsIgnoreCase("\\" + use)) return f;
                }
            }
        }
        for (String n : names) {
            Folder f = s.getFolder(n);
            if (f.exists()) return f;
        }
        return null;
    }

    private static void close(Folder f) {
        // close(false) closes without expunging. A folder that never opened is left alone.
        if (f != null && f.isOpen()) try { f.close(false); } catch (Exception ignore) {}
    }

    private static long uid(PluginCall c) throws Exception {
        // The uid must arrive as a JSON number, so a uid sent as a string is rejected.
        Object v = c.getData().opt("uid");
        if (!(v instanceof Number)) throw new Exception("Feld fehlt: uid");
        return ((Number) v).longValue();
    }

    private static String req(PluginCall c, String k) throws Exception {
        String v = c.getString(k);
        // Missing or empty strings both count as absent, and the message names the field.
        if (v == null || v.isEmpty()) throw new Exception("Feld fehlt: " + k);
        return v;
    }

    private static void fail(PluginCall call, Exception e) {
        // Maps the same two error kinds as why(), but without the server text. It is the single
        // rejection path for every operation except the parts of test that go through why.
        String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        // verständliche Meldung statt Java-Ausnahme
        if (e instanceof AuthenticationFailedException)
            m = "Anmeldung abgelehnt – Adresse oder App-Passwort prüfen";
        else if (m.contains("Couldn't connect") || m.contains("UnknownHost"))
            m = "Server nicht erreichbar – Adresse/Port oder Netz prüfen";
        call.reject(m);
    }
}
