package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import it.valrevan.main.MainActivity
import it.valrevan.main.PromotionsActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen's drawer (DrawerFragment): backup restore, sort mode, language, promotions. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Creates and saves a profile. When an id is given, it replaces the generated uuid before the
     * save.
     */
    private fun profile(name: String, priority: Int, id: String? = null): VpnProfile {
        val p = ProfileManager.createProfile("ovpn")
        id?.let { p.uuid = it }
        p.name = name
        p.priority = priority
        p.save(app)
        return p
    }

    private fun uriOf(file: File): Uri {
        // The URI is only a key. The shadow resolver maps it to streams on the given file, so
        // export writes and import reads the same bytes.
        val uri = Uri.parse("content://documents/" + file.name)
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    /** The drawer's restore button opens the file picker; it returns the backup. */
    private fun pick(activity: MainActivity, uri: Uri) {
        activity.findViewById<Button>(R.id.btnConnect).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The drawer starts the restore picker with request code 1, and the result comes back
        // under that code.
        assertEquals(1, picker.requestCode)
        // Delivers the chosen document as if the user had picked it.
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    private fun answerPassword(activity: MainActivity, password: String) {
        // "BPD" is the password prompt shown for a backup exported with a password.
        val dialog = activity.supportFragmentManager.findFragmentByTag("BPD") as ChoiceDialog
        dialog.view!!.findViewById<EditText>(R.id.input).setText(password)
        dialog.view!!.findViewById<Button>(R.id.positive_button).performClick()
        idle()
    }

    @Test
    fun restoresPlainAndPasswordBackups() {
        val home = profile("Home", 0)
        val plain = uriOf(File(app.cacheDir, "plain.bak"))
        val locked = uriOf(File(app.cacheDir, "locked.bak"))
        BackupFile.exportBackup(app, plain, null)
        // The same profile is exported twice, once plain and once under a password.
        BackupFile.exportBackup(app, locked, "pw-123")
        // Deleting it makes a restore visible: the count drops to 0, and the old uuid must come
        // back.
        home.delete(app)
        assertEquals(0, ProfileManager.count())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pick(activity, plain)
        // Restoring keeps the uuid, so the profile is found under its old id.
        assertEquals("Home", ProfileManager.findByUuid(home.uuid)!!.name)

        ProfileManager.findByUuid(home.uuid)!!.delete(app)
        pick(activity, locked)
        // A wrong password restores nothing and shows wrong_password in a new dialog.
        answerPassword(activity, "wrong")
        assertNull(ProfileManager.findByUuid(home.uuid))
        assertEquals(app.getString(R.string.wrong_password), org.robolectric.shadows.ShadowDialog.getLatestDialog()
            .findViewById<android.widget.TextView>(R.id.text).text.toString())

        pick(activity, locked)
        answerPassword(activity, "pw-123")
        assertEquals("Home", ProfileManager.findByUuid(home.uuid)!!.name)
    }

    @Test
    fun sortModeReordersTheList() {
        // By default the list is ordered by name (the ids run the other way); by priority the higher one comes first
        profile("Alpha", 1, "2")
        // By name, Alpha comes first; by priority, 5 beats 1 and Beta comes first. Ids "2" and "1"
        // rule out ordering by id.
        profile("Beta", 5, "1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sort = activity.findViewById<Spinner>(R.id.cmbLogLevel)
        // Position 1 is priority order and position 0 is name order. The choice is kept in
        // settings, as the next assert checks.
        sort.setSelection(1)
        idle()
        assertEquals(listOf("Beta", "Alpha"), ProfileManager.profiles.map { it.name })
        assertEquals(ProfileManager.SortMode.BY_PRIORITY, AppUtils.getVpnListSortMode(app))
        sort.setSelection(0)
        idle()
        assertEquals(listOf("Alpha", "Beta"), ProfileManager.profiles.map { it.name })
    }

    @Test
    fun italianRecreatesTheMainScreenInItalian() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val language = controller.get().findViewById<Spinner>(R.id.cmbLanguage)
        // The entry is looked up by its label, not by its position in the spinner.
        language.setSelection((0 until language.count).first { language.getItemAtPosition(it).toString() == "italiano" })
        idle()
        try {
            // The language change recreates the activity; controller.get() returns the new
            // instance.
            assertEquals("Ripristina backup", controller.get().findViewById<Button>(R.id.btnConnect).text.toString())
        } finally {
            AppUtils.setLanguage(app, null) // the settings store outlives the test
        }
    }

    @Test
    fun promotionsOpenTheStoreWithoutTheProApp() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnPromo).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(PromotionsActivity::class.java.name, started.component!!.className)

        val activity = Robolectric.buildActivity(PromotionsActivity::class.java, started).setup().get()
        // With the pro app not installed, its button stays disabled.
        assertTrue(!activity.findViewById<Button>(R.id.btn_open_pro_app).isEnabled)
        activity.findViewById<Button>(R.id.btn_play_store).performClick()
        val store = shadowOf(activity).nextStartedActivity
        // The store is opened through a VIEW intent, for whatever app handles that URI.
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=it.valrevan.vpnclientpro", store.dataString)
    }
}
