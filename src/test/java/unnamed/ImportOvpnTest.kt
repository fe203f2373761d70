package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.valrevan.common.filepicker.FilePickerActivity
import it.valrevan.main.ImportOvpnActivity
import it.valrevan.main.MainActivity
import it.valrevan.openvpn.EditActivity
import java.io.File
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ImportOvpnTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.cacheDir, "ovpn").apply { mkdirs() }
    private val crt = String(res("client.crt"))
    private val key = String(res("client.key"))

    private fun res(name: String) = javaClass.getResourceAsStream("/import/$name")!!.readBytes()

    private fun file(name: String, data: ByteArray, where: File = dir) = File(where, name).apply { writeBytes(data) }

    private fun ovpn(name: String, text: String) = Uri.fromFile(file(name, text.toByteArray()))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun runTasksInPlace() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

    /** Opens the import screen and answers its config picker with [data]. */
    private fun start(data: Intent): ImportOvpnActivity {
        val activity = Robolectric.buildActivity(ImportOvpnActivity::class.java).setup().get()
        pick(activity, data)
        return activity
    }

    private fun pick(activity: Activity, data: Intent) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FilePickerActivity::class.java.name, started.intent.component!!.className)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun row(activity: Activity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun result(activity: Activity) = shadowOf(activity).resultIntent?.getSerializableExtra("P01") as OpenVpnConfig?

    private fun alertText() = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.text).text.toString()

    private fun config(p: OpenVpnConfig) = StringWriter().also { p.writeConfig(it) }.toString()

    @Test
    fun inlineConfigImportsWithItsRemotesAndOptions() {
        val uri = ovpn("home.ovpn", "client\ndev tun\nproto tcp\nremote vpn.example.com 443\n" +
                "remote backup.example.com 1194 udp\ncipher AES-256-GCM\nverb 3\n<ca>\n$crt</ca>\n<cert>\n$crt</cert>\n<key>\n$key</key>\n")
        val p = result(start(Intent().setData(uri)))!!
        assertEquals("home", p.name)
        assertEquals(listOf("vpn.example.com 443 tcp", "backup.example.com 1194 udp"), p.connections.map { it.displayName })
        assertEquals("AES-256-GCM", p.cipher)
        assertEquals(listOf("verb 3"), p.customOptions)
        assertEquals(crt, p.caPem)
        assertEquals(crt, p.certPem)
        assertEquals(key, p.keyPem)
        // What the writer writes reads back the same.
        val again = OpenVpnConfig().apply { name = "home" }
        again.parseConfig(app, config(p).byteInputStream(), null)
        assertEquals(config(p), config(again))
    }

    @Test
    fun importFromTheMainScreenOpensTheEditorWhichSavesTheProfile() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fab).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_import_ovpn))
        val started = shadowOf(main).nextStartedActivityForResult
        val import = Robolectric.buildActivity(ImportOvpnActivity::class.java, started.intent).setup().get()
        pick(import, Intent().setData(ovpn("home.ovpn", "remote vpn.example.com\nauth-user-pass\n<ca>\n$crt</ca>\n")))
        shadowOf(main).receiveResult(started.intent, shadowOf(import).resultCode, shadowOf(import).resultIntent)
        idle()
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(EditActivity::class.java.name, editor.component!!.className)
        // A config with a CA and a login is saved at once as "username and password" (type 11)
        assertTrue(Robolectric.buildActivity(EditActivity::class.java, editor).setup().get().isFinishing)
        assertEquals(11, (ProfileManager.findByName("home") as OpenVpnConfig).type)
    }

    @Test
    fun parserAppliesBlocksDefaultsAndFilesUnderTheFolder() {
        val ta = "-----BEGIN OpenVPN Static key V1-----\n0123abcd\n-----END OpenVPN Static key V1-----\n"
        file("ta.key", ta.toByteArray())
        file("login.txt", "alice\ns3cret\n".toByteArray())
        val p = OpenVpnConfig()
        p.parseConfig(app, ("port 1195\nconnect-timeout 20\nhttp-proxy proxy.lan 3128 proxy-auth.txt\n<connection>\n" +
                "remote a.example.com 443 tcp\nconnect-timeout 5\n</connection>\nremote \"b.example.com\"\n" +
                "tls-auth ta.key 1\nauth-user-pass login.txt\nextra-certs /etc/x/extra.pem\n").byteInputStream(), dir)
        assertEquals(listOf("a.example.com 443 tcp", "b.example.com 1195 udp"), p.connections.map { it.displayName })
        assertEquals(listOf(5, 20), p.connections.map { it.connectTimeout })
        assertEquals(listOf("proxy.lan", "proxy.lan"), p.connections.map { it.httpProxyServer })
        assertEquals(ta, p.tlsAuthKey)
        assertEquals(1, p.keyDirection)
        assertEquals("alice" to "s3cret", p.username to p.password)
        assertEquals(emptyList<String>(), p.customOptions)
        assertEquals(listOf("proxy-auth.txt" to true, "/etc/x/extra.pem" to false), p.events.map { it.alias to it.inline }.sortedBy { it.first.length })
    }

    @Test
    fun externalKeyIsAskedForAndPickingItCompletesTheImport() {
        file("client.crt", res("client.crt"))
        val keyFile = file("k.pem", res("client.key"), app.filesDir)
        val activity = start(Intent().setData(ovpn("work.ovpn", "remote vpn.example.com\nca client.crt\nkey keys/client.key\n")))
        val title = row(activity, 0).findViewById<TextView>(R.id.title)
        assertEquals(activity.getString(R.string.private_key), title.text.toString())
        // Import needs the key first.
        activity.findViewById<View>(R.id.import_btn).performClick()
        assertNull(shadowOf(activity).resultIntent)
        row(activity, 0).performClick()
        pick(activity, Intent().setData(Uri.fromFile(keyFile)))
        activity.findViewById<View>(R.id.import_btn).performClick()
        val p = result(activity)!!
        assertEquals(crt, p.caPem)
        assertEquals(key, p.keyPem)
    }

    @Test
    fun protectedBundleAsksForThePasswordAndRefusesAWrongOne() {
        val bundle = Uri.fromFile(file("b.p12", res("client.p12"), app.filesDir))
        val activity = start(Intent().setData(ovpn("p12.ovpn", "remote vpn.example.com\npkcs12 client.p12\n")))
        fun answer(password: String) {
            row(activity, 0).performClick()
            pick(activity, Intent().setData(bundle))
            val view = (activity.supportFragmentManager.findFragmentByTag("PKCS12") as ChoiceDialog).view!!
            view.findViewById<EditText>(R.id.input).setText(password)
            view.findViewById<View>(R.id.positive_button).performClick()
            idle()
        }
        answer("wrong")
        assertEquals(activity.getString(R.string.invalid_password), alertText())
        activity.findViewById<View>(R.id.import_btn).performClick()
        assertNull(shadowOf(activity).resultIntent)
        answer("secret")
        activity.findViewById<View>(R.id.import_btn).performClick()
        val p = result(activity)!!
        assertEquals("client2", p.caCert!!.commonName)
        assertTrue(p.keyPem!!.startsWith("-----BEGIN PRIVATE KEY-----"))
        // The bundle's CA becomes the profile's: the editor saves it at once as "certificates" (type 7)
        assertEquals(crt, p.caPem)
        assertTrue(Robolectric.buildActivity(EditActivity::class.java, p.getEditIntent(app, true)).setup().get().isFinishing)
        assertEquals(7, (ProfileManager.findByName("p12") as OpenVpnConfig).type)
    }

    @Test
    fun severalFilesSaveSeveralProfiles() {
        val text = "remote vpn.example.com\n<ca>\n$crt</ca>\n"
        val activity = start(Intent().putParcelableArrayListExtra("P11", arrayListOf(ovpn("one.ovpn", text), ovpn("two.ovpn", text))))
        assertTrue(activity.isFinishing)
        assertEquals(listOf("one", "two"), ProfileManager.profiles.map { it.name }.sorted())
    }

    @Test
    fun emptyOrBadFileReportsAnErrorAndImportsNothing() {
        val empty = start(Intent().setData(ovpn("empty.ovpn", "")))
        val dialog = (empty.supportFragmentManager.findFragmentByTag("MDF") as ConfirmDialog).view!!
        assertEquals(empty.getString(R.string.invalid_file), dialog.findViewById<TextView>(R.id.text).text.toString())
        dialog.findViewById<View>(R.id.positive_button).performClick()
        idle()
        assertTrue(empty.isFinishing)
        assertNull(shadowOf(empty).resultIntent)

        val bad = start(Intent().setData(ovpn("bad.ovpn", "remote vpn.example.com\n<ca>\nMIIB\n")))
        assertEquals("Line 2 of the config is not valid: <ca>", alertText())
        assertFalse(bad.isFinishing)
        assertTrue(ProfileManager.profiles.isEmpty())
    }

    @Test
    fun pickerListsAFolderAndReturnsTheChosenFiles() {
        File(dir, "sub").mkdir()
        val config = ovpn("a.ovpn", "remote vpn.example.com\n")
        fun open(): Pair<FilePickerActivity, View> {
            val intent = AppUtils.buildFilePickerIntent(app, "Pick", dir.path, null, false, true)
            val picker = Robolectric.buildActivity(FilePickerActivity::class.java, intent).setup().get()
            val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
            assertEquals(listOf("..", "sub", "a.ovpn"), (list.adapter as FilePickerAdapter).items.map { it.name })
            list.measure(0, 0)
            list.layout(0, 0, 480, 800)
            return picker to list.findViewHolderForAdapterPosition(2)!!.itemView
        }
        val (one, file) = open()
        file.performClick()
        assertEquals(config, shadowOf(one).resultIntent.data)
        // A long press selects several; Open returns them all.
        val (several, first) = open()
        first.performLongClick()
        several.findViewById<View>(R.id.open).performClick()
        assertEquals(listOf(config), shadowOf(several).resultIntent.getParcelableArrayListExtra<Uri>("P11"))
    }
}
