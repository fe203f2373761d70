package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import it.valrevan.edit.EditHttpHeaderListActivity
import it.valrevan.edit.EditPortKnockingListActivity
import java.io.Serializable

/**
 * Dialog that edits one ConnectionProfile. Checkboxes reveal optional fields, and the mode radio
 * group picks no proxy, HTTP or SOCKS. The profile is changed only when Save passes
 * validateForm().
 */
class ProfileEditFragment : BaseDialogFragment<ProfileEditFragment>() {

    /**
     * Must be assigned before onCreateView runs, because the form is filled from it there and a
     * lateinit read before assignment throws.
     */
    lateinit var profile: ConnectionProfile

    private lateinit var nameText: TextView
    private lateinit var hostText: TextView
    private lateinit var portText: TextView

    private lateinit var keepAliveCheck: CheckBox
    private lateinit var localPortCheck: CheckBox
    private lateinit var localPortText: TextView

    private lateinit var remotePortCheck: CheckBox
    private lateinit var remotePortText: TextView

    private lateinit var retryCheck: CheckBox
    private lateinit var retryText: TextView

    private lateinit var intervalCheck: CheckBox
    private lateinit var intervalText: TextView

    private lateinit var timeoutCheck: CheckBox
    private lateinit var timeoutText: TextView

    private lateinit var usernameCheck: CheckBox
    private lateinit var usernameText: TextView

    private lateinit var passwordCheck: CheckBox
    private lateinit var passwordText: TextView

    private lateinit var keyCheck: CheckBox
    private lateinit var keyText: TextView

    private lateinit var certCheck: CheckBox
    private lateinit var certText: TextView

    private lateinit var proxyCheck: CheckBox
    private lateinit var proxyText: TextView

    private lateinit var knockCheck: CheckBox
    private lateinit var knockSequenceText: TextView
    /**
     * Raw sequence string exchanged with EditPortKnockingListActivity. It is parsed only to build
     * the displayed text.
     */
    private var knockSequence: String = ""

    private lateinit var modeGroup: RadioGroup

    private lateinit var httpTargetText: TextView
    private lateinit var httpPortText: TextView
    private lateinit var httpTlsCheck: CheckBox
    private lateinit var httpAuthCheck: CheckBox
    private lateinit var httpUserText: TextView
    private lateinit var httpPassText: TextView
    private lateinit var httpPathCheck: CheckBox
    private lateinit var httpPathText: TextView
    private lateinit var headersCheck: CheckBox
    private lateinit var headersText: TextView
    /**
     * Working copy of the headers. It is replaced wholesale when the header editor returns.
     */
    private var headers: ArrayList<HttpHeader> = ArrayList<HttpHeader>()

    private lateinit var socksHostText: TextView
    private lateinit var socksPortText: TextView
    private lateinit var socksAuthCheck: CheckBox
    private lateinit var socksUserCheck: CheckBox
    private lateinit var socksUserText: TextView
    private lateinit var socksPassText: TextView

    private lateinit var verifyCertCheck: CheckBox

    private lateinit var httpSection: View
    private lateinit var httpAuthSection: View
    private lateinit var socksSection: View
    private lateinit var socksAuthSection: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        setTitle(getString(R.string.edit_profile))

        // Inflated into the dialog's own container, so the base class hosts the returned view.
        val view = inflater.inflate(R.layout.fragment_profile_edit, container)

        // Seeded from the profile only on first creation, so a recreated dialog does not overwrite
        // values set since then.
        if (savedInstanceState == null) {
            knockSequence = profile.httpProxyHost ?: ""
            // Copied so that editing the list does not touch the profile before Save.
            headers = ArrayList(profile.headers)
        }

        verifyCertCheck = view.findViewById<CheckBox>(R.id.verifyCertCheck)

        nameText = view.findViewById<TextView>(R.id.nameText)
        hostText = view.findViewById<TextView>(R.id.hostText)
        portText = view.findViewById<TextView>(R.id.portText)

