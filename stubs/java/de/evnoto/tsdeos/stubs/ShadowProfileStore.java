/*
 * Stand-in for a piece of the phone: the WebView provider's store of profiles (androidx.webkit
 * ProfileStore), which Robolectric does not have. Profiles are kept by name; each has its own
 * cookies, kept by the JDK's java.net.CookieManager (domains, paths, expiry and Secure as a browser
 * keeps them), and a WebStorage. The WebView stand-in keeps no web storage beyond a page, so a
 * profile's WebStorage has none to delete. Profiles live in the app's data, so each test's app
 * starts without any.
 */
package de.evnoto.tsdeos.stubs;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.internal.ProfileStoreImpl;

import java.net.CookiePolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProfileStoreImpl.class)
public class ShadowProfileStore {

  private static final Map<String, Profile> PROFILES = new ConcurrentHashMap<>();
  private static Application app;
  private static final ProfileStore STORE = new ProfileStore() {
    @Override
    public Profile getOrCreateProfile(String name) {
      return PROFILES.computeIfAbsent(name, StandInProfile::new);
    }

    @Override
    public Profile getProfile(String name) {
      return PROFILES.get(name);
    }

    @Override
    public List<String> getAllProfileNames() {
      return new ArrayList<>(PROFILES.keySet());
    }

    @Override
    public boolean deleteProfile(String name) {
      return PROFILES.remove(name) != null;
    }
  };

  @Implementation
  protected static synchronized ProfileStore getInstance() {
    // Profiles are kept in the app's data: a new app (each test's) starts without any.
    if (app != RuntimeEnvironment.getApplication()) {
      app = RuntimeEnvironment.getApplication();
      PROFILES.clear();
    }
    return STORE;
  }

  private static final class StandInProfile implements Profile {
    private final String name;
    private final CookieManager cookies = new Cookies();
    private final WebStorage storage = new WebStorage();

    StandInProfile(String name) {
      this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public CookieManager getCookieManager() { return cookies; }
    @Override public WebStorage getWebStorage() { return storage; }
    @Override public GeolocationPermissions getGeolocationPermissions() { return null; }
    @Override public ServiceWorkerController getServiceWorkerController() { return null; }
  }

  /** A profile's cookies, as the WebView's CookieManager gives them: Set-Cookie in, Cookie out. */
  private static final class Cookies extends CookieManager {
    private final java.net.CookieManager jar = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private boolean accept = true;

    @Override
    public void setCookie(String url, String value) {
      try {
        if (accept) jar.put(URI.create(url), Collections.singletonMap("Set-Cookie", Collections.singletonList(value)));
      } catch (Exception ignored) {
        // a cookie that can't be read is dropped, as a browser does
      }
    }

    @Override
    public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
      setCookie(url, value);
      if (callback != null) callback.onReceiveValue(accept);
    }

    @Override
    public String getCookie(String url) {
      try {
        List<String> c = jar.get(URI.create(url), Collections.emptyMap()).get("Cookie");
        return c == null || c.isEmpty() ? null : String.join("; ", c);
      } catch (Exception e) {
        return null;
      }
    }

    @Override public String getCookie(String url, boolean privateBrowsing) { return getCookie(url); }
    @Override public void setAcceptCookie(boolean accept) { this.accept = accept; }
    @Override public boolean acceptCookie() { return accept; }
    @Override public void setAcceptThirdPartyCookies(WebView webview, boolean accept) {}
    @Override public boolean acceptThirdPartyCookies(WebView webview) { return false; }
    @Override public void removeSessionCookie() {}
    @Override public void removeSessionCookies(ValueCallback<Boolean> callback) {}
    @Override public void removeAllCookie() { jar.getCookieStore().removeAll(); }
    @Override public boolean hasCookies() { return !jar.getCookieStore().getCookies().isEmpty(); }
    @Override public boolean hasCookies(boolean privateBrowsing) { return hasCookies(); }
    @Override public void removeExpiredCookie() {}
    @Override public void flush() {}
    @Override protected boolean allowFileSchemeCookiesImpl() { return false; }
    @Override protected void setAcceptFileSchemeCookiesImpl(boolean accept) {}

    @Override
    public void removeAllCookies(ValueCallback<Boolean> callback) {
      boolean had = hasCookies();
      removeAllCookie();
      if (callback != null) callback.onReceiveValue(had);
    }
  }
}
