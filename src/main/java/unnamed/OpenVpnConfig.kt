package unnamed

import android.content.Context
import android.net.Uri
import android.util.Base64
import it.valrevan.certutils.CertUtils
import it.valrevan.certutils.PasswordException
import java.io.File
import java.io.InputStream
import java.io.Writer
import unnamed.CertificateEntry.CertificateType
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

    /** A private key held unprotected, which CertUtils.getSubjectField can protect. */
    override fun requiresExportPassword() = keyPem?.contains("ENCRYPTED") == false

    /** The password-protected key the next written config carries in place of [keyPem]; not stored. */
    @Transient private var exportKeyPem: String? = null

    override fun setSubjectField(value: String) {
        // The value is kept only until the next writeConfig.
        exportKeyPem = value
    }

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

    // ---- Authentication settings of editor step 2 (CertificateSettingsFragment) ----

    /** Authentication type bits (TypeSpinnerAdapter): 3 = TLS with CA, 4 = client certificate, 8 = user/password, 0x10 = static key. */
    var type: Int?
        @JvmName("getAuthBits") get() = number(45010)
        /**
         * The JVM name is changed because a getter named getType() would clash with the override
         * of getType() that returns ProfileType.
         */
        @JvmName("setAuthBits") set(value) = setNumber(45010, value)

    /** True when the client certificate and key come from an Android KeyChain alias ([certName]). */
    var mode: Boolean?
        get() = text(45020)?.toBoolean()
        set(value) = setText(45020, value?.toString())

    /** PKCS#11 slot. */
    var slotNumber: Int?
        get() = number(45030)
        set(value) = setNumber(45030, value)

    /** Android KeyChain alias of the client certificate. */
    var certName: String?
        get() = text(45040)
        set(value) = setText(45040, value)

    /** OpenVPN static key, written as the config's inline <secret> block; plain or encrypted with [keyPassword] (CertUtils.encryptStaticKey). */
    var staticKey: String?
        get() = text(45050)
        set(value) = setText(45050, value)

    var keyPassword: String?
        get() = text(45060)
        set(value) = setText(45060, value)

    var trustAll: Boolean?
        get() = text(45070)?.toBoolean()
        set(value) = setText(45070, value?.toString())

    /** Client certificate (kept in [certPem]) with its common name. */
    var caCert: CertUtils.Certificate?
        get() = certPem?.let { certificates(it).firstOrNull() ?: CertUtils.Certificate(null, it) }
        set(value) {
            certPem = value?.data
        }

    /** CA chain, one entry a certificate (kept in [caPem]). */
    var caCerts: List<CertUtils.Certificate>
        get() = certificates(caPem)
        set(value) {
            caPem = pemOf(value)
        }

    /** Extra certificates sent with the client certificate, written as the config's inline <extra-certs> block. */
    var extraCerts: List<CertUtils.Certificate>
        get() = certificates(text(45080))
        set(value) = setText(45080, pemOf(value))

    /** The fingerprint-protected credentials (getPasswordRequestKey); "" has the editor seal them when it saves. */
    var encryptedData: String?
        get() = text(KEY_PROTECTED)
        set(value) = setText(KEY_PROTECTED, value)

    /** Step 2's values are written straight into the option table above, so nothing is left to copy. */
    fun store() {}

    /**
     * An absent key reads as null, kept distinct from 0.
     */
    private fun number(key: Int): Int? = if (contains(key)) getInt(key) else null

    private fun setNumber(key: Int, value: Int?) = if (value == null) remove(key) else putInt(key, value)

    /**
     * Unparseable PEM reads as no certificates rather than throwing.
     */
    private fun certificates(pem: String?): List<CertUtils.Certificate> = try {
        if (pem == null) emptyList() else CertUtils.parse(pem.toByteArray(), null).certificates
    } catch (e: Exception) {
        emptyList()
    }

    private fun pemOf(list: List<CertUtils.Certificate>): String? =
        if (list.isEmpty()) null else list.joinToString("") { it.data!!.trimEnd() + "\n" }

    private fun text(key: Int): String? = if (contains(key)) getString(key) else null

    private fun setText(key: Int, value: String?) = if (value == null) remove(key) else putString(key, value)

    override fun writeConfig(out: Writer) {
        out.write("# $name\nclient\ndev tun\n")
        if (remoteFlag == true) out.write("remote-random\n")
        // The server dialog's values OpenVPN takes only outside a <connection> block, from the first server in use that has each.
        val topLevel = LinkedHashMap<String, Any>()
        for (connection in connections) {
            // A server switched off on the editor's list (step 1) is left out.
            if (connection.persistTun == true) continue
            // Without a port, 1194 is written; without a protocol, udp.
            out.write("<connection>\nremote ${connection.serverAddress ?: ""} ${connection.serverPort ?: "1194"}")
            out.write(" ${(connection as? OpenVpnConnection)?.protocol ?: "udp"}\n")
            connection.connectTimeout?.let { out.write("connect-timeout $it\n") }
            // The HTTP proxy defaults to port 8080 and the SOCKS proxy to 1080.
            connection.httpProxyServer?.let { out.write("http-proxy $it ${connection.httpProxyPort ?: 8080}\n") }
            // Custom headers are written only with an HTTP proxy.
            if (connection.httpProxyServer != null) for (h in connection.headers) out.write("http-proxy-option CUSTOM-HEADER ${h.name} ${h.value}\n")
            connection.socksProxyServer?.let { out.write("socks-proxy $it ${connection.socksProxyPort ?: 1080}\n") }
            // The dialog offers its bind box with UDP only; a tun-mtu of 0 is its empty field.
            if (connection.useUdp == true && (connection as? OpenVpnConnection)?.protocol?.startsWith("udp") == true) out.write("bind\n")
            for ((option, value) in listOf("lport" to connection.localPort, "link-mtu" to connection.mtuSize,
                    "tun-mtu" to connection.tunMtu?.takeIf { it > 0 }, "mssfix" to connection.mssFix)) value?.let { out.write("$option $it\n") }
            out.write("</connection>\n")
            // keepalive takes both values; one alone is its ping or ping-restart part.
            val keepalive = connection.keepaliveInterval?.let { i -> connection.keepaliveTimeout?.let { "$i $it" } }
            for ((option, value) in listOf("ping" to connection.pingInterval, "ping-restart" to connection.pingTimeout, "keepalive" to keepalive,
                    "ping" to connection.keepaliveInterval.takeIf { keepalive == null }, "ping-restart" to connection.keepaliveTimeout.takeIf { keepalive == null },
                    "sndbuf" to connection.sendBufferSize, "rcvbuf" to connection.receiveBufferSize)) if (value != null) topLevel.putIfAbsent(option, value)
        }
        for ((option, value) in topLevel) out.write("$option $value\n")
        cipher?.let { out.write("cipher $it\n") }
        auth?.let { out.write("auth $it\n") }
        compLzo?.let { out.write("comp-lzo $it\n") }
        proxyType?.let { out.write("compress $it\n") }
        // Bit 8 of type, a username or a password request key each require the option.
        if (username != null || (type ?: 0) and 8 != 0 || getPasswordRequestKey() != null) out.write("auth-user-pass\n")
        for (line in customOptions) out.write("$line\n")
        // IPv6 routes are written only when IPv6 is enabled.
        writeRoutes(out, routes + if (ipv6Enabled == true) ipv6Routes else emptyList())
        // Step 3's ping values are the data channel's renegotiation: after seconds (0 turns it off; 3600, the default, is not
        // stored), packets and bytes.
        (if (pingRestartDisabled == true) 0 else pingInterval)?.let { out.write("reneg-sec $it\n") }
        pingCount?.let { out.write("reneg-pkts $it\n") }
        pingLimit?.let { out.write("reneg-bytes $it\n") }
        // Step 4's values that have a directive: DNS servers ("" = none), the static IPv4 and IPv6 addresses.
        for (dns in listOf(dnsPrimary, dnsSecondary)) if (!dns.isNullOrEmpty()) out.write("dhcp-option DNS $dns\n")
        ipAddress?.let { out.write("ifconfig $it $netmask\n") }
        ipv6StaticAddress?.let { out.write("ifconfig-ipv6 $it/$ipv6StaticPrefix${ipv6StaticGateway?.let { g -> " $g" } ?: ""}\n") }
        keyDirection?.let { out.write("key-direction $it\n") }
        // The password-protected key is used for this one write only. It is then cleared, so a
        // later write goes back to keyPem.
        val key = exportKeyPem ?: keyPem
        exportKeyPem = null
        for ((tag, pem) in listOf("ca" to caPem, "cert" to certPem, "key" to key, "tls-auth" to tlsAuthKey, "tls-crypt" to tlsCryptKey,
                "secret" to staticKey, "extra-certs" to pemOf(extraCerts))) {
            // The trailing whitespace is trimmed, so the closing tag sits on its own line.
            if (pem != null) out.write("<$tag>\n${pem.trimEnd()}\n</$tag>\n")
        }
        out.flush()
    }

    // Settings of the editor's pages, keys 41010 and up.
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

    /** Step 2's authentication type ([type]); bit 1 (TLS) makes the ping section of step 3 apply. */
    val pingFlags: Int?
        get() = type

    // Network options of editor step 4 (NetworkStepPage), keys 50010 and up; null = the global setting applies.
    var staticIp: Boolean?
        get() = flag(50010)
        set(value) = setFlag(50010, value)

    var vlan: Boolean?
        get() = flag(50020)
        set(value) = setFlag(50020, value)

    var vlanId: String?
        get() = text(50030)
        set(value) = setText(50030, value)

    var vlanTag: String?
        get() = text(50040)
        set(value) = setText(50040, value)

    var mtu: Int?
        get() = number(50050)
        set(value) = setNumber(50050, value)

    var gatewayDisabled: Boolean?
        get() = flag(50060)
        set(value) = setFlag(50060, value)

    var ipAddress: String?
        get() = text(50070)
        set(value) = setText(50070, value)

    var netmask: String?
        get() = text(50080)
        set(value) = setText(50080, value)

    var ipv6AddrFlag: Boolean?
        get() = flag(50110)
        set(value) = setFlag(50110, value)

    var ipv6PrefixLen: Int?
        get() = number(50120)
        set(value) = setNumber(50120, value)

    var ipv6GatewayLen: Int?
        get() = number(50130)
        set(value) = setNumber(50130, value)

    var ipv6StaticAddress: String?
        get() = text(50150)
        set(value) = setText(50150, value)

    var ipv6StaticPrefix: String?
        get() = text(50160)
        set(value) = setText(50160, value)

    var ipv6StaticGateway: String?
        get() = text(50170)
        set(value) = setText(50170, value)

    var ipv4Dhcp: Boolean?
        get() = flag(50200)
        set(value) = setFlag(50200, value)

    var ipv6Dhcp: Boolean?
        get() = flag(50210)
        set(value) = setFlag(50210, value)

    var dnsPrimary: String?
        get() = text(50220)
        set(value) = setText(50220, value)

    var dnsSecondary: String?
        get() = text(50230)
        set(value) = setText(50230, value)

    var hostname: String?
        get() = text(50240)
        set(value) = setText(50240, value)

    /** "compress" argument ("" = framing only). */
    var proxyType: String?
        get() = text(50245)
        set(value) = setText(50245, value)

    var portHttp: Int?
        get() = number(50250)
        set(value) = setNumber(50250, value)

    var portHttps: Int?
        get() = number(50260)
        set(value) = setNumber(50260, value)

    var portFtp: Int?
        get() = number(50270)
        set(value) = setNumber(50270, value)

    var portSsh: Int?
        get() = number(50280)
        set(value) = setNumber(50280, value)

    var portTelnet: Int?
        get() = number(50290)
        set(value) = setNumber(50290, value)

    var timeout: Int?
        get() = number(50295)
        set(value) = setNumber(50295, value)

    var ntp: Boolean?
        get() = flag(50300)
        set(value) = setFlag(50300, value)

    var ntpServer: Int?
        get() = number(50310)
        set(value) = setNumber(50310, value)

    var ntpAlt: Int?
        get() = number(50320)
        set(value) = setNumber(50320, value)

    var dhcpOptions: Boolean?
        get() = flag(50330)
        set(value) = setFlag(50330, value)

    var dhcpOptA: Boolean?
        get() = flag(50340)
        set(value) = setFlag(50340, value)

    var dhcpOptB: Boolean?
        get() = flag(50350)
        set(value) = setFlag(50350, value)

    var dhcpOptC: Boolean?
        get() = flag(50360)
        set(value) = setFlag(50360, value)

    var dhcpOptValue: Int?
        get() = number(50370)
        set(value) = setNumber(50370, value)

    var ipv6Auto: Boolean?
        get() = flag(50380)
        set(value) = setFlag(50380, value)

    var ipv6Dns: Boolean?
        get() = flag(50390)
        set(value) = setFlag(50390, value)

    /**
     * Reads .ovpn text: "remote" lines and <connection> blocks become [connections], the options the
     * writer knows their properties, any other line [customOptions]. Inline blocks and files found
     * under [baseDir] are loaded; each referenced file not found becomes a CertificateEntry in
     * [events]. Bad input throws an exception with a readable message.
     */
    @Throws(Exception::class)
    fun parseConfig(context: Context, input: InputStream, baseDir: File?) {
        // The UTF-8 byte-order mark is removed so the first line's option name matches.
        val content = String(input.readBytes(), Charsets.UTF_8).removePrefix("\uFEFF")
        // A NUL character marks binary content, not a text config.
        if (content.contains('\u0000')) invalid(context)
        val lines = content.lines()
        val custom = ArrayList<String>()
        val late = ArrayList<() -> Unit>()
        var port: String? = null
        var proto: String? = null
        var timeout: Int? = null
        var proxy: List<String>? = null
        // Messages show the 1-based line number and the trimmed line.
        fun bad(n: Int): Nothing = throw IllegalArgumentException(context.getString(R.string.config_line_error, n + 1, lines[n].trim()))
        fun load(type: CertificateType, args: List<String>, optional: Boolean) {
            val ref = args[args.size - 1]
            // The reference is tried as a path under baseDir, then as its bare file name there.
            // For "keys/ca.crt", baseDir/keys/ca.crt comes first and baseDir/ca.crt second.
            val file = baseDir?.let { listOf(File(it, ref), File(it, File(ref).name)).firstOrNull(File::isFile) }
            if (file != null) try {
                val data = file.readBytes()
                // Optional loads (credentials, proxy password) are deferred to the end of parsing.
                // A PasswordException falls through to a pending CertificateEntry. Any other read
                // or parse error propagates.
                if (optional) late.add { apply(context, type, data) } else apply(context, type, data)
                return
            } catch (e: PasswordException) {
                // the user picks the bundle again and gives its password
            }
            events.add(CertificateEntry(type, args[0], ref, optional))
        }
        fun option(n: Int, args: List<String>, conn: OpenVpnConnection?) {
            val arg = args.getOrNull(1)
            when (args[0]) {
                "client" -> {}
                "dev" -> if (arg != "tun") custom.add(lines[n].trim())
                "remote" -> {
                    // Outside a block every "remote" adds a connection. Inside a <connection> it
                    // sets that block's connection.
                    val c = conn ?: OpenVpnConnection().also { connections.add(it) }
                    c.setServerAddress(arg ?: bad(n))
                    args.getOrNull(2)?.let { c.setServerPort(it) }
                    // The optional third word is the protocol, the same key "proto" writes.
                    args.getOrNull(3)?.let { c.putString(10300, it) }
                }
                "port" -> if (conn == null) port = arg else conn.setServerPort(arg)
                "proto" -> if (conn == null) proto = arg else conn.putString(10300, arg)
                "connect-timeout" -> {
                    val seconds = arg?.toIntOrNull() ?: bad(n)
                    if (conn == null) timeout = seconds else conn.connectTimeout = seconds
                }
                "http-proxy" -> {
                    if (args.size < 3 || args[2].toIntOrNull() == null) bad(n)
                    if (conn == null) proxy = args else setProxy(conn, args)
                    // A fourth word other than auto, auto-nct or stdin names the proxy's
                    // credential file. The cut to four words makes it the last argument load()
                    // reads.
                    if (args.size > 3 && args[3] !in listOf("auto", "auto-nct", "stdin")) load(CertificateType.HTTP_PROXY_PASSWORD, args.subList(0, 4), true)
                }
                "cipher" -> cipher = arg ?: bad(n)
                "auth" -> auth = arg ?: bad(n)
                "comp-lzo" -> compLzo = arg ?: "adaptive"
                "compress" -> proxyType = arg ?: ""
                "key-direction" -> keyDirection = arg?.toIntOrNull() ?: bad(n)
                "ca", "cert", "key", "pkcs12", "secret", "tls-auth", "tls-crypt", "extra-certs" -> {
                    if (arg == null) bad(n)
                    // A third numeric word of tls-auth or secret is the key direction.
                    if (args[0] == "tls-auth" || args[0] == "secret") args.getOrNull(2)?.toIntOrNull()?.let { keyDirection = it }
                    // "[inline]" means the content comes from a later <tag> block.
                    if (arg != "[inline]") load(CertificateType.valueOf(args[0].uppercase().replace('-', '_')), args.subList(0, 2), false)
                }
                "askpass", "auth-user-pass" -> {
                    // A bare askpass is kept as a custom line, and auth-user-pass always is; it is
                    // removed later if its file loads.
                    if (args.size == 1 || args[0] == "auth-user-pass") custom.add(args[0])
                    if (arg != null) load(if (args[0] == "askpass") CertificateType.PRIVATE_KEY_PASS else CertificateType.AUTH_USER_PASS, args.subList(0, 2), true)
                }
                else -> custom.add(lines[n].trim())
            }
        }
        var i = 0
        while (i < lines.size) {
            // n is the current line's index; i already points past it, so a block's body starts at
            // i.
            val n = i++
            val line = lines[n].trim()
            if (line.isEmpty() || line[0] == '#' || line[0] == ';') continue
            if (line[0] != '<') {
                option(n, split(line) ?: bad(n), null)
                continue
            }
            // Only "<tag>" is accepted here. A stray closing tag or an unterminated "<" is an
            // error.
            if (!line.endsWith(">") || line.length < 3 || line[1] == '/') bad(n)
            val tag = line.substring(1, line.length - 1)
            // The closing tag is searched from the next line on. With no "</tag>" the opening line
            // is reported.
            val end = (i until lines.size).firstOrNull { lines[it].trim() == "</$tag>" } ?: bad(n)
            val body = lines.subList(i, end).joinToString("\n")
            when (tag) {
                "connection" -> {
                    val conn = OpenVpnConnection()
                    // Blank and comment lines inside the block are skipped, and options apply to
                    // this connection instead of the top level.
                    for (m in i until end) if (lines[m].isNotBlank() && lines[m].trim()[0] !in "#;") option(m, split(lines[m].trim()) ?: bad(m), conn)
                    // A <connection> without "remote" is rejected at its opening line.
                    if (conn.serverAddress == null) bad(n)
                    connections.add(conn)
                }
                "pkcs12" -> try {
                    apply(context, CertificateType.PKCS12, Base64.decode(body, Base64.DEFAULT))
                } catch (e: PasswordException) {
                    events.add(CertificateEntry(CertificateType.PKCS12, tag, "[inline]"))
                }
                "auth-user-pass" -> late.add { apply(context, CertificateType.AUTH_USER_PASS, body.toByteArray()) }
                "ca", "cert", "key", "tls-auth", "tls-crypt", "secret", "extra-certs" ->
                    apply(context, CertificateType.valueOf(tag.uppercase().replace('-', '_')), body.toByteArray())
                else -> {
                    // An unknown block is kept verbatim, opening and closing tags included (end +
                    // 1), so it is written back among the custom lines.
                    custom.add(line)
                    custom.addAll(lines.subList(i, end + 1).map { it.trim() })
                }
            }
            // Parsing continues after the closing tag.
            i = end + 1
        }
        // Top-level port, proto, connect-timeout and http-proxy fill only what a connection lacks.
        // This holds whether the "remote" lines came before or after them.
        for (c in connections) {
            if (c.serverPort == null && port != null) c.setServerPort(port)
            if (c.getString(10300).isEmpty() && proto != null) c.putString(10300, proto)
            if (c.connectTimeout == null && timeout != null) c.connectTimeout = timeout
            if (c.httpProxyServer == null) proxy?.let { setProxy(c, it) }
        }
        customOptions = customOptions + custom
        // Optional files load only after customOptions has been assigned. The AUTH_USER_PASS step
        // has to find the "auth-user-pass" line in order to drop it, and HTTP_PROXY_PASSWORD needs
        // every connection to hold its top-level proxy first.
        late.forEach { it() }
        // Step 2's authentication type, from what the config holds or names (files still to be supplied too)
        val named = events.map { it.type }
        // A file that is only named still counts. For example, an inline <ca>, a "cert" file still
        // pending and "auth-user-pass" give 3|4|8 = 15. pkcs12 sets both 3 and 4. Nothing found
        // stores null, not 0.
        type = ((if (caPem != null || CertificateType.CA in named || CertificateType.PKCS12 in named) 3 else 0) or
                (if (certPem != null || CertificateType.CERT in named || CertificateType.PKCS12 in named) 4 else 0) or
                (if (username != null || "auth-user-pass" in customOptions || CertificateType.AUTH_USER_PASS in named) 8 else 0) or
                (if (staticKey != null || CertificateType.SECRET in named) 0x10 else 0)).takeIf { it != 0 }
    }

    private fun setProxy(conn: ConnectionProfile, args: List<String>) {
        conn.httpProxyServer = args[1]
        conn.httpProxyPort = args[2].toInt()
    }

    /** Puts the content of a file the config references where the profile keeps it; bad content throws. */
    @Throws(Exception::class)
    private fun apply(context: Context, type: CertificateType, data: ByteArray) {
        val text = String(data, Charsets.UTF_8)
        val lines = text.lines()
        when (type) {
            // Every certificate in the file is concatenated; a file with none is rejected.
            CertificateType.CA -> caPem = pems(context, data)
            // Only the first certificate in the file is kept.
            CertificateType.CERT -> certPem = CertUtils.parse(data, "").certificates.firstOrNull()?.data ?: invalid(context)
            CertificateType.KEY -> keyPem = CertUtils.parse(data, "").privateKeyPem ?: invalid(context)
            CertificateType.EXTRA_CERTS -> extraCerts = certificates(pems(context, data))
            CertificateType.PKCS12 -> {
                val bundle = CertUtils.decodeBundle(data, null)
                // A bundle must hold at least one certificate and a private key.
                if (bundle.certificates.isEmpty() || bundle.privateKeyPem == null) invalid(context)
                // The bundle's first certificate is the client's; the rest are appended to the CA
                // chain.
                setCertificate(bundle.certificates[0])
                setPrivateKey(bundle.privateKeyPem!!)
                for (c in bundle.certificates.drop(1)) addExtraCert(c)
            }
            // Only the static key block is stored, see staticKey.
            CertificateType.SECRET -> staticKey = staticKey(context, text)
            CertificateType.TLS_AUTH -> tlsAuthKey = staticKey(context, text)
            CertificateType.TLS_CRYPT -> tlsCryptKey = staticKey(context, text)
            CertificateType.PRIVATE_KEY_PASS -> keyPassphrase = lines[0]
            CertificateType.AUTH_USER_PASS -> {
                username = lines[0]
                // The password is the second line and may be absent, giving null.
                password = lines.getOrNull(1)
                // Once the file supplies the credentials, the bare line is dropped. A non-null
                // username makes writeConfig emit "auth-user-pass" on its own.
                customOptions = customOptions - "auth-user-pass"
            }
            // The credentials go to every connection that uses an HTTP proxy.
            CertificateType.HTTP_PROXY_PASSWORD -> for (c in connections) if (c.httpProxyServer != null) {
                c.httpProxyAuth = true
                c.httpProxyUsername = lines[0]
                c.httpProxyPassword = lines.getOrNull(1)
            }
            // socks-proxy lines stay among the custom lines with their auth file
            CertificateType.SOCKS_PROXY_PASSWORD -> {}
        }
    }

    private fun pems(context: Context, data: ByteArray): String =
        CertUtils.parse(data, "").certificates.joinToString("") { it.data!! }.ifEmpty { invalid(context) }

    fun setCertificate(certificate: CertUtils.Certificate) {
        certPem = certificate.data
    }

    fun setPrivateKey(pem: String) {
        keyPem = pem
    }

    /** A PKCS#12 bundle's certificate after the client's: one of the CA certificates. */
    fun addExtraCert(certificate: CertUtils.Certificate) {
        caCerts = caCerts + certificate
    }

    fun importCaCerts(context: Context, uri: Uri) = apply(context, CertificateType.CA, AppUtils.readUriBytes(context, uri))

    fun importCert(context: Context, uri: Uri) = apply(context, CertificateType.CERT, AppUtils.readUriBytes(context, uri))

    fun importKey(context: Context, uri: Uri) = apply(context, CertificateType.KEY, AppUtils.readUriBytes(context, uri))

    fun importExtraCerts(context: Context, uri: Uri) = apply(context, CertificateType.EXTRA_CERTS, AppUtils.readUriBytes(context, uri))

    fun importSecret(context: Context, uri: Uri) = apply(context, CertificateType.SECRET, AppUtils.readUriBytes(context, uri))

    fun importTlsAuth(context: Context, uri: Uri) = apply(context, CertificateType.TLS_AUTH, AppUtils.readUriBytes(context, uri))

    fun importTlsCrypt(context: Context, uri: Uri) = apply(context, CertificateType.TLS_CRYPT, AppUtils.readUriBytes(context, uri))

    fun importAskpass(context: Context, uri: Uri) = apply(context, CertificateType.PRIVATE_KEY_PASS, AppUtils.readUriBytes(context, uri))

    fun importAuthUserPass(context: Context, uri: Uri) = apply(context, CertificateType.AUTH_USER_PASS, AppUtils.readUriBytes(context, uri))

    /** The user name and password of the HTTP proxy, one a line. */
    fun importHttpProxyAuth(context: Context, uri: Uri) = apply(context, CertificateType.HTTP_PROXY_PASSWORD, AppUtils.readUriBytes(context, uri))

    companion object {
        /** Choices of the cipher and digest spinners; position 0 means no choice. */
        @JvmField val ciphers = listOf("Default", "AES-256-GCM", "AES-128-GCM", "CHACHA20-POLY1305", "AES-256-CBC", "AES-192-CBC", "AES-128-CBC", "BF-CBC")
        @JvmField val digests = listOf("Default", "SHA512", "SHA384", "SHA256", "SHA224", "SHA1", "MD5")
        /** Choices of step 4's "compress" and "comp-lzo" spinners; position 0 is stored as "" (the option without argument). */
        @JvmField val compressionValues = listOf("stub", "lz4", "lz4-v2", "lzo", "stub-v2")
        @JvmField val compLzoModes = listOf("adaptive", "yes", "no")

        private val optionNames = listOf("auth-nocache", "connect-retry", "dhcp-option", "explicit-exit-notify", "float", "mssfix", "ping",
                "ping-restart", "pull-filter", "redirect-gateway", "remote-cert-tls", "remote-random", "reneg-sec", "resolv-retry", "route",
                "route-delay", "script-security", "tls-cipher", "tls-version-min", "tun-mtu", "verb", "verify-x509-name")

        /** Option names for a custom option line, those starting with [prefix] when given; [withPageOptions] adds the ones the pages set. */
        @JvmStatic fun create(prefix: String?, withPageOptions: Boolean): List<String> =
                (if (withPageOptions) (optionNames + listOf("auth", "cipher", "comp-lzo")).sorted() else optionNames)
                        .filter { prefix == null || it.startsWith(prefix) }

        /** "route" and "route-ipv6" lines (a ':' marks IPv6); an excluded route goes by net_gateway, outside the tunnel. */
        @JvmStatic
        fun writeRoutes(out: Writer, routes: List<Route>) {
            for (r in routes) {
                // An excluded route always uses net_gateway, whatever gateway is stored.
                val via = if (r.exclude) " net_gateway" else if (r.gateway.isEmpty()) "" else " ${r.gateway}"
                // IPv4 converts the prefix length to a dotted netmask; IPv6 keeps the "/bits"
                // form.
                out.write(if (r.destination.contains(':')) "route-ipv6 ${r.destination}/${r.prefixBits}$via\n"
                        else "route ${r.destination} ${Route.RouteUtils.prefixToNetmask(r.prefixBits)}$via\n")
            }
        }

        /** The OpenVPN static key in a file (tls-auth, tls-crypt, secret); throws with a message when there is none. */
        @JvmStatic
        fun readStaticKey(context: Context, uri: Uri?): String = staticKey(context, String(AppUtils.readUriBytes(context, uri), Charsets.UTF_8))

        // The match is non-greedy, so only the first key block is taken; a newline is appended.
        private fun staticKey(context: Context, text: String): String =
            Regex("-----BEGIN OpenVPN Static key V1-----[\\s\\S]*?-----END OpenVPN Static key V1-----").find(text)?.value?.plus("\n")
                ?: invalid(context)

        private fun invalid(context: Context): Nothing = throw RuntimeException(context.getString(R.string.invalid_file))

        /** The words of a config line; quotes group words. Null when a quote is left open. */
        private fun split(line: String): List<String>? {
            val words = ArrayList<String>()
            val word = StringBuilder()
            var quote = ' '
            var inWord = false
            for (ch in line) {
                when {
                    quote != ' ' -> if (ch == quote) quote = ' ' else word.append(ch)
                    ch == '"' || ch == '\'' -> { quote = ch; inWord = true }
                    ch.isWhitespace() -> if (inWord) { words.add(word.toString()); word.setLength(0); inWord = false }
                    else -> { word.append(ch); inWord = true }
                }
            }
            if (inWord) words.add(word.toString())
            // An open quote returns null, which the parser reports as a bad line.
            return if (quote != ' ') null else words
        }
    }

    object CryptoOption {
        /** Spinner position of [name] in [list]; 0 (no choice) when it is not there. */
        @JvmStatic fun indexOfName(list: List<String>, name: String): Int = list.indexOf(name).coerceAtLeast(0)
    }
}
