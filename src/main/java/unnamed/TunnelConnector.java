package unnamed;

import android.content.Context;

import it.valrevan.openvpn.R;

/**
 * Connection states of a tunnel, shared by the engine's sandbox, the VPN service and the screens
 * (the ordinal travels over the service's socket and in its broadcasts).
 */
public final class TunnelConnector {

    /**
     * Add new constants only at the end. The ordinal is sent between processes, so reordering
     * changes values that both sides must agree on.
     */
    public enum ConnectionState {
        DISCONNECTED,
        DISCONNECTING,
        PAUSING,
        PAUSED,
        CONNECTING,
        CONNECTING_WAIT,
        CONNECTING_AUTH,
        CONNECTING_GET_CONFIG,
        CONNECTING_ASSIGN_IP,
        CONNECTING_ADD_ROUTES,
        CONNECTING_RESOLVE,
        CONNECTING_RESOLVE_DONE,
        CONNECTING_TCP_CONNECT,
        CONNECTING_WAIT_TAP_EMULATOR,
        SAVE_SERVER_CERT_REQUEST,
        CONNECTED,
        PWD_REQUEST
    }

    public static final ConnectionStateText stateText = new ConnectionStateText();

    /** The text a screen shows for a connection state. */
    public static final class ConnectionStateText {

        /**
         * One string per state, in the declaration order of ConnectionState. A state added there
         * needs an entry here at the same place.
         */
        private static final int[] TEXTS = {
            R.string.state_disconnected, R.string.state_disconnecting, R.string.state_pausing,
            R.string.state_paused, R.string.state_connecting, R.string.state_connecting_wait,
            R.string.state_connecting_auth, R.string.state_connecting_get_config,
            R.string.state_connecting_assign_ip, R.string.state_connecting_add_routes,
            R.string.state_connecting_resolve, R.string.state_connecting_resolve_done,
            R.string.state_connecting_tcp_connect, R.string.state_connecting_wait_tap_emulator,
            R.string.state_save_server_cert_request, R.string.state_connected, R.string.state_pwd_request
        };

        /**
         * Example: a case label of 3 selects TEXTS[2], state_pausing.
         */
        public static String getText(Context context, ConnectionState state) {
            // The table's case labels run from 1 in the order of TEXTS.
            return context.getString(TEXTS[StateSwitchMaps.$SwitchMap$unnamed$VpnConnection$ConnectionState[state.ordinal()] - 1]);
        }
    }
}
