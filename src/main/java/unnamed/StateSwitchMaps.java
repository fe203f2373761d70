/*
 * Holds two arrays indexed by TunnelConnector.ConnectionState ordinal, each filled once in the
 * static initializer with case numbers counting up from 1. A state missing from a table keeps
 * Java's default 0 there, a value that no case number uses.
 */
package unnamed;

// Ordinal lookup tables for switches over TunnelConnector.ConnectionState.
public final class StateSwitchMaps {

    /**
     * Sized from values().length, so it has a slot for every state. It numbers 17 states, from
     * DISCONNECTED as 1 to PWD_REQUEST as 17.
     */
    public static final int[] $SwitchMap$unnamed$VpnConnection$ConnectionState = new int[TunnelConnector.ConnectionState.values().length];
    /**
     * Declared without an initializer and created in the static block below, after the first table
     * is filled.
     */
    public static final int[] $SwitchMap$unnamed$VpnConnection$ConnectionState$;

    static {
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.DISCONNECTED.ordinal()] = 1;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.DISCONNECTING.ordinal()] = 2;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.PAUSING.ordinal()] = 3;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.PAUSED.ordinal()] = 4;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING.ordinal()] = 5;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING_WAIT.ordinal()] = 6;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING_AUTH.ordinal()] = 7;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING_GET_CONFIG.ordinal()] = 8;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING_ASSIGN_IP.ordinal()] = 9;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING_ADD_ROUTES.ordinal()] = 10;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING_RESOLVE.ordinal()] = 11;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING_RESOLVE_DONE.ordinal()] = 12;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING_TCP_CONNECT.ordinal()] = 13;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTING_WAIT_TAP_EMULATOR.ordinal()] = 14;
        // SAVE_SERVER_CERT_REQUEST is 15 here but 3 in ConnectedSwitchMaps; the numbers belong to
        // their own table and cannot be swapped between tables.
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.SAVE_SERVER_CERT_REQUEST.ordinal()] = 15;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.CONNECTED.ordinal()] = 16;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[TunnelConnector.ConnectionState.PWD_REQUEST.ordinal()] = 17;
        // The second table covers only eight detailed connecting stages. CONNECTING itself and
        // CONNECTING_RESOLVE_DONE stay 0 here, unlike in the first table.
        $SwitchMap$unnamed$VpnConnection$ConnectionState$ = new int[TunnelConnector.ConnectionState.values().length];
        $SwitchMap$unnamed$VpnConnection$ConnectionState$[TunnelConnector.ConnectionState.CONNECTING_WAIT.ordinal()] = 1;
        $SwitchMap$unnamed$VpnConnection$ConnectionState$[TunnelConnector.ConnectionState.CONNECTING_AUTH.ordinal()] = 2;
        $SwitchMap$unnamed$VpnConnection$ConnectionState$[TunnelConnector.ConnectionState.CONNECTING_GET_CONFIG.ordinal()] = 3;
        $SwitchMap$unnamed$VpnConnection$ConnectionState$[TunnelConnector.ConnectionState.CONNECTING_ASSIGN_IP.ordinal()] = 4;
        $SwitchMap$unnamed$VpnConnection$ConnectionState$[TunnelConnector.ConnectionState.CONNECTING_ADD_ROUTES.ordinal()] = 5;
        $SwitchMap$unnamed$VpnConnection$ConnectionState$[TunnelConnector.ConnectionState.CONNECTING_RESOLVE.ordinal()] = 6;
        $SwitchMap$unnamed$VpnConnection$ConnectionState$[TunnelConnector.ConnectionState.CONNECTING_TCP_CONNECT.ordinal()] = 7;
        $SwitchMap$unnamed$VpnConnection$ConnectionState$[TunnelConnector.ConnectionState.CONNECTING_WAIT_TAP_EMULATOR.ordinal()] = 8;
    }

}
