/*
 * Runs web searches for the app's JavaScript side inside off-screen WebViews that use a separate
 * named WebView profile, and returns cleaned results. A search, image or reverse call is checked
 * in begin; startJob then runs on the main thread and creates one Task per provider, each with its
 * own WebView and timeout. TaskClient's page callbacks drive each task through loading, submitting
 * or uploading, and DOM evaluation until finishTask. When every task of the job is finished,
 * resolveJob builds one response, stores it in lastResult and resolves the original call. The job,
 * stage and lastResult fields are shared with status and info, which read them without going
 * through the main thread. Other methods read a single page, fetch an image over HTTP, clear the
 * profile and open a visible consent dialog.
 */
package de.evnoto.tsdeos;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * KI-Recherche über unsichtbare WebViews.
 *
 * Alle Recherche-WebViews laufen in einem eigenen WebView-Profil, dessen
 * Cookie-Speicher von der Chat-WebView getrennt ist. Pro Aufruf bekommt jeder
 * Anbieter eine frische WebView: Startseite laden, Suchfeld absenden (oder die
 * Trefferseite direkt laden), Auswertung per DOM, Schließen.
 */
@CapacitorPlugin(name = "ResearchThread")
public class ResearchThreadPlugin extends Plugin {

    // ---- Wissen über die Anbieter -----------------------------------------

    private static final class Provider {
        /**
         * id is the key in PROVIDERS and is written as "source" on every result. home is loaded
         * first for a text search. searchBase gets the encoded query appended by loadFallback.
         * hostSuffix is matched with endsWith against page hosts. imagesBase gets the encoded
         * query, plus an optional "first" parameter, for an image search.
         */
        final String id;
        final String home;
        final String searchBase;
        final String hostSuffix;
        final String imagesBase;

        Provider(String id, String home, String searchBase, String hostSuffix, String imagesBase) {
            this.id = id;
            this.home = home;
            this.searchBase = searchBase;
            this.hostSuffix = hostSuffix;
            this.imagesBase = imagesBase;
        }
    }

