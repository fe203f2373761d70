package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.hardware.fingerprint.FingerprintManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.ViewFlipper
import it.valrevan.main.MainActivity
import it.valrevan.openvpn.EditActivity
import it.valrevan.stubs.AndroidKeyStoreStandIn
import it.valrevan.vpnservice.VpnClientService
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowPopupMenu

/** The profile editor as the app opens it: steps, save, refusals, overwrite and reconnect prompts. */
@RunWith(RobolectricTestRunner::class)
class EditActivityTest {

    private companion object {
        /**
         * A static key in the block form that stored() saves with its type-16 profiles.
         */
        const val STATIC_KEY = "-----BEGIN OpenVPN Static key V1-----\n00112233445566778899aabbccddeeff\n-----END OpenVPN Static key V1-----\n"
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun stored(name: String): OpenVpnConfig {
        val p = ProfileManager.createProfile("ovpn") as OpenVpnConfig
        p.name = name
        p.connections.add(OpenVpnConnection().apply { setServerAddress("$name.example.com") })
        // Type 16 with a static key and one connection is complete enough for the editor's save to
        // finish, as the reconnect test shows.
        p.type = 16
        p.staticKey = STATIC_KEY
        p.save(app)
        return p
    }

    /** A stored profile of step 2's type 11 (CA and login), its CA the test certificate. */
    private fun storedTls(name: String): OpenVpnConfig = stored(name).apply {
        type = 11
        // The CA is read from the test resources; !! fails here if the resource is missing.
        caPem = String(javaClass.getResourceAsStream("/import/client.crt")!!.readBytes())
        save(app)
    }

    private fun open(intent: Intent): EditActivity =
        Robolectric.buildActivity(EditActivity::class.java, intent).setup().get().also { idle() }

    private fun name(e: EditActivity) = e.findViewById<EditText>(R.id.nameEdit)

    private fun step(e: EditActivity, index: Int) {
        val navigator = e.supportFragmentManager.findFragmentById(R.id.stepNavigatorFragment) as StepListFragment
        // Steps count from zero, so step(e, 0) opens the first step.
        navigator.listView.performItemClick(null, index, 0)
        idle()
    }

    /** The key store stand-in and a sensor with one enrolled finger. */
    private fun fingerprintSensor(): ShadowFingerprintManager {
        // The key store used to seal credentials is installed before the editor opens.
        AndroidKeyStoreStandIn.install()
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        // Hardware is present and one finger is enrolled, so the editor can ask for the
        // fingerprint.
        sensor.setDefaultFingerprints(1)
        return sensor
    }

    /** Step 1: credentials alice / pw, to be kept behind the fingerprint. */
    private fun markForTheFingerprint(e: EditActivity) {
        step(e, 1)
        // The box is ticked before the fields are filled; the values typed here are what gets
        // sealed.
        e.findViewById<CheckBox>(R.id.android_encrypted).isChecked = true
        e.findViewById<EditText>(R.id.certificate_pem_field).setText("alice")
        e.findViewById<EditText>(R.id.key_pem_field).setText("pw")
    }

    private fun save(e: EditActivity) {
        // Calls the menu handler directly, with no menu inflated.
        e.onOptionsItemSelected(RoboMenuItem(R.id.actionSave))
        idle()
    }

    private fun confirm(e: EditActivity) {
        (e.supportFragmentManager.findFragmentByTag("MDF") as ConfirmDialog).view!!.findViewById<View>(R.id.positive_button).performClick()
        idle()
    }

    @Test
    fun newProfileFromTheLauncherIsEditedSavedAndReopenedWithItsValues() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fab).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the item, as a tap would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_add_openvpn))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EditActivity::class.java.name, intent.component!!.className)

        val e = open(intent)
        name(e).setText("Work")
        step(e, 0)
        // On the first step, the fab opens the server dialog "CEF".
        e.supportFragmentManager.findFragmentById(R.id.stepOneFragment)!!.view!!.findViewById<View>(R.id.fab).performClick()
        idle()
        val server = e.supportFragmentManager.findFragmentByTag("CEF") as ConnectionEditFragment
        server.view!!.findViewById<EditText>(R.id.serverText).setText("vpn.example.org")
        server.view!!.findViewById<View>(R.id.positive_button).performClick()
        idle()
        // Back leaves the step page, so the next step() starts from the list.
        e.onBackPressed()
        step(e, 1)
        // Selection 3 leads to the key field that takes the static key, as the saved staticKey
        // below confirms.
        e.findViewById<Spinner>(R.id.certificate_file_encrypted_type).setSelection(3)
        e.findViewById<android.widget.TextView>(R.id.key_field).setText(STATIC_KEY)
        e.onBackPressed()
        step(e, 2)
        // The spinner is selected by index into OpenVpnConfig.ciphers, so its entries must follow
        // that list's order.
        e.findViewById<Spinner>(R.id.first_cipher_spinner).setSelection(OpenVpnConfig.ciphers.indexOf("AES-128-GCM"))
        save(e)
        assertTrue(e.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)

        // Reloading from storage makes the checks read what was written, not objects kept in
        // memory.
        ProfileManager.instance.reload()
        val saved = ProfileManager.findByName("Work") as OpenVpnConfig
        assertEquals("AES-128-GCM", saved.cipher)
        assertEquals(STATIC_KEY, saved.staticKey)
        assertEquals("vpn.example.org", (saved.connections[0] as OpenVpnConnection).getServerAddress())
        val again = open(saved.getEditIntent(app, false))
        assertEquals("Work", name(again).text.toString())
        step(again, 2)
        assertEquals("AES-128-GCM", again.findViewById<Spinner>(R.id.first_cipher_spinner).selectedItem)
    }

    @Test
    fun anEmptyNameOrConnectionListIsRefused() {
        val e = open(ProfileManager.createProfile("ovpn").getEditIntent(app, false))
        // With no name, save sets an error on the field and the editor stays open.
        save(e)
        assertNotNull(name(e).error)
        name(e).setText("Empty")
        save(e)
        assertFalse(e.isFinishing)
        // A named profile with no connection is refused too; the editor switches to flipper child
        // 1.
        assertEquals(1, e.findViewById<ViewFlipper>(R.id.stepFlipper).displayedChild)
        assertNull(ProfileManager.findByName("Empty"))
    }

    @Test
    fun savingOverAnotherProfilesNameAsksAndReplacesIt() {
        val home = stored("Home")
        val other = stored("Other")
        val e = open(other.getEditIntent(app, false))
        name(e).setText("Home")
        // A name clash is asked about first; nothing is written until it is confirmed.
        save(e)
        assertFalse(e.isFinishing)
        confirm(e)
        assertTrue(e.isFinishing)
        ProfileManager.instance.reload()
        // The edited profile keeps its uuid and takes the name; the older profile of that name is
        // deleted.
        assertEquals(other.uuid, ProfileManager.findByName("Home")!!.uuid)
        assertNull(ProfileManager.findByUuid(home.uuid))
    }

    @Test
    fun savingAConnectedProfileOffersToReconnectIt() {
        val office = stored("Office")
        // Marked connected, so saving offers to reconnect.
        office.connectionState.setConnected(true)
        val e = open(office.getEditIntent(app, false))
        save(e)
        confirm(e)
        val reconnect = shadowOf(app).nextStartedService
        assertEquals(VpnClientService::class.java.name, reconnect.component!!.className)
        // The reconnect is a service start carrying the profile's uuid in extra "P01".
        assertEquals("A10", reconnect.action)
        assertEquals(office.uuid, reconnect.getStringExtra("P01"))
        assertTrue(e.isFinishing)
    }

    @Test
    fun credentialsMarkedForTheFingerprintAreSealedOnSaveAndUnlockedToEdit() {
        val sensor = fingerprintSensor()
        val office = storedTls("Office")

        var e = open(office.getEditIntent(app, false))
        markForTheFingerprint(e)
        save(e)
        // With credentials to seal, save waits on the "FAD" dialog instead of finishing.
        assertNotNull(e.supportFragmentManager.findFragmentByTag("FAD"))
        sensor.authenticationSucceeds()
        idle()
        assertTrue(e.isFinishing)
        ProfileManager.instance.reload()
        val sealed = ProfileManager.findByUuid(office.uuid) as OpenVpnConfig
        assertNotNull(sealed.getPasswordRequestKey())
        // After sealing, only the request key is stored; the username is left null.
        assertNull(sealed.username)

        // Reopened, the editor shows nothing until the sensor unlocks the credentials; unchanged, they are not sealed again
        e = open(sealed.getEditIntent(app, false))
        // INVISIBLE keeps the layout in place while the values stay hidden until unlocked.
        assertEquals(View.INVISIBLE, e.findViewById<View>(R.id.contentLayout).visibility)
        sensor.authenticationSucceeds()
        idle()
        assertEquals(View.VISIBLE, e.findViewById<View>(R.id.contentLayout).visibility)
        assertEquals("alice", e.findViewById<EditText>(R.id.certificate_pem_field).text.toString())
        save(e)
        assertTrue(e.isFinishing)
    }

    @Test
    fun sealingChangedCredentialsStillAsksBeforeReplacingAnotherProfileOfTheName() {
        val sensor = fingerprintSensor()
        val home = stored("Home")
        val office = storedTls("Office")
        val e = open(office.getEditIntent(app, false))
        name(e).setText("Home")
        markForTheFingerprint(e)
        save(e)
        sensor.authenticationSucceeds()
        idle()
        // Sealing comes first and the name clash is asked after it; the other profile survives
        // until the user confirms.
        assertFalse(e.isFinishing)
        assertNotNull(ProfileManager.findByUuid(home.uuid))
        confirm(e)
        assertTrue(e.isFinishing)
        ProfileManager.instance.reload()
        assertNull(ProfileManager.findByUuid(home.uuid))
        // The profile that replaces "Home" keeps its sealed credentials.
        assertNotNull(ProfileManager.findByName("Home")!!.getPasswordRequestKey())
    }

    @Test
    fun valuesOfTheServerDialogAndOfSteps3And4ReachTheWrittenConfig() {
        val office = storedTls("Office")
        val e = open(office.getEditIntent(app, false))
        step(e, 0)
        e.supportFragmentManager.findFragmentById(R.id.stepOneFragment)!!.view!!.findViewById<View>(R.id.fab).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Here the fab opens a popup; add_new in it opens an empty server dialog.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.add_new))
        idle()
        val server = (e.supportFragmentManager.findFragmentByTag("CEF") as ConnectionEditFragment).view!!
        server.findViewById<EditText>(R.id.serverText).setText("vpn.example.org")
        // Each value counts only with its box ticked, so the box is ticked before the text is
        // typed.
        for ((box, field, text) in listOf(Triple(R.id.localPortEnabled, R.id.localPortText, "2000"), Triple(R.id.mtuEnabled, R.id.mtuText, "1400"),
                Triple(R.id.mssfixEnabled, R.id.mssfixText, "1300"), Triple(R.id.pingRestartEnabled, R.id.pingRestartText, "60"),
                Triple(R.id.sndbufEnabled, R.id.sndbufText, "65536"))) {
            server.findViewById<CheckBox>(box).isChecked = true
            server.findViewById<EditText>(field).setText(text)
        }
        server.findViewById<View>(R.id.positive_button).performClick()
        idle()
        e.onBackPressed()
        // Step 3's section applies to this TLS profile (step 2's type 11)
        step(e, 2)
        e.findViewById<EditText>(R.id.timeout_text).setText("600")
        e.findViewById<CheckBox>(R.id.count_checkbox).isChecked = true
        e.findViewById<EditText>(R.id.count_text).setText("1000")
        e.onBackPressed()
        step(e, 3)
        e.findViewById<CheckBox>(R.id.ipAddressBox).isChecked = true
        e.findViewById<EditText>(R.id.ipAddressInput).setText("10.8.0.3")
        e.findViewById<EditText>(R.id.netmaskInput).setText("255.255.255.0")
        e.findViewById<View>(R.id.dnsManualBox).performClick()
        e.findViewById<EditText>(R.id.dnsPrimaryInput).setText("9.9.9.9")
        save(e)
        assertTrue(e.isFinishing)

        ProfileManager.instance.reload()
        val config = StringWriter().also { (ProfileManager.findByUuid(office.uuid) as OpenVpnConfig).writeConfig(it) }.toString()
        // The new connection uses the default 1194 udp. lport, link-mtu and mssfix are written
        // inside its connection block; ping-restart and sndbuf come after it.
        assertTrue(config, config.contains("remote vpn.example.org 1194 udp\nlport 2000\nlink-mtu 1400\nmssfix 1300\n</connection>\nping-restart 60\nsndbuf 65536\n"))
        // Step 3's timeout and count become reneg-sec and reneg-pkts. The DNS line is written
        // before ifconfig.
        assertTrue(config, config.contains("\nreneg-sec 600\nreneg-pkts 1000\ndhcp-option DNS 9.9.9.9\nifconfig 10.8.0.3 255.255.255.0\n"))
    }

    @Test
    fun anOpenOptionDialogComesBackWhenTheEditorIsRecreated() {
        val office = stored("Office")
        val c = Robolectric.buildActivity(EditActivity::class.java, office.getEditIntent(app, false)).setup()
        // Index 6 is the step holding the custom option list.
        step(c.get(), 6)
        c.get().findViewById<View>(R.id.add_option).performClick()
        idle()
        // recreate() destroys and rebuilds the activity. The fragment manager restores "VDF",
        // which must then deliver to the new editor.
        c.recreate()
        idle()
        val dialog = (c.get().supportFragmentManager.findFragmentByTag("VDF") as ValueDialogFragment).view!!
        dialog.findViewById<EditText>(R.id.value_field).setText("3")
        dialog.findViewById<View>(BaseDialogFragment.POSITIVE_BUTTON).performClick()
        idle()
        save(c.get())
        assertTrue(c.get().isFinishing)
        ProfileManager.instance.reload()
        // Exactly one option is saved, so the dialog's result reached the rebuilt page.
        assertEquals(1, (ProfileManager.findByUuid(office.uuid) as OpenVpnConfig).customOptions.size)

    }
}
