/*
 * Stand-in for a piece of the phone: the WebView provider's ServiceWorkerController, which
 * Robolectric does not have. Capacitor's Bridge asks for it while it comes up; this one keeps the
 * client it is given unused, since no service worker runs here.
 */
package de.evnoto.tsdeos.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  private static ServiceWorkerController instance;

  @Implementation
  protected static synchronized ServiceWorkerController getInstance() {
    if (instance == null) {
      instance = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient c) {
        }
      };
    }
    return instance;
  }
}
