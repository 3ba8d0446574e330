/*
 * Receives Android share intents (one stream or several, plus text and subject) when the plugin
 * loads and on every later intent, and hands each share to the web page as a single "share" event.
 * take reads the extras on the calling thread and replaces the activity's intent. It then queues
 * the file reading on one background thread, so shares are handled in arrival order. Each content
 * URI from another app is queried for name and size, read into memory by readAll and sent
 * Base64-encoded. URIs over the limits, refused or unreadable only raise the "skipped" count and
 * do not fail the event.
 */
package de.evnoto.tsdeos;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "TsdeShare")
public class TsdeSharePlugin extends Plugin {

    /**
     * Only accepted items count toward this limit. For example, sharing 12 readable files yields
     * 10 items and skipped = 2.
     */
    private static final int MAX_ITEMS = 10;
    // Obergrenze je Datei; größere Dateien werden übersprungen.
    private static final long MAX_BYTES = 25L * 1024L * 1024L;

    // Ein einziger Thread: geteilte Inhalte werden nacheinander gelesen.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // Covers an app launched by the share itself, whose intent is already on the activity when
        // the plugin loads; the activity may still be null here.
        Intent i = null;
        if (getActivity() != null) i = getActivity().getIntent();
        if (isShare(i)) take(i);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Handles a share that reaches an app that is already running; the super call keeps the
        // bridge's own intent handling.
        super.handleOnNewIntent(intent);
        if (isShare(intent)) take(intent);
    }

    /**
     * Only SEND and SEND_MULTIPLE count, so the ACTION_MAIN intent that take puts in place is
     * never taken a second time.
     */
    private static boolean isShare(Intent i) {
        if (i == null || i.getAction() == null) return false;
        return Intent.ACTION_SEND.equals(i.getAction())
            || Intent.ACTION_SEND_MULTIPLE.equals(i.getAction());
    }

    private void take(Intent intent) {
        // A missing type becomes an empty string, so the event's "type" is never null; it is also
        // the fallback MIME type for each item.
        final String type = intent.getType() != null ? intent.getType() : "";
        final CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        final String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        final ArrayList<Uri> uris = new ArrayList<>();
        try {
            // SEND_MULTIPLE carries a list in EXTRA_STREAM and SEND a single Uri; extras of the
            // wrong shape are caught and leave uris empty, while text and subject are still
            // delivered.
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> l = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (l != null) uris.addAll(l);
            } else {
                Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (u != null) uris.add(u);
            }
        } catch (Exception ignored) {}
        // Intent abräumen, damit dasselbe Teilen nicht erneut verarbeitet wird.
        if (getActivity() != null) {
            getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        }

        // Text, subject, type and URIs were captured as finals beforehand, so the background task
        // no longer depends on the intent that was just replaced.
        executor.execute(() -> {
            JSObject out = new JSObject();
            out.put("text", text == null ? "" : text.toString());
            out.put("subject", subject == null ? "" : subject);
            out.put("type", type);
            JSArray items = new JSArray();
            int skipped = 0;
            ContentResolver cr = getContext().getContentResolver();
            for (Uri uri : uris) {
                if (items.length() >= MAX_ITEMS) { skipped++; continue; }
                // Nur content:// fremder Apps: file:// und die eigenen Provider gäben private
                // Daten dieser App als Geteiltes an die Seite weiter.
                android.content.pm.ProviderInfo pi = uri.getAuthority() == null ? null
                    : getContext().getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
                // An authority that resolves to no provider gives pi == null and passes this
                // check; only the scheme and this app's own package are tested.
                if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    || (pi != null && getContext().getPackageName().equals(pi.packageName))) { skipped++; continue; }
                String name = null;
                long size = -1;
                // Uses a null projection and reads only the first row; a missing column or a null
                // size leaves name null and size -1, so an unknown size passes the next check and
                // readAll's running limit decides instead.
                try (Cursor c = cr.query(uri, null, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int si = c.getColumnIndex(OpenableColumns.SIZE);
                        if (ni >= 0) name = c.getString(ni);
                        if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
                    }
                } catch (Exception ignored) {}
                // A size reported above the limit skips the file without opening a stream.
                if (size > MAX_BYTES) { skipped++; continue; }
                try {
                    String mime = cr.getType(uri);
                    // The provider's MIME type wins; the intent's type is used only when the
                    // provider reports none.
                    if (mime == null) mime = type;
                    byte[] bytes = readAll(cr, uri);
                    if (bytes == null) { skipped++; continue; }
                    JSObject it = new JSObject();
                    // The name falls back from the display name to the URI's last path segment and
                    // then to "datei".
                    it.put("name", name != null ? name : (uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "datei"));
                    it.put("mime", mime != null ? mime : "");
                    // Counts the bytes actually read, not the size the provider reported.
                    it.put("size", bytes.length);
                    // NO_WRAP produces one line with no line breaks.
                    it.put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                    items.put(it);
                } catch (Exception e) { skipped++; }
            }
            out.put("items", items);
            // skipped adds up URIs over the item limit, foreign schemes, own providers, oversized
            // files, missing streams and read errors.
            out.put("skipped", skipped);
            // retainUntilConsumed: hat das Event noch keinen Empfänger,
            // hält die Bridge es fest, bis sich einer anmeldet.
            notifyListeners("share", out, true);
        });
    }

    /**
     * Reads the whole stream in 64 KiB blocks and returns null when the provider gives no stream
     * or the running total passes MAX_BYTES; a file one byte over 25 MiB is dropped partway
     * through. I/O errors reach the caller, which counts a skip.
     */
    private static byte[] readAll(ContentResolver cr, Uri uri) throws Exception {
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            long total = 0; int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_BYTES) return null;
                bo.write(buf, 0, n);
            }
            return bo.toByteArray();
        }
    }

    // 'take' startet den Abruf selbst; gemeldet wird per 'share'-Event.
    @PluginMethod
    public void ping(PluginCall call) { call.resolve(); }
}
