package unnamed;

/**
 * Connection states of a tunnel, shared by the engine's sandbox, the VPN service and the screens
 * (the ordinal travels over the service's socket and in its broadcasts).
 */
public final class TunnelConnector {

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
}
