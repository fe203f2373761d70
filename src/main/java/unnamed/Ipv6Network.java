/*
 * Models an IPv6 network as a 16-byte address plus a prefix length, and derives the first and last
 * addresses of its range by masking. Every constructor that takes arguments ends in normalize,
 * which clamps the prefix to 0..128 and recomputes networkStart and networkEnd, so those fields
 * match address and prefixLength. contains and split work on the derived range, while compare and
 * toString use the stored address. split builds both halves through the byte-array constructor.
 */
package unnamed;

import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

public final class Ipv6Network implements Comparable {

    private byte[] address;
    private byte[] networkStart;
    private byte[] networkEnd;
    private int prefixLength;

    public Ipv6Network() {
        this.address = new byte[16];
        this.networkStart = new byte[16];
        this.networkEnd = new byte[16];
        this.prefixLength = 0;
    }

    public Ipv6Network(String address, int prefixLength) throws UnknownHostException {
        this.address = ((Inet6Address) Inet6Address.getByName(address)).getAddress();
        this.prefixLength = prefixLength;
        normalize();
    }

    public Ipv6Network(byte[] address, int prefixLength) {
        // Arrays.copyOf pads a shorter array with zero bytes and cuts a longer one, so the stored
        // address is 16 bytes; null becomes 16 zero bytes.
        this.address = address == null ? new byte[16] : Arrays.copyOf(address, 16);
        this.prefixLength = prefixLength;
        normalize();
    }

    public final byte[] getAddress() {
        return this.address;
    }

    public final int getPrefixLength() {
        return this.prefixLength;
    }

    /**
     * Pads or cuts the bytes to 16 in the same way as the array constructor so that getByAddress
     * accepts them; if it still throws, the catch leaves the result null.
     */
    public static Inet6Address toInet6Address(byte[] address) {
        Inet6Address limitedAddress = null;
        try {
            if (address == null) {
                address = new byte[16];
            } else if (address.length != 16) {
                address = Arrays.copyOf(address, 16);
            }
            limitedAddress = (Inet6Address) Inet6Address.getByAddress(address);
        } catch (UnknownHostException ignored) {
            // Never as long as byte[] address.length <= 16
        }
        return limitedAddress;
    }

    public final boolean contains(Ipv6Network network) {
        if (network == null) {
            return false;
        }
        // A network contains another when its prefix is no longer and the other's start, masked to
        // this prefix, equals this start; for example, a /48 contains any /64 whose first 48 bits
        // match it.
        return this.prefixLength <= network.prefixLength && Arrays.equals(maskNetwork(network.networkStart, this.prefixLength), this.networkStart);
    }

    /**
     * Longer prefixes sort first, so a /64 comes before a /48; equal prefixes are ordered by
     * comparing the stored address bytes from the first byte on.
     */
    public final int compare(Ipv6Network another) {
        if (this.prefixLength > another.prefixLength) {
            return -1;
        }
        if (this.prefixLength < another.prefixLength) {
            return 1;
        }
        for (int i = 0; i < this.address.length; i += 1) {
            if (this.address[i] > another.address[i]) {
                return 1;
            }
            if (this.address[i] < another.address[i]) {
                return -1;
            }
        }
        return 0;
    }

    @Override
    public final int compareTo(Object o) {
        Ipv6Network network = (Ipv6Network) o;
        return this.compare(network);
    }

    private static byte[] maskBroadcast(byte[] address, int prefixLength) {
        byte[] maskedAddress = address.clone();
        int byteIndex = prefixLength / 8;
        int bitIndex = 8 - prefixLength % 8;
        if (byteIndex < maskedAddress.length) {
            // OR-ing with the low bitIndex bits set fills the host bits of the boundary byte with
            // ones; when the prefix is a multiple of 8, bitIndex is 8 and the whole byte becomes
            // 0xFF.
            maskedAddress[byteIndex] = (byte) (address[byteIndex] | ~(255 << bitIndex));
        }
        for (int i = byteIndex + 1; i < maskedAddress.length; i += 1) {
            maskedAddress[i] = (byte) 255;
        }
        return maskedAddress;
    }

    private static byte[] maskNetwork(byte[] address, int prefixLength) {
        byte[] maskedAddress = address.clone();
        int byteIndex = prefixLength / 8;
        int bitIndex = 8 - prefixLength % 8;
        // For prefix 128, byteIndex is 16, so no byte is changed and the full address is kept.
        if (byteIndex < maskedAddress.length) {
            // 255 << bitIndex keeps the top 8 - bitIndex bits; for prefix 52, byteIndex is 6 and
            // bitIndex is 4, so byte 6 is masked with 0xF0 and bytes 7 to 15 are zeroed.
            maskedAddress[byteIndex] = (byte) (address[byteIndex] & (255 << bitIndex));
        }
        for (int i = byteIndex + 1; i < maskedAddress.length; i += 1) {
            maskedAddress[i] = (byte) 0;
        }
        return maskedAddress;
    }

    private void normalize() {
        if (this.prefixLength < 0) {
            this.prefixLength = 0;
        } else if (this.prefixLength > 128) {
            this.prefixLength = 128;
        }
        this.networkStart = maskNetwork(this.address, this.prefixLength);
        // networkEnd is derived from networkStart, so networkStart has to be computed first.
        this.networkEnd = maskBroadcast(this.networkStart, this.prefixLength);
    }

    public final byte[] getNetworkStart() {
        return this.networkStart;
    }

    // Attempt to split further into subnets, null if max split reached
    public final Ipv6Network[] split() {
        // A /128 holds a single address and cannot be halved.
        if (this.prefixLength >= 128) {
            return null;
        }

        Ipv6Network[] result = new Ipv6Network[2];

        // First half of network
        result[0] = new Ipv6Network(this.networkStart, this.prefixLength + 1);

        // Adding one to the last address of the first half gives the first address of the second
        // half; for example, a /126 whose last byte is 0x00 splits into a /127 ending at 0x01, and
        // the increment yields 0x02.
        byte[] middleAddress = result[0].networkEnd.clone();

        // increase one address to get middle
        for (int i = middleAddress.length - 1; i >= 0; i -= 1) {
            // Carry propagation: trailing 0xFF bytes become 0, and the first lower byte that is
            // not 0xFF is incremented.
            if (middleAddress[i] != (byte) 255) {
                middleAddress[i] = (byte)((middleAddress[i] & 0xFF) + 1);
                break;
            }
            middleAddress[i] = (byte) 0;
        }

        result[1] = new Ipv6Network(middleAddress, this.prefixLength + 1);

        return result;
    }

    @Override
    public final String toString() {
        // Prints the stored address rather than networkStart, so host bits passed to a constructor
        // still show in the text.
        return String.format(Locale.getDefault(), "%s/%d", Ipv6Network.toInet6Address(this.address).getHostAddress(), this.prefixLength);
    }
}
