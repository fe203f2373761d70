package unnamed

import android.net.Uri
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParserFactory

@RunWith(RobolectricTestRunner::class)
class ProfileStorageTest {

    private val app = RuntimeEnvironment.getApplication() as VpnApplication

    private fun profile(name: String): OpenVpnConfig {
        val p = ProfileManager.createProfile("ovpn") as OpenVpnConfig
        p.name = name
        p.username = "alice"
        p.password = "s3cret-pw"
        p.preferred = true
        p.priority = 3
        p.cipher = "AES-256-GCM"
        p.caPem = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n"
        p.customOptions = listOf("verb 3", "route-nopull")
        p.wifiSsids.add(WifiNetwork("home", "aa:bb"))
        val c = OpenVpnConnection()
        c.setServerAddress("vpn.example.com")
        c.setServerPort("443")
        c.putString(10300, "tcp-client")
        c.addHeader(HttpHeader("X-Test: 1"))
        p.connections.add(c)
        p.connections.add(OpenVpnConnection().apply { setServerAddress("backup.example.com") })
        return p
    }

    /** The stored XML of a profile, its option entries sorted. */
    private fun xml(p: VpnProfile): String {
        val out = StringWriter()
        val s = XmlPullParserFactory.newInstance().newSerializer()
        s.setOutput(out)
        p.writeTo(s)
        s.flush()
        val option = Regex("<option id=\"\\d+\">[^<]*</option>")
        return option.replace(out.toString(), "") + option.findAll(out.toString()).map { it.value }.sorted().toList()
    }

    /** A content Uri backed by [file], as a document provider would give it. */
    private fun uriOf(file: File): Uri {
        val uri = Uri.parse("content://documents/" + file.name)
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    /** Starts the application again: a new ProfileManager reads the stored files. */
    private fun restart() = app.onCreate()

    private fun configFile(name: String) = File(app.filesDir, "configs/$name.cfg")

    @Test
    fun savedProfileIsEncryptedAndReloadedEqual() {
        val p = profile("Office")
        p.save(app)
        val bytes = configFile("Office").readBytes()
        assertEquals("vpnc", String(bytes, 0, 4))
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("s3cret-pw"))

        restart()
        val loaded = ProfileManager.findByName("Office") as OpenVpnConfig
        assertEquals(xml(p), xml(loaded))
        assertEquals(p.uuid, loaded.uuid)
        assertEquals("443", loaded.connections[0].serverPort)
        assertEquals(1, hashSetOf(p.connections[0], loaded.connections[0]).size)
        assertEquals(listOf("verb 3", "route-nopull"), loaded.customOptions)
        assertTrue(loaded.matches(listOf(WifiNetwork("\"home\""))))
        assertEquals(1, ProfileManager.count())
    }

    @Test
    fun unreadableFileIsLeftOutButKeptOnReload() {
        profile("Broken").save(app)
        val file = configFile("Broken")
        val bytes = file.readBytes()
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        file.writeBytes(bytes)
        restart()
        assertNull(ProfileManager.findByName("Broken"))
        assertTrue(file.exists())
    }

    @Test
    fun copyRenameAndDelete() {
        val p = profile("Home")
        p.save(app)
        val copy = p.getCopy()
        assertNotEquals(p.uuid, copy.uuid)
        assertNotEquals(p, copy)
        fun settings(x: VpnProfile) = xml(x).replace(x.uuid, "").replace(Regex("connection id=\"[^\"]*\""), "")
        assertEquals(settings(p), settings(copy))

        // An edited working copy keeps the identity: saving it updates the stored profile in place,
        // and under a new name it replaces the old file
        val edited = p.getParent()
        assertEquals(p, edited)
        edited.priority = 7
        edited.save(app)
        assertTrue(ProfileManager.findByUuid(p.uuid) === p)
        assertEquals(7, p.priority)
        edited.name = "Home 2"
        edited.save(app)
        assertFalse(configFile("Home").exists())
        assertTrue(configFile("Home 2").exists())
        assertEquals("Home 2", ProfileManager.findByUuid(p.uuid)!!.name)

        ProfileManager.findByUuid(p.uuid)!!.delete(app)
        assertFalse(configFile("Home 2").exists())
        restart()
        assertEquals(0, ProfileManager.count())
    }

    private fun backupRoundTrip(password: String?, importPassword: String?): Set<VpnProfile> {
        val file = File(app.cacheDir, "profiles.bak")
        val uri = uriOf(file)
        BackupFile.exportBackup(app, uri, password)
        assertEquals(password != null, BackupFile.isEncrypted(app, uri))
        DataInputStream(FileInputStream(file)).use { input ->
            val type = ByteArray(10).also { input.readFully(it) }
            input.readInt()
            val flags = input.readInt()
            val seed = ByteArray(8).also { input.readFully(it) }
            return BackupFile.importBackup(app, input, String(type), importPassword, flags, seed, false)
        }
    }

    @Test
    fun backupGivesTheProfilesBack() {
        val p = profile("Office")
        p.save(app)
        AppUtils.setDataUnit(app, 1)
        for (password in listOf(null, "backup-pw")) {
            val restored = backupRoundTrip(password, password)
            assertEquals(1, restored.size)
            assertEquals(xml(p), xml(restored.first()))
        }
        try {
            backupRoundTrip("backup-pw", "wrong")
            fail()
        } catch (e: BackupFile.BackupException) {
            assertEquals(app.getString(R.string.wrong_password), e.message)
        }
        assertEquals(1, AppUtils.getPreferences(app).getInt("data_unit"))
    }

    @Test
    fun ovpnTextCarriesConnectionsAndOptions() {
        val file = File(app.cacheDir, "office.ovpn")
        VpnProfile.applyVpnUri(profile("Office"), app, uriOf(file))
        val text = file.readText()
        assertTrue(text, text.contains("<connection>\nremote vpn.example.com 443 tcp-client\n</connection>"))
        assertTrue(text, text.contains("<connection>\nremote backup.example.com 1194 udp\n</connection>"))
        for (line in listOf("cipher AES-256-GCM\n", "auth-user-pass\n", "verb 3\n", "route-nopull\n", "<ca>\n-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n</ca>\n"))
            assertTrue(line, text.contains(line))
    }
}
