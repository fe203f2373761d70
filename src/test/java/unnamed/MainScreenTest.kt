package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import it.valrevan.common.saveto.SaveToDeviceStorageActivity
import it.valrevan.main.MainActivity
import it.valrevan.openvpn.AppStarter
import it.valrevan.openvpn.EditActivity
import it.valrevan.vpnservice.PrepareVpnServiceActivity
import it.valrevan.vpnservice.VpnClientService
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.util.Base64
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowVpnService

private fun <T : View> View.find(id: Int): T = findViewById<T>(id)
private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)

/** The main screen, started as the launcher: the profile list and the profile card. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun profile(name: String): OpenVpnConfig {
        val p = ProfileManager.createProfile("ovpn") as OpenVpnConfig
        p.name = name
        p.connections.add(OpenVpnConnection().apply { setServerAddress("$name.example.com") })
        p.save(app)
        return p
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle()
        return activity as MainActivity
    }

    private fun row(a: MainActivity, name: String): View {
        val list = a.find<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.find<TextView>(R.id.row_title).text == name }
    }

    /** The activity's options menu as the system builds it. */
    private fun optionsMenu(a: MainActivity): Menu = PopupMenu(a, null).menu.also { a.onCreateOptionsMenu(it) }

    private fun card(a: MainActivity) = a.supportFragmentManager.findFragmentByTag("card") as ProfileDetailFragment

    private fun cardMenu(a: MainActivity, id: Int) {
        val menu = PopupMenu(a, null).menu
        card(a).onCreateOptionsMenu(menu, a.menuInflater)
        card(a).onOptionsItemSelected(menu.findItem(id))
        idle()
    }

    private fun <T> dialog(a: MainActivity, tag: String): T {
        idle()
        @Suppress("UNCHECKED_CAST")
        return a.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** The FileProvider's address of an exported file; the test takes what is written (the JDK host can't close its descriptor). */
    private fun uri(name: String) = Uri.parse("content://it.valrevan.openvpn.fileprovider/confs/$name")

    private fun click(d: BaseDialogFragment<*>, id: Int = R.id.positive_button) {
        d.view!!.find<View>(id).performClick()
        idle()
    }

    @Test
    fun listShowsProfilesAndFollowsChanges() {
        profile("Office")
        profile("Home")
        val a = launch()
        assertEquals(2, a.find<RecyclerView>(R.id.list).adapter!!.itemCount)
        assertEquals("OpenVPN", row(a, "Office").find<TextView>(R.id.row_type).text)
        assertEquals("Office.example.com 1194 udp", row(a, "Office").find<TextView>(R.id.row_detail).text.toString())
        profile("Lab")
        idle()
        assertEquals(3, a.find<RecyclerView>(R.id.list).adapter!!.itemCount)
    }

    @Test
    fun switchConnectsAndDisconnectsThroughTheService() {
        ShadowVpnService.setPrepareResult(null)
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            thread { server.accept().use { it.getInputStream().transferTo(it.getOutputStream()) } }
            val office = profile("Office")
            office.connections[0].setServerAddress(server.inetAddress.hostAddress)
            office.connections[0].setServerPort(server.localPort.toString())
            office.customOptions = listOf("ifconfig 10.8.0.2 255.255.255.0")
            office.save(app)
            val a = launch()
            fun await(done: () -> Boolean) {
                for (i in 0 until 100) {
                    AppStarter.runStarted()
                    if (done()) break
                    Thread.sleep(100)
                }
                idle()
            }
            row(a, "Office").find<SwitchCompat>(R.id.switch_connect).performClick()
            await { office.connectionState.state == TunnelConnector.ConnectionState.CONNECTED }
            assertEquals(office, VpnClientService.HELPER.activeProfile)
            assertEquals("OpenVPN (Connected)", row(a, "Office").find<TextView>(R.id.row_type).text)
            assertTrue(row(a, "Office").find<SwitchCompat>(R.id.switch_connect).isChecked)

            row(a, "Office").find<SwitchCompat>(R.id.switch_connect).performClick()
            await { !VpnClientService.HELPER.isRunning() }
            assertEquals(TunnelConnector.ConnectionState.DISCONNECTED, office.connectionState.state)
            assertFalse(row(a, "Office").find<SwitchCompat>(R.id.switch_connect).isChecked)
        }
    }

    @Test
    fun preferredBoxIsSaved() {
        profile("Office")
        val a = launch()
        row(a, "Office").find<CheckBox>(R.id.preferred).performClick()
        ProfileManager.instance.reload()
        assertTrue(ProfileManager.findByName("Office")!!.preferred)
    }

    @Test
    fun addFromTheButtonOpensTheEditor() {
        val a = launch()
        a.find<View>(R.id.fab).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val shown = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
        assertEquals(listOf(R.id.action_add_openvpn, R.id.action_vld, R.id.action_import_ovpn), shown)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_add_openvpn))
        val editor = shadowOf(a).nextStartedActivity
        assertEquals(EditActivity::class.java.name, editor.component!!.className)
        assertTrue(editor.getSerializableExtra("P02") is OpenVpnConfig)
    }

    @Test
    fun twoPaneShowsTheCardBesideTheListAndCopiesTheSelectedProfile() {
        RuntimeEnvironment.setQualifiers("+large")
        val a = launch()
        // With no profile yet, the card's buttons do nothing
        card(a).view!!.find<View>(R.id.btn_primary).performClick()
        card(a).view!!.find<View>(R.id.btn_secondary).performClick()
        val office = profile("Office")
        profile("Home")
        idle()
        row(a, "Office").performClick()
        idle()
        assertTrue(a.profilesFragment.isVisible)
        assertEquals("Office", card(a).view!!.find<TextView>(R.id.txt_name).text)

        val menu = optionsMenu(a)
        assertTrue(menu.findItem(R.id.action_vld).isEnabled)
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_vld))
        val picker = dialog<ProfilePickerFragment>(a, "VLD")
        val list = picker.view!!.find<ListView>(R.id.picker_list)
        val position = (0 until list.count).first { (list.adapter.getItem(it) as VpnProfile).name == "Office" }
        list.performItemClick(null, position, 0)
        val copy = shadowOf(a).nextStartedActivity.getSerializableExtra("P02") as VpnProfile
        assertEquals("Office", copy.name)
        assertNotEquals(office.uuid, copy.uuid)
    }

    @Test
    fun selectedProfilesGetLoginAndPasswordAnEmptyLoginClearingBothAndAreShared() {
        profile("Office")
        profile("Home")
        val a = launch()
        fun select(action: Int) {
            row(a, "Office").performLongClick()
            idle()
            row(a, "Home").performClick()
            val mode = ItemAdapter::class.java.getDeclaredField("actionMode")
                .apply { isAccessible = true }.get(a.find<RecyclerView>(R.id.list).adapter) as ActionMode
            mode.menu.performIdentifierAction(action, 0)
        }
        fun auth(user: String, password: String) {
            select(R.id.action_auth)
            val d = dialog<UserPassFragment>(a, "UADF")
            d.view!!.find<EditText>(R.id.username).setText(user)
            d.view!!.find<EditText>(R.id.password).setText(password)
            click(d)
            ProfileManager.instance.reload()
            idle()
        }
        auth("bob", "pw")
        for (name in listOf("Office", "Home")) {
            assertEquals("bob", ProfileManager.findByName(name)!!.login)
            assertEquals("pw", ProfileManager.findByName(name)!!.password)
        }
        auth("", "pw")
        assertNull(ProfileManager.findByName("Office")!!.login)
        assertNull(ProfileManager.findByName("Home")!!.password)

        val files = listOf("Office", "Home").map { uri("$it.ovpn") to ByteArrayOutputStream() }
        files.forEach { (uri, out) -> shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { out } }
        select(R.id.action_share)
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(files.map { it.first }.toSet(), send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.toSet())
        assertTrue(files.all { it.second.toString().contains("remote ") })
    }

    @Test
    fun aRowOpensTheCardWhoseButtonsDriveTheService() {
        val office = profile("Office")
        val a = launch()
        row(a, "Office").performClick()
        idle()
        assertFalse(a.profilesFragment.isVisible)
        assertEquals("Office", card(a).view!!.find<TextView>(R.id.txt_name).text)

        card(a).view!!.find<View>(R.id.btn_primary).performClick()
        val connect = shadowOf(a).nextStartedActivity
        assertEquals(PrepareVpnServiceActivity::class.java.name, connect.component!!.className)
        assertEquals("Office", connect.getStringExtra("P01"))

        office.connectionState.setState(TunnelConnector.ConnectionState.CONNECTED)
        card(a).view!!.find<View>(R.id.btn_secondary).performClick()
        val pause = shadowOf(app).nextStartedService
        assertEquals(VpnClientService::class.java.name, pause.component!!.className)
        assertEquals("A03", pause.action)
        assertEquals(office.uuid, pause.getStringExtra("P01"))
    }

    @Test
    fun cardMenuEditsAndDeletesAfterConfirmingAndAsksDifferentlyForARunningProfile() {
        val office = profile("Office")
        val a = launch()
        row(a, "Office").performClick()
        idle()
        cardMenu(a, R.id.connect)
        assertEquals(office.uuid, shadowOf(a).nextStartedActivity.getStringExtra("P01"))

        office.connectionState.setState(TunnelConnector.ConnectionState.CONNECTED)
        cardMenu(a, R.id.delete)
        var confirm = dialog<ConfirmDialog>(a, "MDF")
        assertEquals(a.getString(R.string.confirm_delete_running_profile), confirm.view!!.find<TextView>(R.id.text).text.toString())
        click(confirm, R.id.negative_button)
        assertTrue(ProfileManager.findByName("Office") != null)

        office.connectionState.setState(TunnelConnector.ConnectionState.DISCONNECTED)
        cardMenu(a, R.id.delete)
        confirm = dialog(a, "MDF")
        assertEquals(a.getString(R.string.confirm_delete_profile), confirm.view!!.find<TextView>(R.id.text).text.toString())
        click(confirm)
        assertNull(ProfileManager.findByName("Office"))
        assertTrue(a.profilesFragment.isVisible)
    }

    @Test
    fun cardSharesTheOvpnFileWithItsKeyProtectedByTheExportPassword() {
        val office = profile("Office")
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().private.encoded
        val pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key) + "\n-----END PRIVATE KEY-----\n"
        office.keyPem = pem
        val uri = uri("Office.ovpn")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { out }
        val a = launch()
        row(a, "Office").performClick()
        idle()
        cardMenu(a, R.id.share_config)
        val password = dialog<ChoiceDialog>(a, "IDF")
        password.view!!.find<EditText>(R.id.input).setText("export-pw")
        click(password)
        val picker = dialog<FilePickerDialog>(a, "SDF")
        picker.view!!.find<ListView>(R.id.list).performItemClick(null, 0, 0)
        idle()
        val send = shadowOf(a).nextStartedActivity
        assertEquals(SaveToDeviceStorageActivity::class.java.name, send.component!!.className)
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        val text = out.toString()
        assertTrue(text.contains("remote Office.example.com"))
        assertTrue(text.contains("-----BEGIN ENCRYPTED PRIVATE KEY-----"))
        // Only the file carries the protected key; the profile keeps its own
        assertEquals(pem, office.keyPem)
    }
}
