package unnamed

/** The choices of ConnectionEditFragment's two spinners: the device type and the HTTP proxy's auth method. */
object ConnectionEntry {
    /**
     * The list order is the order in which the spinner offers the choices.
     */
    @JvmField val deviceTypes = listOf("tun", "tap")

    @JvmField val proxyAuthTypes = listOf("basic", "ntlm", "digest", "auto")
}
