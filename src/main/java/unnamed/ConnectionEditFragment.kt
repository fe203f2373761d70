/*
 * Lets the user edit the connection settings of one ConnectionProfile in a dialog, and writes them
 * back only when every field that applies passes validation. onCreateView binds the views and
 * wires checkbox and radio listeners that show, hide and cross-disable fields. On a fresh start it
 * then copies profile values into the views, and those listeners lay out the matching sections.
 * The OK handler validates, clears the profile's connection and proxy values, writes back only the
 * options checked for the chosen protocol and proxy mode, then notifies the callback and
 * dismisses. Two list editors run as separate activities, and their results return through
 * onActivityResult into knockingSequence and httpHeaders, which the summaries and the OK handler
 * read.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import it.valrevan.edit.EditHttpHeaderListActivity
import it.valrevan.edit.EditPortKnockingListActivity

import java.io.Serializable
import java.util.ArrayList

/**
 * Dialog fragment that keeps its own working copies of the knocking sequence and the header list
 * while the user edits. The profile is changed only by the removals made when the view is built
 * and by the OK handler.
 */
class ConnectionEditFragment : BaseDialogFragment<ConnectionEditFragment>() {
    companion object {

    }

    /**
     * Runs at construction, before onCreateView. onCreateView fills knockingSequence and
     * httpHeaders only when savedInstanceState is null, so on recreation these fields must already
     * hold values.
     */
    init {
        retainInstance()
    }


    /**
     * The view fields below are lateinit and bound in onCreateView. Touching any of them, or
     * isUdpMode, before the layout is inflated throws UninitializedPropertyAccessException.
     */
    private lateinit var mssfixText: TextView
    private lateinit var pingEnabled: CheckBox
    private lateinit var pingIntervalText: TextView
    private lateinit var tunMtuEnabled: CheckBox
    private lateinit var tunMtuText: TextView
    private lateinit var pingRestartEnabled: CheckBox
    private lateinit var pingRestartText: TextView
    private lateinit var persistTunnel: CheckBox

    private lateinit var sndbufEnabled: CheckBox
    private lateinit var sndbufText: TextView
    private lateinit var rcvbufEnabled: CheckBox

    private lateinit var rcvbufText: TextView
    private lateinit var keepaliveEnabled: CheckBox
    private lateinit var keepaliveIntervalText: TextView

    private lateinit var keepaliveTimeoutEnabled: CheckBox
    private lateinit var keepaliveTimeoutText: TextView

    private lateinit var knockingEnabled: CheckBox
    private lateinit var knockingText: TextView
    private lateinit var proxyEnabled: CheckBox
    private lateinit var proxyText: TextView

    private lateinit var proxyProtocolGroup: RadioGroup
    private lateinit var httpProxyServerText: TextView
    private lateinit var httpProxyPortText: TextView
    private lateinit var saveCredentials: CheckBox
    private lateinit var certEnabled: CheckBox
    private lateinit var httpProxyUserText: TextView

    /**
     * Profile being edited. It must be assigned before onCreateView, which reads it at once. The
     * OK handler writes into this same instance, so whoever passed it in sees the edits through
     * their own reference.
     */
    lateinit var profile: ConnectionProfile

    /**
     * Working copy of the profile's headers, replaced by the result of EditHttpHeaderListActivity.
     * It is written back with setHeaders only when the proxy mode is protocolNote and
     * httpHeadersEnabled is checked.
     */
    private lateinit var httpHeaders: ArrayList<HttpHeader>
    private lateinit var nobindCheck: CheckBox
    private lateinit var hostnameText: TextView
    private lateinit var serverText: TextView
    private lateinit var protocolGroup: RadioGroup
    private lateinit var portText: TextView
    private lateinit var localBindEnabled: CheckBox
    private lateinit var localPortEnabled: CheckBox
    private lateinit var localPortText: TextView
    private lateinit var deviceEnabled: CheckBox
    private lateinit var deviceSpinner: Spinner
    private lateinit var mtuEnabled: CheckBox
    private lateinit var mtuText: TextView
    private lateinit var mssfixEnabled: CheckBox
    private lateinit var httpProxyPasswordText: TextView
    private lateinit var certSpinner: Spinner
    private lateinit var tlsAuthEnabled: CheckBox
    private lateinit var tlsAuthText: TextView
    private lateinit var httpHeadersEnabled: CheckBox
    private lateinit var httpHeadersText: TextView
    private lateinit var socksProxyServerText: TextView
    private lateinit var proxyPortText: TextView
    private lateinit var proxyAuthEnabled: CheckBox
    private lateinit var proxyPasswordEnabled: CheckBox
    private lateinit var socksProxyUserText: TextView
    private lateinit var socksProxyPasswordText: TextView
    /**
     * Encoded knocking list, sent to and received from EditPortKnockingListActivity. A fresh view
     * fills it from profile.httpProxyHost, and refreshKnockingText turns it into display text.
     */
    private var knockingSequence: String = ""
    private lateinit var proxyTypeGroup: RadioGroup
    private lateinit var proxyHintText: TextView
    private lateinit var tcpSection: View
    private lateinit var udpSection: View
    private lateinit var proxySection: View
    private lateinit var userSection: View
    private lateinit var certSection: View
    private lateinit var passwordSection: View
    private lateinit var dnsSection: View
    private lateinit var keysSection: View
    /**
     * Spinner adapters over ConnectionEntry.deviceTypes and ConnectionEntry.proxyAuthTypes.
     * Loading maps a stored string to a position with getPosition, and saving reads selectedItem
     * back as a String.
     */
    private lateinit var deviceAdapter: ArrayAdapter<String>
    private lateinit var certAdapter: ArrayAdapter<String>

    /**
     * True when any of the three UDP buttons is checked. Every other state counts as TCP for
     * validation and saving, including no selection, where checkedRadioButtonId is -1.
     */
    val isUdpMode: Boolean
        get() = protocolGroup.checkedRadioButtonId == R.id.protocolUdp || protocolGroup.checkedRadioButtonId == R.id.protocolUdp4 || protocolGroup.checkedRadioButtonId == R.id.protocolUdp6

