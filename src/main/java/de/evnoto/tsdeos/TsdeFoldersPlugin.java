/*
 * Registers TsdeFolders as a Capacitor plugin that declares no methods.
 */
package de.evnoto.tsdeos;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TsdeFolders")
public class TsdeFoldersPlugin extends Plugin {
}
