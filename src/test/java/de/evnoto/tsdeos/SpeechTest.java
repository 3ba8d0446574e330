/*
 * Robolectric tests for the TsdeSpeech plugin's speak, info and listen calls, driven through the
 * shadows of TextToSpeech and SpeechRecognizer. Voices are seeded with ShadowTextToSpeech.addVoice
 * before the page opens. Speak and listen are posted, and their answers are read only after the
 * test has played the engine's or recognizer's part by hand. engineReady and listening wait until
 * the plugin has made a new engine or started a new recognizer, so the callbacks go to the object
 * the plugin is using.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

  private static final JSONObject DE = json("{\"lang\":\"de-DE\"}");

  /**
   * Turns the checked JSONException into an AssertionError, so a static field can be set from it.
   */
  private static JSONObject json(String s) {
    try {
      return new JSONObject(s);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Die Sprach-Engine des Telefons meldet sich bereit. */
  private static TextToSpeech engineReady(Page page) throws Exception {
    page.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Reports a successful start to the listener the plugin registered; the speak posted earlier
    // is expected to wait until then.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return tts;
  }

  @Test
  public void speakUsesOnlyAnInstalledVoice() throws Exception {
    // The fifth argument marks the voice as needing a network connection, so no installed German
    // voice exists and speak must fail.
    ShadowTextToSpeech.addVoice(new Voice("de-netz", Locale.GERMANY, Voice.QUALITY_VERY_HIGH,
        Voice.LATENCY_NORMAL, true, null));
    Page page = Page.open();
    // Two spaces count as no text, and the call is rejected at once.
    assertEquals("Kein Text", page.error("TsdeSpeech", "speak", json("{\"text\":\"  \"}")));
    String id = page.post("TsdeSpeech", "speak", json("{\"text\":\"Guten Morgen\"}"));
    engineReady(page);
    assertTrue(page.answer(id).getJSONObject("error").getString("message").startsWith("Keine deutsche Stimme"));
  }

  @Test
  public void aSecondSpeakStopsTheFirstAndInfoNamesTheVoice() throws Exception {
    // Unlike de-netz, this voice needs no network, which info later reports as local.
    ShadowTextToSpeech.addVoice(new Voice("de-lokal", Locale.GERMANY, Voice.QUALITY_NORMAL,
        Voice.LATENCY_NORMAL, false, null));
    Page page = Page.open();
    String first = page.post("TsdeSpeech", "speak", json("{\"text\":\"Erster Satz\"}"));
    TextToSpeech tts = engineReady(page);
    page.until(() -> "Erster Satz".equals(shadowOf(tts).getLastSpokenText()));
    // Robolectric's engine would finish at once; here the test reports the engine's progress.
    UtteranceProgressListener progress = shadowOf(tts).getUtteranceProgressListener();
    tts.setOnUtteranceProgressListener(null);
    String second = page.post("TsdeSpeech", "speak", json("{\"text\":\"Zweiter Satz\"}"));
    // A new speak ends the first one rather than queueing behind it: the first answer is data with
    // stopped set to true.
    assertTrue(page.answer(first).getJSONObject("data").getBoolean("stopped"));
    page.until(() -> "Zweiter Satz".equals(shadowOf(tts).getLastSpokenText()));
    // Finishes the second text by hand; the id must match the one the plugin gave that utterance.
    progress.onDone("tsde-2-0");
    assertTrue(page.answer(second).getJSONObject("data").getBoolean("done"));

    JSONObject info = page.ok("TsdeSpeech", "info", DE);
    assertTrue(info.getBoolean("available"));
    assertEquals("de-lokal", info.getString("voice"));
    assertTrue(info.getBoolean("local"));
  }

  /**
   * Builds recognizer results in the shape SpeechRecognizer delivers them, with one candidate in
   * the list under RESULTS_RECOGNITION.
   */
  private static Bundle heard(String text) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
    return b;
  }

  /** Wartet auf einen neuen Erkenner und seinen Start. */
  private static ShadowSpeechRecognizer listening(Page page) throws Exception {
    // Remembering the old recognizer makes the wait end only for a newly created one, and only
    // after it has been given an intent to start listening.
    SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    page.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before
        && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test
  public void listenGivesTheTextTheStoppedPartAndNothingOnSilence() throws Exception {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    Page page = Page.open();
    shadowOf(page.act().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

    String id = page.post("TsdeSpeech", "listen", DE);
    ShadowSpeechRecognizer rec = listening(page);
    rec.triggerOnPartialResults(heard("Einkauf"));
    rec.triggerOnResults(heard("Einkaufsliste "));
    // The final result wins over the partial one, and its trailing space is trimmed.
    assertEquals("Einkaufsliste", page.answer(id).getJSONObject("data").getString("text"));

    id = page.post("TsdeSpeech", "listen", DE);
    rec = listening(page);
    rec.triggerOnPartialResults(heard("Milch und"));
    page.ok("TsdeSpeech", "listenStop", null);
    // Moves the main looper two seconds on, so that any work the stop scheduled for later has run
    // before the answer is read; the answer then holds the last partial text.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("Milch und", page.answer(id).getJSONObject("data").getString("text"));

    id = page.post("TsdeSpeech", "listen", DE);
    // A speech timeout, that is silence, gives a successful answer with empty text rather than an
    // error.
    listening(page).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
    assertEquals("", page.answer(id).getJSONObject("data").getString("text"));
  }

  @Test
  public void listenWithoutTheMicrophoneIsRejected() throws Exception {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    Page page = Page.open();
    String id = page.post("TsdeSpeech", "listen", DE);
    // No permission was granted in this test, so the plugin must ask for RECORD_AUDIO; the test
    // waits for that request.
    page.until(() -> shadowOf(page.act()).getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest asked = shadowOf(page.act()).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
    // Answers the request as the system would, with the same request code, denying it.
    page.act().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Mikrofon nicht erlaubt", page.answer(id).getJSONObject("error").getString("message"));
  }
}
