/*
 * Gives four connection states, CONNECTED, PAUSED, SAVE_SERVER_CERT_REQUEST and PWD_REQUEST, the
 * case numbers 1 to 4 by ordinal. Every other state keeps the array's default 0, which no case
 * number uses.
 */
package unnamed;

// Ordinal lookup table for switches over TunnelConnector.ConnectionState.
public final class ConnectedSwitchMaps {

    public static final int[] $SwitchMap$unnamed$VpnConnection$ConnectionState = new int[TunnelConnector.ConnectionState.values().length];

    static {
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTED.ordinal()] = 1;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.PAUSED.ordinal()] = 2;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.SAVE_SERVER_CERT_REQUEST.ordinal()] = 3;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.PWD_REQUEST.ordinal()] = 4;
    }

}
