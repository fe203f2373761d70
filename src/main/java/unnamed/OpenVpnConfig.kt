package unnamed

import java.io.Writer
import org.xmlpull.v1.XmlPullParser

/**
 * The OpenVPN profile type ("ovpn"). Its own settings live in the option table under the keys
 * below (null = not set); [writeConfig] writes them with the connections as .ovpn text.
 */
class OpenVpnConfig : VpnProfile {

    constructor() : super()

    constructor(parser: XmlPullParser) : super() {
        readXml(parser)
    }

    override val typeName: String
        get() = "ovpn"

    override fun getType() = ProfileType.OPENVPN

    override fun getProfileType() = "OpenVPN"

    override fun readConnection(parser: XmlPullParser): ConnectionProfile = OpenVpnConnection(parser)

    var cipher: String?
        get() = text(40010)
        set(value) = setText(40010, value)

    var auth: String?
        get() = text(40020)
        set(value) = setText(40020, value)

    /** "comp-lzo" argument (yes, no, adaptive). */
    var compLzo: String?
        get() = text(40030)
        set(value) = setText(40030, value)

    var caPem: String?
        get() = text(40040)
        set(value) = setText(40040, value)

    /** Client certificate. */
    var certPem: String?
        get() = text(40050)
        set(value) = setText(40050, value)

    /** Client private key. */
    var keyPem: String?
        get() = text(40060)
        set(value) = setText(40060, value)

    var tlsAuthKey: String?
        get() = text(40070)
        set(value) = setText(40070, value)

    /** "key-direction" of the tls-auth key (0 or 1). */
    var keyDirection: Int?
        get() = if (contains(40080)) getInt(40080) else null
        set(value) = if (value == null) remove(40080) else putInt(40080, value)

    var tlsCryptKey: String?
        get() = text(40090)
        set(value) = setText(40090, value)

    /** Further config lines ("option value…"), written as they are. */
    var customOptions: List<String>
        get() = text(40100)?.split('\n') ?: emptyList()
        set(value) = setText(40100, if (value.isEmpty()) null else value.joinToString("\n"))

    private fun text(key: Int): String? = if (contains(key)) getString(key) else null

    private fun setText(key: Int, value: String?) = if (value == null) remove(key) else putString(key, value)

    override fun writeConfig(out: Writer) {
        out.write("# $name\nclient\ndev tun\n")
        for (connection in connections) {
            out.write("<connection>\nremote ${connection.serverAddress ?: ""} ${connection.serverPort ?: "1194"}")
            out.write(" ${(connection as? OpenVpnConnection)?.protocol ?: "udp"}\n")
            connection.connectTimeout?.let { out.write("connect-timeout $it\n") }
            connection.httpProxyServer?.let { out.write("http-proxy $it ${connection.httpProxyPort ?: 8080}\n") }
            out.write("</connection>\n")
        }
        cipher?.let { out.write("cipher $it\n") }
        auth?.let { out.write("auth $it\n") }
        compLzo?.let { out.write("comp-lzo $it\n") }
        if (username != null) out.write("auth-user-pass\n")
        for (line in customOptions) out.write("$line\n")
        keyDirection?.let { out.write("key-direction $it\n") }
        for ((tag, pem) in listOf("ca" to caPem, "cert" to certPem, "key" to keyPem, "tls-auth" to tlsAuthKey, "tls-crypt" to tlsCryptKey)) {
            if (pem != null) out.write("<$tag>\n${pem.trimEnd()}\n</$tag>\n")
        }
        out.flush()
    }

    // Settings of the editor's pages (issue 10), keys 41010 and up.
    var pingRestartDisabled: Boolean?
        get() = if (contains(41010)) getBoolean(41010) else null
        set(value) = if (value == null) remove(41010) else putBoolean(41010, value)

    var pingInterval: Int?
        get() = number(41020)
        set(value) = setNumber(41020, value)

    var pingCount: Int?
        get() = number(41030)
        set(value) = setNumber(41030, value)

    var pingLimit: Int?
        get() = number(41040)
        set(value) = setNumber(41040, value)

    /** Bit 1: the ping section of step 3 applies. */
    var pingFlags: Int?
        get() = number(41050)
        set(value) = setNumber(41050, value)

    private fun number(key: Int): Int? = if (contains(key)) getInt(key) else null

    private fun setNumber(key: Int, value: Int?) = if (value == null) remove(key) else putInt(key, value)

    companion object {
        /** Choices of the cipher and digest spinners; position 0 means no choice. */
        @JvmField val ciphers = listOf("Default", "AES-256-GCM", "AES-128-GCM", "CHACHA20-POLY1305", "AES-256-CBC", "AES-192-CBC", "AES-128-CBC", "BF-CBC")
        @JvmField val digests = listOf("Default", "SHA512", "SHA384", "SHA256", "SHA224", "SHA1", "MD5")

        private val optionNames = listOf("auth-nocache", "connect-retry", "dhcp-option", "explicit-exit-notify", "float", "mssfix", "ping",
                "ping-restart", "pull-filter", "redirect-gateway", "remote-cert-tls", "remote-random", "reneg-sec", "resolv-retry", "route",
                "route-delay", "script-security", "tls-cipher", "tls-version-min", "tun-mtu", "verb", "verify-x509-name")

        /** Option names for a custom option line, those starting with [prefix] when given; [withPageOptions] adds the ones the pages set. */
        @JvmStatic fun create(prefix: String?, withPageOptions: Boolean): List<String> =
                (if (withPageOptions) (optionNames + listOf("auth", "cipher", "comp-lzo")).sorted() else optionNames)
                        .filter { prefix == null || it.startsWith(prefix) }
    }

    object CryptoOption {
        /** Spinner position of [name] in [list]; 0 (no choice) when it is not there. */
        @JvmStatic fun indexOfName(list: List<String>, name: String): Int = list.indexOf(name).coerceAtLeast(0)
    }
}
