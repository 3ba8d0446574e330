package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

  @Test
  public void textAndTwoFilesReachThePageAsOneShareEvent() throws Exception {
    // Die teilende App stellt zwei Dateien bereit.
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    // The expected item names are the last path segments of these URIs, such as urlaub.jpg.
    Uri a = Uri.parse("content://org.example.galerie/bilder/urlaub.jpg");
    Uri b = Uri.parse("content://org.example.galerie/texte/liste.txt");
    shadowOf(cr).registerInputStream(a, new ByteArrayInputStream(new byte[] {1, 2, 3}));
    shadowOf(cr).registerInputStream(b, new ByteArrayInputStream("Milch".getBytes(StandardCharsets.UTF_8)));
    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
        .putExtra(Intent.EXTRA_TEXT, "Schau mal").putExtra(Intent.EXTRA_SUBJECT, "Urlaub")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b)));

    Page page = Page.open(share);
    JSONObject e = page.call("TsdeShare", "addListener", new JSONObject().put("eventName", "share"))
        .getJSONObject("data");
    assertEquals("Schau mal", e.getString("text"));
    assertEquals("Urlaub", e.getString("subject"));
    // Both registered streams could be read, so none is counted as skipped.
    assertEquals(0, e.getInt("skipped"));
    JSONArray items = e.getJSONArray("items");
    assertEquals(2, items.length());
    assertEquals("urlaub.jpg", items.getJSONObject(0).getString("name"));
    // Size is the byte count of the registered stream: three bytes here.
    assertEquals(3, items.getJSONObject(0).getInt("size"));
    assertEquals("Milch", new String(Base64.decode(items.getJSONObject(1).getString("b64"), 0), StandardCharsets.UTF_8));
    // The test expects the activity's intent to carry ACTION_MAIN once the share is handed over,
    // though the activity was opened with ACTION_SEND_MULTIPLE.
    assertEquals(Intent.ACTION_MAIN, page.act().getIntent().getAction());
  }

  @Test
  public void privateFilesOfThisAppAreNotSharedWithThePage() throws Exception {
    // Eine fremde App zeigt mit file:// auf eine private Datei dieser App.
    File geheim = new File(RuntimeEnvironment.getApplication().getFilesDir(), "konten.txt");
    Files.write(geheim.toPath(), "Passwort".getBytes(StandardCharsets.UTF_8));
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(geheim));

    JSONObject e = Page.open(share).call("TsdeShare", "addListener", new JSONObject().put("eventName", "share"))
        .getJSONObject("data");
    assertEquals(0, e.getJSONArray("items").length());
    assertEquals(1, e.getInt("skipped"));
  }
}