    /**
     * Decodes knockingSequence and shows one entry per line. For entries a and b the text becomes
     * "a\nb" with no trailing newline, and an empty list gives empty text. The error is cleared,
     * so a required-field error from an earlier OK press disappears once the list changes.
     */
    private fun refreshKnockingText() {
        val sb = StringBuilder()
        val list = EditPortKnockingListActivity.decode(knockingSequence)
        if (list.isNotEmpty()) {
            sb.append(list[0].toString())
            var i = 1
            val size = list.size
            while (i < size) {
                sb.append("\n")
                sb.append(list[i].toString())
                i++
            }
        }
        knockingText.text = sb.toString()
        knockingText.error = null
    }

    /**
     * Renders httpHeaders one per line with each header's toString. The text is only a summary:
     * validation checks httpHeaders itself, not this text.
     */
    private fun refreshHttpHeadersText() {
        val sb = StringBuilder()
        if (httpHeaders.isNotEmpty()) {
            sb.append(httpHeaders[0].toString())
            var i = 1
            val size = httpHeaders.size
            while (i < size) {
                sb.append("\n")
                sb.append(httpHeaders[i].toString())
                i++
            }
        }
        httpHeadersText.text = sb.toString()
        httpHeadersText.error = null
    }

    /**
     * Builds the dialog in a fixed order: bind views, apply the initial disables and profile
     * removals, register listeners, set adapters and buttons, and only then load profile values.
     * Loading comes last because setting isChecked or calling check() fires the listeners
     * registered earlier. That is what makes the sections visible to match the loaded values.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(getString(R.string.edit_connection))
        // The same root is returned at the end of this method.
        val inflate = inflater.inflate(R.layout.dialog_connection_edit, container)
        // Only a fresh start copies the knocking sequence and the headers from the profile. On
        // recreation, the values already held in these fields are kept.
        if (savedInstanceState == null) {
            // This read must come before profile.httpProxyHost is set to null further down; in the
            // other order the knocking sequence would always load as empty.
            knockingSequence = profile.httpProxyHost ?: ""
            // ArrayList(...) builds a new list, so adding or removing headers in the working copy
            // does not change profile.headers before OK.
            httpHeaders = ArrayList(profile.headers)
        }
        // All bindings must finish before any listener, adapter or load code below touches these
        // fields.
        nobindCheck = inflate.findViewById(R.id.nobindCheck)
        hostnameText = inflate.findViewById(R.id.hostnameText)
        serverText = inflate.findViewById(R.id.serverText)
        protocolGroup = inflate.findViewById(R.id.protocolGroup)
        portText = inflate.findViewById(R.id.portText)
        localBindEnabled = inflate.findViewById(R.id.localBindEnabled)
        localPortEnabled = inflate.findViewById(R.id.localPortEnabled)
        localPortText = inflate.findViewById(R.id.localPortText)
        deviceEnabled = inflate.findViewById(R.id.deviceEnabled)
        deviceSpinner = inflate.findViewById(R.id.deviceSpinner)
        mtuEnabled = inflate.findViewById(R.id.mtuEnabled)
        mtuText = inflate.findViewById(R.id.mtuText)
        mssfixEnabled = inflate.findViewById(R.id.mssfixEnabled)
        mssfixText = inflate.findViewById(R.id.mssfixText)
        pingEnabled = inflate.findViewById(R.id.pingEnabled)
        pingIntervalText = inflate.findViewById(R.id.pingIntervalText)
        tunMtuEnabled = inflate.findViewById(R.id.tunMtuEnabled)
        tunMtuText = inflate.findViewById(R.id.tunMtuText)
        pingRestartEnabled = inflate.findViewById(R.id.pingRestartEnabled)
        pingRestartText = inflate.findViewById(R.id.pingRestartText)
        persistTunnel = inflate.findViewById(R.id.persistTunnel)
        sndbufEnabled = inflate.findViewById(R.id.sndbufEnabled)
        sndbufText = inflate.findViewById(R.id.sndbufText)
        rcvbufEnabled = inflate.findViewById(R.id.rcvbufEnabled)
        rcvbufText = inflate.findViewById(R.id.rcvbufText)
        keepaliveEnabled = inflate.findViewById(R.id.keepaliveEnabled)
        keepaliveIntervalText = inflate.findViewById(R.id.keepaliveIntervalText)
        keepaliveTimeoutEnabled = inflate.findViewById(R.id.keepaliveTimeoutEnabled)
        keepaliveTimeoutText = inflate.findViewById(R.id.keepaliveTimeoutText)
        knockingEnabled = inflate.findViewById(R.id.knockingEnabled)
        knockingText = inflate.findViewById(R.id.knockingText)
        proxyEnabled = inflate.findViewById(R.id.proxyEnabled)
        proxyTypeGroup = inflate.findViewById(R.id.proxyTypeGroup)
        proxyText = inflate.findViewById(R.id.proxyText)
        proxyProtocolGroup = inflate.findViewById(R.id.authGroup)
        httpProxyServerText = inflate.findViewById(R.id.usernameText)
        httpProxyPortText = inflate.findViewById(R.id.authRetryText)
        saveCredentials = inflate.findViewById(R.id.saveCredentials)
        certEnabled = inflate.findViewById(R.id.certEnabled)
        httpProxyUserText = inflate.findViewById(R.id.certNameText)
        httpProxyPasswordText = inflate.findViewById(R.id.keyPasswordText)
        certSpinner = inflate.findViewById(R.id.certSpinner)
        tlsAuthEnabled = inflate.findViewById(R.id.tlsAuthEnabled)
        tlsAuthText = inflate.findViewById(R.id.tlsAuthText)
        httpHeadersEnabled = inflate.findViewById(R.id.httpHeadersEnabled)
        httpHeadersText = inflate.findViewById(R.id.httpHeadersText)
        socksProxyServerText = inflate.findViewById(R.id.proxyUserText)
        proxyPortText = inflate.findViewById(R.id.proxyPortText)
        proxyAuthEnabled = inflate.findViewById(R.id.proxyAuthEnabled)
        proxyPasswordEnabled = inflate.findViewById(R.id.proxyPasswordEnabled)
        socksProxyUserText = inflate.findViewById(R.id.proxyPasswordText)
        socksProxyPasswordText = inflate.findViewById(R.id.proxyDomainText)
        proxyHintText = inflate.findViewById(R.id.proxyHintText)
        tcpSection = inflate.findViewById(R.id.tcpSection)
        udpSection = inflate.findViewById(R.id.udpSection)
        proxySection = inflate.findViewById(R.id.proxySection)
        userSection = inflate.findViewById(R.id.userSection)
        certSection = inflate.findViewById(R.id.certSection)
        passwordSection = inflate.findViewById(R.id.passwordSection)
        dnsSection = inflate.findViewById(R.id.dnsSection)
        keysSection = inflate.findViewById(R.id.keysSection)

        // These controls are disabled, and the listed profile keys are removed, every time the
        // view is built and before the user can act. The removals therefore stay in the profile
        // even if the dialog is closed with Cancel.
        knockingEnabled.setEnabled(false)
        profile.httpProxyHost = null
        inflate.findViewById<View>(R.id.useKnock).setEnabled(false)
        inflate.findViewById<View>(R.id.useUserPass).setEnabled(false)
        inflate.findViewById<View>(R.id.secretKey).setEnabled(false)
        profile.remove(10330)
        profile.remove(10340)
        profile.remove(10350)
        profile.remove(10360)
        proxyEnabled.setEnabled(false)
        profile.remove(10190)
        profile.remove(10200)
        // The protocol choice switches between the TCP and UDP option sections, and
        // localBindEnabled is shown only for UDP. The OK handler uses the same choice, through
        // isUdpMode, to pick which options it validates and saves.
        protocolGroup.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
            when (checkedId) {
                // TCP re-enables protocolNote but leaves useKnock, useUserPass and secretKey in
                // whatever enabled state they already had.
                R.id.protocolTcp, R.id.protocolTcp4, R.id.protocolTcp6 -> {
                    inflate.findViewById<View>(R.id.protocolNote).isEnabled = true
                    tcpSection.visibility = View.VISIBLE
                    udpSection.visibility = View.GONE
                    localBindEnabled.visibility = View.GONE
                }

                // Switching to UDP moves proxyProtocolGroup off protocolNote first, so the user section and
                // its required-field checks do not stay active for a protocol where that choice is
                // disabled.
                R.id.protocolUdp, R.id.protocolUdp4, R.id.protocolUdp6 -> {
                    if (proxyProtocolGroup.checkedRadioButtonId == R.id.protocolNote) {
                        proxyProtocolGroup.check(R.id.customSocksGroup)
                    }
                    // useKnock, useUserPass and secretKey are disabled here again, on top of the
                    // disabling done when the view was built.
                    inflate.findViewById<View>(R.id.protocolNote).isEnabled = false
                    inflate.findViewById<View>(R.id.useKnock).isEnabled = false
                    inflate.findViewById<View>(R.id.useUserPass).isEnabled = false
                    inflate.findViewById<View>(R.id.secretKey).isEnabled = false
                    tcpSection.visibility = View.GONE
                    udpSection.visibility = View.VISIBLE
                    localBindEnabled.visibility = View.VISIBLE
                }
            }
        }
        // localBindEnabled and localPortEnabled exclude each other. Checking this box unchecks
        // localPortEnabled, whose own listener then hides localPortText.
        localBindEnabled.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                localPortEnabled.isChecked = false
            }
        }
        // Checking this box unchecks localBindEnabled. A local port in 1024..65535 is required by
        // the OK handler only while this box is checked.
        localPortEnabled.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                localPortText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(localPortText)
                localBindEnabled.isChecked = false
            } else {
                localPortText.visibility = View.GONE
            }
        }
        // Hiding the spinner does not reset its selection. The selection is read at save time only
        // when this box is checked.
        deviceEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                deviceSpinner.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(deviceSpinner)
            } else {
                deviceSpinner.visibility = View.GONE
            }
        }
        // MTU and mssfix each disable and uncheck the ping option, and unchecking either one
        // re-enables ping only if the other is also unchecked. Example: with both checked,
        // unchecking MTU leaves ping disabled because mssfix is still checked.
        mtuEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                mtuText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(mtuText)
                pingEnabled.setEnabled(false)
                pingEnabled.setChecked(false)
            } else {
                mtuText.visibility = View.GONE
                if (!mssfixEnabled.isChecked()) {
                    pingEnabled.setEnabled(true)
                }
            }
        }
        // Mirror of the MTU listener, with mtuEnabled and mssfixEnabled swapped.
        mssfixEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                mssfixText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(mssfixText)
                pingEnabled.setEnabled(false)
                pingEnabled.setChecked(false)
            } else {
                mssfixText.visibility = View.GONE
                if (!mtuEnabled.isChecked()) {
                    pingEnabled.setEnabled(true)
                }
            }
        }
        // The user can check ping only while it is enabled, which the MTU and mssfix listeners
        // allow only when both are unchecked. While ping is on, the setEnabled(false) calls lock
        // both options. Unchecking ping re-enables both without restoring their earlier checked
        // state.
        pingEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                pingIntervalText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(pingIntervalText)
                mtuEnabled.setEnabled(false)
                mtuEnabled.setChecked(false)
                mssfixEnabled.setEnabled(false)
                mssfixEnabled.setChecked(false)
            } else {
                pingIntervalText.visibility = View.GONE
                mtuEnabled.setEnabled(true)
                mssfixEnabled.setEnabled(true)
            }
        }
        // This listener and the next ones up to knockingEnabled share one pattern. Checked shows
        // the value field and moves focus to it; unchecked hides it. The text is kept, so checking
        // again shows the earlier value.
        tunMtuEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                tunMtuText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(tunMtuText)
            } else {
                tunMtuText.visibility = View.GONE
            }
        }
        pingRestartEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                pingRestartText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(pingRestartText)
            } else {
                pingRestartText.visibility = View.GONE
            }
        }
        sndbufEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                sndbufText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(sndbufText)
            } else {
                sndbufText.visibility = View.GONE
            }
        }
        rcvbufEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                rcvbufText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(rcvbufText)
            } else {
                rcvbufText.visibility = View.GONE
            }
        }
        keepaliveEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                keepaliveIntervalText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(keepaliveIntervalText)
            } else {
                keepaliveIntervalText.visibility = View.GONE
            }
        }
        keepaliveTimeoutEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                keepaliveTimeoutText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(keepaliveTimeoutText)
            } else {
                keepaliveTimeoutText.visibility = View.GONE
            }
        }
        knockingEnabled.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                knockingText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(knockingText)
            } else {
                knockingText.visibility = View.GONE
            }
        }
        // Opens the knocking editor with request code 1, handled in onActivityResult. P02 takes
        // the first non-null of the saved profile's SOCKS server, HTTP proxy server and server
        // address, so text typed in this dialog but not yet saved is not passed.
        knockingText.setOnClickListener {
            val intent = Intent(activity, EditPortKnockingListActivity::class.java)
            intent.putExtra("P01", knockingSequence)
            intent.putExtra("P02", if (profile.socksProxyServer != null) profile.socksProxyServer else if (profile.httpProxyServer != null) profile.httpProxyServer else profile.serverAddress)
            startActivityForResult(intent, 1)
        }
        // Focus moves only when proxyText is visible, which is the case when a host proxy type is
        // selected.
        proxyEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                proxySection.visibility = View.VISIBLE
                if (proxyText.visibility == View.VISIBLE) {
                    AppUtils.requestFocusOnParent(proxySection)
                }
            } else {
                proxySection.visibility = View.GONE
            }
        }
        // Host types show proxyText and default types hide it. The OK handler requires proxyText
        // only while it is visible, so choosing a default type removes that requirement.
        proxyTypeGroup.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
            when (checkedId) {
                R.id.proxyTypeHost, R.id.proxyTypeHostSecure -> {
                    proxyText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(proxyText)
                }

                R.id.proxyTypeDefault, R.id.proxyTypeDefaultSecure -> {
                    proxyText.visibility = View.GONE
                }
            }
        }
        // protocolNote shows userSection, knockPass shows passwordSection, and useUserPass or
        // useKnock show keysSection. customSocksGroup and secretKey hide all three. The OK handler
        // validates and writes proxy fields only for protocolNote and knockPass.
        proxyProtocolGroup.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
            when (checkedId) {
                R.id.protocolNote -> {
                    userSection.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(userSection)
                    passwordSection.visibility = View.GONE
                    keysSection.visibility = View.GONE
                }

                R.id.customSocksGroup -> {
                    userSection.visibility = View.GONE
                    passwordSection.visibility = View.GONE
                    keysSection.visibility = View.GONE
                }

                R.id.knockPass -> {
                    userSection.visibility = View.GONE
                    passwordSection.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(passwordSection)
                    keysSection.visibility = View.GONE
                }

                R.id.useUserPass, R.id.useKnock -> {
                    userSection.visibility = View.GONE
                    passwordSection.visibility = View.GONE
                    keysSection.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(keysSection)
                }

                R.id.secretKey -> {
                    userSection.visibility = View.GONE
                    passwordSection.visibility = View.GONE
                    keysSection.visibility = View.GONE
                }
            }
        }
        // The credential fields sit in certSection. They are validated and saved only while this
        // box is checked and the proxy mode is protocolNote.
        certEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                certSection.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(certSection)
            } else {
                certSection.visibility = View.GONE
            }
        }
        tlsAuthEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                tlsAuthText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(tlsAuthText)
            } else {
                tlsAuthText.visibility = View.GONE
            }
        }
        httpHeadersEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                httpHeadersText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(httpHeadersText)
            } else {
                httpHeadersText.visibility = View.GONE
            }
        }
        // Opens the header editor with request code 2 and passes the working list as a
        // Serializable extra. onActivityResult replaces httpHeaders with the edited list.
        httpHeadersText.setOnClickListener {
            val intent = Intent(activity, EditHttpHeaderListActivity::class.java)
            intent.putExtra("P01", httpHeaders as Serializable)
            startActivityForResult(intent, 2)
        }
        // Focus goes to socksProxyUserText rather than to the section. That field is required only
        // while this box is checked and the mode is knockPass.
        proxyPasswordEnabled.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                dnsSection.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(socksProxyUserText)
            } else {
                dnsSection.visibility = View.GONE
            }
        }
        // context!! throws NullPointerException if the fragment is not attached when the view is
        // built.
        deviceAdapter = ArrayAdapter(
            context!!,
            android.R.layout.simple_spinner_item,
            ConnectionEntry.deviceTypes
        )
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        deviceSpinner.adapter = deviceAdapter
        certAdapter = ArrayAdapter(
            context!!,
            android.R.layout.simple_spinner_item,
            ConnectionEntry.proxyAuthTypes
        )
        certAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        certSpinner.adapter = certAdapter
        // OK handler. It validates every field that applies to the current checkboxes, protocol
        // and proxy mode. Only when all of them pass does it rewrite the profile and close the
        // dialog; otherwise the dialog stays open with the errors shown.
        setPositiveButton(R.string.ok,
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    val thiz = this@ConnectionEditFragment
                    // Every invalid field gets an error, only the first one gets the focus
                    var valid = true
                    // The text is trimmed only for this check, so a whitespace-only server name
                    // fails. The value saved later is the untrimmed text.
                    if (thiz.serverText.text.toString().trim().length == 0) {
                        thiz.serverText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                        AppUtils.requestFocusOnParent(thiz.serverText)
                        valid = false
                    }
                    // Empty or non-numeric text becomes 0 and fails the range. Example: "70000"
                    // and "abc" both get the 1..65535 error, while "443" passes.
                    val port = thiz.portText.text.toString().toIntOrNull() ?: 0
                    if (port <= 0 || port > 65535) {
                        thiz.portText.error = thiz.resources
                            .getString(R.string.mgmt_err_value_range, 1, 65535)
                        if (valid) {
                            AppUtils.requestFocusOnParent(thiz.portText)
                        }
                        valid = false
                    }
                    if (thiz.localPortEnabled.isChecked) {
                        val localPort = thiz.localPortText.text.toString().toIntOrNull() ?: 0
                        // The local port range 1024..65535 is narrower than the server port range.
                        // Example: 80 fails and 5000 passes.
                        if (localPort < 1024 || localPort > 65535) {
                            thiz.localPortText.error = thiz.resources
                                .getString(R.string.mgmt_err_value_range, 1024, 65535)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.localPortText)
                            }
                            valid = false
                        }
                    }
                    // For this and the other numeric options below, only an empty, unparsable or
                    // zero value fails. Any other integer passes and is parsed again with toInt()
                    // at save time.
                    if (thiz.mtuEnabled.isChecked) {
                        val value = thiz.mtuText.text.toString().toIntOrNull() ?: 0
                        if (value == 0) {
                            thiz.mtuText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.mtuText)
                            }
                            valid = false
                        }
                    }
                    if (thiz.mssfixEnabled.isChecked) {
                        val value = thiz.mssfixText.text.toString().toIntOrNull() ?: 0
                        if (value == 0) {
                            thiz.mssfixText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.mssfixText)
                            }
                            valid = false
                        }
                    }
                    if (thiz.pingEnabled.isChecked) {
                        val value = thiz.pingIntervalText.text.toString().toIntOrNull() ?: 0
                        if (value == 0) {
                            thiz.pingIntervalText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.pingIntervalText)
                            }
                            valid = false
                        }
                    }
                    // UDP and TCP check different option sets, matching the sections the protocol
                    // listener shows. Options of the other protocol are not validated even if
                    // their boxes are checked.
                    if (thiz.isUdpMode) {
                        if (thiz.pingRestartEnabled.isChecked) {
                            val value = thiz.pingRestartText.text.toString().toIntOrNull() ?: 0
                            if (value == 0) {
                                thiz.pingRestartText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                                if (valid) {
                                    AppUtils.requestFocusOnParent(thiz.pingRestartText)
                                }
                                valid = false
                            }
                        }
                        if (thiz.sndbufEnabled.isChecked) {
                            val value = thiz.sndbufText.text.toString().toIntOrNull() ?: 0
                            if (value == 0) {
                                thiz.sndbufText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                                if (valid) {
                                    AppUtils.requestFocusOnParent(thiz.sndbufText)
                                }
                                valid = false
                            }
                        } else if (thiz.tunMtuEnabled.isChecked) {
                            val value = thiz.tunMtuText.text.toString().toIntOrNull() ?: 0
                            if (value == 0) {
                                thiz.tunMtuText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                                if (valid) {
                                    AppUtils.requestFocusOnParent(thiz.tunMtuText)
                                }
                                valid = false
                            }
                        }
                    } else {
                        if (thiz.tunMtuEnabled.isChecked) {
                            val value = thiz.tunMtuText.text.toString().toIntOrNull() ?: 0
                            if (value == 0) {
                                thiz.tunMtuText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                                if (valid) {
                                    AppUtils.requestFocusOnParent(thiz.tunMtuText)
                                }
                                valid = false
                            }
                        }
                        if (thiz.rcvbufEnabled.isChecked) {
                            val value = thiz.rcvbufText.text.toString().toIntOrNull() ?: 0
                            if (value == 0) {
                                thiz.rcvbufText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                                if (valid) {
                                    AppUtils.requestFocusOnParent(thiz.rcvbufText)
                                }
                                valid = false
                            }
                        }
                        if (thiz.keepaliveEnabled.isChecked) {
                            val value = thiz.keepaliveIntervalText.text.toString().toIntOrNull() ?: 0
                            if (value == 0) {
                                thiz.keepaliveIntervalText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                                if (valid) {
                                    AppUtils.requestFocusOnParent(thiz.keepaliveIntervalText)
                                }
                                valid = false
                            }
                        }
                        if (thiz.keepaliveTimeoutEnabled.isChecked) {
                            val value = thiz.keepaliveTimeoutText.text.toString().toIntOrNull() ?: 0
                            if (value == 0) {
                                thiz.keepaliveTimeoutText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                                if (valid) {
                                    AppUtils.requestFocusOnParent(thiz.keepaliveTimeoutText)
                                }
                                valid = false
                            }
                        }
                    }
                    // This checks the summary text rather than knockingSequence itself;
                    // refreshKnockingText keeps the two in step.
                    if (thiz.knockingEnabled.isChecked && thiz.knockingText.text.toString().isEmpty()) {
                        thiz.knockingText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                        if (valid) {
                            AppUtils.requestFocusOnParent(thiz.knockingText)
                        }
                        valid = false
                    }
                    // Fails only when the proxy is on, a host type is selected (so proxyText is
                    // visible) and the text is empty.
                    if (thiz.proxyEnabled.isChecked && thiz.proxyText.visibility == View.VISIBLE && thiz.proxyText.text.toString().isEmpty()) {
                        thiz.proxyText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                        if (valid) {
                            AppUtils.requestFocusOnParent(thiz.proxyText)
                        }
                        valid = false
                    }
                    // Proxy fields are validated only for the two modes that store values:
                    // protocolNote checks the HTTP proxy group and knockPass checks the SOCKS
                    // group.
                    if (thiz.proxyProtocolGroup.checkedRadioButtonId == R.id.protocolNote) {
                        if (thiz.httpProxyServerText.text.toString().trim().isEmpty()) {
                            thiz.httpProxyServerText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.httpProxyServerText)
                            }
                            valid = false
                        }
                        // Same 0 fallback as the server port, so an empty port fails with the
                        // range error. The loader shows "0" when the profile has no port, so such
                        // a profile needs a port typed in before OK passes.
                        if ((thiz.httpProxyPortText.text.toString().toIntOrNull() ?: 0) !in 1..65535) {
                            thiz.httpProxyPortText.error = thiz.resources.getString(R.string.mgmt_err_value_range, 1, 65535)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.httpProxyPortText)
                            }
                            valid = false
                        }
                        if (thiz.certEnabled.isChecked && thiz.httpProxyUserText.text.toString().trim().isEmpty()) {
                            thiz.httpProxyUserText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.httpProxyUserText)
                            }
                            valid = false
                        }
                        if (thiz.tlsAuthEnabled.isChecked && thiz.tlsAuthText.text.toString().trim().isEmpty()) {
                            thiz.tlsAuthText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.tlsAuthText)
                            }
                            valid = false
                        }
                        // Checks the working header list itself, not its summary text.
                        if (thiz.httpHeadersEnabled.isChecked && thiz.httpHeaders.isEmpty()) {
                            thiz.httpHeadersText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.httpHeadersText)
                            }
                            valid = false
                        }
                    } else if (thiz.proxyProtocolGroup.checkedRadioButtonId == R.id.knockPass) {
                        if (thiz.socksProxyServerText.text.toString().trim().isEmpty()) {
                            thiz.socksProxyServerText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.socksProxyServerText)
                            }
                            valid = false
                        }
                        if ((thiz.proxyPortText.text.toString().toIntOrNull() ?: 0) !in 1..65535) {
                            thiz.proxyPortText.error = thiz.resources.getString(R.string.mgmt_err_value_range, 1, 65535)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.proxyPortText)
                            }
                            valid = false
                        }
                        if (thiz.proxyPasswordEnabled.isChecked && thiz.socksProxyUserText.text.toString().trim().isEmpty()) {
                            thiz.socksProxyUserText.error = thiz.resources.getString(R.string.mgmt_err_value_required)
                            if (valid) {
                                AppUtils.requestFocusOnParent(thiz.socksProxyUserText)
                            }
                            valid = false
                        }
                    }
                    // Write-back first clears each option and then sets only what is checked. An
                    // unchecked option therefore ends up null in the profile instead of keeping
                    // its old value.
                    if (valid) {
                        // A checked nobind box stores null and an unchecked one stores true. The
                        // loader reverses this, so null and false both come back as a checked box.
                        if (thiz.nobindCheck.isChecked) {
                            thiz.profile.setPersistTun(null)
                        } else {
                            thiz.profile.setPersistTun(true)
                        }
                        // Blank hostname text is stored as null rather than as whitespace.
                        if (!thiz.hostnameText.text.isBlank()) {
                            thiz.profile.setCaCertificate(thiz.hostnameText.text.toString())
                        } else {
                            thiz.profile.setCaCertificate(null)
                        }
                        thiz.profile.setServerAddress(thiz.serverText.text.toString())
                        // Going through Int normalises the text, so "0443" is stored as "443".
                        // toInt() cannot throw here because validation already parsed the port
                        // into 1..65535.
                        thiz.profile.setServerPort(thiz.portText.text.toString().toInt().toString())
                        // Key 10300 is removed here and written again by both protocol branches
                        // below, so after a save it holds a protocol string.
                        thiz.profile.remove(10300)
                        thiz.profile.setLocalPort(null)
                        thiz.profile.setLocalAddress(null)
                        thiz.profile.setMtuSize(null)
                        thiz.profile.setMssFix(null)
                        thiz.profile.setPingInterval(null)
                        thiz.profile.setPingTimeout(null)
                        thiz.profile.setSendBufferSize(null)
                        thiz.profile.setTunMtu(null)
                        thiz.profile.setReceiveBufferSize(null)
                        thiz.profile.setKeepaliveInterval(null)
                        thiz.profile.setKeepaliveTimeout(null)
                        thiz.profile.setHttpProxyHost(null)
                        thiz.profile.remove(10190)
                        thiz.profile.remove(10200)
                        // Each toInt() below reads a field that validation already parsed as a
                        // nonzero Int under the same checkbox and protocol, so none of them
                        // throws.
                        if (thiz.localPortEnabled.isChecked) {
                            thiz.profile.setLocalPort(thiz.localPortText.text.toString().toInt())
                        }
                        if (thiz.deviceEnabled.isChecked) {
                            thiz.profile.setLocalAddress(thiz.deviceSpinner.selectedItem as? String)
                        }
                        if (thiz.mtuEnabled.isChecked) {
                            thiz.profile.setMtuSize(thiz.mtuText.text.toString().toInt())
                        }
                        if (thiz.mssfixEnabled.isChecked) {
                            thiz.profile.setMssFix(thiz.mssfixText.text.toString().toInt())
                        }
                        if (thiz.pingEnabled.isChecked) {
                            thiz.profile.setPingInterval(thiz.pingIntervalText.text.toString().toInt())
                        }
                        if (thiz.tunMtuEnabled.isChecked) {
                            // toIntOrNull with a 0 fallback because in UDP mode the tun MTU skips
                            // validation while sndbuf is checked. An unparsable value is then
                            // stored as 0, which the loader shows as a checked box with empty
                            // text.
                            thiz.profile.setTunMtu(thiz.tunMtuText.text.toString().toIntOrNull() ?: 0)
                        }
                        if (thiz.isUdpMode) {
                            // useUdp and persistTunnel are written only in UDP mode. Neither is
                            // part of the reset above, so a TCP save leaves their earlier values
                            // in place.
                            thiz.profile.setUseUdp(thiz.localBindEnabled.isChecked)
                            // The protocol is stored as a string ("udp4", "udp6" or "udp") through
                            // putString(10300), and the load (getString(10300)) maps it back to a radio button.
                            thiz.profile.putString(10300, if (thiz.protocolGroup.checkedRadioButtonId == R.id.protocolUdp4) "udp4" else if (thiz.protocolGroup.checkedRadioButtonId == R.id.protocolUdp6) "udp6" else "udp")
                            if (thiz.pingRestartEnabled.isChecked) {
                                thiz.profile.setPingTimeout(thiz.pingRestartText.text.toString().toInt())
                            }
                            thiz.profile.setPersistTunnel(thiz.persistTunnel.isChecked)
                            if (thiz.sndbufEnabled.isChecked) {
                                thiz.profile.setSendBufferSize(thiz.sndbufText.text.toString().toInt())
                            }
                        } else {
                            // TCP is stored as "tcp4-client", "tcp6-client" or "tcp-client". The
                            // loader maps these back, and any other or absent value selects
                            // protocolUdp.
                            thiz.profile.putString(10300, if (thiz.protocolGroup.checkedRadioButtonId == R.id.protocolTcp4) "tcp4-client" else if (thiz.protocolGroup.checkedRadioButtonId == R.id.protocolTcp6) "tcp6-client" else "tcp-client")
                            if (thiz.rcvbufEnabled.isChecked) {
                                thiz.profile.setReceiveBufferSize(thiz.rcvbufText.text.toString().toInt())
                            }
                            if (thiz.keepaliveEnabled.isChecked) {
                                thiz.profile.setKeepaliveInterval(thiz.keepaliveIntervalText.text.toString().toInt())
                            }
                            if (thiz.keepaliveTimeoutEnabled.isChecked) {
                                thiz.profile.setKeepaliveTimeout(thiz.keepaliveTimeoutText.text.toString().toInt())
                            }
                        }
                        // All proxy values, the listed keys and the header list are cleared before
                        // the chosen mode writes its own. Switching mode therefore drops the other
                        // mode's settings.
                        thiz.profile.setHttpProxyServer(null)
                        thiz.profile.setHttpProxyPort(null)
                        thiz.profile.setHttpProxyUsername(null)
                        thiz.profile.setHttpProxyPassword(null)
                        thiz.profile.setHttpProxyAuthType(null)
                        thiz.profile.setTlsAuth(null)
                        thiz.profile.setSocksProxyServer(null)
                        thiz.profile.setSocksProxyPort(null)
                        thiz.profile.setSocksProxyUser(null)
                        thiz.profile.setSocksProxyPassword(null)
                        thiz.profile.remove(10330)
                        thiz.profile.remove(10340)
                        thiz.profile.remove(10350)
                        thiz.profile.remove(10360)
                        thiz.profile.headers.clear()
                        if (thiz.proxyProtocolGroup.checkedRadioButtonId == R.id.protocolNote) {
                            thiz.profile.setHttpProxyServer(thiz.httpProxyServerText.text.toString())
                            thiz.profile.setHttpProxyPort(thiz.httpProxyPortText.text.toString().toInt())
                            // httpProxyAuth comes from saveCredentials whatever certEnabled says.
                            // Username, password and auth type are written only when certEnabled
                            // is checked.
                            thiz.profile.setHttpProxyAuth(thiz.saveCredentials.isChecked)
                            if (thiz.certEnabled.isChecked) {
                                thiz.profile.setHttpProxyUsername(thiz.httpProxyUserText.text.toString())
                                thiz.profile.setHttpProxyPassword(thiz.httpProxyPasswordText.text.toString())
                                thiz.profile.setHttpProxyAuthType(thiz.certSpinner.selectedItem as? String)
                            }
                            if (thiz.tlsAuthEnabled.isChecked) {
                                thiz.profile.setTlsAuth(thiz.tlsAuthText.text.toString())
                            }
                            if (thiz.httpHeadersEnabled.isChecked) {
                                thiz.profile.setHeaders(thiz.httpHeaders)
                            }
                        } else if (thiz.proxyProtocolGroup.checkedRadioButtonId == R.id.knockPass) {
                            thiz.profile.setSocksProxyServer(thiz.socksProxyServerText.text.toString())
                            // The SOCKS port is normalised through Int the same way as the server
                            // port, after validation confirmed it lies in 1..65535.
                            thiz.profile.setSocksProxyPort(thiz.proxyPortText.text.toString().toInt().toString())
                            // The proxyAuthEnabled flag is stored under key 10290, and the loader
                            // reads it back with getBoolean(10290).
                            thiz.profile.putBoolean(10290, thiz.proxyAuthEnabled.isChecked)
                            if (thiz.proxyPasswordEnabled.isChecked) {
                                thiz.profile.setSocksProxyUser(thiz.socksProxyUserText.text.toString())
                                thiz.profile.setSocksProxyPassword(thiz.socksProxyPasswordText.text.toString())
                            }
                        } else if (thiz.proxyProtocolGroup.checkedRadioButtonId == R.id.useUserPass || thiz.proxyProtocolGroup.checkedRadioButtonId == R.id.useKnock) {
                        } else {
                            thiz.proxyProtocolGroup.checkedRadioButtonId
                        }
                    }
                    // notifyCallback runs before dismiss, and only after a fully valid save.
                    if (valid) {
                        thiz.notifyCallback()
                        thiz.dismiss()
                    }
                }
            })
        setNegativeButton(R.string.cancel)
        // Loads only on a fresh start. Each checkbox and radio assignment below fires the
        // listeners registered above, which set visibility, enabled state and focus.
        if (savedInstanceState == null) {
            // persistTun null or false checks the nobind box; only true leaves it unchecked.
            nobindCheck.isChecked = !(profile.persistTun == true)
            hostnameText.text = profile.caCertificate
            serverText.text = profile.serverAddress
            // With no stored port the field shows "1194", so a new profile passes the port check
            // without typing.
            portText.text =
                if (profile.serverPort != null) profile.serverPort.toString() else "1194"
            // Any stored value not listed here, including none, selects protocolUdp.
            protocolGroup.check(
                when (profile.getString(10300)) {
                    "tcp6-client" -> R.id.protocolTcp6
                    "tcp4-client" -> R.id.protocolTcp4
                    "udp4" -> R.id.protocolUdp4
                    "udp6" -> R.id.protocolUdp6
                    "tcp-client" -> R.id.protocolTcp
                    else -> R.id.protocolUdp
                }
            )
            localBindEnabled.isChecked = profile.useUdp == true
            localPortEnabled.isChecked = profile.localPort != null
            if (localPortEnabled.isChecked) {
                localPortText.text = profile.localPort.toString()
            }
            deviceEnabled.isChecked = profile.localAddress != null
            if (deviceEnabled.isChecked) {
                // getPosition finds the stored string in ConnectionEntry.deviceTypes by equality.
                deviceSpinner.setSelection(deviceAdapter.getPosition(profile.localAddress))
            }
            mtuEnabled.isChecked = profile.mtuSize != null
            // Options left unchecked still get prefilled text ("1500" here and the other defaults
            // below), so checking the box later shows a value that already passes validation.
            mtuText.text = if (mtuEnabled.isChecked) profile.mtuSize.toString() else "1500"
            mssfixEnabled.isChecked = profile.mssFix != null
            if (mssfixEnabled.isChecked) {
                mssfixText.text = profile.mssFix.toString()
            }
            // Order matters when the profile holds both an MTU (or mssfix) and a ping interval.
            // mtuEnabled is checked first and disables ping, but setting isChecked still checks
            // the disabled ping box, and its listener then unchecks and disables MTU and mssfix.
            // Example: mtuSize 1400 with pingInterval 10 loads as ping checked and MTU unchecked.
            pingEnabled.isChecked = profile.pingInterval != null
            if (pingEnabled.isChecked) {
                pingIntervalText.text = profile.pingInterval.toString()
            }
            tunMtuEnabled.isChecked = profile.tunMtu != null
            // Unchecked shows "1450". Checked with a stored value of 0 or less shows empty text,
            // and the OK handler then asks for a value whenever it validates the tun MTU.
            tunMtuText.text = if (tunMtuEnabled.isChecked) if ((profile.tunMtu ?: 0) > 0) profile.tunMtu.toString() else "" else "1450"
            pingRestartEnabled.isChecked = profile.pingTimeout != null
            pingRestartText.text =
                if (pingRestartEnabled.isChecked) profile.pingTimeout.toString() else "1"
            persistTunnel.isChecked = profile.persistTunnel == true
            sndbufEnabled.isChecked = profile.sendBufferSize != null
            sndbufText.text =
                if (sndbufEnabled.isChecked) profile.sendBufferSize.toString() else "1300"
            rcvbufEnabled.isChecked = profile.receiveBufferSize != null
            if (rcvbufEnabled.isChecked) {
                rcvbufText.text = profile.receiveBufferSize.toString()
            }
            keepaliveEnabled.isChecked = profile.keepaliveInterval != null
            keepaliveIntervalText.text =
                if (keepaliveEnabled.isChecked) profile.keepaliveInterval.toString() else "5"
            keepaliveTimeoutEnabled.isChecked = profile.keepaliveTimeout != null
            keepaliveTimeoutText.text =
                if (keepaliveTimeoutEnabled.isChecked) profile.keepaliveTimeout.toString() else "10"
            // The HTTP proxy takes precedence: if both an HTTP and a SOCKS server are stored, only
            // the HTTP group is loaded.
            if (profile.httpProxyServer != null) {
                proxyProtocolGroup.check(R.id.protocolNote)
                httpProxyServerText.text = profile.httpProxyServer
                // A stored port of null shows "0", which fails the 1..65535 check until the user
                // types a port.
                httpProxyPortText.text = if (profile.httpProxyPort != null) profile.httpProxyPort.toString() else "0"
                saveCredentials.isChecked = profile.httpProxyAuth == true
                certEnabled.isChecked = profile.httpProxyUsername != null
                httpProxyUserText.text = profile.httpProxyUsername
                httpProxyPasswordText.text = profile.httpProxyPassword
                if (certEnabled.isChecked) {
                    certSpinner.setSelection(certAdapter.getPosition(profile.httpProxyAuthType))
                }
                tlsAuthEnabled.isChecked = profile.tlsAuth != null
                tlsAuthText.text = profile.tlsAuth
                // The header box follows the working list, which on a fresh start is the copy of
                // profile.headers.
                httpHeadersEnabled.isChecked = httpHeaders.isNotEmpty()
            } else if (profile.socksProxyServer != null) {
                proxyProtocolGroup.check(R.id.knockPass)
                socksProxyServerText.text = profile.socksProxyServer
                proxyPortText.text = if (profile.socksProxyPort != null) profile.socksProxyPort.toString() else "0"
                proxyAuthEnabled.isChecked = profile.getBoolean(10290)
                proxyPasswordEnabled.isChecked = profile.socksProxyUser != null
                socksProxyUserText.text = profile.socksProxyUser
                socksProxyPasswordText.text = profile.socksProxyPassword
            } else if ((if (profile.contains(10330)) profile.getBoolean(10330) else null) != true
                && (if (profile.contains(10340)) profile.getBoolean(10340) else null) != true
                && (if (profile.contains(10360)) profile.getBoolean(10360) else null) != true
            ) {
                proxyProtocolGroup.check(R.id.customSocksGroup)
            }
            // The summaries are built last, from the knockingSequence and httpHeaders values
            // filled at the top of this method.
            refreshKnockingText()
            refreshHttpHeadersText()
            AppUtils.requestFocusOnParent(serverText)
        }
        return inflate
    }

    /**
     * Handles results from the two list editors started in onCreateView. Any result other than
     * RESULT_OK, such as a back press, leaves the working values unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // A result without the extra sets the sequence to an empty string.
                knockingSequence = intent?.getStringExtra("P01") ?: ""
                refreshKnockingText()
            } else if (requestCode == 2) {
                // The !! throws if the header editor returns RESULT_OK without an ArrayList under
                // "P01".
                httpHeaders = (intent?.getSerializableExtra("P01") as? ArrayList<HttpHeader>)!!
                refreshHttpHeadersText()
            }
        }
    }

    /**
     * Keeps the soft keyboard hidden when the dialog opens and lets the window resize when the
     * keyboard appears. If the fragment has no dialog, or the dialog has no window, nothing is
     * set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (dialog != null) {
            (requireNotNull(dialog).window
                ?: return)
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