        keepAliveCheck = view.findViewById<CheckBox>(R.id.keepAliveCheck)

        localPortCheck = view.findViewById<CheckBox>(R.id.localPortCheck)
        localPortText = view.findViewById<TextView>(R.id.localPortText)

        remotePortCheck = view.findViewById<CheckBox>(R.id.remotePortCheck)
        remotePortText = view.findViewById<TextView>(R.id.remotePortText)

        retryCheck = view.findViewById<CheckBox>(R.id.retryCheck)
        retryText = view.findViewById<TextView>(R.id.retryText)

        intervalCheck = view.findViewById<CheckBox>(R.id.intervalCheck)
        intervalText = view.findViewById<TextView>(R.id.intervalText)

        timeoutCheck = view.findViewById<CheckBox>(R.id.timeoutCheck)
        timeoutText = view.findViewById<TextView>(R.id.timeoutText)

        usernameCheck = view.findViewById<CheckBox>(R.id.usernameCheck)
        usernameText = view.findViewById<TextView>(R.id.usernameText)

        passwordCheck = view.findViewById<CheckBox>(R.id.passwordCheck)
        passwordText = view.findViewById<TextView>(R.id.passwordText)

        keyCheck = view.findViewById<CheckBox>(R.id.keyCheck)
        keyText = view.findViewById<TextView>(R.id.keyText)

        certCheck = view.findViewById<CheckBox>(R.id.certCheck)
        certText = view.findViewById<TextView>(R.id.certText)

        proxyCheck = view.findViewById<CheckBox>(R.id.proxyCheck)
        proxyText = view.findViewById<TextView>(R.id.proxyText)

        knockCheck = view.findViewById<CheckBox>(R.id.knockCheck)
        knockSequenceText = view.findViewById<TextView>(R.id.knockSequenceText)

        modeGroup = view.findViewById<RadioGroup>(R.id.modeGroup)

        httpTargetText = view.findViewById<TextView>(R.id.httpTargetText)
        httpPortText = view.findViewById<TextView>(R.id.httpPortText)
        httpTlsCheck = view.findViewById<CheckBox>(R.id.httpTlsCheck)
        httpAuthCheck = view.findViewById<CheckBox>(R.id.httpAuthCheck)
        httpUserText = view.findViewById<TextView>(R.id.httpUserText)
        httpPassText = view.findViewById<TextView>(R.id.httpPassText)
        httpPathCheck = view.findViewById<CheckBox>(R.id.httpPathCheck)
        httpPathText = view.findViewById<TextView>(R.id.httpPathText)

        headersCheck = view.findViewById<CheckBox>(R.id.headersCheck)
        headersText = view.findViewById<TextView>(R.id.headersText)

        socksHostText = view.findViewById<TextView>(R.id.socksHostText)
        socksPortText = view.findViewById<TextView>(R.id.socksPortText)
        socksAuthCheck = view.findViewById<CheckBox>(R.id.socksAuthCheck)
        socksUserCheck = view.findViewById<CheckBox>(R.id.socksUserCheck)
        socksUserText = view.findViewById<TextView>(R.id.socksUserText)
        socksPassText = view.findViewById<TextView>(R.id.socksPassText)

        httpSection = view.findViewById<View>(R.id.httpSection)
        httpAuthSection = view.findViewById<View>(R.id.httpAuthSection)
        socksSection = view.findViewById<View>(R.id.socksSection)
        socksAuthSection = view.findViewById<View>(R.id.socksAuthSection)

