/*
 * Keeps a named set of string, int, boolean and string-array preferences in memory and stores them
 * as an XML document passed through CertUtils, in a prefs folder under the app's files directory.
 * getInstance turns the name into a UUID and either reuses a cached store, calling reload, or
 * builds a new one whose init reads the file if it exists. load checks a 12-byte header holding
 * tag, version and flags, reads a salt, turns the body back into XML and lets readXml replace the
 * whole map. save serializes through writeXml and writes a version 4 header, a fresh salt and the
 * blob.
 */
package unnamed

import android.content.Context
import it.valrevan.certutils.CertUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.HashMap
import java.util.UUID
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

@Suppress("unused", "MemberVisibilityCanBePrivate", "HasPlatformType", "UNCHECKED_CAST")
class PrefStore private constructor(context: Context, val uuid: String) {

    /**
     * Keeps the application context, so cached stores do not hold on to the caller's context.
     */
    private val context = context.applicationContext

    /**
     * Mode bits written into the header on save and handed to CertUtils; load compares a file's
     * flags with this value to decide whether to rewrite it.
     */
    private var flags = 1

    init {
        if (flags == 2 && CertUtils.ensureDeviceKey(context))
            flags = flags or 4
    }

    /**
     * Holds String, Int, Boolean or Array of String values, the only types writeXml can emit; the
     * puts, the gets and readXml lock on this map.
     */
    internal val values: MutableMap<String, Any> = HashMap<String, Any>()

    /**
     * Last-modified time after the latest successful load or save; reload skips reading while the
     * file still matches it.
     */
    private var fileTimestamp = 0L

    /**
     * Placed after values and fileTimestamp, so both are initialized before load touches them.
     */
    init {
        val file = getFile(this.context, uuid)
        if (file.exists()) load(file)
    }

    @Suppress("NAME_SHADOWING")
    private fun load(file: File) {

        try {

            val fis = FileInputStream(file)

            // Header layout is a 4-byte tag, a 4-byte version and 4-byte flags, the same layout
            // save writes.
            val header = ByteBuffer.allocate(12)
            fis.channel.read(header)
            header.flip()

            val tag = ByteArray(4)
            header.get(tag)

            // A wrong tag ends up in the catch below, so a new store stays empty and a reloaded
            // one keeps its current values.
            if (String(tag) != "pref") throw Exception()

            val version = header.int
            val flags = header.int

            // Files above version 2 carry a 16-byte salt and older ones carry 8 bytes.
            val salt = ByteArray(if (version > 2) 16 else 8)
            fis.read(salt)

            // Body length is the file size minus header and salt, for example 100 - 12 - 16 = 72
            // bytes for a 100-byte version 4 file.
            var data = ByteArray(fis.channel.size().toInt() - 12 - salt.size)
            fis.read(data)
            fis.close()

            if (version == 1) {
                val kek = CertUtils.decryptCopy(AppUtils.getSecretKey())
                val fek = CertUtils.cryptBytes(salt, kek)
                val mac = CertUtils.cryptBytes(fek, uuid.toByteArray())
                CertUtils.writeBlock(fek, salt, mac, data)
            } else {
                var decrypted = CertUtils.processData(context, version, flags, salt, data)
                // For version 3 or lower, a result that does not start with an XML declaration is
                // produced again with flags 0; a null result throws and the load is abandoned.
                if (version <= 3 && decrypted != null &&
                    String(decrypted, 0, 5) != "<?xml")
                    decrypted = CertUtils.processData(context, version, 0, salt, data)
                data = decrypted ?: throw RuntimeException()
            }

            val `is` = ByteArrayInputStream(data)
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(`is`, null)
            parser.nextTag()
            readXml(parser)

            // A file not at version 4, or written with flags other than this instance's, is
            // rewritten at once in the current format.
            if (version != 4 ||
                flags != this.flags) save()

            // Taken after the optional save, so it reflects the file as it now is on disk.
            fileTimestamp = file.lastModified()

        } catch (e: Exception) {
        }

    }