    /** Reihenfolge = Reihenfolge der Anbieter pro Suche. */
    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so a text search without a "providers" list runs
        // google before bing, and info lists them in the same order. The id "bing" is also
        // hard-coded elsewhere for image search, reverse search and the overview, so renaming it
        // changes those paths too.
        PROVIDERS.put("google", new Provider(
            "google",
            "https://www.google.com/",
            "https://www.google.com/search?hl=de&q=",
            "google.com",
            "https://www.google.com/search?tbm=isch&hl=de&q="
        ));
        PROVIDERS.put("bing", new Provider(
            "bing",
            "https://www.bing.com/",
            "https://www.bing.com/search?q=",
            "bing.com",
            "https://www.bing.com/images/search?form=HDRSC2&q="
        ));
    }

    private static final String TAG = "ResearchThread";
    private static final String PROFILE = "tsde-research";
    private static final int API_VERSION = 1;
    /**
     * Caps sanitize at 10 entries per provider. Image results from sanitizeImages use their own
     * cap of 30.
     */
    private static final int MAX_RESULTS = 10;
    /**
     * Once a task's trace holds 40 entries, trace silently drops any further messages.
     */
    private static final int TRACE_MAX = 40;
    /**
     * pollOrFinish increments polls before comparing. Starting from 0, a page is therefore
     * evaluated at most six times, with five 600 ms waits between the evaluations.
     */
    private static final int MAX_POLLS = 6; // asynchron bis 3,6 s
    private static final long POLL_MS = 600;

    /**
     * All Task and Job mutation happens in runnables posted here or in WebView callbacks, which
     * both run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Shared by fetchImage and the redirect futures of resolveRedirects. With six threads, any
     * further submissions wait in the queue, and that waiting still counts against the RESOLVE_MS
     * deadline.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(6);

    /**
     * The five DOM scripts are read once by loadScripts and reused for every job. They are either
     * all set or all null.
     */
    private String submitJs;
    private String extractJs;
    private String imagesJs;
    private String uploadJs;
    private String reverseJs;

    /**
     * Non-null while the consent dialog is showing. openConsent refuses a second dialog, and the
     * dismiss listener clears the field again.
     */
    private Dialog consentDialog;

    // Höchstens eine Recherche zur Zeit; eine neue bricht die alte ab.
    // Beobachtbar bleibt das trotzdem: jeder Job trägt eine Phase, ein Zeitmaß
    // (Haupt-Thread lebt / hängt) und eine je-Anbieter-Bilanz, die die
    // Recherche-Seite über „status" abrufen kann.
    private volatile Job job;
    /**
     * Holds the response of the most recently resolved job. status returns it when the caller
     * names no jobId, or when the jobId matches.
     */
    private volatile JSObject lastResult;
    /**
     * Volatile so that status and info can report the latest step from another thread while the
     * main thread is busy or blocked.
     */
    private volatile String stage = "bereit";
    private volatile long stageAt = SystemClock.elapsedRealtime();

    /**
     * Posts an empty runnable to the main looper and waits up to ms milliseconds for it to run. It
     * returns false when the main thread does not get to it in time, or when the waiting thread is
     * interrupted.
     */
    private static boolean mainResponds(long ms) {
        final CountDownLatch latch = new CountDownLatch(1);
        MAIN.post(() -> latch.countDown());
        try {
            return latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * One request with one Task per requested provider, kept in request order. The tasks map is
     * locked only where status copies it from another thread. done is set once, by resolveJob.
     */
    private static final class Job {
        final PluginCall call;
        final String id;
        final String query;
        final int timeoutMs;
        final boolean attach;
        final boolean images;     // Bildersuche statt Text
        final long started = SystemClock.elapsedRealtime();
        final Map<String, Task> tasks = new LinkedHashMap<>();
        boolean done;
        Job(PluginCall call, String id, String query, int timeoutMs, boolean attach, boolean images) {
            this.call = call; this.id = id; this.query = query;
            this.timeoutMs = timeoutMs; this.attach = attach; this.images = images;
        }
        /**
         * These four fields are not in the constructor. startJob sets them right after
         * construction, before any task starts.
         */
        boolean reverse;          // Rück-Suche: Bild in Bing hochladen statt Wort suchen
        String image = "";        // Basis64
        String mime = "image/jpeg";
        /**
         * Already clamped to 0..1000 by begin. startTask turns it into Bing's 1-based "first"
         * parameter, so offset 35 loads "&first=36", and offset 0 adds no parameter.
         */
        int offset;               // Bing „first"-Seite (Bildersuche nachblättern)
    }

    /**
     * Per-provider state for one job, changed only on the main thread. finished is set once.
     * fallback keeps the direct result page from being loaded twice. While resolving is true,
     * extract and onExtracted do nothing, so no second finish can race the redirect thread.
     */
    private static final class Task {
        final Job job;
        final Provider p;
        WebView wv;
        int phase = 0;            // 0 Startseite, 1 abgesendet/Trefferseite, 2 Auswertung
        /**
         * Reset to 0 each time evaluation starts. pollOrFinish uses it for text and image
         * searches, and onExtracted uses it with its own limit of 12 for reverse search.
         */
        int polls = 0;
        boolean finished;
        boolean fallback;
        boolean resolving;
        Runnable timeout;
        String status = "running"; // running|success|empty|unreachable|timeout|blocked|unavailable|invalid|cancelled
        String error;              // Nutzertext
        JSONArray results = new JSONArray();
        final JSONArray trace = new JSONArray(); // Spur für die Diagnose
        int uploads;              // Versuche zum Aufspielen des Bildes
        JSONObject overview;      // KI-Zusammenfassung der Suchmaschine (nur Text-Suche)
        JSONObject rev;           // Rück-Suche: ähnliche Bilder, Seiten, Beschreibung
        /**
         * Counts 700 ms waits for a pending Bing overview, at most four. These waits do not use up
         * polls.
         */
        int ovWait;
        /**
         * Only the first non-empty correction reported by the DOM script is kept.
         */
        String corrected;

        Task(Job job, Provider p) { this.job = job; this.p = p; }
    }

    // ---- Anfrage entgegennehmen -------------------------------------------

    @PluginMethod
    public void search(PluginCall call) {
        // Text search over the requested providers, or all known providers when none are named.
        begin(call, false);
    }

    /** Bildersuche über Bing. Liefert Treffer mit Bildadresse. */
    @PluginMethod
    public void images(PluginCall call) {
        // Image search. begin narrows the provider list to bing.
        begin(call, true);
    }

    /**
     * Rück-Suche: das mitgelieferte Bild wird in die Bing-Bildersuche
     * hochgeladen, danach werden ähnliche Bilder und Seiten ausgewertet.
     */
    @PluginMethod
    public void reverse(PluginCall call) {
        // The image is a Base64 string that must be between 200 and 8,000,000 characters long.
        // begin reads it again, because it recognizes the reverse case by the method name.
        final String image = call.getString("image", "");
        if (image == null || image.length() < 200) {
            call.reject("Kein Bild");
            return;
        }
        if (image.length() > 8_000_000) {
            call.reject("Bild zu groß");
            return;
        }
        begin(call, true);
    }

    private void begin(PluginCall call, boolean images) {
        // Reverse mode comes from the Capacitor method name and not from a parameter, so search
        // and images can never turn into a reverse search.
        final boolean reverse = "reverse".equals(call.getMethodName());
        String query = call.getString("query", "");
        // Die Rück-Suche trägt oft keinen Suchtext; ohne Platzhalter würde sie
        // als leere Anfrage abgewiesen.
        if (reverse && (query == null || query.trim().isEmpty())) query = "Bild";
        // The query is trimmed, rejected when it is empty, and cut to 400 characters. The "Bild"
        // placeholder only applies to reverse calls.
        query = query == null ? "" : query.trim();
        if (query.isEmpty()) {
            call.reject("Leere Suchanfrage");
            return;
        }
        if (query.length() > 400) query = query.substring(0, 400);

        final List<String> wanted = new ArrayList<>();
        // Unknown ids and repeats are dropped and the request order is kept. For example
        // ["bing","x","bing"] becomes [bing]. An image search keeps only bing, so a list without
        // bing is rejected.
        final JSArray requested = call.getArray("providers", null);
        if (requested == null) {
            // Bildersuche hat genau einen Anbieter.
            if (images) wanted.add("bing"); else wanted.addAll(PROVIDERS.keySet());
        } else {
            for (int i = 0; i < requested.length(); i++) {
                String id = requested.optString(i, "");
                if (PROVIDERS.containsKey(id) && !wanted.contains(id)) wanted.add(id);
            }
        }
        if (images) wanted.retainAll(Collections.singletonList("bing"));
        if (wanted.isEmpty()) {
            call.reject(images ? "Bilder nur über Bing" : "Keine bekannten Anbieter (google, bing)");
            return;
        }

        // Die Rück-Suche bekommt standardmäßig mehr Zeit.
        final Integer t = call.getInt("timeoutMs", reverse ? 35000 : 20000);
        final Integer off = call.getInt("offset", 0);
        // A null offset counts as 0. Values outside 0..1000 are clamped, so 5000 becomes 1000 and
        // -3 becomes 0.
        final int offset = Math.max(0, Math.min(1000, off == null ? 0 : off));
        final String image = reverse ? call.getString("image", "") : "";
        // Not checked here. startJob replaces any value that does not start with "image/" with
        // image/jpeg.
        final String mime = call.getString("mime", "image/jpeg");
        // The default is 35000 ms for reverse and 20000 ms otherwise, then clamped to 5000..45000.
        // For example 60000 becomes 45000 and 1000 becomes 5000.
        final int timeoutMs = Math.max(5000, Math.min(45000, t == null ? 20000 : t));
        final Boolean attach = call.getBoolean("attach", true);
        // A missing attach flag counts as true. In that case startTask adds the WebView to the
        // activity's content view instead of only measuring and laying it out.
        final boolean attached = attach == null || attach; // Standard: angehängt
        final String jobId = call.getString("jobId", "");

        // Set before posting, so that a status call made while the main thread is stuck shows that
        // the job was accepted but not yet started.
        stage("search angenommen, warte auf Main-Thread");
        final String queryF = query;
        // startJob creates WebViews and touches the activity's views, so it runs on the main
        // thread. All later task callbacks run there too.
        MAIN.post(() -> {
            try {
                startJob(call, jobId == null ? "" : jobId, queryF, wanted, timeoutMs, attached, images, reverse, image, mime, offset);
            } catch (Throwable e) {
                // Ein Absturz im Haupt-Thread darf den Auftrag nicht im Wartezustand
                // hängen lassen: entweder er wird beantwortet, oder der laufende Job
                // wird beendet.
                Log.e(TAG, "startJob", e);
                // If the job field still holds an unfinished job, its remaining tasks are finished
                // as invalid, and resolveJob then resolves that job's call. Otherwise this call is
                // rejected directly, so the caller always gets an answer.
                if (job != null && !job.done) {
                    finishJob(job, "invalid", "Plugin-Fehler: " + e);
                } else {
                    call.reject("Plugin-Fehler: " + e);
                }
            }
        });
    }

    /**
     * status and info report the label together with the milliseconds elapsed since it was set.
     */
    private void stage(String what) {
        stage = what;
        stageAt = SystemClock.elapsedRealtime();
    }

    /**
     * Selbstauskunft für die Recherche-Seite: wo steht die Maschine, wie reagiert
     * der Haupt-Thread, wie lang ist es her. Alles ohne Anfassen der Haupt-View,
     * damit die Anzeige auch dann etwas Brauchbares sagt, wenn es hängt.
     */
    @PluginMethod
    public void status(PluginCall call) {
        // Answers without posting to the main thread, apart from the mainResponds probe, which can
        // hold the reply for up to 300 ms. Provider states and traces are included only while a
        // job object exists. An exception while copying them leaves both keys out.
        final String want = call.getString("jobId", "");
        final JSObject r = new JSObject();
        r.put("apiVersion", API_VERSION);
        r.put("stage", stage);
        r.put("stageMs", SystemClock.elapsedRealtime() - stageAt);
        r.put("mainResponsive", mainResponds(300));
        final Job j = job;
        r.put("busy", j != null && !j.done);
        if (j != null) {
            r.put("jobId", j.id);
            r.put("elapsedMs", SystemClock.elapsedRealtime() - j.started);
            try {
                final JSObject prov = new JSObject();
                final JSObject traces = new JSObject();
                // The copy of the task list, taken under its lock, lets this loop run off the main
                // thread while tasks are being added or finished.
                final List<Task> ts;
                synchronized (j.tasks) { ts = new ArrayList<>(j.tasks.values()); }
                for (Task t : ts) {
                    prov.put(t.p.id, t.status);
                    // The trace is copied through toString under its lock, so the response does not
                    // share the live array that the main thread keeps appending to.
                    synchronized (t.trace) { traces.put(t.p.id, new JSONArray(t.trace.toString())); }
                }
                r.put("providers", prov);
                r.put("trace", traces);
            } catch (Exception ignored) {}
        }
        final JSObject last = lastResult;
        // An empty or missing jobId returns the last result of any job. A given jobId must equal
        // the jobId stored in that result.
        if (last != null && (want == null || want.isEmpty() || want.equals(last.getString("jobId")))) {
            r.put("result", last);
        }
        call.resolve(r);
    }

    /**
     * Bild per HTTP laden: erst „url", bei Fehler „fallback".
     * Nur https/http, nur 15 MB, nur Bilder.
     */
    @PluginMethod
    public void fetchImage(PluginCall call) {
        final String url = call.getString("url", "");
        final String fallback = call.getString("fallback", "");
        IO.execute(() -> {
            String err = null;
            for (String u : new String[] { url, fallback }) {
                if (u == null || !(u.startsWith("https://") || u.startsWith("http://"))) continue;
                try {
                    final HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                    try {
                        c.setInstanceFollowRedirects(true);
                        c.setConnectTimeout(8000);
                        c.setReadTimeout(12000);
                        try {
                            c.setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(getContext()));
                        } catch (Exception ignored) {}
                        final int code = c.getResponseCode();
                        // Keeps only the media type, lower-cased. A header of "image/PNG;
                        // charset=x" gives "image/png".
                        final String mime = c.getContentType() == null ? "" : c.getContentType().split(";")[0].trim().toLowerCase();
                        if (code != 200) throw new Exception("HTTP " + code);
                        if (!mime.startsWith("image/")) throw new Exception("kein Bild (" + mime + ")");
                        final InputStream in = c.getInputStream();
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        final byte[] buf = new byte[16384];
                        int n;
                        // The size is checked after each chunk, so reading stops with an error as
                        // soon as the total goes past 15 MiB, at most one 16 KiB buffer beyond the
                        // limit.
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            if (out.size() > 15 * 1024 * 1024) throw new Exception("größer als 15 MB");
                        }
                        final JSObject r = new JSObject();
                        r.put("data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                        r.put("mime", mime);
                        r.put("url", u);
                        call.resolve(r);
                        return;
                    } finally {
                        c.disconnect();
                    }
                } catch (Exception e) {
                    // Only the first failure is reported, so an error on url is not hidden by a
                    // later error on fallback.
                    if (err == null) err = e.getMessage();
                }
            }
            // "keine Adresse" appears only when neither value was a usable http(s) address.
            call.reject("Bild nicht ladbar: " + (err == null ? "keine Adresse" : err));
        });
    }

    /** Laufende Recherche abbrechen und ihre WebViews freigeben. */
    @PluginMethod
    public void cancel(PluginCall call) {
        // Runs on the main thread so that it cannot interleave with task callbacks. The cancelled
        // job's own call is still resolved, through resolveJob, with every unfinished provider set
        // to "cancelled".
        MAIN.post(() -> {
            final boolean had = job != null && !job.done;
            if (had) finishJob(job, "cancelled", "Abgebrochen");
            final JSObject r = new JSObject();
            r.put("cancelled", had);
            call.resolve(r);
        });
    }

    /**
     * Reports capabilities and state for the calling page. Like status, it waits up to 300 ms for
     * the main-thread probe.
     */
    @PluginMethod
    public void info(PluginCall call) {
        final JSObject r = new JSObject();
        r.put("apiVersion", API_VERSION);
        r.put("multiProfile", profileSupported());
        r.put("busy", job != null && !job.done);
        r.put("stage", stage);
        r.put("stageMs", SystemClock.elapsedRealtime() - stageAt);
        r.put("mainResponsive", mainResponds(300));
        String wv = "";
        try {
            // Package name and version of the installed WebView implementation. Any failure leaves
            // the field as an empty string.
            final PackageInfo pi = WebViewCompat.getCurrentWebViewPackage(getContext());
            if (pi != null) wv = pi.packageName + " " + pi.versionName;
        } catch (Exception ignored) {}
        r.put("webView", wv);
        final JSArray ids = new JSArray();
        for (String id : PROVIDERS.keySet()) ids.put(id);
        r.put("providers", ids);
        call.resolve(r);
    }

    /** Löscht Cookies und Web-Speicher des Recherche-Profils. */
    @PluginMethod
    public void clearData(PluginCall call) {
        // Affects only the named research profile, so the default profile of the app's own WebView
        // keeps its cookies and storage. removeAllCookies gets no callback, and flush follows
        // right away.
        MAIN.post(() -> {
            if (!profileSupported()) {
                call.reject("Getrennte WebView-Profile werden nicht unterstützt");
                return;
            }
            try {
                final Profile p = ProfileStore.getInstance().getOrCreateProfile(PROFILE);
                p.getCookieManager().removeAllCookies(null);
                p.getCookieManager().flush();
                p.getWebStorage().deleteAllData();
                final JSObject r = new JSObject();
                r.put("cleared", true);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("Löschen fehlgeschlagen: " + e.getMessage());
            }
        });
    }

    /**
     * Cookie-Zustimmung von Hand: öffnet die Anbieter-Startseite sichtbar im
     * Recherche-Profil, der Nutzer klickt selbst durch und schließt den Dialog.
     */
    @PluginMethod
    public void consent(PluginCall call) {
        // The provider defaults to google. An unknown id is rejected before anything is posted to
        // the main thread.
        final String id = call.getString("provider", "google");
        final Provider p = PROVIDERS.get(id);
        if (p == null) {
            call.reject("Unbekannter Anbieter");
            return;
        }
        MAIN.post(() -> openConsent(call, p));
    }

    // ---- Lebenszyklus -----------------------------------------------------

    @Override
    protected void handleOnPause() {
        // Im Hintergrund wird die laufende Recherche abgebrochen.
        if (job != null && !job.done) finishJob(job, "cancelled", "App im Hintergrund");
    }

    /**
     * Ends a running job as cancelled, so its call still receives a response, and closes an open
     * consent dialog.
     */
    @Override
    protected void handleOnDestroy() {
        if (job != null && !job.done) finishJob(job, "cancelled", "App beendet");
        if (consentDialog != null) {
            try { consentDialog.dismiss(); } catch (Exception ignored) {}
            consentDialog = null;
        }
    }

    // ---- Suchlauf ---------------------------------------------------------

    private void startJob(PluginCall call, String jobId, String query, List<String> wanted, int timeoutMs, boolean attach, boolean images, boolean reverse, String image, String mime, int offset) {
        stage("startJob");
        // Only one job runs at a time. The previous job is finished before the new one is
        // registered, which resolves its call with status "cancelled".
        if (job != null && !job.done) finishJob(job, "cancelled", "Neue Suche gestartet");

        final Activity act = getActivity();
        if (act == null || act.isFinishing()) {
            call.reject("Keine Activity");
            return;
        }

        final Job j = new Job(call, jobId, query, timeoutMs, attach, images);
        j.reverse = reverse;
        j.image = image == null ? "" : image;
        // Keeps the caller's MIME type only if it starts with "image/". Anything else, including
        // null, becomes image/jpeg.
        j.mime = mime != null && mime.startsWith("image/") ? mime : "image/jpeg";
        j.offset = offset;
        job = j;
        // Tasks are created under the map's lock because status copies the map from another
        // thread.
        synchronized (j.tasks) { for (String id : wanted) j.tasks.put(id, new Task(j, PROVIDERS.get(id))); }

        stage("Profil-Unterstützung prüfen");
        // The three setup checks run in this order. Any failure finishes every task with the same
        // status and message, and the last finishTask resolves the job, so the call never stays
        // open.
        if (!profileSupported()) {
            for (Task t : j.tasks.values()) finishTask(t, "unavailable",
                "Android System WebView ohne getrennte Profile (MULTI_PROFILE) – bitte WebView/Chrome aktualisieren", null);
            return;
        }
        stage("DOM-Skripte laden");
        if (!loadScripts()) {
            for (Task t : j.tasks.values()) finishTask(t, "invalid", "DOM-Skripte fehlen (res/raw)", null);
            return;
        }
        stage("Profil anlegen (ProfileStore)");
        if (!ensureProfile()) {
            for (Task t : j.tasks.values()) finishTask(t, "unavailable", "Recherche-Profil konnte nicht angelegt werden", null);
            return;
        }

        // Iterates a snapshot of the tasks. A task that fails while its WebView is being created
        // is finished at once, and the others still start.
        for (Task t : new ArrayList<>(j.tasks.values())) startTask(t);
        stage("läuft (WebViews laden)");
    }

    private void startTask(Task t) {
        if (t.finished) return;
        try {
            stage(t.p.id + ": WebView erzeugen");
            // The profile is set right after construction, before settings, client or the first
            // load are applied to the WebView.
            final WebView wv = new WebView(getActivity());
            stage(t.p.id + ": Profil setzen");
            WebViewCompat.setProfile(wv, PROFILE);
            stage(t.p.id + ": einrichten");
            configure(wv, true);
            wv.setWebViewClient(new TaskClient(t));
            t.wv = wv;
            stage(t.p.id + ": anhängen");
            if (t.job.attach) attachHidden(wv); else layoutDetached(wv);

            // Eigenes Zeitlimit pro Anbieter.
            stage(t.p.id + ": Startseite laden");
            // Each provider has its own timer, posted on the main thread. finishTask removes it,
            // so it only fires for a task that is still open. The message names the phase it was
            // in.
            t.timeout = () -> {
                trace(t, "Timeout (Phase: " + phaseName(t.phase) + ")");
                finishTask(t, "timeout",
                    "Timeout nach " + t.job.timeoutMs + " ms – Phase: " + phaseName(t.phase), null);
            };
            MAIN.postDelayed(t.timeout, t.job.timeoutMs);

            // A reverse search always starts on the Bing image page. An image search loads
            // imagesBase plus the encoded query, for example "rote Katze" becomes "rote%20Katze",
            // and adds "first" when offset is above 0. A text search loads home.
            final String start = t.job.reverse ? "https://www.bing.com/images?FORM=HDRSC2"
                : t.job.images ? (t.p.imagesBase + Uri.encode(t.job.query)
                    + (t.job.offset > 0 ? "&first=" + (t.job.offset + 1) : "")) : t.p.home;
            // Bildersuche: die Trefferseite wird direkt geladen, es gibt nichts abzusenden.
            if (t.job.images && !t.job.reverse) t.phase = 1;
            trace(t, "WebView erzeugt (" + (t.job.attach ? "angehängt, verdeckt" : "frei") + "), lade "
                + shortUrl(start) + (t.job.images ? " (Bilder)" : ""));
            wv.loadUrl(start);
        } catch (Exception e) {
            Log.w(TAG, "WebView für " + t.p.id + " nicht erzeugt", e);
            finishTask(t, "unreachable", "WebView nicht erzeugt: " + e.getMessage(), null);
        }
    }

    // ---- Ablauf pro Anbieter ----------------------------------------------

    private void onLoaded(Task t, String url) {
        // Called from TaskClient for each finished page load of this task's WebView. Callbacks
        // that arrive after the task ended are ignored.
        if (t.finished || t.wv == null) return;
        trace(t, "Seite fertig: " + shortUrl(url));
        final Uri u = Uri.parse(url == null ? "" : url);
        final String host = u.getHost() == null ? "" : u.getHost();

        // Zustimmungswand: der Nutzer muss das einmal von Hand lösen.
        if (host.startsWith("consent.")) {
            finishTask(t, "blocked", "Cookie-Zustimmung nötig – einmal über „Zustimmung“ in der KI-Suche bestätigen", null);
            return;
        }

        // Reverse flow: pages off the provider host are ignored. The first page on the host
        // triggers the UI upload. Every later page on the host restarts evaluation with polls back
        // at 0.
        if (t.job.reverse) {
            // Rück-Suche: auf der Startseite erst das Bild hochladen, bei jeder
            // weiteren Seite auswerten.
            if (!host.endsWith(t.p.hostSuffix)) return;
            if (t.phase == 0) {
                t.phase = 1;
                upload(t, "ui");
            } else {
                t.phase = 2;
                t.polls = 0;
                extract(t);
            }
            return;
        }

        // The start page already is the result page, so evaluation starts on the first load on the
        // provider host.
        if (t.job.images) {
            // Bildersuche: Startseite ist schon die Trefferseite; sofort auswerten.
            if (host.endsWith(t.p.hostSuffix)) {
                t.phase = 2;
                t.polls = 0;
                extract(t);
            }
            return;
        }

        // Detected in any phase, so both a navigation caused by the submit script and a
        // loadFallback load end up here.
        if (isResultPage(t.p, u)) {
            t.phase = 2;
            t.polls = 0;
            extract(t);
            return;
        }

        // The submit script runs only once, in phase 0. Later non-result pages in phase 1 are
        // ignored until navigation, the fallback timer or the timeout moves things on.
        if (t.phase == 0) {
            t.phase = 1;
            trace(t, "Suchfeld absenden …");
            // The raw script is called as an expression with the query as its argument.
            // JSONObject.quote turns the query into a JavaScript string literal with quotes and
            // control characters escaped.
            t.wv.evaluateJavascript(submitJs + "(" + JSONObject.quote(t.job.query) + ")",
                v -> onSubmitted(t, v));
        }
    }

    /**
     * value is the JSON-encoded result of evaluateJavascript. parseObject gives null when the
     * script did not return an object.
     */
    private void onSubmitted(Task t, String value) {
        if (t.finished || t.wv == null) return;
        final JSONObject o = parseObject(value);
        trace(t, "Absenden: " + (o == null ? "keine Antwort (" + clip(String.valueOf(value), 60) + ")"
            : o.optBoolean("ok", false) ? "ok" : o.has("blocked") ? "gesperrt " + o.optString("blocked", "")
            : "kein Suchfeld"));
        if (o != null && o.optBoolean("ok", false)) {
            // Sicherheitsnetz: erscheint keine Navigation, wird die Trefferseite direkt geladen.
            MAIN.postDelayed(() -> {
                if (!t.finished && t.wv != null && t.phase == 1) loadFallback(t);
            }, 2500);
            return;
        }
        // Only "captcha" and "consent" end the task. Any other answer, including no answer at all,
        // falls back to loading the result page directly.
        final String blocked = o == null ? "" : o.optString("blocked", "");
        if ("captcha".equals(blocked)) {
            finishTask(t, "blocked", "CAPTCHA auf der Startseite", null);
        } else if ("consent".equals(blocked)) {
            finishTask(t, "blocked", "Cookie-Zustimmung nötig – einmal über „Zustimmung“ bestätigen", null);
        } else {
            // Kein Formular: die Trefferseite direkt laden.
            loadFallback(t);
        }
    }

    /**
     * Bild und MIME-Typ auf window ablegen, dann das Upload-Skript in der
     * gewählten Art („ui" oder „form") ausführen.
     */
    private void upload(Task t, String how) {
        // Each call counts one attempt. The image and MIME type are assigned to window first, and
        // the upload script only starts in the callback of that assignment, so it runs after the
        // values are set. The whole Base64 image is embedded as a string literal.
        if (t.finished || t.wv == null) return;
        t.uploads++;
        trace(t, "Bild hochladen (" + how + ", Versuch " + t.uploads + ") – geht an Microsoft (Bing)");
        final String put = "window.__tsdeImg=" + JSONObject.quote(t.job.image)
            + ";window.__tsdeMime=" + JSONObject.quote(t.job.mime) + ";true";
        t.wv.evaluateJavascript(put, ignored -> {
            if (t.finished || t.wv == null) return;
            t.wv.evaluateJavascript(uploadJs + "(" + JSONObject.quote(how) + ")",
                v -> onUploaded(t, how, v));
        });
    }

    /**
     * Decision order: a block ends the task; success waits 2.5 s and then evaluates; a UI retry is
     * allowed only while uploads is below 2; otherwise the form is tried while uploads is below 3.
     * For example: UI with retry (1), UI again (2), then form (3), and a third failure ends as
     * invalid.
     */
    private void onUploaded(Task t, String how, String value) {
        if (t.finished || t.wv == null) return;
        final JSONObject o = parseObject(value);
        final String diag = o == null ? "keine Antwort (" + clip(String.valueOf(value), 60) + ")"
            : o.optString("diag", "");
        trace(t, "Hochladen " + how + ": " + (o != null && o.optBoolean("ok", false) ? "ok" : "nein") + " · " + diag);
        if (o != null && o.has("blocked")) {
            finishTask(t, "blocked", "Bing: " + o.optString("blocked", "Sperre"), null);
            return;
        }
        if (o != null && o.optBoolean("ok", false)) {
            // Das Ergebnis baut sich ohne Neuladen auf; abwarten, dann auslesen.
            t.polls = 0;
            MAIN.postDelayed(() -> extract(t), 2500);
            return;
        }
        // Das Skript bittet um einen zweiten Versuch über die Oberfläche.
        if ("ui".equals(how) && o != null && o.optBoolean("retry", false) && t.uploads < 2) {
            MAIN.postDelayed(() -> upload(t, "ui"), 1200);
            return;
        }
        // Sonst über das Formular versuchen.
        if (t.uploads < 3) {
            // Reached after a UI attempt without a retry request, or after a failed form attempt.
            // The count still limits the total to three uploads.
            upload(t, "form");
        } else {
            finishTask(t, "invalid", "Hochladen bei Bing nicht möglich: " + diag, null);
        }
    }

    /**
     * Runs at most once per task. The search URL loaded here is recognized by isResultPage, which
     * starts evaluation.
     */
    private void loadFallback(Task t) {
        if (t.finished || t.wv == null || t.fallback) return;
        t.fallback = true;
        trace(t, "Trefferseite direkt laden");
        t.wv.loadUrl(t.p.searchBase + Uri.encode(t.job.query));
    }

    /**
     * Picks the script by mode: the reverse script takes no argument, while the image and text
     * scripts get the provider id. Calls made while redirects are being resolved are ignored.
     */
    private void extract(Task t) {
        if (t.finished || t.wv == null || t.resolving) return;
        trace(t, "Auswertung #" + (t.polls + 1) + " …");
        final String js = t.job.reverse ? (reverseJs + "()")
            : (t.job.images ? imagesJs : extractJs) + "(" + JSONObject.quote(t.p.id) + ")";
        t.wv.evaluateJavascript(js, v -> onExtracted(t, v));
    }

    /**
     * value goes through parseObject. A missing or unparsable answer counts as a failed poll and
     * ends as invalid once the polls are used up.
     */
    private void onExtracted(Task t, String value) {
        if (t.finished || t.wv == null || t.resolving) return;
        final JSONObject o = parseObject(value);
        if (o == null) {
            trace(t, "Auswertung: keine Antwort (" + clip(String.valueOf(value), 60) + ")");
            pollOrFinish(t, "invalid", "DOM-Auswertung lieferte kein Ergebnis");
            return;
        }
        final String state = o.optString("state", "");
        final String corr = clip(o.optString("corrected", ""), 150);
        // Only the first non-empty correction, cut to 150 characters, is kept. Later evaluations
        // cannot replace it.
        if (!corr.isEmpty() && t.corrected == null) {
            t.corrected = corr;
            trace(t, "Korrektur der Suchmaschine: " + corr);
        }
        final JSONArray found = o.optJSONArray("results");
        trace(t, "Auswertung: " + state + (found != null ? ", " + found.length() + " Treffer" : "")
            + " · " + clip(o.optString("pageTitle", ""), 60));
        if ("blocked".equals(state)) {
            finishTask(t, "blocked", o.optString("reason", "Zugriffssperre"), null);
            return;
        }
        final JSONArray raw = o.optJSONArray("results");

        // KI-Zusammenfassung der Suchmaschine, falls das Skript eine liefert;
        // ihre Quellen werden wie Treffer gereinigt.
        final JSONObject ov = o.optJSONObject("overview");
        // Captured once per task, and only when the text is at least 60 characters long after clip
        // cuts it to 6000. Its sources go through sanitize, so the same 10-entry cap and http(s)
        // check apply.
        if (ov != null && t.overview == null) {
            final String ot = clip(ov.optString("text", ""), 6000);
            if (ot.length() >= 60) {
                try {
                    final JSONObject c = new JSONObject();
                    c.put("text", ot);
                    final JSONArray os = ov.optJSONArray("src");
                    c.put("src", os == null ? new JSONArray() : sanitize(os, t.p.id));
                    t.overview = c;
                    trace(t, "KI-Zusammenfassung: " + ot.length() + " Zeichen");
                } catch (Exception ignored) {}
            }
        }

        // Rück-Suche: Ähnliches, Seiten mit demselben Bild, die Seitenbeschreibung.
        if (t.job.reverse) {
            final JSONArray sim = o.optJSONArray("sim");
            final JSONArray pages = o.optJSONArray("pages");
            final int ns = sim == null ? 0 : sim.length();
            final int np = pages == null ? 0 : pages.length();
            trace(t, "Rückwärts: " + ns + " ähnliche Bilder, " + np + " Seiten"
                + (o.optString("desc", "").isEmpty() ? "" : ", Beschreibung"));
            // Solange noch nichts da ist, weiter abfragen statt aufzugeben.
            if (ns + np > 0) {
                try {
                    final JSONObject r = new JSONObject();
                    r.put("desc", clip(o.optString("desc", ""), 900));
                    r.put("sim", sim == null ? new JSONArray() : sanitizeImages(sim, "bing"));
                    r.put("pages", pages == null ? new JSONArray() : sanitize(pages, "bing"));
                    t.rev = r;
                } catch (Exception ignored) {}
                finishTask(t, "success", null, null);
            } else if (++t.polls < 12) {
                MAIN.postDelayed(() -> extract(t), 1500);
            } else {
                finishTask(t, "empty", "Keine Treffer zum Bild (Seite: " + clip(o.optString("pageTitle", ""), 60) + ")", null);
            }
            return;
        }

        // Bildersuche: eigener Zweig, eigene Treffermenge.
        if (t.job.images) {
            // Image hits go through sanitizeImages, capped at 30. An empty set counts as a failed
            // poll instead of an immediate empty result, because the page may still be filling in.
            final JSONArray imgs = raw == null ? new JSONArray() : sanitizeImages(raw, t.p.id);
            if (imgs.length() > 0) {
                finishTask(t, "success", null, imgs);
            } else {
                pollOrFinish(t, "empty", null);
            }
            return;
        }

        if (raw != null && raw.length() > 0) {
            // Meldet Bing eine noch ausstehende Zusammenfassung, kurz nachwarten.
            if ("bing".equals(t.p.id) && !t.job.images && t.overview == null
                && o.optBoolean("ovPending", false) && t.ovWait < 4) {
                t.ovWait++;
                MAIN.postDelayed(() -> extract(t), 700);
                return;
            }
            final JSONArray clean = sanitize(raw, t.p.id);
            // Weiterleit-Adressen sind für den Nutzer wertlos und werden aufgelöst.
            // Nur Google-Adressen gelten als Weiterleitung.
            if (clean.length() > 0 && countRedirects(clean) > 0) {
                resolveRedirects(t, clean);
            } else if (clean.length() > 0) {
                finishTask(t, "success", null, clean);
            } else {
                // Treffer gefunden, aber keiner mit lesbarem Link übrig – die Spur
                // zeigt, was der Baum geliefert hat, statt es still zu verschlucken.
                for (int i = 0; i < Math.min(3, raw.length()); i++) {
                    final JSONObject r = raw.optJSONObject(i);
                    if (r != null) trace(t, "roh " + (i + 1) + ": " + clip(r.optString("title", ""), 40)
                        + " | " + clip(r.optString("url", ""), 120));
                }
                finishTask(t, "invalid", "Treffer ohne gültigen Titel/Link", null);
            }
            return;
        }

        // The script's noResults flag ends the task right away as empty. Without that flag, an
        // empty page is polled again.
        if (o.optBoolean("noResults", false)) {
            // Das ist ein Ergebnis, keine Störung.
            finishTask(t, "empty", null, null);
            return;
        }
        pollOrFinish(t, "empty", null);
    }

    /**
     * Shared by the text and image branches. With MAX_POLLS at 6, the sixth empty evaluation
     * finishes the task with the given status and error.
     */
    private void pollOrFinish(Task t, String status, String error) {
        if (++t.polls < MAX_POLLS) {
            MAIN.postDelayed(() -> extract(t), POLL_MS);
        } else {
            finishTask(t, status, error, null);
        }
    }

    /**
     * Locked because status copies the trace from another thread. Each entry is "+<ms since job
     * start> ms <message>", with the message cut to 200 characters.
     */
    private static void trace(Task t, String msg) {
        synchronized (t.trace) {
            if (t.trace.length() >= TRACE_MAX) return;
            t.trace.put("+" + (SystemClock.elapsedRealtime() - t.job.started) + " ms " + clip(msg, 200));
        }
    }

    /**
     * Maps phase 0, 1 and anything else to a readable name for traces and timeout messages.
     */
    private static String phaseName(int phase) {
        return phase == 0 ? "Startseite" : phase == 1 ? "abgesendet, warte auf Trefferseite" : "Trefferseite auswerten";
    }

    private static String shortUrl(String url) {
        final Uri u = Uri.parse(url == null ? "" : url);
        return (u.getHost() == null ? "" : u.getHost()) + (u.getPath() != null ? u.getPath() : "");
    }

    // Google-Treffer können über Weiterleit-Adressen (/goto, /url ohne Ziel)
    // laufen. Nur dann werden zusätzliche Verbindungen aufgemacht.
    private static final Pattern GOOGLE_HOST =
        Pattern.compile("^(www\\.)?google\\.[a-z.]+$");
    // Adressen im Antworttext einer Weiterleitseite.
    private static final Pattern BODY_URL =
        Pattern.compile("https?://[^'\"\\s<>\\\\)]+", Pattern.CASE_INSENSITIVE);
    /**
     * One deadline shared by all redirect futures of a provider, counted from the moment the
     * futures have been submitted.
     */
    private static final long RESOLVE_MS = 6000; // Gesamtzeit für alle Links eines Anbieters

    private static boolean isGoogle(String host) {
        return host != null && GOOGLE_HOST.matcher(host.toLowerCase()).matches();
    }

    /**
     * A Google /goto path always counts. /url counts only when it carries neither q nor url, so
     * "/url?sa=t" is a redirect while "/url?q=…" already holds its target and is left as it is.
     */
    private static boolean isRedirect(String url) {
        final Uri u = Uri.parse(url);
        if (!isGoogle(u.getHost())) return false;
        final String path = u.getPath() == null ? "" : u.getPath();
        return "/goto".equals(path)
            || ("/url".equals(path) && u.getQueryParameter("q") == null
                && u.getQueryParameter("url") == null);
    }

    private static int countRedirects(JSONArray a) {
        int n = 0;
        for (int i = 0; i < a.length(); i++) {
            final JSONObject r = a.optJSONObject(i);
            if (r != null && isRedirect(r.optString("url", ""))) n++;
        }
        return n;
    }

    /**
     * Sets resolving first, so any scheduled extract becomes a no-op. User agent and Google cookie
     * are read here on the main thread and passed as copies to the worker thread. The task's own
     * timeout keeps running, and a task finished in the meantime discards the outcome.
     */
    private void resolveRedirects(Task t, JSONArray clean) {
        final int total = countRedirects(clean);
        t.resolving = true;
        trace(t, "Google-Weiterleitungen auflösen: " + total);
        // UA und – sofern vorhanden – Cookie aus demselben Profil setzen, damit
        // die Anfrage der des Browsers gleicht.
        String ua = "";
        String cookie = null;
        try { ua = WebSettings.getDefaultUserAgent(getContext()); } catch (Exception ignored) {}
        try {
            cookie = ProfileStore.getInstance().getOrCreateProfile(PROFILE).getCookieManager()
                .getCookie("https://www.google.com");
        } catch (Exception ignored) {}
        final String fUa = ua;
        final String fCookie = cookie;
        new Thread(() -> {
            // Alle Links gleichzeitig, eine gemeinsame Frist. Ohne Antwort bleibt
            // die ursprüngliche Adresse stehen.
            final List<Future<String>> fs = new ArrayList<>();
            for (int i = 0; i < clean.length(); i++) {
                final JSONObject r = clean.optJSONObject(i);
                final String url = r == null ? "" : r.optString("url", "");
                // A null placeholder keeps fs index-aligned with clean, so fs.get(i) below always
                // refers to entry i. Only redirect URLs get a future.
                fs.add(isRedirect(url) ? IO.submit(() -> resolveOne(url, fUa, fCookie)) : null);
            }
            // The deadline is shared: if the first future takes 4 s, the next gets at most 2 s.
            // Once it has passed, each remaining future still gets 1 ms. An unresolved entry keeps
            // its original URL.
            final long until = SystemClock.elapsedRealtime() + RESOLVE_MS;
            int ok = 0;
            String firstFail = null;
            final JSONArray out = new JSONArray();
            for (int i = 0; i < clean.length(); i++) {
                final JSONObject r = clean.optJSONObject(i);
                if (r == null) continue;
                final Future<String> f = fs.get(i);
                if (f != null) {
                    String real = null;
                    try {
                        real = f.get(Math.max(1, until - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
                    } catch (ExecutionException e) {
                        // An exception thrown inside resolveOne is reported by its message. A
                        // timeout or interruption cancels the future and is reported by its
                        // exception class name.
                        if (firstFail == null) firstFail = e.getCause() == null ? "Fehler" : String.valueOf(e.getCause().getMessage());
                    } catch (Exception e) {
                        f.cancel(true);
                        if (firstFail == null) firstFail = e.getClass().getSimpleName();
                    }
                    if (real != null) {
                        try { r.put("url", real); ok++; } catch (Exception ignored) {}
                    } else if (firstFail == null) firstFail = "kein Ziel";
                }
                out.put(r);
            }
            // Hinweis: /url?q=… darf stehen bleiben (enthält das Ziel schon).
            final int fOk = ok;
            final String fFail = firstFail;
            // The result goes back to the main thread, where finishTask runs. Every kept entry is
            // passed on, resolved or not, so the task always ends as success.
            MAIN.post(() -> {
                if (t.finished) return;
                trace(t, "aufgelöst: " + fOk + "/" + total
                    + (fOk < total && fFail != null ? " (z. B. " + fFail + ")" : ""));
                finishTask(t, "success", null, out);
            });
        }, "ResearchThread-goto").start();
    }

    /**
     * Folgt bis zu drei Weiterleitungen von Hand und liefert das erste Ziel
     * außerhalb von Google. Antwortet Google mit 200, wird das Ziel im
     * Antworttext gesucht.
     */
    private static String resolveOne(String url, String ua, String cookie) throws Exception {
        // Follows at most three requests by hand, without automatic redirects. The cookie is sent
        // only to Google hosts. A Location header is resolved against the current URL, so a
        // relative "/url?q=…" works. A non-Google target, or a Google /url whose q or url starts
        // with http, is returned. Otherwise the next hop follows.
        String cur = url;
        for (int hop = 0; hop < 3; hop++) {
            final HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            try {
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(4000);
                c.setReadTimeout(4000);
                if (ua != null && !ua.isEmpty()) c.setRequestProperty("User-Agent", ua);
                if (cookie != null && isGoogle(Uri.parse(cur).getHost())) c.setRequestProperty("Cookie", cookie);
                final int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    final String loc = c.getHeaderField("Location");
                    if (loc == null) throw new Exception("HTTP " + code + " ohne Location");
                    final String next = new URL(new URL(cur), loc).toString();
                    // Führt die Weiterleitung wieder zu Google, zählt sie erst als
                    // aufgelöst, wenn /url das Ziel schon enthält.
                    final Uri nu = Uri.parse(next);
                    if (!isGoogle(nu.getHost())) return next;
                    final String q = nu.getQueryParameter("q");
                    final String u2 = nu.getQueryParameter("url");
                    // getQueryParameter returns the decoded value, so a percent-encoded target
                    // comes back as a plain address.
                    if ("/url".equals(nu.getPath()) && q != null && q.startsWith("http")) return q;
                    if ("/url".equals(nu.getPath()) && u2 != null && u2.startsWith("http")) return u2;
                    cur = next;
                    continue;
                }
                if (code != 200) throw new Exception("HTTP " + code);
                // Das Ziel steht maskiert im Antworttext (\/ und \x3d): lesen,
                // Maskierung auflösen, erste Adresse nehmen, die kein Google ist.
                final InputStream in = c.getInputStream();
                final byte[] buf = new byte[65536];
                int n = 0;
                int k;
                while (n < buf.length && (k = in.read(buf, n, buf.length - n)) > 0) n += k;
                final String plain = new String(buf, 0, n, StandardCharsets.UTF_8)
                    .replace("\\/", "/").replace("\\x3d", "=").replace("\\x26", "&")
                    .replace("\\u003d", "=").replace("\\u0026", "&")
                    .replace("&amp;", "&");
                // BODY_URL stops a match at quotes, whitespace, angle brackets, backslashes and
                // closing parentheses. Hosts of Google services and of markup vocabularies are
                // skipped, and the first remaining address is returned.
                final Matcher m = BODY_URL.matcher(plain);
                while (m.find()) {
                    final String cand = m.group();
                    final String h = Uri.parse(cand).getHost();
                    if (h == null) continue;
                    // Hilfsdienst-Domänen sind nie das Ziel.
                    if (isGoogle(h) || h.endsWith("gstatic.com")
                        || h.endsWith("googleusercontent.com")
                        || h.endsWith("google.com")
                        || h.endsWith("w3.org") || h.endsWith("schema.org")) continue;
                    return cand;
                }
                throw new Exception("200, " + n + " B, kein Ziel im Text");
            } finally {
                c.disconnect();
            }
        }
        return null;
    }

    /**
     * Runs only once per task. It traces failures that carry a message, keeps the old empty result
     * array when results is null, cancels the timeout and releases the WebView. The task that
     * finishes last resolves the job.
     */
    private void finishTask(Task t, String status, String error, JSONArray results) {
        if (t.finished) return;
        if (!"success".equals(status) && error != null) trace(t, status + ": " + error);
        t.finished = true;
        t.status = status;
        t.error = error;
        if (results != null) t.results = results;
        if (t.timeout != null) MAIN.removeCallbacks(t.timeout);
        releaseWebView(t.wv);
        t.wv = null;

        // Erst beenden, wenn alle Anbieter fertig sind.
        for (Task x : t.job.tasks.values()) if (!x.finished) return;
        resolveJob(t.job);
    }

    /**
     * Finishes every still-open task with the same status and message. Tasks that are already
     * finished keep theirs, and the last finishTask resolves the job.
     */
    private void finishJob(Job j, String status, String error) {
        for (Task t : new ArrayList<>(j.tasks.values())) finishTask(t, status, error, null);
    }

    /**
     * The done flag makes this run once per job. The job field is cleared only if it still points
     * to this job. Results are concatenated in task order, so a default text search lists Google
     * hits before Bing hits.
     */
    private void resolveJob(Job j) {
        if (j.done) return;
        j.done = true;
        if (job == j) job = null;
        stage("fertig");

        final JSObject r = new JSObject();
        final JSObject prov = new JSObject();
        final JSObject errs = new JSObject();
        final JSObject traces = new JSObject();
        final JSObject corr = new JSObject();
        final JSArray results = new JSArray();
        for (Task t : j.tasks.values()) {
            prov.put(t.p.id, t.status);
            traces.put(t.p.id, t.trace);
            if (t.corrected != null) corr.put(t.p.id, t.corrected);
            if (t.error != null) errs.put(t.p.id, t.error);
            for (int i = 0; i < t.results.length(); i++) {
                final JSONObject res = t.results.optJSONObject(i);
                if (res != null) results.put(res);
            }
        }
        r.put("jobId", j.id);
        r.put("query", j.query);
        r.put("providers", prov);
        r.put("errors", errs);
        r.put("results", results);
        r.put("trace", traces);
        r.put("corrections", corr);
        // Zusammenfassung und Rück-Suche kommen nur von Bing.
        final Task bing = j.tasks.get("bing");
        if (!j.reverse && bing != null && bing.overview != null) r.put("overview", bing.overview);
        if (j.reverse) {
            if (bing != null && bing.rev != null) r.put("reverse", bing.rev);
        }

        final JSObject meta = new JSObject();
        meta.put("apiVersion", API_VERSION);
        meta.put("attached", j.attach);
        meta.put("profile", PROFILE);
        meta.put("durationMs", SystemClock.elapsedRealtime() - j.started);
        r.put("meta", meta);
        // lastResult is set before resolving, so a status call arriving right after the response
        // already sees the result.
        lastResult = r;
        j.call.resolve(r);
    }

    // ---- WebView ----------------------------------------------------------

    private void configure(WebView wv, boolean hidden) {
        // hidden is true for search and page reading, and false for the consent dialog. Only the
        // hidden variant blocks network images and turns off focus, clicks and accessibility.
        // Downloads are ignored in both.
        final WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);   // Die Auswertung braucht das DOM.
        s.setDomStorageEnabled(true);   // Anbieter-Seiten brauchen ihren eigenen Speicher.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setGeolocationEnabled(false);
        // Bilder nur in der sichtbaren Fassung laden.
        s.setBlockNetworkImage(hidden);
        // Herunterladen geschieht in der Recherche überhaupt nicht.
        wv.setDownloadListener((url, ua, cd, mime, len) -> { /* bewusst keine Reaktion */ });
        if (hidden) {
            wv.setFocusable(false);
            wv.setFocusableInTouchMode(false);
            wv.setClickable(false);
            wv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Inserted at index 0 of the content view, so it is the first child and later children draw
     * over it. MATCH_PARENT gives the page the full size of the content area.
     */
    private void attachHidden(WebView wv) {
        final ViewGroup root = getActivity().findViewById(android.R.id.content);
        // Volle Größe, fast durchsichtig, hinter allen anderen Views.
        wv.setAlpha(0.01f);
        root.addView(wv, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The WebView is not added to any parent here. It is measured and laid out by hand at least
     * 360 by 640 pixels, so a content view that has not been laid out yet (width 0) still gives
     * 360 by 640.
     */
    private void layoutDetached(WebView wv) {
        // Nicht angehängt: Größe von Hand messen und auslegen.
        final View root = getActivity().findViewById(android.R.id.content);
        final int w = Math.max(360, root.getWidth());
        final int h = Math.max(640, root.getHeight());
        wv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                   View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        wv.layout(0, 0, w, h);
    }

    /**
     * stopLoading runs at once. Detaching, swapping in a plain WebViewClient, so that TaskClient
     * no longer receives callbacks for this view, and destroying are posted, so they run after the
     * current callback has returned.
     */
    private void releaseWebView(WebView wv) {
        if (wv == null) return;
        try { wv.stopLoading(); } catch (Exception ignored) {}
        MAIN.post(() -> {
            try {
                final ViewParent parent = wv.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(wv);
                // Rückrufe abklemmen, dann zerstören.
                wv.setWebViewClient(new WebViewClient());
                wv.removeAllViews();
                wv.destroy();
            } catch (Exception e) {
                Log.w(TAG, "WebView freigeben", e);
            }
        });
    }

    // ---- freie Seite lesen ------------------------------------------------
    // Frische WebView im Recherche-Profil, Seite laden, Text auslesen, schließen;
    // Abbruch beim Zeitlimit. Nur http(s)-Adressen.
    @PluginMethod
    public void page(PluginCall call) {
        final String url = call.getString("url", "");
        // Default 25000 ms, clamped to 5000..45000. The scheme check below happens before anything
        // is posted to the main thread.
        final int timeoutMs = Math.max(5000, Math.min(45_000, call.getInt("timeoutMs", 25_000)));
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            call.reject("Nur http(s)-Adressen");
            return;
        }
        MAIN.post(() -> {
            final Activity act = getActivity();
            if (act == null || act.isFinishing()) { call.reject("Keine Activity"); return; }
            if (!profileSupported() || !ensureProfile()) {
                call.reject("Getrennte WebView-Profile werden nicht unterstützt");
                return;
            }
            final WebView wv = new WebView(act);
            WebViewCompat.setProfile(wv, PROFILE);
            configure(wv, true); // unsichtbar, Bilder aus
            // Single-element arrays let the lambdas and the anonymous client share the done flag
            // and the timer. All of them run on the main thread.
            final boolean[] done = { false };
            final Runnable[] timer = { null };
            // A non-null message rejects the call and releases the WebView. null means the page
            // has settled: the text script runs, and the first evaluation callback to return
            // resolves the call.
            final Consumer<String> finish = err -> {
                if (done[0]) return;
                if (err != null) {
                    done[0] = true;
                    if (timer[0] != null) MAIN.removeCallbacks(timer[0]);
                    releaseWebView(wv);
                    call.reject(err);
                    return;
                }
                // Seite steht: Text auslesen.
                wv.evaluateJavascript(PAGE_JS, v -> {
                    if (done[0]) return;
                    done[0] = true;
                    if (timer[0] != null) MAIN.removeCallbacks(timer[0]);
                    final JSONObject o = parseObject(v);
                    releaseWebView(wv);
                    if (o == null) { call.reject("Seite nicht lesbar"); return; }
                    final JSObject r = new JSObject();
                    r.put("url", o.optString("url", url));
                    r.put("title", clip(o.optString("title", ""), 300));
                    r.put("text", o.optString("text", ""));
                    call.resolve(r);
                });
            };
            wv.setWebViewClient(new WebViewClient() {
                // Nur http(s).
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                    final String s = req.getUrl().getScheme();
                    return !"https".equals(s) && !"http".equals(s);
                }
                // Only the first finished page schedules the 1.5 s settle delay. Later loads, such
                // as redirects, do not push the reading back.
                private boolean scheduled;
                @Override
                public void onPageFinished(WebView view, String u) {
                    if (scheduled || done[0]) return;
                    scheduled = true;
                    // Ein kurzer Nachlass für Nachladungen.
                    MAIN.postDelayed(() -> finish.accept(null), 1500);
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError e) {
                    // Only main-frame errors reject the call. A failing subresource lets the page
                    // still be read.
                    if (req.isForMainFrame()) finish.accept("Seite nicht erreichbar: " + e.getDescription());
                }
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                    finish.accept("Seite abgestürzt");
                    return true;
                }
            });
            // Attached hidden like a search WebView, so the page has a laid-out size when
            // innerText is read.
            attachHidden(wv);
            // When the limit is hit, the timer reads whatever has loaded instead of rejecting.
            // Both the settle delay and the timer may start an evaluation, and the done flag lets
            // only the first answer through.
            timer[0] = () -> {
                if (!done[0]) finish.accept(null);
            };
            MAIN.postDelayed(timer[0], timeoutMs);
            wv.loadUrl(url);
        });
    }

    // Textauszug aus dem gerenderten Baum: Inhaltswurzel klonen, Rand-Elemente
    // abziehen, in einen Messkasten außerhalb des Bildes schieben, innerText lesen.
    private static final String PAGE_JS =
        "(function(){var d=document,"
        + "r=d.querySelector('article')||d.querySelector('main,[role=main]')||d.body;"
        + "if(!r)return JSON.stringify({title:d.title||'',text:''});"
        + "var c=r.cloneNode(true);"
        + "c.querySelectorAll('script,style,noscript,svg,iframe,nav,header,footer,aside,form,button,[aria-hidden=true],.cookie,#cookie,[class*=cookie-banner]')"
        + ".forEach(function(e){e.remove()});"
        + "var box=d.createElement('div');"
        + "box.style.cssText='position:absolute;left:-99999px;top:0;width:800px';"
        + "box.appendChild(c);d.body.appendChild(box);"
        + "var t=String(c.innerText||c.textContent||'');box.remove();"
        + "t=t.replace(/[ \\t\\u00a0]+/g,' ').replace(/\\n\\s*\\n\\s*\\n+/g,'\\n\\n').trim();"
        + "return JSON.stringify({title:String(d.title||'').slice(0,300),url:location.href,"
        + "text:t.slice(0,40000)})})()";

    // ---- Zustimmung einmal von Hand lösen ---------------------------------

    private void openConsent(PluginCall call, Provider p) {
        // The checks run in order: profile support, a live activity, no other dialog, and a usable
        // profile. Each failure rejects the call before any WebView is created.
        if (!profileSupported()) {
            call.reject("Getrennte WebView-Profile werden nicht unterstützt");
            return;
        }
        final Activity act = getActivity();
        if (act == null || act.isFinishing()) {
            call.reject("Keine Activity");
            return;
        }
        if (consentDialog != null) {
            call.reject("Zustimmung ist schon offen");
            return;
        }
        if (!ensureProfile()) {
            call.reject("Recherche-Profil konnte nicht angelegt werden");
            return;
        }

        final WebView wv = new WebView(act);
        WebViewCompat.setProfile(wv, PROFILE);
        configure(wv, false);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                final Uri u = req.getUrl();
                final String host = u.getHost() == null ? "" : u.getHost();
                // Nur https auf dem Anbieter oder seiner Zustimmungsseite,
                // keine Anmeldeseiten.
                final boolean ok = "https".equals(u.getScheme())
                    && (host.endsWith(p.hostSuffix) || host.startsWith("consent."))
                    && !host.startsWith("accounts.") && !host.startsWith("login.");
                return !ok;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                // Dismissing runs the dismiss listener, which releases the WebView and resolves
                // the call, so a renderer crash still produces an answer.
                if (consentDialog != null) consentDialog.dismiss();
                return true;
            }
        });

        // Oben ein Knopf zum Schließen, darunter die Anbieter-Seite.
        final Button close = new Button(act);
        close.setText("Fertig – zurück zu TSDE");
        final LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xff000000);
        box.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(wv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        final Dialog d = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.setContentView(box);
        // The call is answered only here, however the dialog closes, whether by the button, by
        // dismissal from outside the code or after a renderer crash. The answer always reports
        // closed and does not say whether consent was given.
        d.setOnDismissListener(di -> {
            consentDialog = null;
            releaseWebView(wv);
            final JSObject r = new JSObject();
            r.put("provider", p.id);
            r.put("closed", true);
            call.resolve(r);
        });
        close.setOnClickListener(v -> d.dismiss());
        consentDialog = d;
        d.show();
        // The dialog is shown before the home page loads, so the user sees the page as it loads.
        wv.loadUrl(p.home);
    }

    // ---- Profil -----------------------------------------------------------

    private static boolean profileSupported() {
        // Any exception from the feature check counts as unsupported. Every caller then rejects,
        // or marks the tasks unavailable.
        try {
            return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean ensureProfile() {
        try {
            // Creates the named profile on first use and returns it on later calls. An exception
            // is logged and reported as false.
            return ProfileStore.getInstance().getOrCreateProfile(PROFILE) != null;
        } catch (Exception e) {
            Log.e(TAG, "Profil " + PROFILE, e);
            return false;
        }
    }

    // ---- Statische Hilfen -------------------------------------------------

    private static boolean isResultPage(Provider p, Uri u) {
        // A result page needs the provider's host suffix, the path "/search" and a q parameter. A
        // Google search URL with "?q=x" passes, and the home page does not.
        final String host = u.getHost() == null ? "" : u.getHost();
        return host.endsWith(p.hostSuffix) && "/search".equals(u.getPath()) && u.getQueryParameter("q") != null;
    }

    /**
     * evaluateJavascript hands back its result JSON-encoded, and the scripts return JSON.stringify
     * output, so the value is a JSON string holding JSON and is decoded twice. A plain object is
     * also accepted. "null", arrays and parse errors give null.
     */
    private static JSONObject parseObject(String value) {
        if (value == null) return null;
        try {
            final Object v = new JSONTokener(value).nextValue();
            if (v instanceof String) return (JSONObject) new JSONTokener((String) v).nextValue();
            return v instanceof JSONObject ? (JSONObject) v : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Aus den DOM-Funden wird ein gereinigter Ergebnissatz gebaut: nur mit
     *  Titel, nur http(s)-Adressen, Feldlängen gekappt. */
    private static JSONArray sanitize(JSONArray raw, String source) {
        final JSONArray out = new JSONArray();
        for (int i = 0; i < raw.length() && out.length() < MAX_RESULTS; i++) {
            final JSONObject r = raw.optJSONObject(i);
            if (r == null) continue;
            final String title = clip(r.optString("title", ""), 300);
            final String url = clip(r.optString("url", ""), 2000);
            if (title.isEmpty() || !(url.startsWith("https://") || url.startsWith("http://"))) continue;
            try {
                final JSONObject o = new JSONObject();
                o.put("title", title);
                o.put("url", url);
                o.put("snippet", clip(r.optString("snippet", ""), 600));
                o.put("source", source);
                out.put(o);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** Bildtreffer: img (Quelle, http(s)), url (Seite), thumb (http(s) oder kleiner data:-Anstrich). */
    private static JSONArray sanitizeImages(JSONArray raw, String source) {
        // An entry needs an http(s) image address of at most 2000 characters. A non-http(s) page
        // address becomes empty. A thumbnail is kept if it is http(s) or a data:image value under
        // 30000 characters, and otherwise becomes empty. Scanning stops at 30 entries.
        final JSONArray out = new JSONArray();
        for (int i = 0; i < raw.length() && out.length() < 30; i++) {
            final JSONObject r = raw.optJSONObject(i);
            if (r == null) continue;
            final String img = r.optString("img", "");
            if (!(img.startsWith("https://") || img.startsWith("http://")) || img.length() > 2000) continue;
            final String page = r.optString("url", "");
            final String thumb = r.optString("thumb", "");
            try {
                final JSONObject o = new JSONObject();
                o.put("title", clip(r.optString("title", ""), 200));
                o.put("url", (page.startsWith("https://") || page.startsWith("http://")) ? page : "");
                o.put("img", img);
                o.put("thumb", (thumb.startsWith("https://") || thumb.startsWith("http://")
                    || (thumb.startsWith("data:image/") && thumb.length() < 30000)) ? thumb : "");
                o.put("source", source);
                out.put(o);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Collapses each run of whitespace to one space, trims, then cuts to n characters. For example
     * "  a\n\n b  " with n 2 becomes "a b" and then "a ". A null input gives an empty string.
     */
    private static String clip(String s, int n) {
        if (s == null) return "";
        final String t = s.replaceAll("\\s+", " ").trim();
        return t.length() > n ? t.substring(0, n) : t;
    }

    private boolean loadScripts() {
        // Returns early once all five scripts are cached. A failure on any of them resets all five
        // to null, so a later job reads them all again.
        if (submitJs != null && extractJs != null && imagesJs != null && uploadJs != null && reverseJs != null) return true;
        try {
            submitJs = readRaw(R.raw.research_submit);
            extractJs = readRaw(R.raw.research_extract);
            imagesJs = readRaw(R.raw.research_images);
            uploadJs = readRaw(R.raw.research_upload);
            reverseJs = readRaw(R.raw.research_reverse);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DOM-Skripte nicht lesbar", e);
            submitJs = extractJs = imagesJs = uploadJs = reverseJs = null;
            return false;
        }
    }

    private String readRaw(int id) throws Exception {
        // Reads the whole raw resource, decodes it as UTF-8, trims it and removes one leading
        // block comment. The result is the text that callers append an argument list to.
        try (InputStream in = getContext().getResources().openRawResource(id)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return stripLeadingComment(out.toString(StandardCharsets.UTF_8.name()).trim());
        }
    }

    private static String stripLeadingComment(String js) {
        if (js.startsWith("/*")) {
            final int end = js.indexOf("*/");
            if (end >= 0) return js.substring(end + 2).trim();
        }
        return js;
    }

    /**
     * Bound to one task. Every callback compares the view with t.wv, so events from a WebView that
     * has already been released or detached from the task are ignored.
     */
    private final class TaskClient extends WebViewClient {
        private final Task t;
        TaskClient(Task t) { this.t = t; }

        // Nur http(s); andere Schemata (tel:, intent: …) werden nicht geöffnet.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Returning true cancels the navigation, so only http and https pages load in a search
            // WebView.
            final String s = req.getUrl().getScheme();
            return !"https".equals(s) && !"http".equals(s);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (view == t.wv && !t.finished) trace(t, "lädt: " + shortUrl(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view == t.wv) onLoaded(t, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Only a main-frame error ends the task, as unreachable. Errors on images, scripts or
            // frames are ignored.
            if (view != t.wv) return;
            if (req.isForMainFrame()) {
                finishTask(t, "unreachable", "Ladefehler: " + err.getDescription(), null);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
            if (view != t.wv || !req.isForMainFrame()) return;
            // 403 and 429 end the task as blocked, and 500 or above as unreachable. Other status
            // codes let the page finish and be evaluated as usual.
            final int c = resp.getStatusCode();
            if (c == 403 || c == 429) finishTask(t, "blocked", "HTTP " + c + " – Zugriffssperre", null);
            else if (c >= 500) finishTask(t, "unreachable", "HTTP " + c, null);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Der Renderer ist schon weg: die WebView nur noch freigeben.
            if (view == t.wv) {
                // t.wv is cleared before finishTask, so finishTask does not release the dead view
                // itself. It is released once below, even when it no longer belongs to the task.
                // Returning true reports the renderer loss as handled, so the app process is not
                // ended.
                t.wv = null;
                finishTask(t, "invalid", "Renderer der Recherche-WebView beendet", null);
            }
            releaseWebView(view);
            return true;
        }
    }
}
