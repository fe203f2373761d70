/*
 * Edits a Route in a dialog. onCreateView creates a Route when none was given, shows or hides rows
 * by ipv6Mode and showAdvanced, and on first creation copies the route into the widgets. The OK
 * button calls saveInput, which runs validateInput and, only when every check passes, writes
 * destination, prefix, gateway and exclude back into that same Route object before notifyCallback
 * and dismiss. route, ipv6Mode and showAdvanced are plain fields read in onCreateView, so the
 * companion factories set them before the dialog is shown.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.TextView
import java.net.UnknownHostException
import java.util.Arrays

/**
 * Dialog editing a Route. ipv6Mode switches the whole form to IPv6: the prefix field
 * holds a prefix length 1..128 and the subnet row is hidden; otherwise an IPv4 address plus a
 * subnet chosen from the predefined suggestions.
 */
class RouteEditFragment : BaseDialogFragment<RouteEditFragment>() {

    /**
     * This may be null when passed in; onCreateView then replaces it with a fresh Route, and later
     * code relies on it being non-null.
     */
    var route: Route? = null
    var ipv6Mode: Boolean = false
    /**
     * When this is false, the advanced container stays hidden and the gateway is not validated,
     * but saveInput still reads excludeCheck and gatewayField.
     */
    var showAdvanced: Boolean = false

    private lateinit var excludeCheck: CheckBox
    private lateinit var addressField: TextView
    private lateinit var subnetField: AutoCompleteTextView
    private lateinit var prefixField: TextView
    private lateinit var advancedContainer: View
    private lateinit var gatewayField: TextView
    private lateinit var suggestions: ArrayList<String>

    /**
     * Every field is checked rather than stopping at the first error, so each bad field gets its
     * own error text. The isValid guard before each later focus request moves focus only to the
     * first failing field. For example, with a bad address and a prefix of 0, both fields show
     * errors and focus stays on the address.
     */
    private fun validateInput(): Boolean {
        var isValid = true

        val name = addressField.text.toString().trim { it <= ' ' }
        if (name.isEmpty() || (ipv6Mode && !AddressValidator.isIpv6(name)) || (!ipv6Mode && !AddressValidator.isIpv4(name))) {
            isValid = false
            addressField.error = if (ipv6Mode) resources.getString(R.string.invalid_address6) else resources.getString(R.string.invalid_address);
            AppUtils.requestFocusOnParent(addressField)
        }

        if (ipv6Mode) {
            val prefix: Int = try {
                prefixField.text.toString().trim { it <= ' ' }.toInt()
            } catch (e: Exception) { 0 }

            // A blank or non-numeric prefix parses as 0, so the accepted values are exactly
            // 1..128: 64 passes, while 0 and 129 fail.
            if (prefix <= 0 || prefix > 128) {
                prefixField.error = resources.getString(R.string.invalid_port, 1, 128)
                if (isValid)
                    AppUtils.requestFocusOnParent(prefixField);
                isValid = false
            }
        } else {
            val addressStr = subnetField.text.toString().trim { it <= ' ' }
            // The IPv4 subnet must exactly equal one of the predefined suggestion strings after
            // trimming, so any other mask text is rejected.
            if (!suggestions.contains(addressStr)) {
                subnetField.error = resources.getString(R.string.subnet_suggestion_error)
                if(isValid)
                    AppUtils.requestFocusOnParent(subnetField)
                isValid = false
            }
        }

        // The gateway is optional, so empty text passes. This check is skipped when advanced
        // options are not shown or exclude is checked.
        if (showAdvanced && !excludeCheck.isChecked) {
            val gateway = gatewayField.text.toString().trim { it <= ' ' }
            if (!gateway.isEmpty() && ((ipv6Mode && !AddressValidator.isIpv6(gateway)) || (!ipv6Mode && !AddressValidator.isIpv4(gateway)))) {
                gatewayField.error = if (ipv6Mode) resources.getString(R.string.invalid_gateway6) else resources.getString(R.string.invalid_gateway);
                if (isValid)
                    AppUtils.requestFocusOnParent(gatewayField);
                isValid = false
            }
        }

        return isValid
    }