    fun reload() {
        val file = getFile(context, uuid)
        // A missing file reports 0, which matches a store that was never loaded or saved, so
        // nothing is read.
        if (file.lastModified() != fileTimestamp) load(file)
    }

    fun putInt(key: String, x: Int) {
        synchronized(values) {
            values.put(key, x)
        }
    }

    fun putString(key: String, x: String) {
        synchronized(values) {
            values.put(key, x)
        }
    }

    /**
     * Lists are kept as arrays, the form that writeXml and getStringList expect.
     */
    fun putStringList(key: String, x: List<String>) {
        synchronized(values) {
            values.put(key, x.toTypedArray())
        }
    }

    fun putBoolean(key: String, x: Boolean) {
        synchronized(values) {
            values.put(key, x)
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    fun readXml(parser: XmlPullParser) {

        // Parses into a local map and swaps it in under the lock only at the end, so a parse error
        // leaves the current values untouched.
        val values = HashMap<String, Any>()

        parser.require(XmlPullParser.START_TAG, null, "preferences")

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.eventType != XmlPullParser.START_TAG) continue

            // Each element's id attribute becomes the key, and a later duplicate id overwrites an
            // earlier one; unknown elements are skipped whole.
            when (parser.name) {
                "string" -> {
                    val name = parser.getAttributeValue(null, "id")
                    values.put(name, XmlParserUtils.readText(parser))
                }
                "int" -> {
                    val name = parser.getAttributeValue(null, "id")
                    // Malformed numbers throw NumberFormatException out of readXml, which aborts
                    // the whole load.
                    values.put(name, XmlParserUtils.readText(parser).toInt())
                }
                "bool" -> {
                    val name = parser.getAttributeValue(null, "id")
                    // Text other than "true" in any letter case reads as false.
                    values.put(name, XmlParserUtils.readText(parser).toBoolean())
                }
                "stringList" -> {
                    val name = parser.getAttributeValue(null, "id")
                    val list = mutableListOf<String>()
                    // Consumes the stringList's children up to its own end tag, so the outer loop
                    // resumes after the list.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType != XmlPullParser.START_TAG) continue
                        when (parser.name) {
                            "item" -> list.add(XmlParserUtils.readText(parser))
                            else -> XmlParserUtils.skipElement(parser)
                        }
                    }
                    values.put(name, list.toTypedArray())
                }
                else -> XmlParserUtils.skipElement(parser)
            }

        }

