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

    /** The protocol word of the "remote" line (option 10300, as the connection editor stores it); udp when unset. */
    public String getProtocol() {
        String protocol = getString(10300);
        return protocol.isEmpty() ? "udp" : protocol;
    }

    @Override
    public String getDisplayName() {
        String address = getServerAddress();
        String port = getServerPort();
        // Fields are joined with single spaces. A null port shows as 1194 and a null address as an
        // empty field, so an entry with neither and no protocol reads " 1194 udp".
        return (address == null ? "" : address) + " " + (port == null ? "1194" : port) + " " + getProtocol();
    }

    @Override
    public ConnectionProfile copy() {
        return new OpenVpnConnection(this);
    }
}
