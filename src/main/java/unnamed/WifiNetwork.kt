package unnamed

import java.io.IOException
import java.io.Serializable
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

class WifiNetwork: Serializable, Comparable<WifiNetwork> {
	internal var bssid: String = ""
	@JvmField var ssid: String = ""
	internal var hasBssid: Boolean = false

	constructor(ssid: String?) : this(ssid, "")

	constructor(ssid: String?, bssid: String?) {
		this.ssid = strip(ssid)
		this.bssid = strip(bssid)
		if (this.bssid.isNotEmpty())
			hasBssid = true
	}

	// Constructor from saved data
	@Throws(IOException::class)
	constructor(parser: XmlPullParser) {
		bssid = ""
		ssid = ""
		hasBssid = false

		// Loop XML
		parser.require(XmlPullParser.START_TAG, null, "WifiSSID")
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.eventType == XmlPullParser.START_TAG) {
				when (parser.name) {
					"SSID" -> {
						ssid = XmlParserUtils.readText(parser)
					}

					"BSSID" -> {
						bssid = XmlParserUtils.readText(parser)
						hasBssid = true
					}

					else -> {
						XmlParserUtils.skipElement(parser)
					}
				}
			}
		}
	}

	// Compare for order
	override fun compareTo(other: WifiNetwork): Int {
		// Equal networks return 0. Otherwise the SSIDs are compared case-insensitively, and a
		// case-insensitive tie is broken by the exact SSIDs and then the BSSIDs, so different
		// networks with the same name are never reported as equal.
		if (equals(other))
			return 0

		val selfName = ssid.lowercase(Locale.getDefault())
		val otherName = other.ssid.lowercase(Locale.getDefault())
		var cmpResult = selfName.compareTo(otherName)
		if (cmpResult == 0)
			cmpResult = if (ssid != other.ssid) ssid.compareTo(other.ssid) else bssid.compareTo(other.bssid)
		return cmpResult
	}

	// Compare for equality
	override fun equals(other: Any?): Boolean {
		if (other is WifiNetwork) {
			// The BSSIDs are compared only when both sides have one; otherwise the SSIDs decide,
			// for example "home" equals "home (aa:bb)". hashCode leaves the bssid out, so these
			// equal objects have the same hash.
			if (hasBssid && other.hasBssid)
				return bssid == other.bssid

			return ssid == other.ssid
		}

		return false
	}

	override fun hashCode(): Int {
		return ssid.hashCode()
	}

	override fun toString(): String {
		return if (hasBssid) "$ssid ($bssid)" else ssid
	}

	companion object {
		private fun strip(s: String?): String {
			if (s == null)
				return ""

			// Surrounding double quotes are removed, so "\"home\"" becomes "home".
			if (s.startsWith("\"") && s.endsWith("\""))
				return s.substring(1, s.length - 1)

			return s
		}
	}
}
