/*
 * Gathers app-wide helpers: preference getters and setters, file and directory handling, display
 * formatting, locale and theme application, network interface listing and a stable per-device
 * identifier. Settings live in several named PrefStore instances obtained through
 * PrefStore.factory: a main store, a local store that copies a few keys from the main store the
 * first time it is opened, and separate stores for tiles, external app permissions and the device
 * UUID. Each setter writes one key and then calls save, so a change is persisted only once save
 * runs. The data unit is also cached in memory in the object, and getThemeResource feeds both the
 * file picker intent and applyTheme.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager

import it.valrevan.certutils.CertUtils
import it.valrevan.common.filepicker.FilePickerActivity
import it.valrevan.common.indeterminatecheckbox.IndeterminateCheckBox

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.NetworkInterface
import java.text.DateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

object AppUtils {

    /**
     * In-memory copy of the "data_unit" preference; -1 means not yet loaded, so getDataUnit reads
     * the store once and setDataUnit keeps this value and the store in step.
     */
    private var dataUnitCache = -1
    /**
     * Built once when the object is first used, with a short date and a medium time in the default
     * locale at that moment; a later locale change does not rebuild it.
     */
    private val DATE_FORMAT: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)

    /**
     * Uses the system document picker only when isUseAndroidFileBrowser is true, which needs
     * KITKAT or later plus the preference. localOnly picks GET_CONTENT with EXTRA_LOCAL_ONLY,
     * otherwise OPEN_DOCUMENT. If no intent was built, or no activity resolves it, the in-app
     * FilePickerActivity is used, with title, path, extensions, multi-select and theme passed
     * under its own extra keys.
     */
    @JvmStatic fun buildFilePickerIntent(context: Context, title: String, initialPath: String?, extensions: ArrayList<String>?, localOnly: Boolean, allowMultiple: Boolean): Intent {
        var intent: Intent? = null
        if (isUseAndroidFileBrowser(context)) {
            if (localOnly) {
                intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            } else intent = Intent(Intent.ACTION_OPEN_DOCUMENT)

            if (allowMultiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"

        }

        if (intent == null || intent.resolveActivity(context.packageManager) == null) {
            intent = Intent(context, FilePickerActivity::class.java)

            intent.putExtra("P01", title)

            if (!TextUtils.isEmpty(initialPath)) intent.putExtra("P02", initialPath)
            if (extensions != null) intent.putExtra("P04", extensions)
            if (allowMultiple) intent.putExtra("P10", true)

            intent.putExtra("P09", getThemeResource(context))
        }

        return intent
    }

    @JvmStatic fun applySavedLocale(context: Context) {
        try {
            // Starts from the system locale, uses English if that is null, and lets a saved
            // language override both.
            var locale = Resources.getSystem().configuration.locale
            if (locale == null) locale = Locale.ENGLISH
            val saved = getSavedLocale(context)

            if (saved != null) locale = saved
            val res = context.resources
            val config = res.configuration
            // setLocale exists only from JELLY_BEAN_MR1; older releases get the locale field set
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale)
            } else {
                config.locale = locale
            }
            // Any failure here leaves the current configuration unchanged, because the catch below
            // swallows it.
            res.updateConfiguration(config, res.displayMetrics)
        } catch (_: Exception) {
        }
    }

    @JvmStatic fun applyTheme(activity: Activity) = activity.setTheme(getThemeResource(activity))

    /**
     * If destinationDir is an existing directory the copy keeps the source name inside it;
     * otherwise destinationDir is itself the target file and is overwritten. Any exception returns
     * false, and both channels are closed by use.
     */
    fun copyFile(sourceFile: File, destinationDir: File): Boolean {
        try {
            val outputFile = if (destinationDir.isDirectory) File(destinationDir, sourceFile.name) else destinationDir
            FileInputStream(sourceFile).channel.use { inputChannel ->
                FileOutputStream(outputFile).channel.use { outputChannel ->
                    inputChannel.transferTo(0, inputChannel.size(), outputChannel)
                }
            }
        } catch (_: Exception) {
            return false
        }

        return true
    }

    /**
     * Deletes only the direct children; subdirectories that are not empty stay, and per-file
     * failures are ignored.
     */
    @JvmStatic fun deleteFiles(dir: File) {
        try {
            val files = dir.listFiles()

            if (files != null) for (file in files) file.delete()
        } catch (_: Exception) {
        }
    }

    /**
     * unit 1 means bits, so the byte count is multiplied by 8 first. Thresholds are strictly
     * greater than, so exactly 1,000,000 prints as "1000.00 kB". Example: 1,500,000 bytes with
     * unit 1 gives 12,000,000 bits, which shows as " 12.00 Mb". Values under 1000 still print in
     * k, and the decimal separator follows the default locale.
     */
    @SuppressLint("DefaultLocale")
    @JvmStatic fun formatBytes(bytes: Long, unit: Int): String {
        var prefix = 'B'
        var _bytes = bytes

        if (unit == 1) {
            prefix = 'b'
            _bytes *= 8
        }

        return if (_bytes > 1000L * 1000L * 1000L) String.format("%6.2f G", (_bytes / (1000.0F * 1000.0F * 1000.0F))) + prefix
        else if (_bytes > 1000L * 1000L) String.format("%6.2f M", (_bytes / (1000.0F * 1000.0F))) + prefix
        else String.format("%6.2f k", (_bytes / 1000.0F)) + prefix
    }

    @Throws(CloneNotSupportedException::class)
    fun encryptedDeviceIdG(context: Context): ByteArray {
        val id = getDeviceId(context)
        val iddata = id.toByteArray()
        return CertUtils.cryptBytes(CertUtils.transformCopy(iddata), iddata)
    }

    @Throws(CloneNotSupportedException::class)
    fun encryptedDeviceIdH(context: Context): ByteArray {
        val id = getDeviceId(context)
        val iddata = id.toByteArray()
        return CertUtils.cryptBytes(CertUtils.decryptCopy(iddata), iddata)
    }

    @Throws(CloneNotSupportedException::class)
    fun encryptedDeviceIdI(context: Context): ByteArray {
        val id = getDeviceId(context)
        val iddata = id.toByteArray()
        return CertUtils.cryptBytes(CertUtils.encryptCopy(iddata), iddata)
    }

    /**
     * Splits milliseconds into whole hours, then the remaining minutes and seconds, dropping
     * leftover milliseconds. Example: 3,725,000 ms gives 1 h, 2 min, 5 s, printed as "01:02:05";
     * 100 or more hours print with more than two digits.
     */
    @JvmStatic fun formatDuration(duration: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(duration)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hours))
        val seconds = TimeUnit.MILLISECONDS.toSeconds(duration - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes))

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
    }

    @JvmStatic fun formatTimestamp(time: Long): String {
        // Zero is the "never set" marker and prints as "n/a" instead of the epoch date.
        return if (time == 0L) "n/a" else DATE_FORMAT.format(time)
    }

    fun getConfigsDir(context: Context): File {
        // Only builds the path; unlike getLogsDir and getTempDir it does not create the directory.
        return File(context.filesDir, "configs")
    }

    fun getConnectOnDemandSsidList(context: Context): List<String> = getPreferences(context).getStringList("disable_connect_on_demand_ssid_list", ArrayList())

    /**
     * After the first call the store is not read again, so a write to "data_unit" that bypasses
     * setDataUnit stays invisible until the process restarts.
     */
    @JvmStatic fun getDataUnit(context: Context): Int {
        if (dataUnitCache < 0) dataUnitCache = getPreferences(context).getInt("data_unit")
        return dataUnitCache
    }

    fun getDynamicShortcutsVersion(context: Context): Int = getLocalPreferences(context).getInt("dynamic_shortcuts_version")

    fun getExternalAppPermissions(context: Context): PrefStore = PrefStore.factory.getInstance(context, "OpenVPNClientExternalAppPermissions")

    fun getLastAnyConnectPath(context: Context, defaultValue: String): String = getLocalPreferences(context).getString("last_any_connect_path", defaultValue)

    fun getLastBackupPath(context: Context, defaultValue: String): String = getLocalPreferences(context).getString("last_backup_path", defaultValue)

    fun getLastCertPath(context: Context, defaultValue: String): String = getLocalPreferences(context).getString("last_cert_path", defaultValue)

    @JvmStatic fun getLastOvpnPath(context: Context, defaultValue: String): String = getLocalPreferences(context).getString("last_ovpn_path", defaultValue)

    fun getLastRoutePath(context: Context, defaultValue: String): String {
        return getLocalPreferences(context).getString("last_route_path", defaultValue)
    }

    /**
     * On first use the local store has no "init" key, so the initialized flag and the backup, cert
     * and ovpn paths are copied from the main store, "init" is set, and the store is saved. Later
     * calls return the store at once, so this copy runs once per install.
     */
    fun getLocalPreferences(context: Context): PrefStore {
        val ref = PrefStore.factory.getInstance(context, "OpenVPNClientLocal")
        if (ref.contains("init")) return ref
        val store = getPreferences(context)
        ref.putBoolean("initialized", store.getBoolean("initialized", false))
        ref.putString("last_backup_path", store.getString("last_backup_path", ""))
        ref.putString("last_cert_path", store.getString("last_cert_path", ""))
        ref.putString("last_ovpn_path", store.getString("last_ovpn_path", ""))
        ref.putBoolean("init", true)
        ref.save()
        return ref
    }

    fun getLogsDir(context: Context): File {
        val file = File(context.filesDir, "logs")
        // mkdir creates only this one level under filesDir, and its result is not checked.
        if (!file.exists()) file.mkdir()

        return file
    }

    /**
     * Lists every address of every interface except "lo" and names starting with "tun" or "rmnet",
     * one entry per address. If enumeration throws, the entries gathered so far are returned.
     */
    fun getNetworkAddresses(): ArrayList<NetworkAddress> {
        val list = ArrayList<NetworkAddress>()

        try {
            val list2 = NetworkInterface.getNetworkInterfaces()

            while (list2.hasMoreElements()) {
                val networkInterface = list2.nextElement()
                val name = networkInterface.name

                if (name != "lo" && !name.startsWith("tun") && !name.startsWith("rmnet")) {
                    val list3 = networkInterface.interfaceAddresses
                    for (interfaceAddress in list3) {
                        val address = NetworkAddress(name, interfaceAddress.address, interfaceAddress.networkPrefixLength.toInt())
                        list.add(address)
                    }
                }
            }
        } catch (_: Exception) {
        }

        return list
    }

    /**
     * With no stored value the first entry of the ping_executables array is the default, which is
     * also why setPingExecutable removes the key when given that entry.
     */
    fun getPingExecutable(context: Context): String = getPreferences(context).getString("ping_executable", context.resources.getStringArray(R.array.ping_executables)[0])

    fun getPreferences(context: Context): PrefStore = PrefStore.factory.getInstance(context, "OpenVPNClient")

    /**
     * Reads the "language" value written by setLanguage and splits it on underscores into
     * language, country and variant, leaving the missing ones empty. Example: "en_US" gives
     * Locale("en", "US", ""). An empty stored value returns null, so applySavedLocale keeps the
     * system locale.
     */
    fun getSavedLocale(context: Context): Locale? {
        val locale = getPreferences(context).getString("language", "")

        if (!locale.isEmpty()) {
            val list = locale.split("_".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            val language = if (list.isNotEmpty()) list[0] else ""
            val country = if (list.size > 1) list[1] else ""
            val variant = if (list.size > 2) list[2] else ""

            return Locale(language, country, variant)
        }

        return null
    }

    /**
     * Returns the field itself, not a copy, so a caller that writes into the array changes it for
     * every later caller.
     */
    fun getSecretKey(): ByteArray {
        return secretKey
    }

    fun getTempDir(context: Context): File {
        val file = File(context.filesDir, "temp")
        if (!file.exists()) file.mkdir()

        return file
    }

    /**
     * The bare "large", "medium" and "small" values map to the green themes, and any unknown value
     * falls back to green small, matching the default.
     */
    @JvmStatic fun getThemeResource(context: Context): Int {
        return when (getPreferences(context).getString("theme", "green_small")) {
            "dark_large" -> R.style.AppTheme
            "dark_medium" -> R.style.AppTheme_RoundTopMedium
            "dark_small" -> R.style.AppTheme_RoundTopSmall
            "green_large", "large" -> R.style.AppTheme_Green
            "green_medium", "medium" -> R.style.AppTheme_Green_RoundTopMedium
            "green_small", "small" -> R.style.AppTheme_Green_RoundTopSmall
            "light_large" -> R.style.AppTheme_Light
            "light_medium" -> R.style.AppTheme_Light_RoundTopMedium
            "light_small" -> R.style.AppTheme_Light_RoundTopSmall
            else -> R.style.AppTheme_Green_RoundTopSmall
        }
    }

    fun getTilesPreferences(context: Context): PrefStore = PrefStore.factory.getInstance(context, "OpenVPNClientTiles")

    /**
     * The stored int is an ordinal of SortMode; an out-of-range value throws inside values()[mode]
     * and yields DEFAULT. Reordering the enum changes what stored numbers mean.
     */
    fun getVpnListSortMode(context: Context): ProfileManager.SortMode {
        val mode = getPreferences(context).getInt("vpn_list_sort_mode")

        return try {
            ProfileManager.SortMode.values()[mode]
        } catch (_: Exception) {
            ProfileManager.SortMode.DEFAULT
        }
    }

    /**
     * With no focused view it passes the window token of a fresh View, and any failure, including
     * a missing InputMethodManager, is swallowed.
     */
    @JvmStatic fun hideKeyboard(activity: Activity) {
        try {
            val im = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            val view = activity.currentFocus

            im!!.hideSoftInputFromWindow((view ?: View(activity)).windowToken, 0)
        } catch (_: Exception) {
        }
    }

    fun isAutoConnectDisabled(context: Context) = getPreferences(context).getBoolean("disable_auto_connect", false)

    /**
     * Defaults to true only on KITKAT exactly; every other release defaults to false unless the
     * user stored a value.
     */
    fun isCloseTunBeforeOpen(context: Context) =
            getPreferences(context).getBoolean("close_tun_before_open", android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT)

    fun isConnectOnDemandDisabled(context: Context) = getPreferences(context).getBoolean("disable_connect_on_demand", false)

    /**
     * When nothing is stored, the default comes from TelevisionDetector.isTelevision.
     */
    @JvmStatic fun isFloatingButtonsHidden(context: Context) = getPreferences(context).getBoolean("hide_floating_buttons", TelevisionDetector.isTelevision(context))

    fun isInitialized(context: Context): Boolean = getLocalPreferences(context).getBoolean("initialized", false)

    fun isShowLogDate(context: Context): Boolean = getPreferences(context).getBoolean("show_log_date", false)

    fun isShowLogTime(context: Context): Boolean = getPreferences(context).getBoolean("show_log_time", false)

    @JvmStatic fun isUseAndroidFileBrowser(context: Context): Boolean {
        // Below KITKAT this is false whatever is stored, which keeps buildFilePickerIntent on the
        // in-app picker there.
        return if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) false
        else getPreferences(context).getBoolean("use_android_file_browser", false)
    }

    /**
     * The source is deleted only after the copy returned true, so a failed copy never loses the
     * original.
     */
    fun moveFile(sourceFile: File, destinationDir: File): Boolean {
        return copyFile(sourceFile, destinationDir) && sourceFile.delete()
    }

    @JvmStatic fun readUriBytes(context: Context, uri: Uri?): ByteArray {
        try {
            val inputStream = context.contentResolver.openInputStream(uri!!)
            val buffer = ByteArray(51200)
            // Reads until the stream ends or the buffer is full. A full buffer means the file is
            // treated as too big, so accepted content is under 51200 bytes.
            var read = inputStream!!.read(buffer)
            // The loop keeps the running total in read and stops on end of stream (a negative
            // result) or when the buffer is full.
            while (read in 1 until 51200) {
                val more = inputStream.read(buffer, read, 51200 - read)
                if (more < 0) break
                read += more
            }

            if (read == 51200) {
                inputStream.close()
                throw RuntimeException(context.getString(R.string.file_too_big))
            }

            inputStream.close()
            return buffer.copyOf(read)
        } catch (e: RuntimeException) {
            throw RuntimeException(e.message)
        } catch (e: Exception) {
            throw RuntimeException(e.toString())
        }
    }

    /**
     * A view with no parent throws here, and the catch ignores it.
     */
    @JvmStatic fun requestFocusOnParent(view: View) {
        try {
            view.parent.requestChildFocus(view, view)
        } catch (_: Exception) {
        }
    }

    fun setCloseTunBeforeOpen(context: Context?, value: Boolean) {
        val pref = getPreferences(context!!)
        pref.putBoolean("close_tun_before_open", value)
        pref.save()
    }

    /**
     * Writes to the store only when the value differs from the cache, and updates the cache first
     * so getDataUnit returns the new value right away.
     */
    @JvmStatic fun setDataUnit(context: Context, value: Int) {
        if (value != dataUnitCache) {
            dataUnitCache = value
            val pref = getPreferences(context)
            pref.putInt("data_unit", dataUnitCache)
            pref.save()
        }
    }

    fun setDoNotUseKeyStore(context: Context?, value: Boolean) {
        val pref = getLocalPreferences(context!!)
        pref.putBoolean("do_not_use_key_store", value)
        pref.save()
    }

    /**
     * Records version 1, which getDynamicShortcutsVersion then reports; with nothing stored that
     * getter returns whatever PrefStore.getInt yields for a missing key.
     */
    fun setDynamicShortcutsVersion(context: Context) {
        val pref = getLocalPreferences(context)
        pref.putInt("dynamic_shortcuts_version", 1)
        pref.save()
    }

    fun setHideFloatingButtons(context: Context?, value: Boolean) {
        val pref = getPreferences(context!!)
        pref.putBoolean("hide_floating_buttons", value)
        pref.save()
    }

    /**
     * Removes a previous suffix before adding a new one, so repeated calls do not stack it. The
     * suffix is found by formatting the resource with an empty argument, which works when the
     * resource puts its argument before the rest of its text.
     */
    fun setIndeterminateLabel(checkBox: IndeterminateCheckBox, indeterminate: Boolean) {
        var text = checkBox.text.toString()
        val number = checkBox.context.getString(R.string.indeterminate_checkbox_number, "")

        if (text.endsWith(number)) {
            text = text.substring(0, text.length - number.length)
        }

        checkBox.text = if (indeterminate) checkBox.context.getString(R.string.indeterminate_checkbox_number, text) else text
    }

    fun setInitialized(context: Context) {
        val pref = getLocalPreferences(context)
        pref.putBoolean("initialized", true)
        pref.save()
    }

    /**
     * Builds language, then "_country", then "_variant". Because of how the nested if is grouped,
     * the variant is added only when a country is present. A null locale stores an empty string,
     * which getSavedLocale reads as no saved locale.
     */
    fun setLanguage(context: Context, language: Locale?) {
        val pref = getPreferences(context)
        val _language = if (language == null) "" else {
            language.language +
                    if (language.country.isEmpty()) "" else "_" + language.country +
                            if (language.variant.isEmpty()) "" else "_" + language.variant
        }

        pref.putString("language", _language)
        pref.save()
    }

    fun setLastAnyConnectPath(context: Context, path: String) {
        val pref = getLocalPreferences(context)
        pref.putString("last_any_connect_path", path)
        pref.save()
    }

    fun setLastBackupPath(context: Context, path: String) {
        val pref = getLocalPreferences(context)
        pref.putString("last_backup_path", path)
        pref.save()
    }

    fun setLastCertPath(context: Context, path: String) {
        val pref = getLocalPreferences(context)
        pref.putString("last_cert_path", path)
        pref.save()
    }

    /**
     * Returning early keeps the previous stored path in place.
     */
    @JvmStatic fun setLastOvpnPath(context: Context, path: String?) {
        // System pickers return no path.
        if (path == null) return
        val pref = getLocalPreferences(context)
        pref.putString("last_ovpn_path", path)
        pref.save()
    }

    fun setLastRoutePath(context: Context, path: String) {
        val pref = getLocalPreferences(context)
        pref.putString("last_route_path", path)
        pref.save()
    }

    fun setPingExecutable(context: Context, pingExecutable: String?) {
        val pref = getPreferences(context)
        val default = context.resources.getStringArray(R.array.ping_executables)[0]
        // Null, empty or default values remove the key so the getter falls back to the current
        // first array entry. The removal locks on pref.values because it bypasses the PrefStore
        // put methods.
        if (pingExecutable == null || pingExecutable.isEmpty() || pingExecutable == default) {
            synchronized(pref.values) {
                pref.values.remove("ping_executable")
            }
        }
        else pref.putString("ping_executable", pingExecutable)

        pref.save()
    }

    fun setShowLogDate(context: Context, value: Boolean) {
        val pref = getPreferences(context)
        pref.putBoolean("show_log_date", value)
        pref.save()
    }

    fun setShowLogTime(context: Context, value: Boolean) {
        val pref = getPreferences(context)
        pref.putBoolean("show_log_time", value)
        pref.save()
    }

    fun setUseAndroidFileBrowser(context: Context, value: Boolean) {
        // Below KITKAT the call does nothing, matching isUseAndroidFileBrowser, which ignores the
        // preference there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            val pref = getPreferences(context)
            pref.putBoolean("use_android_file_browser", value)
            pref.save()
        }
    }

    fun setVpnListSortMode(context: Context, sortMode: ProfileManager.SortMode) {
        val pref = getPreferences(context)
        pref.putInt("vpn_list_sort_mode", sortMode.ordinal)
        pref.save()
    }

    /**
     * With nothing stored, the default is true only for one manufacturer, compared in lowercase.
     */
    fun shouldAvoidKeyStore(context: Context): Boolean {
        return getLocalPreferences(context).getBoolean("do_not_use_key_store", Build.MANUFACTURER.lowercase(Locale.getDefault()) == "huawei")
    }

    /**
     * index > 0 leaves names that start with a dot unchanged. Example: ".hidden" stays ".hidden"
     * and "a.b.txt" becomes "a.b".
     */
    fun stripExtension(name: String): String {
        val index = name.lastIndexOf(".")
        return if (index > 0) name.substring(0, index) else name
    }

    /**
     * Unlike stripExtension this strips at position 0 too. Example: ".hidden" becomes an empty
     * string.
     */
    @JvmStatic fun stripFileExtension(filename: String): String {
        val pos = filename.lastIndexOf(".")
        return if (pos != -1) filename.substring(0, pos) else filename
    }

    /**
     * Tries the build serial, then the secure Android id, and accepts either only after trimming,
     * if it contains a digit and is not all zeros. Example: "0000" and "abcdef" are both rejected.
     * An accepted value becomes a name-based UUID, so the same input always yields the same id.
     */
    private fun getDeviceId(context: Context): String {
        try {
            val serial = Build.SERIAL
            if (serial != null && serial == Build.SERIAL) {
                val trim = serial.trim { it <= ' ' }
                if (trim.matches(".*[0-9]+.*".toRegex()) && !trim.matches("0+".toRegex())) return UUID.nameUUIDFromBytes(trim.toByteArray()).toString()
            }
        } catch (_: Exception) {
        }

        try {
            val id = Settings.Secure.getString(context.contentResolver, "android_id")
            if (id != null && id == Settings.Secure.getString(context.contentResolver, "android_id")) {
                val trim = id.trim { it <= ' ' }
                if (trim.matches(".*[0-9]+.*".toRegex()) && !trim.matches("0+".toRegex()))
                    return UUID.nameUUIDFromBytes(trim.toByteArray()).toString()
            }
        } catch (_: Exception) {
        }

        // Neither serial nor Android id is usable: fall back to a random UUID kept in its own store
        val pref = PrefStore.factory.getInstance(context, "OpenVPNClientUID")
        // The random UUID is saved on first use, so later calls return the same value.
        var aux = pref.getString("uuid", "")
        if (aux.isEmpty()) {
            aux = UUID.randomUUID().toString()
            pref.putString("uuid", aux)
            pref.save()
        }

        return aux
    }

    /**
     * interfaceName is private and has no getter, so only address and prefixLength are visible to
     * Java callers as fields.
     */
    class NetworkAddress(private var interfaceName: String, @JvmField var address: InetAddress, @JvmField var prefixLength: Int)

    /**
     * Fixed-size arrays held for the object's lifetime; only this 32-byte one is handed out,
     * through getSecretKey.
     */
    private val secretKey = ByteArray(32)
    private val secretBlobOne = ByteArray(64)
    private val secretBlobTwo = ByteArray(32)
}
