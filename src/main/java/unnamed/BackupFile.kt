/*
 * Writes and reads the app's backup format: a 26-byte header (type name, an int, a flags int and
 * an 8-byte random seed), a check block built from the seed and key, then an XML document. In that
 * document each profile and preference store is serialized on its own, passed through CertUtils
 * with the seed and key, and Base64-encoded. exportBackup builds the file from ProfileManager's
 * profiles and four preference stores. importBackup starts from a stream already past the header,
 * with the flags and seed handed in; it checks the key, restores preferences in place and returns
 * the profiles it could parse. isEncrypted only peeks at the header's flags.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.util.Base64
import it.valrevan.certutils.CertUtils
import it.valrevan.main.GlobalOptionsActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.util.Arrays
import java.util.HashSet
import java.security.SecureRandom
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

object BackupFile {

    /**
     * All four names are ten characters long, which the 26-byte header and isEncrypted's
     * fixed-length read depend on; exports always write the first.
     */
    val BACKUP_TYPES = arrayOf("vpncbackup", "ovpnbackup", "sstpbackup", "opncbackup")

    class BackupException(message:String) : Exception(message)

    /**
     * Returns the decoded profiles without saving them, while matching preference stores are
     * overwritten and saved along the way. Malformed XML, a missing profile id or a failed key
     * check throws; a profile or preference block that fails to parse is dropped silently.
     */
    fun importBackup(context: Context,
                     stream: InputStream,
                     type: String,
                     password: String?,
                     encFlags: Int,
                     magick:ByteArray,
                     skipPrefs: Boolean) : Set<VpnProfile>
    {
        val hashRnd = ByteArray(32)
        // Bit 0 of the header's flags int marks a user-chosen password; export writes that int as
        // 1 or 0.
        val customPassword = (encFlags and 1) == (1)
        // Export writes cryptBytes(seed, key) right after the header, so only the right key
        // reproduces these bytes below.
        stream.read(hashRnd)
        // Without a custom password the key is device-derived and chosen by type: ovpnbackup uses
        // H, sstpbackup uses I, and vpncbackup, opncbackup or anything else uses G, the one export
        // uses. With the flag set, a null password throws.
        val pass = if (!customPassword) {
            when (type) {
                BACKUP_TYPES[1] ->
                    AppUtils.encryptedDeviceIdH(context)
                BACKUP_TYPES[2] ->
                    AppUtils.encryptedDeviceIdI(context)
                else ->
                    AppUtils.encryptedDeviceIdG(context)
            }
        }
        else (password!!.toByteArray())
        // On a mismatch, the message blames the password only when one was supplied.
        if (!Arrays.equals(hashRnd, CertUtils.cryptBytes(magick, pass))) {
            throw BackupException(context.getString(if (customPassword) R.string.wrong_password else R.string.decrypt_error))
        }
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // Parsing continues from the stream's current position, right after the check bytes.
        parser.setInput(stream, null)
        parser.nextTag()

        // The root may be any of the four type names, whatever type the header declared.
        if (!BACKUP_TYPES.contains(parser.name)) {
            throw XmlPullParserException("Bad element")
        }

        val profiles = HashSet<VpnProfile>()

        // Visits the root's children until the root's end tag; text and other events are skipped
        // by the check below.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG)
                continue

            when (parser.name) {
                "Preferences" -> {
                    if (skipPrefs) {
                        // skipElement consumes the whole subtree, so the outer loop stays aligned.
                        XmlParserUtils.skipElement(parser)
                        continue
                    }
                    try {
                        val name = parser.getAttributeValue(null, "id")
                        // writeBlock is applied in place with the seed as both first arguments,
                        // mirroring serializePref on export, before the result is parsed as its
                        // own XML document.
                        val data = Base64.decode(XmlParserUtils.readText(parser), Base64.NO_WRAP)
                        CertUtils.writeBlock(magick, magick, pass, data)
                        val prefParser = factory.newPullParser()
                        prefParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                        prefParser.setInput(ByteArrayInputStream(data),null)
                        prefParser.nextTag()
                        // An element without an id, or with an unknown id (the else branch's
                        // continue), is read but applied to no store; readText has already
                        // consumed it.
                        if (name != null) {
                            val prefs = when (name) {
                                "app" ->
                                    AppUtils.getPreferences(context)
                                "tiles" ->
                                    AppUtils.getTilesPreferences(context)
                                "GlobalOptions" ->
                                    GlobalOptionsActivity.getSettings(context)
                                "AppPermissions" ->
                                    AppUtils.getExternalAppPermissions(context)
                                else ->
                                    continue
                            }
                            // readXml fills the live store and save persists it, so these
                            // preferences stay restored even if a later section fails.
                            prefs.readXml(prefParser)
                            prefs.save()
                        }
                    }
                    catch (ex: Exception) {
                        // Skip preferences that cannot be read
                    }
                }
                "Profiles" -> {
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType != XmlPullParser.START_TAG)
                            continue

                        when (parser.name) {
                            "profile" -> {
                                val uuid = parser.getAttributeValue(null, "id")
                                // The seed comes from the file seed and the profile id, as on
                                // export. The id lookup sits outside the try, so a profile without
                                // an id ends the whole import with an exception.
                                val seed = CertUtils.cryptBytes(magick, uuid!!.toByteArray())
                                val data = Base64.decode(XmlParserUtils.readText(parser), Base64.NO_WRAP)
                                CertUtils.writeBlock(seed, magick, pass, data)

                                val profileParser = factory.newPullParser()
                                profileParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                                profileParser.setInput(ByteArrayInputStream(data),null)

                                profileParser.nextTag()
                                try {
                                    // A profile that fails to parse is dropped; the others are
                                    // still returned.
                                    val p = ProfileManager.Profiles.readProfile(profileParser)
                                    profiles.add(p)
                                }
                                catch (ex: Exception) {
                                    // Continue to next profile
                                }
                            }
                            else -> {
                                XmlParserUtils.skipElement(parser)
                            }
                        }
                    }
                }
                else -> {
                    // Unknown sections are skipped whole, so section order and extra sections do
                    // not matter.
                    XmlParserUtils.skipElement(parser)
                }
            }
        }
        return profiles
    }

    /**
     * Writes every profile and four preference stores to the document at uri; use closes the
     * stream even on failure. A null uri or a null stream throws.
     */
    @JvmStatic fun exportBackup(context:Context, uri: Uri?, pass:String?) {
        context.contentResolver.openOutputStream(uri!!)!!.use { output ->
            val useCustomPass = pass != null && pass.isNotEmpty()
            // Each export gets a fresh random seed, stored in the header and used in every block.
            val magick = ByteArray(8)
            SecureRandom().nextBytes(magick)
            // A null or empty password falls back to the device-derived G key, which importBackup
            // selects for vpncbackup.
            val key = if (useCustomPass) pass!!.toByteArray() else AppUtils.encryptedDeviceIdG(context)
            val encry = CertUtils.cryptBytes(magick, key)

            // Header: type name, two ints and the random seed
            val buf = ByteBuffer.allocate(26)
            // 10 name bytes, two 4-byte ints and 8 seed bytes fill exactly 26; a longer name would
            // overflow the buffer.
            buf.put(BACKUP_TYPES[0].toByteArray())
            buf.putInt(1)
            buf.putInt(if (useCustomPass) 1 else 0) // Custom password flag
            buf.put(magick)
            // flip limits the buffer to the 26 bytes just written, so the channel writes from the
            // start.
            buf.flip()
            Channels.newChannel(output).write(buf)
            // importBackup reads 32 bytes at this point and compares them with this block.
            output.write(encry)

            val serializer = XmlPullParserFactory.newInstance().newSerializer()
            serializer.setOutput(output, "utf-8")
            serializer.startDocument("utf-8", true)

            // Preference blocks use the file seed itself as the block seed, unlike profiles, which
            // derive theirs from their id.
            fun serializePref(store: PrefStore) : ByteArray {
                val raw = ByteArrayOutputStream()
                val enc = XmlPullParserFactory.newInstance().newSerializer()
                enc.setOutput(raw, "utf-8")
                enc.startDocument("utf-8", true)
                store.writeXml(enc)
                enc.endDocument()

                val data = raw.toByteArray()
                CertUtils.encryptBlock(magick, magick, key, data)

                return data
            }

            serializer.startTag(null, BACKUP_TYPES[0])

            serializer.startTag(null, "Profiles")

            // Each profile becomes its own small XML document, transformed with a seed from
            // cryptBytes(magick, uuid), so import can rebuild the seed from the id attribute.
            for (profile in ProfileManager.Profiles.profiles) {
                serializer.startTag(null, "profile")
                serializer.attribute(null, "id", profile.uuid)
                val raw = ByteArrayOutputStream()
                val enc = XmlPullParserFactory.newInstance().newSerializer()
                enc.setOutput(raw, "utf-8")
                enc.startDocument("utf-8", true)
                profile.writeXml(enc)
                enc.endDocument()

                val data = raw.toByteArray()
                val seed = CertUtils.cryptBytes(magick, profile.uuid.toByteArray())
                CertUtils.encryptBlock(seed, magick, key, data)

                // Base64 without line wraps carries the binary block as plain element text.
                serializer.text(Base64.encodeToString(data, Base64.NO_WRAP))
                serializer.endTag(null, "profile")
            }
            serializer.endTag(null, "Profiles")

            // The four stores are written in a fixed order, with the ids that importBackup's
            // switch recognizes.
            serializer.startTag(null, "Preferences")
            serializer.attribute(null, "id", "app")
            serializer.text(Base64.encodeToString(serializePref(AppUtils.getPreferences(context)), Base64.NO_WRAP))
            serializer.endTag(null, "Preferences")

            serializer.startTag(null, "Preferences")
            serializer.attribute(null, "id", "tiles")
            serializer.text(Base64.encodeToString(serializePref(AppUtils.getTilesPreferences(context)), Base64.NO_WRAP))
            serializer.endTag(null, "Preferences")

            serializer.startTag(null, "Preferences")
            serializer.attribute(null, "id", "AppPermissions")
            serializer.text(Base64.encodeToString(serializePref(AppUtils.getExternalAppPermissions(context)), Base64.NO_WRAP))
            serializer.endTag(null, "Preferences")

            serializer.startTag(null, "Preferences")
            serializer.attribute(null, "id", "GlobalOptions")
            serializer.text(Base64.encodeToString(serializePref(GlobalOptionsActivity.getSettings(context)), Base64.NO_WRAP))
            serializer.endTag(null, "Preferences")

            serializer.endTag(null, BACKUP_TYPES[0])

            serializer.endDocument()

            output.flush()
        }
    }

    /**
     * Returns true only when the file starts with a known type name and bit 0 of the flags int is
     * set; any read or parse failure yields false.
     */
    fun isEncrypted(context: Context, uri: Uri?) : Boolean {
        try {
            val input = context.contentResolver.openInputStream(uri!!)!!
            val buf = ByteBuffer.allocate(26)
            // Closed once the header is read, so a short or unknown file leaks no descriptor.
            input.use { Channels.newChannel(it).read(buf) }
            buf.flip()
            // All type names share one length, so a single 10-byte read tests against each of
            // them; fewer bytes throw, which is caught and returns false.
            val str = ByteArray(BACKUP_TYPES[0].length)
            buf.get(str)
            if (BACKUP_TYPES.contains(String(str))) {
                // Skips the first int, which export writes as 1.
                buf.int
                val flags = buf.int

                input.close()
                return (flags and 1) == 1
            } else {
                input.close()
            }
        } catch (e: Exception) {

        }
        return false
    }

}
