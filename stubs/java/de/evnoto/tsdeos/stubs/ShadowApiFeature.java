/*
 * Stand-in for a piece of the phone: a WebView that supports separate profiles (MULTI_PROFILE, which
 * androidx.webkit grants only to a multi-process WebView), which Robolectric's WebView does not.
 * androidx.webkit asks each feature whether the WebView supports it; this one answers yes for
 * MULTI_PROFILE and MULTI_PROCESS, so that WebViewFeature.isFeatureSupported,
 * ProfileStore.getInstance() and WebViewCompat.setProfile go on to the profile stand-ins
 * (ShadowProfileStore, ShadowWebViewCompat). Every other feature answers as before.
 */
package de.evnoto.tsdeos.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.ApiFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ApiFeature.class)
public class ShadowApiFeature {

  @RealObject private ApiFeature feature;

  @Implementation
  public boolean isSupportedByWebView() {
    String name = feature.getPublicFeatureName();
    return WebViewFeature.MULTI_PROFILE.equals(name) || WebViewFeature.MULTI_PROCESS.equals(name)
        || reflector(Real.class, feature).isSupportedByWebView();
  }

  @ForType(ApiFeature.class)
  interface Real {
    @Direct
    boolean isSupportedByWebView();
  }
}
