package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStreamWriter
import java.io.Serializable
import java.io.Writer
import java.lang.reflect.Modifier
import java.util.UUID
import it.valrevan.vpnservice.PrepareVpnServiceActivity
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

/**
 * One stored VPN profile: its identity, credentials, flags, option table (profile-wide option keys),
 * server entries and Wi-Fi networks. ProfileManager keeps and encrypts it; the XML written by
 * [writeTo] has the type name as root element, which is how ProfileManager.readProfile finds the class.
 */
abstract class VpnProfile : Options, Serializable {

    enum class ProfileType { OPENVPN }

    @JvmField var name: String = ""
    @JvmField var uuid: String = UUID.randomUUID().toString()
    @JvmField var username: String? = null
    @JvmField var password: String? = null
    @JvmField var keyPassphrase: String? = null
    @JvmField var preferred: Boolean = false
    @JvmField var pinned: Boolean = false
    @JvmField var priority: Int = 0
    @JvmField var owner: String = ""
    @JvmField var lastModified: Long = 0L
    @JvmField var connections: MutableList<ConnectionProfile> = ArrayList()
    @JvmField var wifiSsids: ArrayList<WifiNetwork> = ArrayList()

    /** Connection state of this profile's tunnel; not stored. */
    @Transient @JvmField var connectionState: StateTracker = StateTracker(null)

    /** Route lists of the editor's pages (issue 10): IPv4 routes, IPv6 routes, on-demand routes. */
    @JvmField var routes: MutableList<Route> = ArrayList()
    @JvmField var ipv6Routes: MutableList<Route> = ArrayList()
    @JvmField var onDemandRoutes: MutableList<Route> = ArrayList()

    constructor() : super()

    val id: String
        get() = uuid

    var login: String?
        get() = username
        set(value) {
            username = value
        }

    /** The profile that holds this flag is the one started when the device joins a trusted network. */
    var isActive: Boolean?
        get() = if (contains(KEY_ACTIVE)) getBoolean(KEY_ACTIVE) else null
        set(value) {
            if (value == null) remove(KEY_ACTIVE) else putBoolean(KEY_ACTIVE, value)
        }

    /** The element name of this type in stored XML ("ovpn"…), the key of ProfileManager.typesByName. */
    abstract val typeName: String

    abstract fun getType(): ProfileType

    /** Type label shown in lists. */
    abstract fun getProfileType(): String

    protected abstract fun readConnection(parser: XmlPullParser): ConnectionProfile

    /** Writes the profile as the VPN program's config text (the .ovpn file for OpenVPN). */
    @Throws(IOException::class)
    abstract fun writeConfig(out: Writer)

    fun hasConnection(): Boolean = connections.isNotEmpty()

    fun getFirstConnectionName(withProxy: Boolean): String {
        val first = connections.firstOrNull() ?: return ""
        return if (withProxy) first.toString() else first.displayName
    }

    fun getUsername(): String? = username

    fun removeStoredValue(key: Int) = remove(key)

    fun matches(networks: List<WifiNetwork>): Boolean = wifiSsids.any { networks.contains(it) }

    fun getLogFile(context: Context): File = File(AppUtils.getLogsDir(context), "$name.log")