        // Each option checkbox shows its input when checked and hides it otherwise. The listeners
        // are attached before the form is filled further down, so the setChecked calls there also
        // set visibility.
        localPortCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    localPortText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(localPortText)
                } else {
                    localPortText.visibility = View.GONE
                }
            }
        })

        remotePortCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    remotePortText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(remotePortText)
                } else {
                    remotePortText.visibility = View.GONE
                }
            }
        })

        retryCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    retryText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(retryText)
                } else {
                    retryText.visibility = View.GONE
                }
            }
        })

        intervalCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    intervalText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(intervalText)
                } else {
                    intervalText.visibility = View.GONE
                }
            }
        })

        timeoutCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    timeoutText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(timeoutText)
                } else {
                    timeoutText.visibility = View.GONE
                }
            }
        })

        usernameCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    usernameText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(usernameText)
                } else {
                    usernameText.visibility = View.GONE
                }
            }
        })

        passwordCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    passwordText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(passwordText)
                } else {
                    passwordText.visibility = View.GONE
                }
            }
        })

        keyCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    keyText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(keyText)
                } else {
                    keyText.visibility = View.GONE
                }
            }
        })

        certCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    certText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(certText)
                } else {
                    certText.visibility = View.GONE
                }
            }
        })

        proxyCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    proxyText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(proxyText)
                } else {
                    proxyText.visibility = View.GONE
                }
            }
        })

        knockCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    knockSequenceText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(knockSequenceText)
                } else {
                    knockSequenceText.visibility = View.GONE
                }
            }
        })

        knockSequenceText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(requireActivity(), EditPortKnockingListActivity::class.java)
                intent.putExtra("P01", knockSequence)
                // The first non-null of the SOCKS server, the HTTP server or the server address is
                // passed along. The value comes from the saved profile, not from the unsaved form.
                intent.putExtra("P02", profile.socksProxyServer ?: profile.httpProxyServer ?: profile.serverAddress)
                // Request code 1 is matched in onActivityResult to take back the knock sequence.
                startActivityForResult(intent, 1)
            }
        })

        // Only the section for the selected mode is visible. radioNone hides both, and the save
        // logic then writes no proxy at all.
        modeGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                when (checkedId) {
                    R.id.radioHTTP -> {
                        httpSection.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(httpSection)
                        socksSection.visibility = View.GONE
                    }
                    R.id.radioNone -> {
                        httpSection.visibility = View.GONE
                        socksSection.visibility = View.GONE
                    }
                    R.id.radioSOCKS -> {
                        httpSection.visibility = View.GONE
                        socksSection.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(socksSection)
                    }
                }
            }
        })

        httpAuthCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    httpAuthSection.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(httpAuthSection)
                } else {
                    httpAuthSection.visibility = View.GONE
                }
            }
        })

        httpPathCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    httpPathText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(httpPathText)
                } else {
                    httpPathText.visibility = View.GONE
                }
            }
        })

        headersCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    headersText.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(headersText)
                } else {
                    headersText.visibility = View.GONE
                }
            }
        })

        headersText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(requireActivity(), EditHttpHeaderListActivity::class.java)
                // The list is sent as Serializable. Request code 2 is matched in onActivityResult
                // to take back the edited list.
                intent.putExtra("P01", headers as Serializable)
                startActivityForResult(intent, 2)
            }
        })
        socksUserCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    socksAuthSection.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(socksAuthSection)
                } else {
                    socksAuthSection.visibility = View.GONE
                }
            }
        })

        setPositiveButton(R.string.save, object : View.OnClickListener {
            override fun onClick(v: View) {
                // validate form
                if (validateForm()) {
                    // reset optional values
                    profile.reconnectDelay = null
                    profile.localPort = null
                    profile.pingInterval = null
                    profile.pingTimeout = null
                    profile.mssFix = null
                    profile.httpProxyUser = null
                    profile.ipv6Address = null
                    profile.ipv6Gateway = null
                    profile.ipv6Netmask = null
                    profile.customHostname = null
                    profile.httpProxyHost = null
                    // change selected values
                    if (verifyCertCheck.isChecked()) {
                        profile.persistTun = null
                    } else {
                        profile.persistTun = true
                    }
                    // A blank name is stored as null, not as an empty string.
                    if (nameText.getText().isBlank()) {
                        profile.caCertificate = null
                    } else {
                        profile.caCertificate = nameText.getText().toString()
                    }
                    profile.serverAddress = hostText.getText().toString()
                    // validateForm has already confirmed this parses to 1..65535.
                    profile.connectTimeout = Integer.parseInt(portText.getText().toString())
                    profile.socksTunnelFlag = keepAliveCheck.isChecked()
                    if (localPortCheck.isChecked()) {
                        // validateForm has already confirmed this parses to 1024..65535.
                        profile.reconnectDelay = Integer.parseInt(localPortText.getText().toString())
                    }
                    if (remotePortCheck.isChecked()) {
                        profile.localPort = Integer.parseInt(remotePortText.getText().toString())
                    }
                    if (retryCheck.isChecked()) {
                        profile.pingInterval = Integer.parseInt(retryText.getText().toString())
                    }
                    if (intervalCheck.isChecked()) {
                        profile.pingTimeout = Integer.parseInt(intervalText.getText().toString())
                    }
                    if (timeoutCheck.isChecked()) {
                        profile.mssFix = Integer.parseInt(timeoutText.getText().toString())
                    }
                    if (usernameCheck.isChecked()) {
                        profile.httpProxyUser = usernameText.getText().toString()
                    }
                    if (passwordCheck.isChecked()) {
                        profile.ipv6Address = passwordText.getText().toString()
                    }
                    if (keyCheck.isChecked()) {
                        profile.ipv6Gateway = keyText.getText().toString()
                    }
                    if (certCheck.isChecked()) {
                        profile.ipv6Netmask = certText.getText().toString()
                    }
                    if (proxyCheck.isChecked()) {
                        profile.customHostname = proxyText.getText().toString()
                    }
                    if (knockCheck.isChecked()) {
                        // Stores the raw string last returned by the editor, not the displayed
                        // text.
                        profile.httpProxyHost = knockSequence
                    }
                    // remove old proxies
                    profile.httpProxyServer = null
                    profile.httpProxyPort = null
                    profile.httpProxyUsername = null
                    profile.httpProxyPassword = null
                    profile.socksProxyPort = null
                    profile.socksProxyServer = null
                    profile.socksProxyTimeout = null
                    profile.socksProxyUser = null
                    profile.socksProxyPassword = null
                    // Emptied on every save. Headers are attached below only in HTTP mode with the
                    // box checked.
                    profile.headers.clear()
                    if (modeGroup.getCheckedRadioButtonId() == R.id.radioHTTP) {
                        // HTTP proxy
                        profile.httpProxyServer = httpTargetText.getText().toString()
                        profile.httpProxyPort = Integer.parseInt(httpPortText.getText().toString())
                        profile.httpProxyAuth = httpTlsCheck.isChecked()
                        if (httpAuthCheck.isChecked()) {
                            profile.httpProxyUsername = httpUserText.getText().toString()
                            profile.httpProxyPassword = httpPassText.getText().toString()
                        }
                        if (httpPathCheck.isChecked()) {
                            profile.socksProxyPort = httpPathText.getText().toString()
                        }
                        if (headersCheck.isChecked()) {
                            profile.setHeaders(headers)
                        }
                    } else if (modeGroup.getCheckedRadioButtonId() == R.id.radioSOCKS) {
                        // SOCKS proxy
                        profile.socksProxyServer = socksHostText.getText().toString()
                        profile.socksProxyTimeout = Integer.parseInt(socksPortText.getText().toString())
                        profile.useSocksAuth = socksAuthCheck.isChecked()
                        if (socksUserCheck.isChecked()) {
                            profile.socksProxyUser = socksUserText.getText().toString()
                            profile.socksProxyPassword = socksPassText.getText().toString()
                        }
                    }
                    // close
                    notifyCallback()
                    dismiss()
                }
            }
        })

        setNegativeButton(R.string.cancel)

        // Filled only on first creation. On recreation the widgets keep their restored state.
        if (savedInstanceState == null) {
            verifyCertCheck.setChecked(profile.persistTun != true)
            nameText.setText(profile.caCertificate)
            hostText.setText(profile.serverAddress)
            // When no value is saved, 443 is shown as the default.
            portText.setText(if (profile.connectTimeout != null) profile.connectTimeout.toString() else "443")
            keepAliveCheck.setChecked(profile.socksTunnelFlag == true)
            localPortCheck.setChecked(profile.reconnectDelay != null)
            if (localPortCheck.isChecked()) {
                localPortText.setText(profile.reconnectDelay.toString())
            }
            remotePortCheck.setChecked(profile.localPort != null)
            // The default text goes into the field even when its box is unchecked. Checking the
            // box later reveals 1500 ready to use; likewise 5 and 10 below.
            remotePortText.setText(if (remotePortCheck.isChecked()) profile.localPort.toString() else "1500")
            retryCheck.setChecked(profile.pingInterval != null)
            if (retryCheck.isChecked()) {
                retryText.setText(profile.pingInterval.toString())
            }
            intervalCheck.setChecked(profile.pingTimeout != null)
            intervalText.setText(if (intervalCheck.isChecked()) profile.pingTimeout.toString() else "5")
            timeoutCheck.setChecked(profile.mssFix != null)
            timeoutText.setText(if (timeoutCheck.isChecked()) profile.mssFix.toString() else "10")
            usernameCheck.setChecked(profile.httpProxyUser != null)
            if (usernameCheck.isChecked()) {
                usernameText.setText(profile.httpProxyUser)
            }
            passwordCheck.setChecked(profile.ipv6Address != null)
            if (passwordCheck.isChecked()) {
                passwordText.setText(profile.ipv6Address)
            }
            keyCheck.setChecked(profile.ipv6Gateway != null)
            if (keyCheck.isChecked()) {
                keyText.setText(profile.ipv6Gateway)
            }
            certCheck.setChecked(profile.ipv6Netmask != null)
            if (certCheck.isChecked()) {
                certText.setText(profile.ipv6Netmask)
            }
            proxyCheck.setChecked(profile.customHostname != null)
            if (proxyCheck.isChecked()) {
                proxyText.setText(profile.customHostname)
            }
            knockCheck.setChecked(profile.httpProxyHost != null)
            // The mode is chosen by which server is set, and HTTP is checked before SOCKS. A
            // missing port is shown as "0".
            if (profile.httpProxyServer != null) {
                // HTTP proxy
                modeGroup.check(R.id.radioHTTP)
                httpTargetText.setText(profile.httpProxyServer)
                httpPortText.setText((if (profile.httpProxyPort != null) profile.httpProxyPort.toString() else "0").toString())
                httpTlsCheck.setChecked(profile.httpProxyAuth == true)
                httpAuthCheck.setChecked(profile.httpProxyUsername != null)
                httpUserText.setText(profile.httpProxyUsername)
                httpPassText.setText(profile.httpProxyPassword)
                httpPathCheck.setChecked(profile.socksProxyPort != null)
                httpPathText.setText(profile.socksProxyPort)
                // Based on the working copy seeded above, not read again from the profile.
                headersCheck.setChecked(!headers.isEmpty())
            } else if (profile.socksProxyServer != null) {
                // SOCKS proxy
                modeGroup.check(R.id.radioSOCKS)
                socksHostText.setText(profile.socksProxyServer)
                socksPortText.setText((if (profile.socksProxyTimeout != null) profile.socksProxyTimeout.toString() else "0").toString())
                socksAuthCheck.setChecked(profile.useSocksAuth == true)
                socksUserCheck.setChecked(profile.socksProxyUser != null)
                socksUserText.setText(profile.socksProxyUser)
                socksPassText.setText(profile.socksProxyPassword)
            } else {
                // no proxy
                modeGroup.check(R.id.radioNone)
            }
            // Called after the fields are seeded, so the lists show their current contents.
            updateKnockSequenceText()
            updateHeadersText()
            // Initial focus goes to the host field.
            AppUtils.requestFocusOnParent(hostText)
        }

        return view
    }

    /**
     * Results are applied only on RESULT_OK. Code 1 carries the knock sequence, and a missing
     * extra becomes an empty string. Code 2 carries the header list, and the !! throws if the
     * extra is absent or not an ArrayList.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                knockSequence = data?.getStringExtra("P01") ?: ""
                updateKnockSequenceText()
            } else if (requestCode == 2) {
                @Suppress("UNCHECKED_CAST")
                headers = (data?.getSerializableExtra("P01") as? ArrayList<HttpHeader>)!!
                updateHeadersText()
            }
        }
    }

    /**
     * Shows one parsed entry per line, for example two entries give "a\nb". An empty sequence
     * gives empty text. Any validation error is cleared because the content has just changed.
     */
    private fun updateKnockSequenceText() {
        val builder = StringBuilder()
        val knockSequenceList =  EditPortKnockingListActivity.decode(knockSequence)
        if (knockSequenceList.size > 0) {
            builder.append(knockSequenceList[0].toString())
            for (i in 1..<knockSequenceList.size) {
                builder.append("\n").append(knockSequenceList[i].toString())
            }
        }
        knockSequenceText.text = builder.toString()
        knockSequenceText.error = null
    }

    /**
     * Same layout as the knock text: one header per line, and empty text for no headers.
     */
    private fun updateHeadersText() {
        val builder = StringBuilder()
        if (headers.size > 0) {
            builder.append(headers[0].toString())
            for (i in 1..<headers.size) {
                builder.append("\n").append(headers[i].toString())
            }
        }
        headersText.text = builder.toString()
        headersText.error = null
    }

    /**
     * Checks every visible and enabled input rather than stopping at the first failure, so every
     * bad field shows its error. Focus moves only to the first failing field, since each later
     * check moves it only while ok is still true. Returns true only if all checks pass.
     */
    fun validateForm() : Boolean {

        var ok = true

        // server address
        if (hostText.getText().toString().trim().isEmpty()) {
            hostText.error = requireContext().getString(R.string.err_empty_field)
            ok = false
            AppUtils.requestFocusOnParent(hostText)
        }

        // server port
        try {
            val port = Integer.parseInt(portText.getText().toString())
            // A non-numeric value and an out-of-range value both go to the same catch, so they
            // give one message with bounds 1 and 65535.
            if ((port <= 0 || port > 65535)) {
                throw Exception()
            }
        } catch (ex: Exception) {
            portText.error = requireContext().getString(R.string.err_invalid_value, 1, 65535)
            if (ok) {
                AppUtils.requestFocusOnParent(portText)
            }
            ok = false
        }

        // local port
        if (localPortCheck.isChecked()) {
            try {
                val localPort = Integer.parseInt(localPortText.getText().toString())
                // Ports below 1024 are rejected. The message names 1024..65535.
                if ((localPort < 1024 || localPort > 65535)) {
                    throw Exception()
                }
            } catch (ex: Exception) {
                localPortText.error = requireContext().getString(R.string.err_invalid_value, 1024, 65535)
                if (ok) {
                    AppUtils.requestFocusOnParent(localPortText)
                }
                ok = false
            }
        }

        // These fields must hold a number as typed, since save parses them untrimmed.
        if (remotePortCheck.isChecked()) {
            if (remotePortText.getText().toString().toIntOrNull() == null) {
                remotePortText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(remotePortText)
                }
                ok = false
            }
        }

        if (retryCheck.isChecked()) {
            if (retryText.getText().toString().toIntOrNull() == null) {
                retryText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(retryText)
                }
                ok = false
            }
        }

        if (intervalCheck.isChecked()) {
            if (intervalText.getText().toString().toIntOrNull() == null) {
                intervalText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(intervalText)
                }
                ok = false
            }
        }

        if (timeoutCheck.isChecked()) {
            if (timeoutText.getText().toString().toIntOrNull() == null) {
                timeoutText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(timeoutText)
                }
                ok = false
            }
        }

        if (usernameCheck.isChecked()) {
            if (usernameText.getText().toString().trim().isEmpty()) {
                usernameText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(usernameText)
                }
                ok = false
            }
        }

        if (passwordCheck.isChecked()) {
            if (passwordText.getText().toString().trim().isEmpty()) {
                passwordText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(passwordText)
                }
                ok = false
            }
        }

        if (keyCheck.isChecked()) {
            if (keyText.getText().toString().trim().isEmpty()) {
                keyText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(keyText)
                }
                ok = false
            }
        }

        if (certCheck.isChecked()) {
            if (certText.getText().toString().trim().isEmpty()) {
                certText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(certText)
                }
                ok = false
            }
        }

        if (proxyCheck.isChecked()) {
            if (proxyText.getText().toString().trim().isEmpty()) {
                proxyText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(proxyText)
                }
                ok = false
            }
        }

        if (knockCheck.isChecked()) {
            // Tests the displayed text, untrimmed. It is empty exactly when the parsed sequence
            // has no entries.
            if (knockSequenceText.getText().toString().isEmpty()) {
                knockSequenceText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(knockSequenceText)
                }
                ok = false
            }
        }

        // Only the selected proxy mode's fields are validated, matching what Save writes.
        if (modeGroup.getCheckedRadioButtonId() == R.id.radioHTTP) {

            if (httpTargetText.getText().toString().trim().isEmpty()) {
                httpTargetText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(httpTargetText)
                }
                ok = false
            }

            if ((httpPortText.getText().toString().toIntOrNull() ?: 0) !in 1..65535) {
                httpPortText.error = requireContext().getString(R.string.err_invalid_value, 1, 65535)
                if (ok) {
                    AppUtils.requestFocusOnParent(httpPortText)
                }
                ok = false
            }

            if (httpAuthCheck.isChecked()) {
                if (httpUserText.getText().toString().trim().isEmpty()) {
                    httpUserText.error = requireContext().getString(R.string.err_empty_field)
                    if (ok) {
                        AppUtils.requestFocusOnParent(httpUserText)
                    }
                    ok = false
                }
            }

            if (httpPathCheck.isChecked()) {
                if (httpPathText.getText().toString().trim().isEmpty()) {
                    httpPathText.error = requireContext().getString(R.string.err_empty_field)
                    if (ok) {
                        AppUtils.requestFocusOnParent(httpPathText)
                    }
                    ok = false
                }
            }

            if (headersCheck.isChecked()) {
                // An empty header list fails but does not move the focus.
                if (headers.size == 0) {
                    headersText.error = requireContext().getString(R.string.err_empty_field)
                    ok = false
                }
            }

        } else if (modeGroup.getCheckedRadioButtonId() == R.id.radioSOCKS) {

            if (socksHostText.getText().toString().trim().isEmpty()) {
                socksHostText.error = requireContext().getString(R.string.err_empty_field)
                if (ok) {
                    AppUtils.requestFocusOnParent(socksHostText)
                }
                ok = false
            }

            if ((socksPortText.getText().toString().toIntOrNull() ?: 0) !in 1..65535) {
                socksPortText.error = requireContext().getString(R.string.err_invalid_value, 1, 65535)
                if (ok) {
                    AppUtils.requestFocusOnParent(socksPortText)
                }
                ok = false
            }

            if (socksUserCheck.isChecked()) {
                if (socksUserText.getText().toString().trim().isEmpty()) {
                    socksUserText.error = requireContext().getString(R.string.err_empty_field)
                    if (ok) {
                        AppUtils.requestFocusOnParent(socksUserText)
                    }
                    ok = false
                }
            }

        }

        return ok
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // keyboard hidden at start, dialog resized when it shows
        val window = dialog?.getWindow()
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    init {
        retainInstance()
    }

    companion object

}
