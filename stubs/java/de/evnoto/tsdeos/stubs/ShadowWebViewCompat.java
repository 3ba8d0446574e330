/*
 * Stand-in for a piece of the phone: what the WebView provider does for WebViewCompat. setProfile
 * ties the WebView to the profile of that name (ShadowProfileStore); from then on the WebView
 * stand-in (ShadowProfileWebView) loads its pages with that profile's cookies. The WebView runs its
 * renderer in a process of its own, as a WebView with profiles does.
 */
package de.evnoto.tsdeos.stubs;

import android.webkit.WebView;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {

  @Implementation
  protected static void setProfile(WebView webView, String profileName) {
    ShadowProfileWebView view = Shadow.extract(webView);
    view.use(ProfileStore.getInstance().getOrCreateProfile(profileName));
  }

  @Implementation
  protected static boolean isMultiProcessEnabled() {
    return true;
  }
}
