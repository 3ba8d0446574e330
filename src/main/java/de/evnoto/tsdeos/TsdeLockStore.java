package de.evnoto.tsdeos;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Ablage fuer die Sperrbildschirm-Ansicht: Einstellungen, Inbox, Entwurf und Vorschaubilder. */
final class TsdeLockStore {

  private static final String PREFS_NAME = "tsde-lock";
  private static final String INBOX = "lock-inbox.txt"; // 1 JSON-Objekt je Zeile
  private static final String DRAFT = "lock-draft.json"; // der zuletzt abgelegte Zettel (eins)
  private static final String THUMBS = "lock-thumbs.json"; // Vorschaubilder als JSON
  /**
   * add() refuses a line once the file would grow past 4 MiB, so lines already waiting are never
   * dropped to make room.
   */
  private static final int MAX_INBOX = 4 * 1024 * 1024;
  private static final int MAX_ITEM = 1 * 1024 * 1024;
  private static final int MAX_THUMBS = 600 * 1024;

  private TsdeLockStore() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  static boolean on(Context context) {
    return prefs(context).getBoolean("on", false);
  }

  static void setOn(Context context, boolean value) {
    prefs(context).edit().putBoolean("on", value).apply();
  }

  static String glance(Context context) {
    return prefs(context).getString("glance", "{}");
  }

  static void setGlance(Context context, String json) {
    // A null value or one over 65,536 chars is ignored, and the previous value stays.
    if (json == null || json.length() > 64 * 1024) return; // zu gross -> verwerfen
    prefs(context).edit().putString("glance", json).apply();
  }

  static String path(Context context) {
    return prefs(context).getString("path", "");
  }

  static void setPath(Context context, String value) {
    // The current Unix time in seconds is appended after " · ", and path() returns the combined
    // text. A null value is stored as the text "null".
    prefs(context).edit().putString("path", value + " · " + (System.currentTimeMillis() / 1000)).apply();
  }

  /** Haengt EINEN Zettel als JSON-Zeile an die Inbox. */
  static synchronized boolean add(Context context, String json) {
    // Null, empty or over-1 MiB entries return false and leave the inbox unchanged.
    if (json == null || json.isEmpty() || json.length() > MAX_ITEM) return false;
    File queue = new File(context.getFilesDir(), INBOX);
    // The whole entry is refused rather than truncated. The current file size plus the new entry
    // must stay within MAX_INBOX.
    if (queue.length() + json.length() > MAX_INBOX) return false; // Inbox voll -> verwerfen
    // Append mode keeps earlier lines until drain() reads them.
    try (FileOutputStream out = new FileOutputStream(queue, true)) {
      // JSON bleibt EINE Zeile (Trenner zwischen den Eintraegen ist "\n")
      out.write(json.replace('\n', ' ').replace('\r', ' ').getBytes(StandardCharsets.UTF_8));
      out.write('\n');
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  /** Liest den abgelegten Zettel; leer, wenn keiner da ist oder das Lesen scheitert. */
  static synchronized String draft(Context context) {
    File draft = new File(context.getFilesDir(), DRAFT);
    if (!draft.exists()) return "";
    try {
      return new String(Files.readAllBytes(draft.toPath()), StandardCharsets.UTF_8);
    } catch (Exception error) {
      return "";
    }
  }

  /** Den zuletzt aufgeschlagenen Zettel ablegen (null/leer -> loeschen). */
  static synchronized void setDraft(Context context, String json) {
    File draft = new File(context.getFilesDir(), DRAFT);
    // Null or empty deletes the file, so draft() then returns "".
    if (json == null || json.isEmpty()) { draft.delete(); return; }
    // Over MAX_ITEM the previous draft stays in place.
    if (json.length() > MAX_ITEM) return; // gleiche Kappe wie die Inbox-Zeile
    try (FileOutputStream out = new FileOutputStream(draft, false)) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {
    }
  }

  /** Vorschaubilder als JSON -- leere Hülle bei Lesefehler. */
  static synchronized String thumbs(Context context) {
    File store = new File(context.getFilesDir(), THUMBS);
    if (!store.exists()) return "{}";
    try {
      return new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
    } catch (Exception error) {
      return "{}";
    }
  }

  static synchronized void setThumbs(Context context, String json) {
    // Unlike setDraft, null does not delete; null or over 600 KiB keeps the previous thumbs.
    if (json == null || json.length() > MAX_THUMBS) return;
    try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), THUMBS), false)) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {
    }
  }

  /** Leert die Inbox: liefert die wartenden Zeilen und loescht die Datei. */
  static synchronized String[] drain(Context context) {
    File queue = new File(context.getFilesDir(), INBOX);
    if (!queue.exists()) return new String[0];
    try {
      String all = new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8);
      // The file is deleted only after a full read, so a failed read leaves the lines for the next
      // drain(). synchronized keeps add() from appending between the read and the delete.
      queue.delete();
      // Every entry ends in "\n" and split drops the trailing empty part, so "a\nb\n" gives two
      // lines.
      return all.isEmpty() ? new String[0] : all.split("\n");
    } catch (Exception error) {
      return new String[0];
    }
  }
}
