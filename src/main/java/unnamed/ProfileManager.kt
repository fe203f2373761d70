package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import it.valrevan.certutils.CertUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Random
import java.util.TreeSet
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class ProfileManager
private constructor(private val context: Context) {
	object ChangeReason {
		const val ADDED = 1
		const val DELETED = 2
		const val UPDATED = 3
		const val RELOADED = 4
	}

	enum class SortMode {
		DEFAULT,
		BY_PRIORITY
	}

	fun interface ChangeListener {
		fun onChanged()
	}

	// Profile classes by type name, with their activities and services
	val typesByName = HashMap<String, Class<out VpnProfile>>()
	val activitiesByType = HashMap<Class<out VpnProfile>, Class<out Activity>>()
	val servicesByType = HashMap<Class<out VpnProfile>, Class<out TunnelService>>()

	// Sorted profile set
	private val sortedProfiles: TreeSet<VpnProfile> =
		TreeSet<VpnProfile>(Comparator { left, right ->

			// Pinned profiles come first
			if (left.pinned && !right.pinned) {
				return@Comparator -1
			}
			if (!left.pinned && right.pinned) {
				return@Comparator 1
			}

			// Compare by priority
			if (instance!!.sortMode == SortMode.BY_PRIORITY) {
				if (left.priority > right.priority) {
					return@Comparator -1
				}
				if (left.priority < right.priority) {
					return@Comparator 1
				}
			}

			// Different names are ordered by name
			val retVal: Int = left.name.compareTo(right.name)
			if (retVal != 0) {
				return@Comparator retVal
			}

			// Equal names are ordered by id
			val idResult = left.id.compareTo(right.id)
			if (idResult == 0) {
				return@Comparator retVal
			}
			idResult
		})

	// Current copy of the profile list
	private var profileList: ArrayList<VpnProfile>? = null

	// Change listeners
	val listeners = HashSet<ChangeListener>()

	// Common data
	private var sortMode: SortMode

	companion object Profiles {
		private val profileDataFormat1 = "vpnc"

		private val profileDataFormat2 = "ovpn"

		private val profileDataFormat3 = "sstp"

		private val profileDataFormat4 = "opnc"

		// Set of all supported formats, the first one is used for writing
		private val profileDataFormats = ArrayList(listOf(
			profileDataFormat1,
			profileDataFormat2,
			profileDataFormat3,
			profileDataFormat4
		)
		)

		private var unlocked = false

		// Singleton instance
		@SuppressLint("StaticFieldLeak")
		lateinit var instance: ProfileManager

		val profiles: List<VpnProfile>
			// Get a copy of all profiles
			get() = synchronized(instance!!.sortedProfiles) {
				if (instance!!.profileList == null) {
					instance!!.profileList = ArrayList<VpnProfile>(
						instance!!.sortedProfiles
					)
				}
				instance!!.profileList!!
			}

		// Select from the profile set all profiles matching the given Wi-Fi networks
		fun findMatching(networks: List<WifiNetwork>): Set<VpnProfile> {
			val result = HashSet<VpnProfile>()
			synchronized(instance!!.sortedProfiles) {
				for (profile in instance!!.sortedProfiles) {
					if (profile.matches(networks)) {
						result.add(profile)
					}
				}
			}
			return result
		}

		// Return new profile instance for a given VPN type
		@Throws(ProfileException::class)
		fun createProfile(name: String): VpnProfile {
			try {
				// An unknown type name throws a null pointer exception, which is rethrown as a
				// ProfileException.
				return instance!!.typesByName[name]!!.getConstructor()
					.newInstance() as VpnProfile
			} catch (e: Exception) {
				throw ProfileException()
			}
		}

		// Create new profile instance from a data block
		@Throws(ProfileException::class)
		fun readProfile(parser: XmlPullParser): VpnProfile {
			val name = parser.name
			val type = instance!!.typesByName[name]
				?: throw ProfileException()
			try {
				val tsp: Any = type.getConstructor(
					XmlPullParser::class.java
				).newInstance(parser)
				return tsp as VpnProfile
			} catch (e: Exception) {
				throw ProfileException()
			}
		}

		// Change profile list sort mode
		fun setSortMode(mode: SortMode) {
			if (instance!!.sortMode != mode) {
				instance!!.sortMode = mode

				// Reshuffle set elements to refresh the order
				synchronized(instance!!.sortedProfiles) {
					instance!!.profileList = null
					val elements =
						ArrayList<VpnProfile>(
							instance!!.sortedProfiles
						)
					instance!!.sortedProfiles.clear()
					instance!!.sortedProfiles.addAll(elements)
				}
				instance!!.notifyListeners(null, ChangeReason.RELOADED)
			}
		}

		// Get number of profiles
		fun count(): Int {
			synchronized(instance!!.sortedProfiles) {
				return instance!!.sortedProfiles.size
			}
		}

		// Create the instance; the application then fills the type maps and reloads
		fun create(context: Context): ProfileManager {
			instance = ProfileManager(context)
			return instance
		}

		// Find profile by its id
		fun findByUuid(uuid: String?): VpnProfile? {
			synchronized(instance.sortedProfiles) {
				return instance.sortedProfiles.firstOrNull { it.uuid == uuid }
			}
		}

		// Find profile by name
		fun findByName(name: String): VpnProfile? {
			synchronized(instance!!.sortedProfiles) {
				for (p in instance!!.sortedProfiles) {
					if (p.name == name) {
						return p
					}
				}
			}
			return null
		}

		// Get the active profile
		fun findActive(): VpnProfile? {
			synchronized(instance!!.sortedProfiles) {
				return instance!!.sortedProfiles.firstOrNull { it.isActive == true }
			}
		}
	}

	// Load existing profile
	private fun loadProfile(name: String): VpnProfile? {
		try {
			// Open file
			val file: File = profileFile(name)
			val stream = FileInputStream(file)
			// The header is 12 bytes: a 4-byte format tag, then the encryption format and the key
			// store mode as big-endian ints.
			val header: ByteBuffer = ByteBuffer.allocate(12)
			stream.channel.read(header)
			header.flip()

			// Check if it is of a supported format
			val format = ByteArray(profileDataFormats[0].length)
			header.get(format)
			if (!profileDataFormats.contains(String(format))) {
				return null
			}

			// Get data encoding details, load encrypted data and salt
			val encryptionFormat: Int = header.getInt()
			var keyStoreMode: Int = header.getInt()
			// Encryption formats above 2 carry a 16-byte salt; formats 1 and 2 carry 8 bytes.
			val saltData = ByteArray(if (encryptionFormat > 2) 16 else 8)
			stream.read(saltData)
			// The payload is whatever follows the header and salt, so its size is the file size
			// minus 12 minus the salt length.
			val encryptedData = ByteArray(stream.channel.size().toInt() - 12 - saltData.size)
			stream.read(encryptedData)
			stream.close()

			// Decrypt the data
			var data: ByteArray?
			if (encryptionFormat == 1) {
				// Old format
				val salt: ByteArray = AppUtils.encryptedDeviceIdG(
					context
				)
				val old = CertUtils.cryptBytes(saltData, salt)
				val oldName = CertUtils.cryptBytes(old, name.toByteArray())
				CertUtils.writeBlock(old, saltData, oldName, encryptedData)
				data = encryptedData
			} else {
				// Format 2 always uses mode 2
				if (encryptionFormat == 2) {
					keyStoreMode = 2
				}

				// Process data with selected mode
				data = CertUtils.processData(context, encryptionFormat, keyStoreMode, saltData, encryptedData)

				// Try alternative key if failed
				if (encryptionFormat <= 3 && data != null && String(data,
						0,
						5
					) != "<?xml"
				) {
					data = CertUtils.processData(
						context,
						encryptionFormat,
						0,
						saltData,
						encryptedData
					)
				}
				// Any failure is caught below and turns into a null return; reload then leaves the
				// file for a later try.
				if (data == null) {
					throw RuntimeException()
				}
			}
			val dataStream = ByteArrayInputStream(data)

			// Create profile instance
			val parserFactory = XmlPullParserFactory.newInstance()
			val parser = parserFactory.newPullParser()
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
			parser.setInput(dataStream, null)
			parser.nextTag()
			val profile: VpnProfile = readProfile(parser)

			// Save again in the current format if stored in an older one
			if (encryptionFormat != 4) {
				// Save also adds the profile to the sorted set, and that set is not yet filled
				// while reload is running.
				save(profile)
			}
			profile.lastModified = file.lastModified()
			return profile
		} catch (ignored: Exception) {
		}
		return null
	}

	private fun notifyListeners(profile: VpnProfile?, reason: Int) {
		synchronized(listeners) {
			for (listener in listeners) {
				// Listeners run later on the posted thread; the profile and reason arguments are
				// not passed to them.
				VpnApplication.post(Runnable { listener.onChanged() })
			}
		}
	}

	// Get UI activity class for a given profile
	fun activityFor(profile: VpnProfile): Class<out Activity> {
		return activitiesByType[profile.javaClass]!!
	}

	// Reload full profile list
	fun reload() {
		// Move files from the old location
		val configs: File = AppUtils.getConfigsDir(context)
		if (!configs.exists()) {
			val logs: File = AppUtils.getLogsDir(context)
			configs.mkdir()
			logs.mkdir()
			val files: Array<File> = context.getFilesDir().listFiles()
			for (file in files) {
				if (file.name.endsWith(".cfg")) {
					AppUtils.moveFile(file, configs)
					val logName = StringUtils.replaceSuffix(file.name, ".cfg", ".log")
					AppUtils.moveFile(File(context.cacheDir, logName), logs)
				}
			}
		}
		val nm = (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)!!

		// Load whole list
		synchronized(sortedProfiles) {
			profileList = null
			sortedProfiles.clear()
			val files: Array<File> = AppUtils.getConfigsDir(context).listFiles()
			for (file in files) {
				val profile: VpnProfile? =
					this.loadProfile(StringUtils.replaceSuffix(file.name, ".cfg", ""))
				if (profile != null) {
					sortedProfiles.add(profile)
				}
			}
		}

		// Delete notification channel groups for the deleted profiles
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			for (group1 in nm.notificationChannelGroups) {
				val profile: VpnProfile? =
					findByName(group1.id)
				if (profile == null) {
					nm.deleteNotificationChannelGroup(group1.id)
				}
			}
		}

		// Notify listeners
		notifyListeners(null, ChangeReason.RELOADED)
	}

	// Add new profile
	fun save(profile: VpnProfile) {
		try {
			// Encode profile
			val dataStream = ByteArrayOutputStream()
			val serial = XmlPullParserFactory.newInstance().newSerializer()
			serial.setOutput(dataStream, "utf-8")
			serial.startDocument("utf-8", true)
			profile.writeTo(serial)
			serial.endDocument()

			// Encrypt profile and build file
			val saltData = ByteArray(16)
			// A fresh 16-byte salt is used on every save.
			Random().nextBytes(saltData)
			var keyStoreMode =
				if (CertUtils.ensureDeviceKey(context)) 6 else 2
			var encryptedData = CertUtils.processWithMode(
				context,
				keyStoreMode,
				saltData,
				dataStream.toByteArray()
			)

			// Try downgrade mode if failed
			if (encryptedData == null) {
				if ((keyStoreMode and 4) == 4) {
					encryptedData = CertUtils.processWithMode(
						context, 2,
						saltData, dataStream.toByteArray()
					)
					keyStoreMode = 2
				}
				if (encryptedData == null) {
					throw RuntimeException()
				}
				AppUtils.setDoNotUseKeyStore(context, true)
			}
			val header = ByteBuffer.allocate(12)
			val file: File = profileFile(profile.name)
			val stream = FileOutputStream(file)
			header.put(profileDataFormats[0].toByteArray())
			// Format version
			header.putInt(4)
			header.putInt(keyStoreMode)
			header.flip()
			stream.channel.write(header)
			stream.write(saltData)
			stream.write(encryptedData)
			stream.flush()
			stream.close()
			profile.lastModified = file.lastModified()

			// Add or update the profile in the set
			var changeReason = ChangeReason.ADDED
			var profileCopy: VpnProfile = profile
			synchronized(sortedProfiles) {
				val it = sortedProfiles.iterator()
				while (it.hasNext()) {
					val other = it.next()
					// The match uses equals, not name order, so the stored instance is updated in
					// place and reinserted so that its position reflects new sort keys.
					if (other == profile) {
						if (other !== profile) {
							other.updateFrom(profile, false)
							profileCopy = other
						}
						it.remove()
						changeReason = ChangeReason.UPDATED
						break
					}
				}
				profileList = null
				sortedProfiles.add(profileCopy)
			}

			// Notify listeners
			notifyListeners(profileCopy, changeReason)
		} catch (ignored: Exception) {
		}
	}

	// Delete profile
	fun delete(profile: VpnProfile) {
		// The file is deleted even if the profile is not in the set.
		profileFile(profile.name).delete()

		// Delete from set
		var removed: Boolean
		synchronized(sortedProfiles) {
			removed = sortedProfiles.remove(profile)
			profileList = null
		}

		// Notify listeners only if it had been deleted from the set
		if (removed) {
			notifyListeners(profile, ChangeReason.DELETED)
		}
	}

	// Get file for a given profile
	private fun profileFile(name: String): File {
		val dir: File = AppUtils.getConfigsDir(context)
		if (!dir.exists()) {
			dir.mkdir()
		}
		return File(dir, "$name.cfg")
	}

	init {

		// Get sort mode
		sortMode = AppUtils.getVpnListSortMode(context)
	}
}
