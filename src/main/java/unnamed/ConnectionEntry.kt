package unnamed

/** The choices of ConnectionEditFragment's two spinners: the device type and the HTTP proxy's auth method. */
object ConnectionEntry {
    @JvmField val proxyAuthModes = listOf("tun", "tap")

    @JvmField val proxyAuthTypes = listOf("basic", "ntlm", "digest", "auto")
}
