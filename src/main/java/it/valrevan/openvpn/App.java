/*
 * Declares the application class, which adds nothing to VpnApplication.
 */
package it.valrevan.openvpn;

import unnamed.VpnApplication;

public final class App extends VpnApplication {
}
