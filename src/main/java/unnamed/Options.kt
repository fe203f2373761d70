/*
 * Keeps integer-keyed settings as strings in a hashtable: ints and booleans are turned into text
 * when stored and parsed back when read. writeTo writes one Options element with an option child
 * per key. readFrom reads either that element or a single item element. remapKeys and mergeFrom
 * rewrite keys through a table or fill gaps from another instance.
 */
package unnamed

import android.util.SparseIntArray
import java.io.IOException
import java.io.Serializable
import java.util.Hashtable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

open class Options : Serializable {
	private val options: Hashtable<Int, String>

	constructor() {
		options = Hashtable<Int, String>()
	}

	constructor(source: Options) {
		options = Hashtable<Int, String>(source.options)
	}

	fun getString(key: Int): String {
		return options[key] ?: ""
	}

	fun putInt(key: Int, value: Int) {
		options[key] = value.toString()
	}

	fun putString(key: Int, value: String?) {
		options[key] = value ?: ""
	}

	fun putBoolean(key: Int, value: Boolean) {
		options[key] = value.toString()
	}

	fun remapKeys(remapTable: SparseIntArray) {
		// Keys are copied to an array first so entries can be removed and re-added while looping;
		// -1 means "not in the table", and a remapped value replaces any value already stored
		// under the new key.
		for (key in options.keys.toTypedArray<Int>()) {
			val mapped = remapTable.get(key, -1)
			if (mapped != -1) {
				val data = options.remove(key)
				options[mapped] = data!!
			}
		}
	}

	fun readFrom(parser: XmlPullParser) {
		when (parser.name) {
			"Options" -> {
				// Reads children until the closing Options tag; each option's text is stored under
				// its id attribute, and any other child element is skipped whole.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.eventType == XmlPullParser.START_TAG) {
						if (parser.name == "option") {
							putString(
								Integer.parseInt(
									parser.getAttributeValue(null, "id")
								),
								XmlParserUtils.readText(parser)
							)
						} else {
							XmlParserUtils.skipElement(parser)
						}
					}
				}
			}

			"item" -> {
				putString(
					Integer.parseInt(parser.getAttributeValue(null, "id")),
					XmlParserUtils.readText(parser)
				)
			}

			else -> {
				XmlParserUtils.skipElement(parser)
			}
		}
	}

	@Throws(IOException::class)
	open fun writeTo(serial: XmlSerializer) {
		serial.startTag(null, "Options")
		for (key in options.keys) {
			serial.startTag(null, "option")
			serial.attribute(null, "id", key.toString())
			serial.text(options[key])
			serial.endTag(null, "option")
		}
		serial.endTag(null, "Options")
	}

	fun mergeFrom(source: Options) {
		for (key in source.options.keys) {
			// Keys already present here win; only absent keys are copied from the source.
			if (!options.containsKey(key)) {
				options[key] = source.options[key]!!
			}
		}
	}

	fun getInt(key: Int): Int {
		// A missing key yields 0.
		return options[key]?.let { StringUtils.toIntOrNull(it) }
		?: 0
	}

	fun getBoolean(key: Int): Boolean {
		val value = options[key]
		// An empty stored value, which putString(key, null) produces, counts as true; otherwise
		// only text equal to "true" ignoring case is true, and a missing key gives false.
		return if (options.containsKey(key) && value != null && value.length == 0) {
			true
		} else try {
			java.lang.Boolean.parseBoolean(value)
		} catch (ex: Exception) {
			false
		}
	}

	operator fun contains(key: Int): Boolean {
		return options.containsKey(key)
	}

	fun remove(key: Int) {
		options.remove(key)
	}
}
