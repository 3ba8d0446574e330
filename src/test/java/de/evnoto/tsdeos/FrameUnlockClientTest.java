/*
 * Checks that an outside address loads inside a frame of the opened page, while the same address
 * in the main frame is handed to another app. The second argument of Start.get selects whether the
 * request is for the main frame.
 */
package de.evnoto.tsdeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import de.evnoto.tsdeos.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameUnlockClientTest {

  @Test
  public void aFrameLoadsOutsidePagesWhereTheMainFrameHandsThemOut() {
    Page page = Page.open();
    Application app = RuntimeEnvironment.getApplication();
    WebViewClient client = shadowOf(page.web()).getWebViewClient();
    String outside = "https://example.org/karte";

    // A frame request is not overridden and starts no activity, so the frame navigates on its own.
    assertFalse(client.shouldOverrideUrlLoading(page.web(), Start.get(outside, false)));
    assertNull(shadowOf(app).getNextStartedActivity());

    // In the main frame the request is overridden and leaves as a VIEW intent carrying the same
    // address.
    assertTrue(client.shouldOverrideUrlLoading(page.web(), Start.get(outside, true)));
    Intent out = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals(outside, out.getDataString());
  }
}