    /**
     * When validation fails, this returns false without touching route. On success the route is
     * changed in place, so callers see the new values through the reference they passed in.
     */
    fun saveInput(): Boolean {
        return if (validateInput()) {
            route!!.destination = addressField.text.toString().trim({ it <= ' ' })
            if(ipv6Mode) {
                // This parse cannot fail here, because validateInput has already accepted this
                // text as 1..128.
                route!!.prefixBits = prefixField.text.toString().trim({ it <= ' ' }).toInt()
            } else {
                try {
                    route!!.prefixBits = Route.RouteUtils.countSetBits(subnetField.text.toString())
                } catch (e: UnknownHostException) {
                    // an unparsable mask leaves the prefix unchanged
                }
            }

            // An excluded route never keeps a gateway, even if text remains in the hidden gateway
            // field.
            if (!excludeCheck.isChecked) {
                route!!.gateway = gatewayField.text.toString().trim { it <= ' ' }
                route!!.exclude = false;
            } else {
                route!!.gateway = ""
                route!!.exclude = true
            }

            // This runs after destination and prefixBits have been assigned.
            route!!.normalizeDestination()

            true
        } else {
            false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.vpn_settings_detail, container)

        setTitle(getString(if(ipv6Mode) R.string.vpn_dialog_title6 else R.string.vpn_dialog_title))

        // A new IPv6 route starts with prefixBits 128, so the prefix field opens showing 128.
        if(route == null) {
            route = Route()
            if(ipv6Mode)
                route!!.prefixBits = 128;
        }

        excludeCheck = view.findViewById(R.id.advoptions_check)
        addressField = view.findViewById(R.id.ip_address)
        subnetField = view.findViewById(R.id.subnet)
        prefixField = view.findViewById(R.id.customport_text)
        advancedContainer = view.findViewById(R.id.advanced_container)
        gatewayField = view.findViewById(R.id.vpn_gateway)

        if (showAdvanced) {
            // Checking exclude hides the gateway container, matching saveInput, which then clears
            // the gateway.
            excludeCheck.setOnCheckedChangeListener { _, checked ->
                advancedContainer.visibility = if (checked) View.GONE else View.VISIBLE
            }
        } else {
            advancedContainer.visibility = View.GONE
        }

        if (ipv6Mode) {
            view.findViewById<View>(R.id.subnet_row).visibility = View.GONE
            gatewayField.hint = "optional"
        } else {
            view.findViewById<View>(R.id.customport_hint).visibility = View.GONE;
            gatewayField.hint = "vpn_gateway"
        }

        val predefinedSuggestion = resources.getStringArray(R.array.predefined_subnet_suggestions)
        // The same list backs both the dropdown and the membership check in validateInput.
        suggestions = ArrayList(Arrays.asList(*predefinedSuggestion))
        subnetField.setAdapter(ArrayAdapter(
            context!!,
            android.R.layout.simple_dropdown_item_1line,
            suggestions ))

        setPositiveButton(R.string.ok, object : View.OnClickListener {
            override fun onClick(v: View) {
                if (saveInput()) {
                    notifyCallback()
                    dismiss()
                }
            }
        })

        setNegativeButton(R.string.cancel)

        if(savedInstanceState == null) {
            excludeCheck.isChecked = route!!.exclude
            addressField.text = route!!.destination
            if(ipv6Mode)
                prefixField.text = route!!.prefixBits.toString()
            else {
                // A prefix of 0 or less leaves the subnet field empty instead of filling in a
                // netmask.
                if(route!!.prefixBits > 0)
                    subnetField.setText(Route.RouteUtils.prefixToNetmask(route!!.prefixBits))
            }

            gatewayField.text = route!!.gateway
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * ipv6Mode keeps its default of false here; newIpv6Instance is the variant that sets it.
         */
        fun newInstance(entry: Route?, showAdvanced: Boolean, callback: ResultCallback<RouteEditFragment>): RouteEditFragment {
            val fragment = RouteEditFragment()

            fragment.route = entry
            fragment.showAdvanced = showAdvanced
            fragment.setCallback(callback)

            return fragment
        }

        /**
         * Same as newInstance but sets ipv6Mode, which must happen before the view is created
         * since onCreateView reads it.
         */
        fun newIpv6Instance(entry: Route?, showAdvanced: Boolean, callback: ResultCallback<RouteEditFragment>): RouteEditFragment {
            val fragment = RouteEditFragment()

            fragment.route = entry
            fragment.showAdvanced = showAdvanced
            fragment.ipv6Mode = true
            fragment.setCallback(callback)

            return fragment
        }
    }

}
