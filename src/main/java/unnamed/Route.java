/*
 * Holds one route: destination text, prefix length, metric, gateway and an exclude flag. It is
 * read from and written to a route XML element and is Serializable. Sorting puts longer prefixes
 * first. normalizeDestination masks the host bits out of the destination, and RouteUtils converts
 * between netmask text and prefix length.
 */
package unnamed;

import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class Route implements Serializable, Comparable {

    /**
     * An instance of RouteUtils, whose helper methods are static.
     */
    public static final RouteUtils Companion = new RouteUtils((byte) 0);
    /**
     * The destination and gateway strings start empty, so a route built with no arguments writes
     * text instead of null and its toString leaves out the via part.
     */
    public String destination = "";
    public int prefixBits = 0;
    public int metric = 0;
    public String gateway = "";
    public boolean exclude = false;
    /**
     * defaultRoute is not read or written by the XML methods, so it keeps false after a parse.
     */
    public boolean defaultRoute = false;

    public Route() {
    }

    public Route(XmlPullParser input) throws IOException, XmlPullParserException {
        // Reads the destination, exclude, metric, gateway and bits children. Any child that is
        // missing leaves its field at the default. Integer.valueOf throws NumberFormatException on
        // non-numeric metric or bits text, which ends the parse.
        input.require(XmlPullParser.START_TAG, null, "route");

        while (input.next() != XmlPullParser.END_TAG) {
            if (input.getEventType() == XmlPullParser.START_TAG) {
                String str = input.getName();
                if (str != null) {
                    switch (str) {
                        case "destination":
                            destination = XmlParserUtils.readText(input);
                            continue;
                        case "exclude":
                            exclude = Boolean.parseBoolean(XmlParserUtils.readText(input));
                            continue;
                        case "metric":
                            metric = Integer.valueOf(XmlParserUtils.readText(input));
                            continue;
                        case "gateway":
                            gateway = XmlParserUtils.readText(input);
                            continue;
                        case "bits":
                            prefixBits = Integer.valueOf(XmlParserUtils.readText(input));
                            continue;
                        default:
                            break;
                    }
                }
                // Reached for unknown tags and for a null name; the continue statements above
                // bypass it for tags that were already read.
                XmlParserUtils.skipElement(input);
            }
        }
    }

    public final String getDestination() {
        return destination;
    }

    public final void setDestination(String destination) {
        this.destination = destination;
    }

    public final void setPrefixBits(int prefixBits) {
        this.prefixBits = prefixBits;
    }

    public final void writeXml(XmlSerializer output) throws IOException {
        // Writes every field except defaultRoute, each as its own child element.
        output.startTag(null, "route");
        output.startTag(null, "destination");
        output.text(destination);
        output.endTag(null, "destination");
        output.startTag(null, "bits");
        output.text(Integer.toString(prefixBits));
        output.endTag(null, "bits");
        output.startTag(null, "metric");
        output.text(Integer.toString(metric));
        output.endTag(null, "metric");
        output.startTag(null, "gateway");
        output.text(gateway);
        output.endTag(null, "gateway");
        output.startTag(null, "exclude");
        output.text(Boolean.toString(exclude));
        output.endTag(null, "exclude");
        output.endTag(null, "route");
    }

    public final boolean isDefaultRoute() {
        return defaultRoute;
    }

    public final String getGateway() {
        return gateway;
    }

    public final void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public final void setMetric(int metric) {
        this.metric = metric;
    }

    public final void markExcluded() {
        exclude = true;
    }

    @Override
    public final int compareTo(Object other) {
        int value = Intrinsics.compare(((Route) other).prefixBits, prefixBits);
        if (value == 0) {
            value = destination.compareTo(((Route) other).destination);
            if (value == 0) {
                value = destination.compareTo(((Route) other).destination);
                if (value == 0) return Intrinsics.compare(metric, ((Route) other).metric);
            }
        }
        return value;
    }

    // Clears all address bits beyond the prefix length.
    public final void normalizeDestination() {
        try {
            byte[] bytes = InetAddress.getByName(this.destination).getAddress();
            int j = this.prefixBits / 8;
            int k = 8 - this.prefixBits % 8;
            if (j < bytes.length) bytes[j] = (byte) ((255 << k) & bytes[j]);

            for (int l = j + 1; l < bytes.length; ++l) bytes[l] = 0;
            destination = InetAddress.getByAddress(bytes).getHostAddress();

        } catch (Exception ignored) {
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        if (exclude) builder.append('!');
        builder.append(destination);
        builder.append('/');
        builder.append(prefixBits);

        if (!(gateway.length() == 0)) {
            builder.append(" via ");
            builder.append(gateway);
        }
        return builder.toString();
    }

    public static final class RouteUtils {
        private RouteUtils() {
        }

        public RouteUtils(byte marker) {
            this();
        }

        // Counts the set bits of an IPv4 netmask, byte by byte.
        public static int countSetBits(String netmask) throws UnknownHostException {
            int count = 0;
            byte[] bytes = Inet4Address.getByName(netmask).getAddress();
            for (int i = 0; i < bytes.length; i++) {
                int v = (bytes[i] & 0xFF);
                v = (v >>> 1 & 0x55) + (v & 0x55);
                v = (v >>> 2 & 0x33) + (v & 0x33);
                v = (v >>> 4 & 0x0f) + (v & 0x0f);
                count += v;
            }
            return count;
        }

        public static String prefixToNetmask(int prefixLength) {
            long mask = 4294967295L;
            mask <<= (32 - prefixLength);
            return String.format(Locale.ROOT, "%d.%d.%d.%d", Arrays.copyOf(new Object[]{(mask >> 24) & 0xFF, (mask >> 16 & 0xFF), (mask >> 8 & 0xFF), (mask & 0xFF)}, 4));
        }
    }
}
