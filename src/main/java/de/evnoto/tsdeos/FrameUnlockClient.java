package de.evnoto.tsdeos;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * WebViewClient der Seite: Seiten in den Rahmen der Seite laden dort. Der Hauptrahmen bleibt
 * ganz bei Capacitor (lokaler Server, Plugins, fremde Links nach aussen).
 */
public class FrameUnlockClient extends BridgeWebViewClient {

  public FrameUnlockClient(Bridge bridge) {
    super(bridge);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Capacitor reicht jede fremde Adresse per launchIntent nach aussen und liesse den Rahmen
    // leer; im Rahmen geht die Navigation deshalb einfach weiter.
    if (!request.isForMainFrame()) return false;
    return super.shouldOverrideUrlLoading(view, request);
  }
}
