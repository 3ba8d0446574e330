/*
 * Exposes small native helpers to the web page: the system-bar color, immersive mode, a stored
 * crash record and a haptic tick. Window changes run on the UI thread through static MainActivity
 * helpers. Each call resolves right after the work is posted, before that work has run.
 */
package de.evnoto.tsdeos;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.HapticFeedbackConstants;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Rest-Natives, die Capacitor nicht liefert: Farben der System-Streifen,
// Vollbild, Crash-Bericht und Haptik.
@CapacitorPlugin(name = "TsdeUi")
public class TsdeUiPlugin extends Plugin {

    // Setzt die Farbe der System-Streifen; bg ist ein Farbstring.
    @PluginMethod
    public void bars(PluginCall call) {
        final String bg = call.getString("bg", "");
        // Boolean.TRUE.equals turns a missing or null value into false.
        final boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        final int color;
        // An empty or unparsable color rejects before any UI work, so leaving out bg always fails.
        try { color = Color.parseColor(bg); }
        catch (Exception e) { call.reject("Farbe?"); return; }
        getActivity().runOnUiThread(() ->
            MainActivity.setBars(getActivity(), color, light));
        call.resolve();
    }

    @PluginMethod
    public void immersive(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() ->
            MainActivity.setImmersive(getActivity(), on));
        call.resolve();
    }

    // Crash-Bericht aus den Prefs 'tsde-crash' lesen; clear=true räumt auf.
    @PluginMethod
    public void crash(PluginCall call) {
        SharedPreferences p =
            getContext().getSharedPreferences(MainActivity.CRASH_PREFS, Context.MODE_PRIVATE);
        if (Boolean.TRUE.equals(call.getBoolean("clear", false))) {
            // commit writes synchronously, so the preferences are empty before the call resolves.
            p.edit().clear().commit();
            call.resolve(); return;
        }
        JSObject r = new JSObject();
        long t = p.getLong("t", 0);
        // A missing or zero "t" means no record, and an empty object is resolved; "absturz" and 1
        // are used only when those keys are missing.
        if (t > 0) {
            r.put("t", t);
            r.put("why", p.getString("why", "absturz"));
            r.put("n", p.getInt("n", 1));
        }
        call.resolve(r);
    }

    // Ein kurzes Haptik-Zucken.
    @PluginMethod
    public void tick(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // FLAG_IGNORE_VIEW_SETTING lets the tick happen even when haptics are turned off
                // for the view; errors are swallowed, so the call resolves in any case.
                getBridge().getWebView().performHapticFeedback(
                    HapticFeedbackConstants.CLOCK_TICK,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                );
            } catch (Exception ignored) {}
        });
        call.resolve();
    }
}
