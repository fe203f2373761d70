package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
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
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.lang.reflect.Modifier
import java.util.UUID
import it.valrevan.vpnservice.PrepareVpnServiceActivity
import it.valrevan.vpnservice.VpnClientService
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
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
    /**
     * A fresh random id for each new instance, which readXml replaces with the stored "id". equals
     * and hashCode use only this value.
     */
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

    /** Files the config referenced that its import has not found yet (ProfileImportFragment asks for them). */
    @JvmField var events: MutableList<CertificateEntry> = ArrayList()

    /** Connection state of this profile's tunnel; not stored. */
    @Transient @JvmField var connectionState: StateTracker = StateTracker(null)

    /** Route lists of the editor's pages: IPv4 routes, IPv6 routes, on-demand routes. */
    @JvmField var routes: MutableList<Route> = ArrayList()
    @JvmField var ipv6Routes: MutableList<Route> = ArrayList()
    @JvmField var onDemandRoutes: MutableList<Route> = ArrayList()

    /** Packages of the per-app filter (step 11), applied as [appFilterMode] says. */
    @JvmField var appFilters: MutableList<String> = ArrayList()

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

    /** The profile chosen in the drawer (DrawerFragment); null = not set. */
    var isSelected: Boolean?
        get() = if (contains(20020)) getBoolean(20020) else null
        set(value) {
            if (value == null) remove(20020) else putBoolean(20020, value)
        }

    /** The element name of this type in stored XML ("ovpn"…), the key of ProfileManager.typesByName. */
    abstract val typeName: String

    abstract fun getType(): ProfileType

    /** Type label shown in lists. */
    abstract fun getProfileType(): String

    /**
     * Reads one "connection" element; readXml hands the parser over at its start tag.
     */
    protected abstract fun readConnection(parser: XmlPullParser): ConnectionProfile

    /** Writes the profile as the VPN program's config text (the .ovpn file for OpenVPN). */
    @Throws(IOException::class)
    abstract fun writeConfig(out: Writer)

    /** Whether sharing the config first asks for a password that protects its private key. */
    abstract fun requiresExportPassword(): Boolean

    /** Takes the password-protected private key that a shared config carries. */
    abstract fun setSubjectField(value: String)

    /** Whether connecting shows a warning (connect_warning) first: the profile has no server. */
    fun needsConnectWarning(): Boolean = !hasConnection()

    fun hasConnection(): Boolean = connections.isNotEmpty()

    fun getFirstConnectionName(withProxy: Boolean): String {
        val first = connections.firstOrNull() ?: return ""
        // withProxy uses the entry's toString(), otherwise its displayName. With no entries the
        // result is "".
        return if (withProxy) first.toString() else first.displayName
    }

    fun getUsername(): String? = username

    fun removeStoredValue(key: Int) = remove(key)

    /**
     * True when any stored network equals one of networks; a profile with no networks never
     * matches.
     */
    fun matches(networks: List<WifiNetwork>): Boolean = wifiSsids.any { networks.contains(it) }

    /**
     * The file follows the profile name, so a renamed profile gets a new log file.
     */
    fun getLogFile(context: Context): File = File(AppUtils.getLogsDir(context), "$name.log")

    /** Starts this profile's tunnel once the system's VPN consent is there (PrepareVpnServiceActivity). */
    fun connect(context: Context, reason: String, flag: Boolean) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. The
        // profile goes by name here, not by uuid.
        context.startActivity(Intent(context, PrepareVpnServiceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("P01", name).putExtra("P02", reason).putExtra("P03", flag))
    }

    /** Asks the VPN service to disconnect this profile's tunnel; the reason goes to its log. */
    fun disconnect(context: Context, reason: String) {
        // Unlike connect, the profile goes by uuid here.
        context.startService(Intent(context, VpnClientService::class.java).setAction("A05").putExtra("P01", uuid).putExtra("P09", reason))
    }

    /**
     * Hands what the user typed at a prompt to the running tunnel (encrypted for the intent): [save] keeps it in the
     * profile, [convert] has it protected by the fingerprint key.
     */
    fun startServiceWithCredentials(context: Context, keyPassphrase: String?, username: String?, password: String?, save: Boolean, convert: Boolean) {
        context.startService(Intent(context, VpnClientService::class.java).setAction("A06").putExtra("P01", uuid)
                .putExtra("P05", VpnClientService.encryptField(keyPassphrase)).putExtra("P06", VpnClientService.encryptField(username))
                .putExtra("P07", VpnClientService.encryptField(password)).putExtra("P08", save).putExtra("P12", convert))
    }

    // Plain credentials stored as options (an older form), taken when none are given; ProfileUpdater removes them.
    fun getGroupName(): String? = if (contains(30110)) getString(30110) else null

    fun getCredentialsPassword(): String? = if (contains(30150)) getString(30150) else null

    fun getPassword(): String? = if (contains(30030)) getString(30030) else null

    fun getAuthType(): String? = if (contains(30040)) getString(30040) else null

    /** The credentials protected by the fingerprint key ("iv:data", Base64), or null when there are none (yet). */
    fun getPasswordRequestKey(): String? = if (contains(KEY_PROTECTED)) getString(KEY_PROTECTED).ifEmpty { null } else null

    /** A cipher on the AndroidKeyStore key that only a fingerprint unlocks; [mode] is Cipher.ENCRYPT_MODE or DECRYPT_MODE. */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun createCipher(mode: Int): Cipher {
        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        // The key is made once and is shared by every profile, since the alias is fixed. It
        // requires user authentication, so the cipher must be unlocked before doFinal works.
        if (!store.containsAlias(KEY_ALIAS)) {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true).build())
            generator.generateKey()
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        if (mode == Cipher.DECRYPT_MODE) {
            // Decryption needs the IV stored before the ':' of the saved value; with nothing saved
            // this throws.
            val stored = getPasswordRequestKey() ?: throw GeneralSecurityException("No protected credentials")
            cipher.init(mode, store.getKey(KEY_ALIAS, null), IvParameterSpec(Base64.decode(stored.substringBefore(':'), Base64.NO_WRAP)))
        } else {
            // No IV is given for encryption. The provider picks one, and encryptCredentials saves
            // it from cipher.iv.
            cipher.init(mode, store.getKey(KEY_ALIAS, null))
        }
        return cipher
    }

    /** Stores the key passphrase, username and password encrypted by the (unlocked) cipher. */
    fun encryptCredentials(cipher: Cipher) {
        // Each value is Base64, or "-" for null, and the values are joined by commas. Neither
        // character occurs in Base64, so split(",") and the "-" check read them back
        // unambiguously. Example: null, "a", "b" gives "-,YQ==,Yg==". An empty string encodes as
        // "" and comes back as "".
        val plain = listOf(keyPassphrase, username, password).joinToString(",") {
            if (it == null) "-" else Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
        }
        // Stored as Base64(iv) + ":" + Base64(ciphertext). createCipher and decryptCredentials
        // split it at the first ':'.
        putString(KEY_PROTECTED, Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP))
    }

    /** Puts the protected credentials back into the plain fields, by the (unlocked) cipher. */
    fun decryptCredentials(cipher: Cipher) {
        val data = Base64.decode(getPasswordRequestKey()!!.substringAfter(':'), Base64.NO_WRAP)
        val values = String(cipher.doFinal(data)).split(",").map { if (it == "-") null else String(Base64.decode(it, Base64.NO_WRAP)) }
        // The order matches the list in encryptCredentials.
        keyPassphrase = values[0]
        username = values[1]
        password = values[2]
    }

    /** The plain credentials as one value, "" when none are to be protected; the editor seals them again when it changes. */
    fun getCredentialsKey(): String =
        if (!contains(KEY_PROTECTED) || (keyPassphrase ?: username ?: password) == null) "" else "$keyPassphrase,$username,$password"

    /** Drops the plain credentials where the fingerprint-protected copy holds them. */
    fun clearCredentials() {
        // With no protected copy the plain fields are the only copy, so they stay.
        if (getPasswordRequestKey() == null) return
        keyPassphrase = null
        username = null
        password = null
    }

    /** Stores the profile; a renamed profile's file under the old name goes first. */
    fun save(context: Context) {
        val stored = ProfileManager.findByUuid(uuid)
        if (stored != null && stored.name != name) ProfileManager.instance.delete(stored)
        ProfileManager.instance.save(this)
    }

    fun delete(context: Context) = ProfileManager.instance.delete(this)

    /** The editor for this profile's type; a profile not stored yet travels whole ("P02"). */
    fun getEditIntent(context: Context, saveAtOnce: Boolean): Intent {
        val intent = Intent(context, ProfileManager.instance.activityFor(this))
        // A stored profile is sent by uuid for the editor to look up; one not stored yet is
        // serialized into the intent whole.
        if (ProfileManager.findByUuid(uuid) != null) intent.putExtra("P01", uuid) else intent.putExtra("P02", this)
        return intent.putExtra("P03", saveAtOnce)
    }

    /** Edits [connection] (a new server entry when null) in ConnectionEditFragment; [handler] gets it after OK. */
    fun confirmAndRun(fm: androidx.fragment.app.FragmentManager, connection: ConnectionProfile?, handler: (ConnectionProfile) -> Unit) {
        val dialog = ConnectionEditFragment()
        // A new server entry starts as an OpenVpnConnection.
        dialog.profile = connection ?: OpenVpnConnection()
        dialog.setCallback(ListenerAdapter(handler))
        dialog.show(fm, "CEF")
    }

    /** A working copy with the same identity and connection state (what an editor changes before saving). */
    fun getParent(): VpnProfile = deepCopy().also { it.connectionState = connectionState }

    /** A new profile with the same settings and a new identity. */
    fun getCopy(): VpnProfile {
        val copy = deepCopy()
        // A new uuid also gives the copy its own notification channels and makes it unequal to
        // this profile.
        copy.uuid = UUID.randomUUID().toString()
        copy.connections = copy.connections.mapTo(ArrayList()) { it.copy() }
        return copy
    }

    /** Takes over every stored value of [source]; the identity too when [withIdentity]. */
    fun updateFrom(source: VpnProfile, withIdentity: Boolean) {
        // Fields are taken from a deep copy, so this profile shares no mutable objects with
        // source. Every non-static, non-transient field up the class chain is set, including those
        // declared in superclasses. source must be an instance of this profile's class, or
        // field.get throws.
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
        // The own uuid was saved before the copy overwrote it.
        if (!withIdentity) uuid = ownId
    }

    private fun deepCopy(): VpnProfile {
        val bytes = ByteArrayOutputStream()
        // Every object held by a non-transient field must be Serializable, or writeObject throws.
        ObjectOutputStream(bytes).use { it.writeObject(this) }
        return ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() } as VpnProfile
    }

    /**
     * Called by Java serialization; without it the transient connectionState would come back null.
     */
    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        connectionState = StateTracker(null)
    }

    @Throws(IOException::class)
    override fun writeTo(serial: XmlSerializer) {
        // The root element is typeName. Null credentials are left out, and readXml reads missing
        // ones back as null. Options, connections, routes, apps and Wi-Fi networks follow in that
        // order, but readXml accepts them in any order.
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
        // Each route list writes its element even when it is empty.
        for ((tag, list) in listOf("Routes" to routes, "IPv6Routes" to ipv6Routes, "OnDemandRoutes" to onDemandRoutes)) {
            serial.startTag(null, tag)
            for (route in list) route.writeXml(serial)
            serial.endTag(null, tag)
        }
        serial.startTag(null, "AppFilters")
        for (app in appFilters) serial.startTag(null, "app").text(app).endTag(null, "app")
        serial.endTag(null, "AppFilters")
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
        // Throws XmlPullParserException unless the parser is on this type's start tag.
        parser.require(XmlPullParser.START_TAG, null, typeName)
        uuid = parser.getAttributeValue(null, "id") ?: uuid
        name = parser.getAttributeValue(null, "name") ?: ""
        username = parser.getAttributeValue(null, "username")
        password = parser.getAttributeValue(null, "password")
        keyPassphrase = parser.getAttributeValue(null, "keyPassphrase")
        // A missing attribute reads as false; a missing or non-numeric priority reads as 0.
        preferred = parser.getAttributeValue(null, "preferred").toBoolean()
        pinned = parser.getAttributeValue(null, "pinned").toBoolean()
        priority = parser.getAttributeValue(null, "priority")?.toIntOrNull() ?: 0
        owner = parser.getAttributeValue(null, "owner") ?: ""
        // Each branch must consume its element through its end tag, so that the END_TAG that stops
        // this loop is the root's own. Unknown elements are skipped whole for the same reason.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "Options" -> readFrom(parser)
                "connection" -> connections.add(readConnection(parser))
                "WifiSSID" -> wifiSsids.add(WifiNetwork(parser))
                "Routes" -> readRoutes(parser, routes)
                "IPv6Routes" -> readRoutes(parser, ipv6Routes)
                "OnDemandRoutes" -> readRoutes(parser, onDemandRoutes)
                "AppFilters" -> while (parser.next() != XmlPullParser.END_TAG) {
                    // Every child element of AppFilters becomes a package, whatever its name.
                    if (parser.eventType == XmlPullParser.START_TAG) appFilters.add(XmlParserUtils.readText(parser))
                }
                else -> XmlParserUtils.skipElement(parser)
            }
        }
    }

    private fun readRoutes(parser: XmlPullParser, list: MutableList<Route>) {
        while (parser.next() != XmlPullParser.END_TAG) {
            // Every child element is read as a Route, whatever its name.
            if (parser.eventType == XmlPullParser.START_TAG) list.add(Route(parser))
        }
    }

    /** Flags of the editor's pages, keys 21010 and up; null = not set. */
    var ipv6Enabled: Boolean?
        get() = flag(21010)
        set(value) = setFlag(21010, value)

    var defaultRoutesEnabled: Boolean?
        get() = flag(21020)
        set(value) = setFlag(21020, value)

    var onDemandEnabled: Boolean?
        get() = flag(21030)
        set(value) = setFlag(21030, value)

    /** Connection page (step 1): the flag of the check box above the server list. */
    var remoteFlag: Boolean?
        get() = flag(21500)
        set(value) = setFlag(21500, value)

    /** Network page flags (step 8). */
    var autoConnect: Boolean?
        get() = flag(21040)
        set(value) = setFlag(21040, value)

    var hidden: Boolean?
        get() = flag(21050)
        set(value) = setFlag(21050, value)

    var eap: Boolean?
        get() = flag(21060)
        set(value) = setFlag(21060, value)

    var psk: Boolean?
        get() = flag(21070)
        set(value) = setFlag(21070, value)

    var metered: Boolean?
        get() = flag(21080)
        set(value) = setFlag(21080, value)

    var proxy: Boolean?
        get() = flag(21090)
        set(value) = setFlag(21090, value)

    var ipv6: Boolean?
        get() = flag(21100)
        set(value) = setFlag(21100, value)

    var allCerts: Boolean?
        get() = flag(21110)
        set(value) = setFlag(21110, value)

    var selectedCerts: Boolean?
        get() = flag(21120)
        set(value) = setFlag(21120, value)

    var reconnect: Boolean?
        get() = flag(21130)
        set(value) = setFlag(21130, value)

    var retry: Boolean?
        get() = flag(21140)
        set(value) = setFlag(21140, value)

    /** Notification page (step 12): the flag, and per channel its sound, vibration and lights. */
    var notificationsEnabled: Boolean?
        get() = flag(21150)
        set(value) = setFlag(21150, value)

    var firstChannelSound: Uri?
        get() = sound(21160)
        set(value) = setSound(21160, value)

    var firstChannelVibrate: Boolean?
        get() = flag(21170)
        set(value) = setFlag(21170, value)

    var firstChannelLights: Boolean?
        get() = flag(21180)
        set(value) = setFlag(21180, value)

    var secondChannelSound: Uri?
        get() = sound(21190)
        set(value) = setSound(21190, value)

    var secondChannelVibrate: Boolean?
        get() = flag(21200)
        set(value) = setFlag(21200, value)

    var secondChannelLights: Boolean?
        get() = flag(21210)
        set(value) = setFlag(21210, value)

    var thirdChannelSound: Uri?
        get() = sound(21220)
        set(value) = setSound(21220, value)

    var thirdChannelVibrate: Boolean?
        get() = flag(21230)
        set(value) = setFlag(21230, value)

    var thirdChannelLights: Boolean?
        get() = flag(21240)
        set(value) = setFlag(21240, value)

    /** Vibration of the notifications before API 26 (step 12). */
    var vibrateEnabled: Boolean?
        get() = flag(21250)
        set(value) = setFlag(21250, value)

    /** Per-app filter (step 11): 0 all apps, 1 only [appFilters], 2 all but [appFilters]; null = the global setting. */
    var appFilterMode: Int?
        get() = if (contains(21260)) getInt(21260) else null
        set(value) = if (value == null) remove(21260) else putInt(21260, value)

    /** This profile's notification channels: connection state, password requests, disconnects, others. */
    fun getFirstChannelId(): String = "$uuid.state"

    fun getSecondChannelId(): String = "$uuid.password"

    fun getThirdChannelId(): String = "$uuid.disconnect"

    fun getFourthChannelId(): String = "$uuid.other"

    private fun sound(key: Int): Uri? = if (contains(key)) Uri.parse(getString(key)) else null

    private fun setSound(key: Int, value: Uri?) = if (value == null) remove(key) else putString(key, value.toString())

    protected fun flag(key: Int): Boolean? = if (contains(key)) getBoolean(key) else null

    protected fun setFlag(key: Int, value: Boolean?) = if (value == null) remove(key) else putBoolean(key, value)

    /**
     * Identity is the uuid alone, so a getParent copy still equals the original after edits.
     */
    override fun equals(other: Any?): Boolean = other is VpnProfile && other.uuid == uuid

    override fun hashCode(): Int = uuid.hashCode()

    override fun toString(): String = name

    companion object {
        // Profile-wide option key of the isActive flag
        private const val KEY_ACTIVE = 20010
        // Option key of the fingerprint-protected credentials, and the AndroidKeyStore alias of their key
        internal const val KEY_PROTECTED = 30160
        private const val KEY_ALIAS = "credentials"

        /** Writes the profile's config text (the .ovpn file) to [uri]. */
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun applyVpnUri(profile: VpnProfile, context: Context, uri: Uri) {
            // A null stream from the resolver is reported as FileNotFoundException. use closes the
            // writer and, with it, the stream.
            val stream = context.contentResolver.openOutputStream(uri) ?: throw FileNotFoundException(uri.toString())
            OutputStreamWriter(stream, Charsets.UTF_8).use { profile.writeConfig(it) }
        }
    }
}
