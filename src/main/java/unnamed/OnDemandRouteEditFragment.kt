/*
 * Dialog that edits the address and prefix length of one Route. If no entry was supplied,
 * onCreateView creates an empty route with a 32-bit prefix. It fills the fields only on a fresh
 * start. The OK button runs saveEntry, which validates the input, writes the trimmed values into
 * entry and normalizes it, then notifies the callback and dismisses. Invalid input keeps the
 * dialog open and shows errors on the fields.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class OnDemandRouteEditFragment() : BaseDialogFragment<OnDemandRouteEditFragment>() {
    @JvmField var entry: Route? = null
    private lateinit var addressField: TextView
    private lateinit var prefixField: TextView

    private fun validateInputs(): Boolean {
        var valid = true
        val addrEdit = addressField.text.toString()
        val addr = addrEdit.trim()
        // Anything that is not IPv4 is checked against the IPv6 prefix range
        val hasIp6 = !AddressValidator.isIpv4(addr)
        if (addr.isEmpty() || !(AddressValidator.isIpv6(addr) || AddressValidator.isIpv4(addr))) {
            addressField.error = resources.getString(R.string.invalid_value)
            AppUtils.requestFocusOnParent(addressField)
            valid = false
        }
        var bits = 0
        try {
            val bitsEdit = prefixField.text.toString()
            bits = bitsEdit.trim().toInt()
        } catch (ignored: Exception) {
        }
        if (hasIp6) {
            if (bits <= 0 || bits > 128) {
                prefixField.error = resources.getString(R.string.invalid_range, 1, 128)
                if (valid) {
                    valid = false
                    AppUtils.requestFocusOnParent(prefixField)
                }
            }
        } else {
            if (bits <= 0 || bits > 32) {
                prefixField.error = resources.getString(R.string.invalid_range, 1, 32)
                if (valid) {
                    valid = false
                    AppUtils.requestFocusOnParent(prefixField)
                }
            }
        }
        return valid
    }

    /**
     * The second parse cannot throw, because validation has already parsed the same trimmed text.
     * entry is set by onCreateView, so saveEntry needs the view to exist.
     */
    fun saveEntry(): Boolean {
        if (validateInputs()) {
            entry!!.destination = addressField.text.toString().trim()
            entry!!.prefixBits = prefixField.text.toString().trim().toInt()
            entry!!.normalizeDestination()
            return true
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(getString(R.string.edit))
        val v = inflater.inflate(R.layout.ipv4_edit_dialog_fragment, container)
        if (entry == null) {
            entry = Route()
            entry!!.prefixBits = 32
        }
        addressField = v.findViewById(R.id.address)
        prefixField = v.findViewById(R.id.prefix)
        setPositiveButton(R.string.ok, object : View.OnClickListener {
            override fun onClick(view: View) {
                if (saveEntry()) {
                    notifyCallback()
                    dismiss()
                }
            }
        })
        setNegativeButton(R.string.cancel)
        // Fields are filled only on a fresh start, so text restored after recreation is not
        // overwritten.
        if (savedInstanceState == null) {
            addressField.text = entry!!.destination
            prefixField.text = entry!!.prefixBits.toString()
        }
        return v
    }

    companion object
}
