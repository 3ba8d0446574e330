/*
 * Wraps Android TextToSpeech and the on-device SpeechRecognizer as plugin calls, with all engine
 * work serialized through posts to the main-thread handler. ensure creates the TTS engine only
 * when it is first needed and holds callbacks until the engine reports success or failure, as
 * tracked in state. speak splits text into chunks and tags them with a per-call prefix, so the
 * progress listener can tell its own callbacks from stale ones; finish then settles the pending
 * call exactly once. Listening first stops any reading. endListen then settles listenCall exactly
 * once, from a result, an error, a forced stop with a 2-second fallback, a pause or destroy. The
 * fields current, base and endId are locked because the utterance listener reaches them outside
 * the handler posts.
 */
package de.evnoto.tsdeos;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Sprachausgabe (TTS) und Spracheingabe (STT) auf dem Gerät.
 *
 * TTS: nur lokale, installierte Stimmen werden verwendet.
 *
 * STT (ab Android 12, On-Device-Recognizer): läuft gerade Vorlesen,
 * wird es vorher gestoppt. Ohne On-Device-Recognition wird nicht
 * gelauscht.
 *
 *  - speak(text, lang) -> {done} oder {stopped}
 *  - stop() – bricht Vorlesen ab
 *  - info(lang) -> {available, engine, voice, local}
 *  - listen(lang) -> {text} – endet bei Stille, erzwungenem Ende
 *    oder Stopp. Vorlesen wird dafür angehalten.
 *  - listenStop() – erzwingt Ende des Hörens (erkannter Teil kommt
 *    mit dem Resolve zurück)
 */
