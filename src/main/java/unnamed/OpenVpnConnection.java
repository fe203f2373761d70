package unnamed;

import org.xmlpull.v1.XmlPullParser;

/**
 * One OpenVPN server entry of a profile: the "remote" with its protocol, port, timeouts and proxy.
 */
public final class OpenVpnConnection extends ConnectionProfile {

    public OpenVpnConnection() {
        super();
    }

    public OpenVpnConnection(XmlPullParser input) throws Throwable {
        super(input);
    }

    public OpenVpnConnection(OpenVpnConnection source) {
        super(source);
    }

    /** The protocol word of the "remote" line: udp unless the entry says TCP. */
    public String getProtocol() {
        return Boolean.FALSE.equals(getUseUdp()) ? "tcp-client" : "udp";
    }

    @Override
    public String getDisplayName() {
        String address = getServerAddress();
        String port = getServerPort();
        return (address == null ? "" : address) + (port == null ? "" : ":" + port)
                + (Boolean.FALSE.equals(getUseUdp()) ? " (TCP)" : " (UDP)");
    }

    @Override
    public ConnectionProfile copy() {
        return new OpenVpnConnection(this);
    }
}
