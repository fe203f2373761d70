package unnamed;

// Ordinal lookup table for switches over VpnConnection.ConnectionState.
public final class ConnectedSwitchMaps {

    /**
     * Only four states get a label; every other state reads 0 and so reaches the default branch.
     */
    public static final int[] $SwitchMap$unnamed$VpnConnection$ConnectionState = new int[VpnConnection.ConnectionState.values().length];

    static {
        $SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.ConnectionState.CONNECTED.ordinal()] = 1;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.ConnectionState.PAUSED.ordinal()] = 2;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.ConnectionState.SAVE_SERVER_CERT_REQUEST.ordinal()] = 3;
        $SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.ConnectionState.PWD_REQUEST.ordinal()] = 4;
    }

}