@CapacitorPlugin(
    name = "TsdeSpeech",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class TsdeSpeechPlugin extends Plugin {

    // Longer input is cut to this length and is not rejected.
    private static final int MAX_TEXT = 20000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    // 0 = nicht gestartet, 1 = startet noch, 2 = bereit, -1 = Fehlstart (Dauerfehler)
    private int state = 0;
    // Holds callbacks until the engine has started; the list is drained once, after success or
    // failure.
    private final List<Runnable> waiting = new ArrayList<>();

    private PluginCall current;          // aktuelles Vorlesen-Resolve
    private String base;                 // Vorlesen-Utterance-Präfix
    private String endId;                // letzter Chunk – Fertig-Signal
    // Grows with each speak, so each call gets its own prefix such as "tsde-3-"; callbacks left
    // from an earlier call then fail mine.
    private int seq = 0;

    private PluginCall listenCall;       // aktuelles Hören-Resolve
    private SpeechRecognizer rec;
    // Holds the latest non-empty partial hypothesis, which is returned when listening ends without
    // a usable final result.
    private String partial = "";

    // Erst wenn etwas gebraucht wird, setzen wir die Sprach-Engine auf.
    // Scheitert der Start, melden alle Calls „nicht verfügbar".
    private void ensure(Runnable then) {
        // The state is checked on the main looper whatever thread calls. Ready (2) and failed (-1)
        // run the callback at once. Otherwise it is queued, and while state is 1 no second engine
        // is built. A failure stays in effect until handleOnDestroy resets state to 0.
        main.post(() -> {
            if (state == 2 || state == -1) { then.run(); return; }
            waiting.add(then);
            if (state == 1) return;
            state = 1;
            try {
                // The init callback is posted back to the main looper; the queue is copied and
                // cleared before the callbacks run, so each runs only once.
                tts = new TextToSpeech(getContext(), status -> main.post(() -> {
                    if (state != 1) return;   // Engine inzwischen von handleOnDestroy verworfen
                    state = status == TextToSpeech.SUCCESS ? 2 : -1;
                    // The progress listener is attached only when the engine started successfully.
                    if (state == 2) tts.setOnUtteranceProgressListener(listener);
                    List<Runnable> w = new ArrayList<>(waiting);
                    waiting.clear();
                    for (Runnable r : w) r.run();
                }));
            } catch (Exception e) {
                // A constructor that throws is treated like a failed init: the queued callbacks
                // run at once and see state -1.
                state = -1;
                List<Runnable> w = new ArrayList<>(waiting);
                waiting.clear();
                for (Runnable r : w) r.run();
            }
        });
    }

    // True only for utterance ids of the current speak call; once finish or a new speak clears
    // base, no id matches.
    private synchronized boolean mine(String id) {
        return id != null && base != null && id.startsWith(base);
    }

    // Clears the fields before settling, so any later callbacks find no call. how becomes the
    // result key: finish("stopped", null) resolves {stopped: true}, and a non-null err rejects
    // instead.
    private synchronized void finish(String how, String err) {
        PluginCall c = current;
        current = null; endId = null; base = null;
        if (c == null) return;
        if (err != null) { c.reject(err); return; }
        JSObject o = new JSObject();
        o.put(how, true);
        c.resolve(o);
    }

    private final UtteranceProgressListener listener = new UtteranceProgressListener() {
        @Override public void onStart(String id) {}
        @Override public void onDone(String id) {
            // Only the last chunk's completion resolves; onDone for earlier chunks is ignored.
            if (id != null && id.equals(endId)) finish("done", null);
        }
        @Override public void onError(String id) {
            if (mine(id)) finish(null, "Sprachausgabe abgebrochen");
        }
        @Override public void onError(String id, int code) {
            if (mine(id)) finish(null, "Sprachausgabe abgebrochen (" + code + ")");
        }
        // Stop callbacks from utterances flushed for an older call carry another prefix, or arrive
        // after base was cleared, so they are ignored.
        @Override public void onStop(String id, boolean interrupted) {
            if (mine(id)) finish("stopped", null);
        }
    };

    // Picks the best installed offline voice for the language. The score is quality plus 1000 for
    // a matching country, so a country match always wins: for de-DE, a de-AT voice of quality 500
    // scores 500, while a de-DE voice of quality 300 scores 1300. Ties keep the earlier voice, and
    // the result is null when nothing fits.
    private Voice localVoice(Locale want) {
        Set<Voice> all;
        try { all = tts.getVoices(); } catch (Exception e) { return null; }
        if (all == null) return null;
        Voice best = null;
        for (Voice v : all) {
            if (v == null || v.getLocale() == null) continue;
            if (v.isNetworkConnectionRequired()) continue;
            if (!want.getLanguage().equals(v.getLocale().getLanguage())) continue;
            Set<String> f = v.getFeatures();
            if (f != null && f.contains("notInstalled")) continue;
            int score = v.getQuality()
                + (want.getCountry().equals(v.getLocale().getCountry()) ? 1000 : 0);
            int bestScore = best == null ? -1 : best.getQuality()
                + (want.getCountry().equals(best.getLocale().getCountry()) ? 1000 : 0);
            if (score > bestScore) best = v;
        }
        return best;
    }

    // Cuts the text into pieces of at most max characters, trying the separators in the order
    // listed. A cut is taken only past max/3, so no tiny first piece: with max 300, ". " at 250
    // cuts at 252, but ". " at only 50 moves on to the next separator, and a text with no
    // separator at all is cut hard at 300. Pieces are trimmed, and a blank remainder is dropped.
    private static List<String> chunks(String text, int max) {
        List<String> out = new ArrayList<>();
        String rest = text;
        while (rest.length() > max) {
            int cut = -1;
            for (String sep : new String[] { ". ", "! ", "? ", "\n", "; ", ", ", " " }) {
                // Searching from max - sep.length keeps the whole separator inside the first max
                // characters.
                int i = rest.lastIndexOf(sep, max - sep.length());
                if (i > max / 3) { cut = i + sep.length(); break; }
            }
            if (cut <= 0) cut = max;
            out.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut);
        }
        if (rest.trim().length() > 0) out.add(rest.trim());
        return out;
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        if (text == null) text = "";
        // Cutting comes before trimming, so the result never exceeds 20000 characters; text made
        // only of whitespace is rejected below.
        if (text.length() > MAX_TEXT) text = text.substring(0, MAX_TEXT);
        text = text.trim();
        String lang = call.getString("lang", "de-DE");
        if (text.isEmpty()) { call.reject("Kein Text"); return; }
        final String t = text;
        ensure(() -> {
            // A failed engine start (state -1) rejects here.
            if (state != 2) { call.reject("Keine Sprachausgabe auf diesem Gerät"); return; }
            Locale loc = Locale.forLanguageTag(lang == null ? "de-DE" : lang);
            Voice v = localVoice(loc);
            if (v == null) {
                call.reject("Keine " + ("de".equals(loc.getLanguage()) ? "deutsche " : "")
                    + "Stimme auf dem Gerät – in den Android-Einstellungen unter Sprachausgabe eine Offline-Stimme laden");
                return;
            }
            synchronized (this) {
                // A speak call that is still pending is resolved as stopped. Its base is cleared
                // first, so the stop callbacks from tts.stop() leave the new call alone.
                if (current != null) {
                    PluginCall old = current;
                    current = null; base = null;
                    JSObject o = new JSObject(); o.put("stopped", true);
                    old.resolve(o);
                }
                tts.stop();
                tts.setVoice(v);
                // The chunk size stays 50 characters below the engine's input limit, and is never
                // under 200.
                int max = Math.max(200, TextToSpeech.getMaxSpeechInputLength() - 50);
                List<String> parts = chunks(t, max);
                base = "tsde-" + (++seq) + "-";
                // With seq 4 and three parts, the ids are "tsde-4-0" to "tsde-4-2", and endId is
                // "tsde-4-2".
                endId = base + (parts.size() - 1);
                current = call;
                for (int i = 0; i < parts.size(); i++) {
                    // The first chunk flushes anything still queued; the later chunks are appended
                    // after it.
                    int mode = i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
                    int rc = tts.speak(parts.get(i), mode, null, base + i);
                    // If any chunk fails to queue, all speech is stopped and the call is rejected,
                    // after clearing current so no listener callback settles it again.
                    if (rc != TextToSpeech.SUCCESS) {
                        current = null; endId = null; base = null;
                        tts.stop();
                        call.reject("Sprachausgabe nicht möglich");
                        return;
                    }
                }
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // Resolves even when nothing is speaking; finish does nothing when no call is pending.
            if (tts != null && state == 2) tts.stop();
            finish("stopped", null);
            call.resolve();
        });
    }

    @PluginMethod
    public void info(PluginCall call) {
        String lang = call.getString("lang", "de-DE");
        // Starts the engine if needed; when it is unavailable, only "available": false is
        // returned.
        ensure(() -> {
            JSObject o = new JSObject();
            o.put("available", state == 2);
            if (state == 2) {
                Voice v = localVoice(Locale.forLanguageTag(lang == null ? "de-DE" : lang));
                o.put("engine", tts.getDefaultEngine());
                o.put("voice", v == null ? "" : v.getName());
                o.put("local", v != null);
            }
            call.resolve(o);
        });
    }

    // ----- Spracheingabe -----

    @PluginMethod
    public void listen(PluginCall call) {
        // API 31 (Android 12) is the minimum for createOnDeviceSpeechRecognizer and
        // isOnDeviceRecognitionAvailable.
        if (Build.VERSION.SDK_INT < 31) {
            call.reject("Spracheingabe auf dem Gerät gibt es erst ab Android 12");
            return;
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // Capacitor keeps the call and hands it to micPermission once the user has answered.
            requestPermissionForAlias("microphone", call, "micPermission");
            return;
        }
        startListen(call);
    }

    @PermissionCallback
    private void micPermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startListen(call);
        } else {
            call.reject("Mikrofon nicht erlaubt");
        }
    }

    private void startListen(PluginCall call) {
        String lang = call.getString("lang", "de-DE");
        main.post(() -> {
            if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
                call.reject("Keine Spracherkennung auf dem Gerät verfügbar");
                return;
            }
            if (tts != null && state == 2) tts.stop();   // nie parallel hören + vorlesen
            // Resolves a pending speak as stopped, then resolves any earlier listen with empty
            // text and destroys its recognizer before a new one is made.
            finish("stopped", null);
            endListen(null, null);
            try {
                rec = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
            } catch (Exception e) {
                call.reject("Keine Spracherkennung auf dem Gerät verfügbar");
                return;
            }
            // Set only after the recognizer has been created, so a creation failure rejects just
            // this call.
            listenCall = call;
            partial = "";
            rec.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle b) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float r) {}
                @Override public void onBufferReceived(byte[] b) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onEvent(int t, Bundle b) {}
                @Override public void onPartialResults(Bundle b) {
                    String s = first(b);
                    if (s != null && !s.isEmpty()) partial = s;
                }
                @Override public void onResults(Bundle b) {
                    String s = first(b);
                    // A non-empty final result wins; otherwise the last partial is used.
                    endListen(s != null && !s.isEmpty() ? s : partial, null);
                }
                @Override public void onError(int code) {
                    if (code == SpeechRecognizer.ERROR_NO_MATCH
                        || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        endListen(partial, null);   // Stille ist kein Fehler
                    } else if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        // Other error codes reject with a message, and each path also destroys the
                        // recognizer.
                        endListen(null, "Mikrofon nicht erlaubt");
                    } else if (code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                        || code == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
                        endListen(null, "Sprachpaket fehlt – in den Android-Einstellungen unter Spracherkennung die Sprache offline laden");
                    } else {
                        endListen(null, "Spracheingabe fehlgeschlagen (" + code + ")");
                    }
                }
            });
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang == null ? "de-DE" : lang);
            // Partial results feed partial, which is the fallback text on silence, stop, timeout
            // or pause.
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            try {
                rec.startListening(i);
            } catch (Exception e) {
                endListen(null, "Spracheingabe fehlgeschlagen");
            }
        });
    }

    private static String first(Bundle b) {
        if (b == null) return null;
        ArrayList<String> l = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Takes only the first hypothesis, trimmed; the result is null when the bundle, the list
        // or the entry is missing.
        return l == null || l.isEmpty() || l.get(0) == null ? null : l.get(0).trim();
    }

    private void endListen(String text, String err) {
        // listenCall is cleared first so the call is settled once; the recognizer is destroyed
        // even when no call is pending, and an error takes precedence over the text.
        PluginCall c = listenCall;
        listenCall = null;
        if (rec != null) {
            try { rec.cancel(); rec.destroy(); } catch (Exception ignored) {}
            rec = null;
        }
        if (c == null) return;
        if (err != null) { c.reject(err); return; }
        JSObject o = new JSObject();
        o.put("text", text == null ? "" : text);
        c.resolve(o);
    }

    @PluginMethod
    public void listenStop(PluginCall call) {
        main.post(() -> {
            if (rec != null && listenCall != null) {
                // stopListening asks the recognizer for a final onResults; if it throws, the call
                // is settled at once with the partial text.
                try { rec.stopListening(); } catch (Exception e) { endListen(partial, null); }
                // Kommt nach dem Stop nicht zügig ein Ergebnis, nimm
                // den bisher erkannten Teil.
                PluginCall stopped = listenCall;
                main.postDelayed(() -> {
                    // Compares against the call that was stopped, so a new listen started within
                    // the 2 seconds is not ended.
                    if (listenCall == stopped) endListen(partial, null);
                }, 2000);
            }
            // Resolves at once; the recognized text arrives through the listen call instead.
            call.resolve();
        });
    }

    // ----- Lebenszyklus -----

    @Override
    protected void handleOnPause() {
        // Going to the background ends listening and returns whatever was recognized so far.
        main.post(() -> { if (listenCall != null) endListen(partial, null); });
    }

    @Override
    protected void handleOnDestroy() {
        main.post(() -> {
            endListen(null, null);
            finish("stopped", null);
            if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {} }
            // Resetting to state 0 with an empty queue lets a later ensure build a fresh engine.
            tts = null; state = 0;
            waiting.clear();
        });
    }
}
