package de.evnoto.tsdeos;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/** ChromeClient der Seite: Dateiauswahl, Berechtigungen und Dialoge wie bei Capacitor. */
public class TsdeChromeClient extends BridgeWebChromeClient {

  public TsdeChromeClient(Bridge bridge) {
    super(bridge);
  }
}