    /** Starts this profile's tunnel once the system's VPN consent is there (PrepareVpnServiceActivity). */
    fun connect(context: Context, reason: String, flag: Boolean) {
        context.startActivity(Intent(context, PrepareVpnServiceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("P01", name).putExtra("P02", reason).putExtra("P03", flag))
    }

    /** Stores the profile; a renamed profile's file under the old name goes first. */
    fun save(context: Context) {
        val stored = ProfileManager.findByUuid(uuid)
        if (stored != null && stored.name != name) ProfileManager.instance.delete(stored)
        ProfileManager.instance.save(this)
    }

    fun notifyDisconnected(context: Context) = save(context)

    fun delete(context: Context) = ProfileManager.instance.delete(this)

    fun deleteProfile(context: Context) = delete(context)

    /** The editor for this profile's type; a profile not stored yet travels whole ("P02"). */
    fun getEditIntent(context: Context, saveAtOnce: Boolean): Intent {
        val intent = Intent(context, ProfileManager.instance.activityFor(this))
        if (ProfileManager.findByUuid(uuid) != null) intent.putExtra("P01", uuid) else intent.putExtra("P02", this)
        return intent.putExtra("P03", saveAtOnce)
    }

    /** A working copy with the same identity (what an editor changes before saving). */
    fun getParent(): VpnProfile = deepCopy()

    /** A new profile with the same settings and a new identity. */
    fun getCopy(): VpnProfile {
        val copy = deepCopy()
        copy.uuid = UUID.randomUUID().toString()
        copy.connections = copy.connections.mapTo(ArrayList()) { it.copy() }
        return copy
    }

    /** Takes over every stored value of [source]; the identity too when [withIdentity]. */
    fun updateFrom(source: VpnProfile, withIdentity: Boolean) {
        val data = source.deepCopy()
        val ownId = uuid
        var type: Class<*>? = javaClass
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers)) continue
                field.isAccessible = true
                field.set(this, field.get(data))
            }
            type = type.superclass
        }
        if (!withIdentity) uuid = ownId
    }

    private fun deepCopy(): VpnProfile {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(this) }
        return ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() } as VpnProfile
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        connectionState = StateTracker(null)
    }

    @Throws(IOException::class)
    override fun writeTo(serial: XmlSerializer) {
        serial.startTag(null, typeName)
        serial.attribute(null, "id", uuid)
        serial.attribute(null, "name", name)
        username?.let { serial.attribute(null, "username", it) }
        password?.let { serial.attribute(null, "password", it) }
        keyPassphrase?.let { serial.attribute(null, "keyPassphrase", it) }
        serial.attribute(null, "preferred", preferred.toString())
        serial.attribute(null, "pinned", pinned.toString())
        serial.attribute(null, "priority", priority.toString())
        serial.attribute(null, "owner", owner)
        super.writeTo(serial)
        for (connection in connections) connection.writeTo(serial)
        for ((tag, list) in listOf("Routes" to routes, "IPv6Routes" to ipv6Routes, "OnDemandRoutes" to onDemandRoutes)) {
            serial.startTag(null, tag)
            for (route in list) route.writeXml(serial)
            serial.endTag(null, tag)
        }
        for (network in wifiSsids) {
            serial.startTag(null, "WifiSSID")
            serial.startTag(null, "SSID").text(network.ssid).endTag(null, "SSID")
            if (network.hasBssid) serial.startTag(null, "BSSID").text(network.bssid).endTag(null, "BSSID")
            serial.endTag(null, "WifiSSID")
        }
        serial.endTag(null, typeName)
    }

    @Throws(IOException::class)
    fun writeXml(serial: XmlSerializer) = writeTo(serial)

    /** Reads what [writeTo] wrote; each concrete type calls it from its (XmlPullParser) constructor. */
    protected fun readXml(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, null, typeName)
        uuid = parser.getAttributeValue(null, "id") ?: uuid
        name = parser.getAttributeValue(null, "name") ?: ""
        username = parser.getAttributeValue(null, "username")
        password = parser.getAttributeValue(null, "password")
        keyPassphrase = parser.getAttributeValue(null, "keyPassphrase")
        preferred = parser.getAttributeValue(null, "preferred").toBoolean()
        pinned = parser.getAttributeValue(null, "pinned").toBoolean()
        priority = parser.getAttributeValue(null, "priority")?.toIntOrNull() ?: 0
        owner = parser.getAttributeValue(null, "owner") ?: ""
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "Options" -> readFrom(parser)
                "connection" -> connections.add(readConnection(parser))
                "WifiSSID" -> wifiSsids.add(WifiNetwork(parser))
                "Routes" -> readRoutes(parser, routes)
                "IPv6Routes" -> readRoutes(parser, ipv6Routes)
                "OnDemandRoutes" -> readRoutes(parser, onDemandRoutes)
                else -> XmlParserUtils.skipElement(parser)
            }
        }
    }

    private fun readRoutes(parser: XmlPullParser, list: MutableList<Route>) {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType == XmlPullParser.START_TAG) list.add(Route(parser))
        }
    }

    /** Flags of the editor's pages (issue 10), keys 21010 and up; null = not set. */
    var ipv6Enabled: Boolean?
        get() = flag(21010)
        set(value) = setFlag(21010, value)

    var defaultRoutesEnabled: Boolean?
        get() = flag(21020)
        set(value) = setFlag(21020, value)

    var onDemandEnabled: Boolean?
        get() = flag(21030)
        set(value) = setFlag(21030, value)

    protected fun flag(key: Int): Boolean? = if (contains(key)) getBoolean(key) else null

    protected fun setFlag(key: Int, value: Boolean?) = if (value == null) remove(key) else putBoolean(key, value)

    override fun equals(other: Any?): Boolean = other is VpnProfile && other.uuid == uuid

    override fun hashCode(): Int = uuid.hashCode()

    override fun toString(): String = name

    companion object {
        // Profile-wide option key of the isActive flag
        private const val KEY_ACTIVE = 20010

        /** Writes the profile's config text (the .ovpn file) to [uri]. */
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun applyVpnUri(profile: VpnProfile, context: Context, uri: Uri) {
            val stream = context.contentResolver.openOutputStream(uri) ?: throw FileNotFoundException(uri.toString())
            OutputStreamWriter(stream, Charsets.UTF_8).use { profile.writeConfig(it) }
        }
    }
}
