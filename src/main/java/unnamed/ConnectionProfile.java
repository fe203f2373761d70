/*
 * Stores one connection's settings on top of Options, where each property lives under a fixed
 * integer key. A key-backed getter returns null when its key is absent, and its setter removes the
 * key when given null, so null means unset. Apart from those keys, the profile holds an id and a
 * list of HttpHeader objects. The XmlPullParser constructor and writeTo mirror each other over a
 * connection element: the id goes in an attribute, Options reads and writes its own content, and
 * the headers sit under HttpCustomHeaders.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class ConnectionProfile extends Options {

    /**
     * A shared ConstructorTag instance; its constructor ignores the byte passed in.
     */
    public static final ConstructorTag TAG = new ConstructorTag((byte) 0);
    /**
     * The field is final, so setHeaders and addHeader change this list in place, and the read-only
     * view from getHeaders reflects those later changes.
     */
    public final ArrayList<HttpHeader> headers;
    /**
     * Set only in the constructors and never changed afterwards; it is the only input to equals
     * and hashCode. When read from XML it is null if the id attribute is missing, and hashCode
     * maps that case to 0.
     */
    private String profileId;

    public ConnectionProfile() {
        // A fresh random UUID gives every new profile its own identity, so two profiles with the
        // same settings still compare unequal.
        profileId = UUID.randomUUID().toString();
        headers = new ArrayList<>();
    }

    public ConnectionProfile(XmlPullParser input) throws Throwable {
        // The parser must be on a connection start tag, or require throws. Each direct child is
        // then handled in turn: HttpCustomHeaders is parsed here, and any other element goes to
        // Options.readFrom with the parser on its start tag. Text between elements is passed over,
        // because only START_TAG events are acted on.
        input.require(XmlPullParser.START_TAG, null, "connection");
        profileId = input.getAttributeValue(null, "id");
        headers = new ArrayList<>();
        while (input.next() != XmlPullParser.END_TAG) {
            if (input.getEventType() == XmlPullParser.START_TAG) {
                boolean v = false;
                String tag = input.getName();
                if (tag != null) {
                    if (tag.equals("HttpCustomHeaders")) {
                        v = true;
                    }
                }
                if (v) {
                    // Walks the children of HttpCustomHeaders up to its closing tag. Only header
                    // elements are kept; any other element is skipped whole.
                    while (input.next() != XmlPullParser.END_TAG) {
                        if (input.getEventType() == XmlPullParser.START_TAG) {
                            if (Intrinsics.areEqual(input.getName(), "header")) {
                                // The header text has the form writeTo produces with
                                // HttpHeader.toString, and the HttpHeader constructor parses it
                                // back.
                                String line = XmlParserUtils.readText(input);
                                // A header line that the HttpHeader constructor rejects with an
                                // exception is dropped, so one bad entry does not stop the rest of
                                // the profile from loading.
                                try {
                                    headers.add(new HttpHeader(line));
                                } catch (Exception ignored) {
                                }
                            } else XmlParserUtils.skipElement(input);
                        }
                    }
                } else super.readFrom(input);
            }
        }
    }

    public ConnectionProfile(ConnectionProfile source) {
        // Copies the Options data through super and copies the header list into a new list holding
        // the same HttpHeader objects. It draws a new id, so the copy never equals its source.
        super(source);
        profileId = UUID.randomUUID().toString();
        headers = new ArrayList<>(source.headers);
    }

    public final String getCustomHostname() {
        // Reads key 10420 only when it is present, so a missing key gives null rather than a
        // default. Each key-backed getter below follows this shape with its own key.
        if (contains(10420)) return getString(10420);
        return null;
    }

    public final void setCustomHostname(String value) {
        // Null removes key 10420 instead of storing a null, so contains turns false. Every
        // key-backed setter below works the same way.
        if (value == null) {
            remove(10420);
            return;
        }
        putString(10420, value);
    }

    public final String getHttpProxyServer() {
        // Key 10210; toString appends HTTP when this key is present.
        if (contains(10210)) return getString(10210);
        return null;
    }

    public final void setHttpProxyServer(String value) {
        if (value == null) {
            remove(10210);
            return;
        }
        putString(10210, value);
    }

    public final Integer getHttpProxyPort() {
        // Stored as an int under key 10220 and boxed on the way out. The SOCKS port, by contrast,
        // is kept as a string.
        if (contains(10220)) return getInt(10220);
        return null;
    }

    public final void setHttpProxyPort(Integer value) {
        if (value == null) {
            remove(10220);
            return;
        }
        putInt(10220, value.intValue());
    }

    public final Boolean getHttpProxyAuth() {
        if (contains(10230)) return getBoolean(10230);
        return null;
    }

    public final void setHttpProxyAuth(Boolean value) {
        if (value == null) {
            remove(10230);
            return;
        }
        putBoolean(10230, value.booleanValue());
    }

    public final String getHttpProxyUsername() {
        // Key 10240 is separate from key 10180 behind getHttpProxyUser, so the two user names are
        // set and read independently.
        if (contains(10240)) return getString(10240);
        return null;
    }

    public final void setHttpProxyUsername(String value) {
        if (value == null) {
            remove(10240);
            return;
        }
        putString(10240, value);
    }

    public final String getHttpProxyPassword() {
        if (contains(10250)) return getString(10250);
        return null;
    }

    public final void setHttpProxyPassword(String value) {
        if (value == null) {
            remove(10250);
            return;
        }
        putString(10250, value);
    }

    public final String getSocksProxyHost() {
        if (contains(10260)) return getString(10260);
        return null;
    }

    public final void setSocksProxyHost(String value) {
        if (value == null) {
            remove(10260);
            return;
        }
        putString(10260, value);
    }

    public final String getSocksProxyPort() {
        // Kept as a string under key 10270, so no numeric check happens on this path.
        if (contains(10270)) return getString(10270);
        return null;
    }

    public final void setSocksProxyPort(String value) {
        if (value == null) {
            remove(10270);
            return;
        }
        putString(10270, value);
    }

    public final String getSocksProxyServer() {
        // Key 10280; toString appends SOCKS when this key is present. Key 10260 from
        // getSocksProxyHost does not affect toString.
        if (contains(10280)) return getString(10280);
        return null;
    }

    public final void setSocksProxyServer(String value) {
        if (value == null) {
            remove(10280);
            return;
        }
        putString(10280, value);
    }

    public final Integer getSocksProxyTimeout() {
        if (contains(10290)) return getInt(10290);
        return null;
    }

    public final void setSocksProxyTimeout(Integer value) {
        if (value == null) {
            remove(10290);
            return;
        }
        putInt(10290, value.intValue());
    }

    public final Boolean getUseSocksAuth() {
        if (contains(10300)) return getBoolean(10300);
        return null;
    }

    public final void setUseSocksAuth(Boolean value) {
        if (value == null) {
            remove(10300);
            return;
        }
        putBoolean(10300, value.booleanValue());
    }

    public final String getSocksProxyUser() {
        if (contains(10310)) return getString(10310);
        return null;
    }

    public final void setSocksProxyUser(String value) {
        if (value == null) {
            remove(10310);
            return;
        }
        putString(10310, value);
    }

    public final String getSocksProxyPassword() {
        if (contains(10320)) return getString(10320);
        return null;
    }

    public final void setSocksProxyPassword(String value) {
        if (value == null) {
            remove(10320);
            return;
        }
        putString(10320, value);
    }

    public final String getSocksTunnelHost() {
        if (contains(10370)) return getString(10370);
        return null;
    }

    public final void setSocksTunnelHost(String value) {
        if (value == null) {
            remove(10370);
            return;
        }
        putString(10370, value);
    }

    public final Boolean getSocksTunnelFlag() {
        if (contains(10380)) return getBoolean(10380);
        return null;
    }

    public final void setSocksTunnelFlag(Boolean value) {
        if (value == null) {
            remove(10380);
            return;
        }
        putBoolean(10380, value.booleanValue());
    }

    public final List<HttpHeader> getHeaders() {
        // Returns an unmodifiable view, so callers must use setHeaders or addHeader to change the
        // list.
        return Collections.unmodifiableList(headers);
    }

    /**
     * Supplies the leading text of toString.
     */
    public abstract String getDisplayName();

    public final void setPersistTun(Boolean value) {
        // Key 10440 is distinct from key 10460 behind setPersistTunnel, so setting one leaves the
        // other untouched.
        if (value == null) {
            remove(10440);
            return;
        }
        putBoolean(10440, value.booleanValue());
    }

    public final Boolean getPersistTun() {
        if (contains(10440)) return getBoolean(10440);
        return null;
    }

    public final void setConnectTimeout(Integer value) {
        if (value == null) {
            remove(10030);
            return;
        }
        putInt(10030, value.intValue());
    }

    public final Integer getConnectTimeout() {
        if (contains(10030)) return getInt(10030);
        return null;
    }

    public void setServerAddress(String value) {
        // Not final, unlike most setters here, so a subclass may override how the server address
        // under key 10010 is stored.
        if (value == null) {
            remove(10010);
            return;
        }
        putString(10010, value);
    }

    public final void setHeaders(List<HttpHeader> headers) {
        // Clears the list first and then copies every element in, replacing the whole list in one
        // call. The argument must not be this profile's own getHeaders view: the clear would empty
        // that view before addAll reads it.
        this.headers.clear();
        this.headers.addAll(headers);
    }

    @Override
    public final void writeTo(XmlSerializer serializer) throws IOException {
        // Writes the layout the XmlPullParser constructor reads: the id attribute, then the
        // Options content from super, then HttpCustomHeaders. HttpCustomHeaders is written even
        // when the list is empty.
        serializer.startTag(null, "connection");
        serializer.attribute(null, "id", profileId);
        super.writeTo(serializer);
        serializer.startTag(null, "HttpCustomHeaders");
        for (HttpHeader header : headers) {
            serializer.startTag(null, "header");
            // Each header is written as its toString text, the form the parsing constructor passes
            // back to HttpHeader.
            serializer.text(header.toString());
            serializer.endTag(null, "header");
        }
        serializer.endTag(null, "HttpCustomHeaders");
        serializer.endTag(null, "connection");
    }

    public final void addHeader(HttpHeader header) {
        // Appends without a duplicate check, so the same header added twice is also written twice.
        headers.add(header);
    }

    /**
     * Each subclass provides its own copy; a copy built through the copy constructor gets a fresh
     * id.
     */
    public abstract ConnectionProfile copy();

    public final void setUseUdp(Boolean value) {
        if (value == null) {
            remove(10080);
            return;
        }
        putBoolean(10080, value.booleanValue());
    }

    public final Boolean getUseUdp() {
        if (contains(10080)) return getBoolean(10080);
        return null;
    }

    public final void setReconnectDelay(Integer value) {
        if (value == null) {
            remove(10040);
            return;
        }
        putInt(10040, value.intValue());
    }

    public final Integer getReconnectDelay() {
        if (contains(10040)) return getInt(10040);
        return null;
    }

    public final void setCaCertificate(String value) {
        if (value == null) {
            remove(10430);
            return;
        }
        putString(10430, value);
    }

    public final String getCaCertificate() {
        if (contains(10430)) return getString(10430);
        return null;
    }

    public String getServerAddress() {
        // Not final, so a subclass may change how key 10010 is read.
        if (contains(10010)) return getString(10010);
        return null;
    }

    public final void setUseCompression(Boolean value) {
        if (value == null) {
            remove(10150);
            return;
        }
        putBoolean(10150, value.booleanValue());
    }

    public final Boolean getUseCompression() {
        if (contains(10150)) return getBoolean(10150);
        return null;
    }

    public final void setPingInterval(Integer value) {
        if (value == null) {
            remove(10050);
            return;
        }
        putInt(10050, value.intValue());
    }

    public final Integer getPingInterval() {
        if (contains(10050)) return getInt(10050);
        return null;
    }

    public final void setServerPort(String value) {
        // The server port is kept as a string under key 10020, while the local and remote ports
        // use ints.
        if (value == null) {
            remove(10020);
            return;
        }
        putString(10020, value);
    }

    public final String getServerPort() {
        if (contains(10020)) return getString(10020);
        return null;
    }

    public final void setPingTimeout(Integer value) {
        if (value == null) {
            remove(10060);
            return;
        }
        putInt(10060, value.intValue());
    }

    public final void setLocalAddress(String value) {
        if (value == null) {
            remove(10090);
            return;
        }
        putString(10090, value);
    }

    public final String getLocalAddress() {
        if (contains(10090)) return getString(10090);
        return null;
    }

    public final void setLocalPort(Integer value) {
        if (value == null) {
            remove(10100);
            return;
        }
        putInt(10100, value.intValue());
    }

    public final Integer getLocalPort() {
        if (contains(10100)) return getInt(10100);
        return null;
    }

    public final void setHttpProxyUser(String value) {
        // Key 10180 is separate from key 10240, which setHttpProxyUsername uses.
        if (value == null) {
            remove(10180);
            return;
        }
        putString(10180, value);
    }

    public final void setRemotePort(Integer value) {
        if (value == null) {
            remove(10110);
            return;
        }
        putInt(10110, value.intValue());
    }

    public final Integer getRemotePort() {
        if (contains(10110)) return getInt(10110);
        return null;
    }

    public final void setIpv6Address(String value) {
        if (value == null) {
            remove(10390);
            return;
        }
        putString(10390, value);
    }

    public final String getIpv6Address() {
        if (contains(10390)) return getString(10390);
        return null;
    }

    public final void setSendBufferSize(Integer value) {
        if (value == null) {
            remove(10120);
            return;
        }
        putInt(10120, value.intValue());
    }

    public final Integer getSendBufferSize() {
        if (contains(10120)) return getInt(10120);
        return null;
    }

    public final void setIpv6Gateway(String value) {
        if (value == null) {
            remove(10400);
            return;
        }
        putString(10400, value);
    }

    public final String getIpv6Gateway() {
        if (contains(10400)) return getString(10400);
        return null;
    }

    public final void setReceiveBufferSize(Integer value) {
        if (value == null) {
            remove(10130);
            return;
        }
        putInt(10130, value.intValue());
    }

    public final Integer getReceiveBufferSize() {
        if (contains(10130)) return getInt(10130);
        return null;
    }

    public final void setIpv6Netmask(String value) {
        if (value == null) {
            remove(10410);
            return;
        }
        putString(10410, value);
    }

    public final String getIpv6Netmask() {
        if (contains(10410)) return getString(10410);
        return null;
    }

    public final void setMtuSize(Integer value) {
        if (value == null) {
            remove(10140);
            return;
        }
        putInt(10140, value.intValue());
    }

    public final Integer getMtuSize() {
        if (contains(10140)) return getInt(10140);
        return null;
    }

    public final Integer getPingTimeout() {
        if (contains(10060)) return getInt(10060);
        return null;
    }

    public final void setCompressionLevel(Integer value) {
        if (value == null) {
            remove(10160);
            return;
        }
        putInt(10160, value.intValue());
    }

    public final Integer getCompressionLevel() {
        if (contains(10160)) return getInt(10160);
        return null;
    }

    public final String getHttpProxyHost() {
        // Key 10170 is separate from key 10210 behind getHttpProxyServer, and only 10210 adds HTTP
        // to toString.
        if (contains(10170)) return getString(10170);
        return null;
    }

    public final void setHttpProxyHost(String value) {
        if (value == null) {
            remove(10170);
            return;
        }
        putString(10170, value);
    }

    public final String getHttpProxyUser() {
        if (contains(10180)) return getString(10180);
        return null;
    }

    public final Integer getMssFix() {
        if (contains(10070)) return getInt(10070);
        return null;
    }

    /**
     * Two profiles are equal when their ids match; hashCode follows the id too.
     */
    @Override
    public boolean equals(Object other) {
        // Any two ConnectionProfile instances, of whatever subclass, are compared by id alone; any
        // other object falls back to super.equals.
        if (other instanceof ConnectionProfile)
            return Intrinsics.areEqual(profileId, ((ConnectionProfile) other).profileId);
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return profileId != null ? profileId.hashCode() : 0;
    }

    public final void setMssFix(Integer value) {
        if (value == null) {
            remove(10070);
            return;
        }
        putInt(10070, value.intValue());
    }

    @Override
    public String toString() {
        // Example: a display name Office with keys 10210 and 10280 both present gives Office HTTP
        // SOCKS; with neither key present it stays Office.
        String name = getDisplayName();
        if (contains(10210)) name = name + " HTTP";
        if (contains(10280)) name = name + " SOCKS";
        return name;
    }

    /**
     * Set by the OpenVPN connection editor (ConnectionEditFragment): tun-mtu, persist flag, keepalive,
     * HTTP proxy auth type and tls-auth text.
     */
    public final Integer getTunMtu() {
        if (contains(10450)) return getInt(10450);
        return null;
    }

    /**
     * Key 10450 is separate from key 10140 behind setMtuSize, so the two MTU values are stored
     * independently.
     */
    public final void setTunMtu(Integer value) {
        if (value == null) {
            remove(10450);
            return;
        }
        putInt(10450, value.intValue());
    }

    public final Boolean getPersistTunnel() {
        if (contains(10460)) return getBoolean(10460);
        return null;
    }

    public final void setPersistTunnel(Boolean value) {
        if (value == null) {
            remove(10460);
            return;
        }
        putBoolean(10460, value.booleanValue());
    }

    public final Integer getKeepaliveInterval() {
        if (contains(10470)) return getInt(10470);
        return null;
    }

    public final void setKeepaliveInterval(Integer value) {
        if (value == null) {
            remove(10470);
            return;
        }
        putInt(10470, value.intValue());
    }

    public final Integer getKeepaliveTimeout() {
        if (contains(10480)) return getInt(10480);
        return null;
    }

    public final void setKeepaliveTimeout(Integer value) {
        if (value == null) {
            remove(10480);
            return;
        }
        putInt(10480, value.intValue());
    }

    public final String getHttpProxyAuthType() {
        if (contains(10490)) return getString(10490);
        return null;
    }

    public final void setHttpProxyAuthType(String value) {
        if (value == null) {
            remove(10490);
            return;
        }
        putString(10490, value);
    }

    public final String getTlsAuth() {
        if (contains(10500)) return getString(10500);
        return null;
    }

    public final void setTlsAuth(String value) {
        if (value == null) {
            remove(10500);
            return;
        }
        putString(10500, value);
    }

    /**
     * Only the byte constructor is public, and it ignores its argument, so each instance, TAG
     * included, carries no data.
     */
    public static final class ConstructorTag {
        private ConstructorTag() {
        }

        public ConstructorTag(byte marker) {
            this();
        }
    }
}