        synchronized(this.values) {
            this.values.clear()
            this.values.putAll(values)
        }

    }

    @Throws(IOException::class)
    @Suppress("LocalVariableName")
    fun writeXml(serializer: XmlSerializer) {
        // Writes one element per entry, with the key in the id attribute and the value as text,
        // mirroring what readXml parses.
        serializer.startTag(null, "preferences")
        for ((name, value) in values) {
            val valueTag = when(value) {
                is String -> {
                    serializer.startTag(null, "string")
                    serializer.attribute(null, "id", name)
                    serializer.text(value.toString())
                    "string"
                }
                is Int -> {
                    serializer.startTag(null, "int")
                    serializer.attribute(null, "id", name)
                    serializer.text(value.toString())
                    "int"
                }
                is Boolean -> {
                    serializer.startTag(null, "bool")
                    serializer.attribute(null, "id", name)
                    serializer.text(value.toString())
                    "bool"
                }
                is Array<*> -> {
                    serializer.startTag(null, "stringList")
                    serializer.attribute(null, "id", name)
                    for (item in value) {
                        serializer.startTag(null, "item")
                        // Non-string array items become empty item elements.
                        if (item is String) serializer.text(item)
                        serializer.endTag(null, "item")
                    }
                    "stringList"
                }
                else -> throw IOException("Unsupported type") // won't happen
            }
            serializer.endTag(null, valueTag)
        }
        serializer.endTag(null, "preferences")
    }

    fun contains(key: String) = synchronized(values) {
        values.containsKey(key)
    }

    fun getInt(key: String) = synchronized(values) {
        // A missing or non-Int value gives 0, since this getter takes no default.
        values[key] as? Int ?: 0
    }

    fun getString(key: String, def: String) = synchronized(values) {
        // Any stored value is converted with toString, so an Int 5 reads back as "5".
        values[key]?.toString() ?: def
    }

    fun getStringList(key: String, def: List<String>) = synchronized(values) {
        // Missing keys and non-array values return def.
        if (values[key] is Array<*>)
            try { listOf(*(values[key] as? Array<String>)!!) }
            catch (e: Exception) { def }
        else def
    }

    fun getBoolean(key: String, def: Boolean) = synchronized(values) {
        values[key] as? Boolean ?: def
    }

    @Suppress("NAME_SHADOWING")
    fun save() {

        try {

            val os = ByteArrayOutputStream()

            val serializer = XmlPullParserFactory.newInstance().newSerializer()
            serializer.setOutput(os, "utf-8")
            serializer.startDocument("utf-8", true)
            writeXml(serializer)
            serializer.endDocument()

            // Each save draws a new 16-byte salt, which matches the long-salt branch of load for
            // version 4 files.
            val salt = ByteArray(16)
            SecureRandom().nextBytes(salt)

            var blob = CertUtils.processWithMode(context, flags, salt, os.toByteArray())
            // If processing fails while bit 4 is set, the bit is cleared and processing is
            // retried. A second failure, or a failure without that bit, throws and nothing is
            // written. Only after a successful retry is setDoNotUseKeyStore called.
            if (blob == null) {
                if ((flags and 4) == 4) {
                    flags = flags and 4.inv()
                    blob = CertUtils.processWithMode(context, flags, salt, os.toByteArray())
                }
                blob ?: throw RuntimeException()
                AppUtils.setDoNotUseKeyStore(context, true)
            }

            val header = ByteBuffer.allocate(12)

            val file = getFile(context, uuid)
            // The file is opened only after the blob exists, so a processing failure never
            // truncates the existing file.
            val fos = FileOutputStream(file)

            header.put("pref".toByteArray())
            header.putInt(4)
            header.putInt(flags)
            header.flip()

            fos.channel.write(header)

            fos.write(salt)
            fos.write(blob)

            fos.flush()
            fos.close()

            fileTimestamp = file.lastModified()

        } catch (e: Exception) {
        }

    }

    companion object factory {

        /**
         * Stores created so far, one per uuid; the list is created on the first getInstance call.
         */
        private var instances: MutableList<PrefStore>? = null

        fun getInstance(context: Context, name: String): PrefStore {

            // The same name always gives the same name-based UUID, which also names the file.
            var prefStore: PrefStore?
            val uuid = UUID.nameUUIDFromBytes(name.toByteArray()).toString()

            val prefStores = PrefStore.instances
            if (prefStores != null) {
                prefStore = prefStores.find { it.uuid == uuid }
            } else {
                PrefStore.instances = mutableListOf()
                prefStore = null
            }

            if (prefStore != null) {
                // A cached store is refreshed from disk only if the file changed since its last
                // load or save.
                prefStore.reload()
            } else {
                prefStore = PrefStore(context, uuid)
                PrefStore.instances!!.add(prefStore)
            }

            return prefStore

        }

        /**
         * Files live at filesDir/prefs/<uuid>.prf, and the directory is created when it is
         * missing.
         */
        private fun getFile(context: Context, name: String): File {
            val dir = File(context.filesDir.absolutePath, "prefs")
            if (!dir.isDirectory) dir.mkdir()
            return File(dir, "$name.prf")
        }

    }

}
