package unnamed

import java.net.Inet6Address
import java.net.InetAddress

/** Checks of literal IP addresses typed into the route editors; names are never looked up. */
object AddressValidator {
    private val ipv4 = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")

    @JvmStatic fun isIpv4(text: String): Boolean = ipv4.matches(text)

    @JvmStatic fun isIpv6(text: String): Boolean = text.contains(':') && text.all { it in "0123456789abcdefABCDEF:." } &&
            runCatching { InetAddress.getByName(text) is Inet6Address }.getOrDefault(false)
}
