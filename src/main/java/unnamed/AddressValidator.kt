package unnamed

import java.net.Inet6Address
import java.net.InetAddress

/** Checks of IP addresses and host names typed into the editors; names are never looked up. */
object AddressValidator {
    private val ipv4 = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")

    @JvmStatic fun isIpv4(text: String): Boolean = ipv4.matches(text)

    /** A DNS host name: dot-separated labels of letters, digits and inner hyphens. */
    @JvmStatic fun isValidHost(text: String): Boolean =
        text.length <= 253 && Regex("([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*").matches(text)

    /**
     * Only hex digits, colons and dots pass, so getByName receives a literal address and never a
     * host name to look up.
     */
    @JvmStatic fun isIpv6(text: String): Boolean = text.contains(':') && text.all { it in "0123456789abcdefABCDEF:." } &&
            runCatching { InetAddress.getByName(text) is Inet6Address }.getOrDefault(false)
}
