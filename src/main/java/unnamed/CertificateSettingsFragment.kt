/*
 * Edits the certificate, chain, key and credential settings of one OpenVpnConfig taken from the
 * hosting AbstractTask. onCreateView binds the views and wires listeners that show or hide groups
 * and keep several checkboxes mutually exclusive. On first creation it calls loadItems to fill the
 * form. A type value from typeSpinner is a bit mask that drives updateGroupVisibility, and
 * updateEncryptedVisibility, updateKeyButton, refreshTrustCheck and updateApi23Fields then run in
 * that order, because each reads visibility set by the ones before it. Picked files return through
 * onActivityResult under request code 1 and certificate-editor results under request code 2;
 * confirmDelete validates the visible inputs, and commitSelection clears the config and writes
 * back what the form selects before calling settings.store().
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import it.valrevan.certutils.CertUtils
import it.valrevan.certutils.CertUtils.Certificate
import it.valrevan.edit.EditCertificatesActivity
import java.util.ArrayList
import kotlinx.android.synthetic.main.layout_edit_certificate_settings.view.*

/**
 * Edits the certificate and key settings of a profile.
 */
class CertificateSettingsFragment : BaseFragment(), KeyChainAliasCallback, SelectionHost {

    private lateinit var typeRadioGroup: RadioGroup
    private lateinit var certNameField: TextView
    private lateinit var certChainField: TextView
    private lateinit var trustedChainField: TextView
    private lateinit var certPasswordField: TextView
    private lateinit var savedUsernameField: TextView
    private lateinit var savedPasswordField: TextView
    private lateinit var keyChooserField: TextView
    private lateinit var slotField: TextView
    private lateinit var passwordField: TextView
    private lateinit var staticKeyPassField: TextView
    private lateinit var fingerprintUsernameField: TextView
    private lateinit var fingerprintPasswordField: TextView
    private lateinit var tlsKeyField: TextView
    private lateinit var pickButton: Button
    private lateinit var keyPasswordField: TextView
    private lateinit var keyText: TextView
    private lateinit var certGroup: View
    private lateinit var fileGroup: View
    private lateinit var inlineGroup: View
    private lateinit var altGroup: View
    private lateinit var keyGroup: View
    private lateinit var encryptedGroup: View
    private lateinit var signGroup: View
    private lateinit var mainGroup: View
    private lateinit var passwordGroup: View
    private lateinit var aliasGroup: View
    private lateinit var keyPasswordGroup: View
    private lateinit var typeSpinner: Spinner
    private lateinit var tlsAuthDirectionSpinner: Spinner
    private lateinit var staticKeyDirectionSpinner: Spinner
    private lateinit var hasCertPasswordCheck: CheckBox
    private lateinit var useEncryptedCheck: CheckBox
    private lateinit var saveCredentialsCheck: CheckBox
    private lateinit var hasSlotCheck: CheckBox
    private lateinit var hasKeyPasswordCheck: CheckBox
    private lateinit var tlsAuthCheck: CheckBox
    private lateinit var trustAllCheck: CheckBox
    private lateinit var tlsCryptCheck: CheckBox
    // Maps spinner positions to type masks through getItemValue, and masks back to positions
    // through getPosition in loadItems.
    private lateinit var adapter: TypeSpinnerAdapter
    // Assigned once in onCreateView from the host's task; the isInitialized guard there means
    // loadItems only fills the form on the first view creation of this instance.
    private lateinit var settings: OpenVpnConfig
    // Set through setActive; confirmDelete computes validity either way but only writes error
    // messages onto fields while this is true.
    private var showErrors: Boolean = false
    // PEM text of the inline private key, set by loadItems from settings.keyPem or by the
    // certificate editor result. It has no view of its own; updateEncryptedVisibility looks for
    // "ENCRYPTED" in it.
    private var keyPem = ""
    // Data of the inline certificate; commitSelection pairs it with the text of certNameField to
    // build settings.caCert.
    private var certData = ""
    // Sent to the certificate editor and replaced by its result; commitSelection empties it when
    // the external key mode is saved.
    private var certChain = arrayListOf<Certificate>()
    private var trustedChain = arrayListOf<Certificate>()
    // Holds the view id of the clicked file chooser. Both choosers start the picker with the same
    // activity request code 1, so onActivityResult uses this id to decide which field receives the
    // loaded key.
    private var pendingRequestCode: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.layout_edit_certificate_settings, container, false)

        typeRadioGroup = root.certificate_type

        certNameField = root.certificate_field
        certChainField = root.connection_chain
        trustedChainField = root.trusted_chain
        keyChooserField = root.key_chooser
        typeSpinner = root.certificate_file_encrypted_type
        hasCertPasswordCheck = root.has_certificate_password
        certPasswordField = root.certificate_password_field
        saveCredentialsCheck = root.has_key_alias
        savedUsernameField = root.key_alias_field
        savedPasswordField = root.key_alias_password_field
        hasSlotCheck = root.has_pkcs11
        slotField = root.pkcs11_slot
        useEncryptedCheck = root.android_encrypted
        passwordField = root.certificate_password
        staticKeyPassField = root.static_key_password
        fingerprintUsernameField = root.certificate_pem_field
        fingerprintPasswordField = root.key_pem_field
        trustAllCheck = root.trust_all
        tlsCryptCheck = root.keystore
        tlsAuthCheck = root.use_certificate
        tlsKeyField = root.cert_path
        tlsAuthDirectionSpinner = root.provider
        pickButton = root.import_certificate
        hasKeyPasswordCheck = root.has_key_password
        keyPasswordField = root.key_password
        keyText = root.key_field
        staticKeyDirectionSpinner = root.key_algorithm

        // context!! throws if the fragment is not attached when the view is built.
        adapter = TypeSpinnerAdapter(context!!)
        typeSpinner.adapter = adapter

        certGroup = root.certificate_group
        fileGroup = root.certificate_file_group
        inlineGroup = root.inline_certificate_group
        altGroup = root.alt_key_group
        keyGroup = root.key_config_group
        encryptedGroup = root.encrypted_group
        signGroup = root.sign_group
        mainGroup = root.main_group
        passwordGroup = root.password_group
        aliasGroup = root.key_alias_group
        keyPasswordGroup = root.key_password_group

        // All three certificate fields share one listener; editCertClick reads the clicked view's
        // id to choose which chain the editor opens on.
        certNameField.setOnClickListener(editCertClick)
        certChainField.setOnClickListener(editCertClick)
        trustedChainField.setOnClickListener(editCertClick)
        // Both choosers share one listener, whose view id becomes pendingRequestCode.
        tlsKeyField.setOnClickListener(fileChooserClick)
        root.import_field.setOnClickListener(fileChooserClick)

        // The order inside onItemSelected matters: updateGroupVisibility sets the section groups
        // and also writes settings.type. updateEncryptedVisibility then reads inlineGroup and
        // updateKeyButton reads keyGroup. refreshTrustCheck and updateApi23Fields read
        // encryptedGroup, keyPasswordGroup and signGroup as those earlier calls left them.
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateGroupVisibility(adapter.getItemValue(position))
                updateEncryptedVisibility()
                updateKeyButton()
                refreshTrustCheck()
                updateApi23Fields()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Repeats the inline/external split of updateGroupVisibility for the radio buttons, then
        // recomputes the trust box and the fingerprint fields, which depend on encryptedGroup.
        typeRadioGroup.setOnCheckedChangeListener { _, _ ->
            if (typeRadioGroup.checkedRadioButtonId == R.id.inline_cert) {
                fileGroup.visibility = View.VISIBLE
                inlineGroup.visibility = View.VISIBLE
                encryptedGroup.visibility = View.VISIBLE
                altGroup.visibility = View.GONE
            } else {
                fileGroup.visibility = View.GONE
                inlineGroup.visibility = View.GONE
                encryptedGroup.visibility = View.GONE
                altGroup.visibility = View.VISIBLE
            }
            refreshTrustCheck()
            updateApi23Fields()
        }

        // A typed certificate password and fingerprint encryption exclude each other. Checking
        // this box unchecks useEncryptedCheck, while updateApi23Fields unchecks this box whenever
        // encryption is checked.
        hasCertPasswordCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                useEncryptedCheck.isChecked = false
                certPasswordField.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(certPasswordField)
            } else {
                certPasswordField.visibility = View.GONE
            }
            refreshTrustCheck()
        }

        // Saved credentials are also exclusive with fingerprint encryption. refreshTrustCheck
        // reruns because the trust box depends on this box and on whether the saved password is
        // empty.
        saveCredentialsCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                useEncryptedCheck.isChecked = false
                savedUsernameField.visibility = View.VISIBLE
                savedPasswordField.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(savedPasswordField)
            } else {
                savedUsernameField.visibility = View.GONE
                savedPasswordField.visibility = View.GONE
            }
            refreshTrustCheck()
        }

        // The slot box and trustAllCheck turn each other off when checked; unchecking either one
        // leaves the other as it is.
        hasSlotCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                trustAllCheck.isChecked = false
                slotField.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(slotField)
            } else {
                slotField.visibility = View.GONE
            }
        }

        trustAllCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                hasSlotCheck.isChecked = false
            }
        }

        // Without fingerprint support the container is hidden and useEncryptedCheck gets no
        // listener, so only loadItems changes it.
        if (!FingerprintHelper.isAvailable(context)) {
            root.encrypted_checkBox.visibility = View.GONE
        } else {
            // Checking the box with no enrolled fingerprint reverts it and shows a message. The
            // revert re-enters this listener with isChecked false, which takes the else branch and
            // runs updateApi23Fields to hide the encrypted fields.
            useEncryptedCheck.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked && !FingerprintHelper.hasEnrolledFingerprints(context)) {
                    useEncryptedCheck.isChecked = false
                    DialogUtils.showMessage(this, R.string.error, R.string.fingerprint_required)
                } else {
                    updateApi23Fields()
                }
            }
        }

        hasKeyPasswordCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                useEncryptedCheck.isChecked = false
                keyPasswordField.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(keyPasswordField)
            } else {
                keyPasswordField.visibility = View.GONE
            }
        }

        // Rechecks the trust box on key events from the saved password field. Returning false
        // leaves the event unconsumed, so the field still handles the key.
        savedPasswordField.setOnKeyListener { _, _, _ ->
            refreshTrustCheck()
            false
        }
        // tls-crypt and tls-auth exclude each other and share passwordGroup and tlsKeyField; only
        // tls-auth shows aliasGroup. Example: checking tls-auth while tls-crypt is on shows
        // passwordGroup, then unchecks tls-crypt. That fires this listener with false, and because
        // tls-auth is already checked, passwordGroup stays visible.
        tlsCryptCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                passwordGroup.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(passwordGroup)
                tlsAuthCheck.isChecked = false
                aliasGroup.visibility = View.GONE
            } else if (!tlsAuthCheck.isChecked) {
                passwordGroup.visibility = View.GONE
            }
        }
        tlsAuthCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                passwordGroup.visibility = View.VISIBLE
                tlsCryptCheck.isChecked = false
                aliasGroup.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(aliasGroup)
            } else if (!tlsCryptCheck.isChecked) {
                passwordGroup.visibility = View.GONE
            }
        }
        // Asks the system KeyChain for an RSA client key alias with no issuer, host or preselected
        // alias filter; the choice arrives later through alias().
        keyChooserField.setOnClickListener {
            KeyChain.choosePrivateKeyAlias(activity!!, this, arrayOf("RSA"), null, null, -1, null)
        }

        // Both casts end in !!, so a host that is not an AbstractTask, or a task that is not an
        // OpenVpnConfig, throws here.
        if (!::settings.isInitialized) {
            settings = ((context as? AbstractTask)!!.task as? OpenVpnConfig)!!
            loadItems()
        }

        return root
    }

    // Results other than RESULT_OK are ignored, so a cancelled picker or editor leaves every field
    // as it was.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    // Stores the directory reported by the picker so startFilePicker opens there
                    // next time.
                    data?.getStringExtra("P03")?.let { AppUtils.setLastCertPath(context!!, it) }
                    when (pendingRequestCode) {
                        R.id.cert_path -> {
                            try {
                                // On a read failure the exception message is shown and the field
                                // keeps its previous text.
                                tlsKeyField.text = OpenVpnConfig.readStaticKey(context!!, data?.data)
                                tlsKeyField.error = null
                            } catch (e: Exception) {
                                DialogUtils.showMessage(this, getString(R.string.error), e.message ?: "")
                            }
                        }
                        R.id.import_field -> {
                            try {
                                // A new static key can change between encrypted and plain, so
                                // updateKeyButton re-picks the button and password group.
                                // updateApi23Fields then follows keyPasswordGroup.
                                keyText.text = OpenVpnConfig.readStaticKey(context!!, data?.data)
                                keyText.error = null
                                updateKeyButton()
                                updateApi23Fields()
                            } catch (e: Exception) {
                                DialogUtils.showMessage(this, getString(R.string.error), e.message ?: "")
                            }
                        }
                    }
                }
                // The editor result replaces every inline value. A missing string extra becomes
                // "", and a missing chain or one that is not an ArrayList becomes an empty list.
                2 -> {
                    certData = data?.getStringExtra("P02") ?: ""
                    certNameField.text = data?.getStringExtra("P01") ?: ""
                    certNameField.error = null
                    keyPem = data?.getStringExtra("P03") ?: ""
                    certChain = data?.getSerializableExtra("P04") as? ArrayList<Certificate> ?: arrayListOf()
                    certChainField.text = joinCertNames(certChain)
                    certChainField.error = null
                    trustedChain = data?.getSerializableExtra("P05") as? ArrayList<Certificate> ?: arrayListOf()
                    trustedChainField.text = joinCertNames(trustedChain)
                    trustedChainField.error = null
                    // Run after keyPem changes: whether the new key is encrypted decides
                    // encryptedGroup, which the next two calls read.
                    updateEncryptedVisibility()
                    refreshTrustCheck()
                    updateApi23Fields()
                }
            }
        }
    }

    override fun setActive(active: Boolean) {
        showErrors = active
    }

    override fun isActive(): Boolean {
        return showErrors
    }

    // A null alias, when no key is chosen, clears the field. The update is posted through
    // VpnApplication.post rather than set directly from the callback.
    override fun alias(alias: String?) {
        VpnApplication.post(Runnable {
            keyChooserField.text = alias
        })
    }

    // Every optional setting is reset to null first, so values from sections or checkboxes not
    // currently selected are not kept. Only what the current type and boxes select is written back
    // below.
    override fun commitSelection() {
        settings.mode = null
        settings.username = null
        settings.password = null
        settings.slotNumber = null
        settings.caCert = null
        settings.keyPem = null
        settings.keyPassphrase = null
        settings.certName = null
        settings.tlsCryptKey = null
        settings.tlsAuthKey = null
        settings.staticKey = null
        settings.keyPassword = null
        settings.keyDirection = null
        settings.trustAll = null
        val type = adapter.getItemValue(typeSpinner.selectedItemPosition)
        settings.type = type
        // Both branches test bits 1 and 2 together, and the inner test adds bit 4. For example,
        // type 3 takes only the chain and tls-crypt/tls-auth settings, while type 7 also takes the inline or
        // external certificate.
        if (type and 3 == 3) {
            if (type and 7 == 7) {
                if (typeRadioGroup.checkedRadioButtonId == R.id.inline_cert) {
                    if (hasCertPasswordCheck.isChecked) {
                        settings.keyPassphrase = certPasswordField.text.toString()
                    }
                    settings.trustAll = trustAllCheck.isChecked
                    settings.caCert = Certificate(certNameField.text.toString(), certData)
                    settings.keyPem = keyPem
                } else {
                    // The external key mode empties both lists before they are assigned below, so
                    // settings.caCerts and settings.extraCerts are stored empty in that mode.
                    certChain.clear()
                    trustedChain.clear()
                    settings.mode = true
                    settings.certName = keyChooserField.text.toString()
                }
            }
            settings.caCerts = certChain
            settings.extraCerts = trustedChain
            // Both key options read the shared tlsKeyField; the listeners keep at most one of them
            // checked.
            if (tlsCryptCheck.isChecked) {
                settings.tlsCryptKey = tlsKeyField.text.toString()
            }
            if (tlsAuthCheck.isChecked) {
                // Position 0 means no direction and leaves keyDirection null; position n stores n
                // - 1, so position 2 stores 1. loadItems reverses this with + 1.
                if (tlsAuthDirectionSpinner.selectedItemPosition > 0) {
                    settings.keyDirection = tlsAuthDirectionSpinner.selectedItemPosition - 1
                }
                settings.tlsAuthKey = tlsKeyField.text.toString()
            }
        }

        // Bit 8 writes the credential settings. The password is stored only when non-empty, so an
        // empty field leaves it null while the username may still be "".
        if (type and 8 == 8) {
            if (saveCredentialsCheck.isChecked) {
                settings.username = savedUsernameField.text.toString()
                if (savedPasswordField.text.isNotEmpty()) {
                    settings.password = savedPasswordField.text.toString()
                }
            }
            if (hasSlotCheck.isChecked) {
                // Slot text that does not parse, or parses to 0 or less, leaves slotNumber null.
                // For example "0" and "abc" both store nothing.
                slotField.text.toString().toIntOrNull()?.let {
                    if (it > 0) {
                        settings.slotNumber = it
                    }
                }
            }
            // Overwrites any trustAll value written by the inline branch above when both sections
            // are in the type.
            settings.trustAll = trustAllCheck.isChecked
        }

        // Uses the same position-to-direction rule as tls-auth, with the static key direction
        // spinner.
        if (type and 0x10 == 0x10) {
            if (staticKeyDirectionSpinner.selectedItemPosition > 0) {
                settings.keyDirection = staticKeyDirectionSpinner.selectedItemPosition - 1
            }
            settings.staticKey = keyText.text.toString()
            if (hasKeyPasswordCheck.isChecked) {
                settings.keyPassword = keyPasswordField.text.toString()
            }
        }

        if (useEncryptedCheck.isChecked) {
            // Only fields that `updateApi23Fields` made visible are copied. When encryption is
            // checked but no field is visible, `encryptedData` becomes an empty string instead of
            // null. `loadItems` reads that as "checked" on the next load. Newly checked, it is
            // "" too, so the editor seals the values copied here when it saves.
            if (passwordField.visibility == View.VISIBLE || staticKeyPassField.visibility == View.VISIBLE || fingerprintUsernameField.visibility == View.VISIBLE) {
                if (settings.encryptedData == null) settings.encryptedData = ""
                // These values replace any copied above. If both passphrase fields are visible,
                // the static key field is assigned last and wins.
                if (passwordField.visibility == View.VISIBLE) {
                    settings.keyPassphrase = passwordField.text.toString()
                }
                if (staticKeyPassField.visibility == View.VISIBLE) {
                    settings.keyPassphrase = staticKeyPassField.text.toString()
                }
                if (fingerprintUsernameField.visibility == View.VISIBLE) {
                    settings.username = fingerprintUsernameField.text.toString()
                    settings.password = fingerprintPasswordField.text.toString()
                }
            } else {
                settings.encryptedData = ""
            }
        } else {
            // Null marks the profile as unencrypted; loadItems reads it back as an unchecked box.
            settings.encryptedData = null
        }
        settings.store()
    }

    // Returns whether the visible inputs are complete and consistent. Every rule is checked
    // instead of stopping at the first failure, so with showErrors on, each bad field gets its own
    // message. The sections follow the same bits as commitSelection.
    override fun confirmDelete(): Boolean {
        var valid = true
        val type = adapter.getItemValue(typeSpinner.selectedItemPosition)
        if (type and 3 == 3) {
            if (type and 7 == 7) {
                if (typeRadioGroup.checkedRadioButtonId == R.id.inline_cert) {
                    // The inline mode needs a certificate name and a key. A missing keyPem has no
                    // field of its own, so it is reported on certNameField.
                    if (certNameField.text.toString().trim().isEmpty() || keyPem.isEmpty()) {
                        valid = false
                        if (showErrors) {
                            certNameField.error = resources.getString(R.string.empty_field_error)
                        }
                    }
                    if (certChainField.text.toString().trim().isEmpty()) {
                        valid = false
                        if (showErrors) {
                            certChainField.error = resources.getString(R.string.empty_field_error)
                        }
                    }
                } else {
                    if (keyChooserField.text.toString().trim().isEmpty()) {
                        valid = false
                        if (showErrors) {
                            keyChooserField.error = resources.getString(R.string.empty_field_error)
                        }
                    }
                }
            } else {
                // Types with bits 1 and 2 but not 4 have no certificate section and only need a
                // connection chain.
                if (certChainField.text.toString().trim().isEmpty()) {
                    valid = false
                    if (showErrors) {
                        certChainField.error = resources.getString(R.string.empty_field_error)
                    }
                }
            }
            // The typed password must open keyPem. A null result and a thrown exception are both
            // reported as an invalid password.
            if (hasCertPasswordCheck.isChecked) {
                try {
                    if (CertUtils.decryptPrivateKey(keyPem, certPasswordField.text.toString()) == null) {
                        valid = false
                        if (showErrors) certPasswordField.error = resources.getString(R.string.invalid_password)
                    }
                } catch (e: Exception) {
                    valid = false
                    if (showErrors) certPasswordField.error = resources.getString(R.string.invalid_password)
                }
            }
            if (saveCredentialsCheck.isChecked) {
                if (savedUsernameField.text.toString().trim().isEmpty()) {
                    valid = false
                    if (showErrors) {
                        savedUsernameField.error = resources.getString(R.string.empty_field_error)
                    }
                }
            }
            // Only fields that updateApi23Fields made visible are checked, matching what
            // commitSelection copies.
            if (useEncryptedCheck.isChecked) {
                if (passwordField.visibility == View.VISIBLE) {
                    if (passwordField.text.toString().trim().isEmpty()) {
                        valid = false
                        if (showErrors) {
                            passwordField.error = resources.getString(R.string.empty_field_error)
                        }
                    } else if (CertUtils.decryptPrivateKey(keyPem, passwordField.text.toString()) == null) {
                        valid = false
                        if (showErrors) {
                            passwordField.error = resources.getString(R.string.invalid_password)
                        }
                    }
                }
                if (staticKeyPassField.visibility == View.VISIBLE) {
                    if (staticKeyPassField.text.toString().trim().isEmpty()) {
                        valid = false
                        if (showErrors) {
                            staticKeyPassField.error = resources.getString(R.string.empty_field_error)
                        }
                    } else if (CertUtils.decryptStaticKey(keyText.text.toString(), staticKeyPassField.text.toString()) == null) {
                        valid = false
                        if (showErrors) {
                            staticKeyPassField.error = resources.getString(R.string.invalid_password)
                        }
                    }
                }
                if (fingerprintUsernameField.visibility == View.VISIBLE) {
                    if (fingerprintUsernameField.text.toString().trim().isEmpty()) {
                        valid = false
                        if (showErrors) {
                            fingerprintUsernameField.error = resources.getString(R.string.empty_field_error)
                        }
                    }
                }
                if (fingerprintPasswordField.visibility == View.VISIBLE) {
                    if (fingerprintPasswordField.text.toString().trim().isEmpty()) {
                        valid = false
                        if (showErrors) {
                            fingerprintPasswordField.error = resources.getString(R.string.empty_field_error)
                        }
                    }
                }
            }
            // tls-auth and tls-crypt both flag the shared tlsKeyField when it is empty.
            if (tlsAuthCheck.isChecked && tlsKeyField.text.toString().isEmpty()) {
                valid = false
                if (showErrors) {
                    tlsKeyField.error = resources.getString(R.string.empty_field_error)
                }
            }
            if (tlsCryptCheck.isChecked && tlsKeyField.text.toString().isEmpty()) {
                valid = false
                if (showErrors) {
                    tlsKeyField.error = resources.getString(R.string.empty_field_error)
                }
            }
        }
        // Bit 0x10 needs a static key. If the key password box is checked, that password must
        // decrypt it, with exceptions treated as failure.
        if (type and 0x10 == 0x10) {
            if (keyText.text.toString().trim().isEmpty()) {
                valid = false
                if (showErrors) {
                    keyText.error = resources.getString(R.string.empty_field_error)
                }
            }
            if (hasKeyPasswordCheck.isChecked) {
                try {
                    if (CertUtils.decryptStaticKey(keyText.text.toString(), keyPasswordField.text.toString()) == null) {
                        valid = false
                        if (showErrors) keyPasswordField.error = resources.getString(R.string.invalid_password)
                    }
                } catch (e: Exception) {
                    valid = false
                    if (showErrors) keyPasswordField.error = resources.getString(R.string.invalid_password)
                }
            }
        }
        return valid
    }

    // Fills the form from settings. A null type falls back to 7 and leaves the spinner at its
    // current position; updateGroupVisibility then writes that type back into settings.type.
    override fun loadItems() {
        val type = when {
            settings.type != null -> {
                val value = settings.type!!
                typeSpinner.setSelection(adapter.getPosition(value))
                value
            }
            else -> 7
        }
        updateGroupVisibility(type)

        // Setting the radio button fires its listener, which redoes the inline/external groups
        // that updateGroupVisibility laid out from the previous radio state.
        typeRadioGroup.check(if (settings.mode == true) R.id.external_cert else R.id.inline_cert)

        settings.caCert.let {
            certData = it?.data ?: ""
            certNameField.text = it?.commonName ?: ""
        }

        keyPem = settings.keyPem ?: ""
        certChain = ArrayList(settings.caCerts)
        certChainField.text = joinCertNames(certChain)
        trustedChain = ArrayList(settings.extraCerts)
        trustedChainField.text = joinCertNames(trustedChain)
        keyChooserField.text = settings.certName

        // The password boxes are set before useEncryptedCheck. When encryption is then checked,
        // its listener runs updateApi23Fields and unchecks these boxes again, so a saved
        // encryptedData overrides them. Below API 23 that call returns early and both stay
        // checked.
        hasCertPasswordCheck.isChecked = settings.keyPassphrase != null
        certPasswordField.text = settings.keyPassphrase
        saveCredentialsCheck.isChecked = settings.username != null || settings.password != null
        savedUsernameField.text = settings.username
        savedPasswordField.text = settings.password
        // Only a positive slot number checks the box; otherwise the field is preset to "1" for
        // when the box is checked later.
        hasSlotCheck.isChecked = (settings.slotNumber ?: 0) > 0
        slotField.text = if (hasSlotCheck.isChecked) {
            settings.slotNumber.toString()
        } else {
            "1"
        }

        if (FingerprintHelper.isAvailable(context)) {
            if (FingerprintHelper.hasEnrolledFingerprints(context)) {
                // The same keyPassphrase, username and password feed both the plain fields above
                // and these fingerprint fields, chosen by which boxes end up checked.
                useEncryptedCheck.isChecked = settings.encryptedData != null
                if (type and 7 == 7) {
                    passwordField.text = settings.keyPassphrase
                }
                if (type and 0x10 == 0x10) {
                    staticKeyPassField.text = settings.keyPassphrase
                }
                fingerprintUsernameField.text = settings.username
                fingerprintPasswordField.text = settings.password
            } else {
                useEncryptedCheck.isChecked = false
            }
        } else {
            useEncryptedCheck.isChecked = false
            useEncryptedCheck.visibility = View.GONE
        }

        trustAllCheck.isChecked = settings.trustAll == true
        // If both keys are set, the tls-auth key is read later and wins for `tlsKeyField`.
        // The tls-crypt box is then unchecked by the tls-auth listener.
        if (settings.tlsCryptKey != null) {
            tlsCryptCheck.isChecked = true
            tlsKeyField.text = settings.tlsCryptKey
        }

        if (settings.tlsAuthKey != null) {
            tlsAuthCheck.isChecked = true
            tlsKeyField.text = settings.tlsAuthKey
            if (settings.keyDirection != null) {
                // Reverses the n - 1 mapping of commitSelection; keyDirection 0 selects position
                // 1.
                tlsAuthDirectionSpinner.setSelection(settings.keyDirection!! + 1)
            }
        }
        if (type and 0x10 == 0x10) {
            keyText.text = settings.staticKey
            // The static key spinner reads the same keyDirection value as the tls-auth spinner.
            if (settings.keyDirection != null) {
                staticKeyDirectionSpinner.setSelection(settings.keyDirection!! + 1)
            }
            hasKeyPasswordCheck.isChecked = settings.keyPassword != null
            keyPasswordField.text = settings.keyPassword
        }

        // Same refresh order as a spinner change, so the derived visibility matches the loaded
        // values.
        updateEncryptedVisibility()
        updateKeyButton()
        refreshTrustCheck()
        updateApi23Fields()
    }

    // Decides whether trustAllCheck is forced off. With the encrypted and sign groups both
    // visible, forcing needs a certificate password and saved credentials with a non-empty
    // password. With only the encrypted group visible, forcing needs the certificate password.
    // Otherwise it needs the saved credentials with a password. Example: only encryptedGroup
    // visible with the password box checked disables and clears the trust box.
    private fun refreshTrustCheck() {
        val automatic =
                if (encryptedGroup.visibility == View.VISIBLE && signGroup.visibility == View.VISIBLE) {
                    hasCertPasswordCheck.isChecked && saveCredentialsCheck.isChecked && savedPasswordField.text.isNotEmpty()
                } else if (encryptedGroup.visibility == View.VISIBLE) {
                    signGroup.visibility != View.VISIBLE && hasCertPasswordCheck.isChecked
                } else {
                    saveCredentialsCheck.isChecked && savedPasswordField.text.isNotEmpty()
                }
        // The trust box shows only when the encrypted or sign group is visible. Clearing it while
        // disabled triggers its listener, which acts only on a true value.
        if (encryptedGroup.visibility == View.VISIBLE || signGroup.visibility == View.VISIBLE) {
            trustAllCheck.visibility = View.VISIBLE
            if (automatic) {
                trustAllCheck.isEnabled = false
                trustAllCheck.isChecked = false
            } else {
                trustAllCheck.isEnabled = true
            }
        } else {
            trustAllCheck.visibility = View.GONE
        }
    }

    private fun updateEncryptedVisibility() {
        // The encrypted group appears only for an inline key whose PEM contains "ENCRYPTED". In
        // every other case the password box is also unchecked, so a hidden password is not
        // committed or validated.
        if (keyPem.isNotEmpty() && inlineGroup.visibility == View.VISIBLE) {
            if (keyPem.contains("ENCRYPTED")) {
                encryptedGroup.visibility = View.VISIBLE
            } else {
                encryptedGroup.visibility = View.GONE
                hasCertPasswordCheck.isChecked = false
            }
        } else {
            encryptedGroup.visibility = View.GONE
            hasCertPasswordCheck.isChecked = false
        }
    }

    private fun updateKeyButton() {
        // The header of the key text picks the flow. An encrypted key gets the change-password
        // dialog and shows keyPasswordGroup; a plain key gets the set-password dialog and clears
        // the key password box.
        if (keyText.text.isNotEmpty() && keyGroup.visibility == View.VISIBLE) {
            pickButton.visibility = View.VISIBLE
            if (keyText.text.toString().startsWith("------BEGIN ENCRYPTED STATIC KEY------")) {
                pickButton.setText(R.string.import_static)
                pickButton.setOnClickListener(importStaticKeyClick)
                keyPasswordGroup.visibility = View.VISIBLE
            } else {
                pickButton.setText(R.string.import_pkcs)
                pickButton.setOnClickListener(importCpdClick)
                keyPasswordGroup.visibility = View.GONE
                hasKeyPasswordCheck.isChecked = false
            }
        } else {
            pickButton.visibility = View.GONE
            keyPasswordGroup.visibility = View.GONE
            hasKeyPasswordCheck.isChecked = false
        }
    }

    private fun updateApi23Fields() {
        // Below API 23 the fingerprint fields keep whatever visibility they had.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        // With encryption checked, each fingerprint field mirrors the group it replaces, and the
        // plain password boxes are unchecked. Their listeners then hide the plain fields and
        // recheck the trust box.
        if (useEncryptedCheck.isChecked) {
            passwordField.visibility = if (encryptedGroup.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            staticKeyPassField.visibility = if (keyPasswordGroup.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            if (signGroup.visibility == View.VISIBLE) {
                fingerprintPasswordField.visibility = View.VISIBLE
                fingerprintUsernameField.visibility = View.VISIBLE
            } else {
                fingerprintPasswordField.visibility = View.GONE
                fingerprintUsernameField.visibility = View.GONE
            }
            hasCertPasswordCheck.isChecked = false
            hasKeyPasswordCheck.isChecked = false
            saveCredentialsCheck.isChecked = false
        } else {
            passwordField.visibility = View.GONE
            staticKeyPassField.visibility = View.GONE
            fingerprintPasswordField.visibility = View.GONE
            fingerprintUsernameField.visibility = View.GONE
        }
    }

    // A null or empty list gives "". Otherwise the common names are joined one per line, and trim
    // drops the final newline.
    private fun joinCertNames(list: List<Certificate>?): String {
        list ?: return ""
        val sb = StringBuilder()
        list.forEach {
            sb.append(it.commonName)
            sb.append("\n")
        }
        return sb.toString().trim()
    }

    // The type is a bit mask: 3 and 7 select the certificate sections, 8 the sign section, 0x10 the key section.
    private fun updateGroupVisibility(type: Int) {
        // Writing settings.type here means every spinner change updates the config before
        // commitSelection runs. Example: type 3 hides certGroup but shows fileGroup and mainGroup.
        settings.type = type
        if (type and 3 == 3) {
            if (type and 7 == 7) {
                certGroup.visibility = View.VISIBLE
                // The radio state only matters when bit 4 is set; without it the inline, encrypted
                // and alternate groups stay hidden.
                if (typeRadioGroup.checkedRadioButtonId == R.id.inline_cert) {
                    fileGroup.visibility = View.VISIBLE
                    inlineGroup.visibility = View.VISIBLE
                    encryptedGroup.visibility = View.VISIBLE
                    altGroup.visibility = View.GONE
                } else {
                    fileGroup.visibility = View.GONE
                    inlineGroup.visibility = View.GONE
                    encryptedGroup.visibility = View.GONE
                    altGroup.visibility = View.VISIBLE
                }
            } else {
                certGroup.visibility = View.GONE
                fileGroup.visibility = View.VISIBLE
                inlineGroup.visibility = View.GONE
                encryptedGroup.visibility = View.GONE
                altGroup.visibility = View.GONE
            }
            mainGroup.visibility = View.VISIBLE
        } else {
            certGroup.visibility = View.GONE
            fileGroup.visibility = View.GONE
            inlineGroup.visibility = View.GONE
            encryptedGroup.visibility = View.GONE
            mainGroup.visibility = View.GONE
            altGroup.visibility = View.GONE
        }

        if (type and 8 == 8) {
            signGroup.visibility = View.VISIBLE
        } else {
            signGroup.visibility = View.GONE
        }

        if (type and 0x10 == 0x10) {
            keyGroup.visibility = View.VISIBLE
        } else {
            keyGroup.visibility = View.GONE
        }
    }

    private val fileChooserClick = View.OnClickListener { v ->
        startFilePicker(v.id)
    }

    private fun startFilePicker(requestCode: Int) {
        // The view id is remembered here because the activity request code passed below is always
        // 1.
        pendingRequestCode = requestCode
        // Opens at the last stored certificate path, with "" as the fallback.
        val intent = AppUtils.buildFilePickerIntent(context!!, getString(R.string.pick_certificate), AppUtils.getLastCertPath(context!!, ""), null, true, false)
        startActivityForResult(intent, 1)
    }

    private val editCertClick = View.OnClickListener { v ->
        val intent = Intent(context, EditCertificatesActivity::class.java)
        // Inline certificate and key values are sent only in inline mode; both chains are always
        // sent. The clicked view picks which chain the editor opens on, and certNameField adds no
        // such extra.
        if (inlineGroup.visibility == View.VISIBLE) {
            intent.putExtra("P01", certNameField.text.toString())
            intent.putExtra("P02", certData)
            intent.putExtra("P07", true)
            intent.putExtra("P03", keyPem)
            intent.putExtra("P08", true)
        }
        intent.putExtra("P04", certChain)
        intent.putExtra("P09", true)
        intent.putExtra("P05", trustedChain)
        intent.putExtra("P10", true)
        when (v.id) {
            R.id.connection_chain -> intent.putExtra("P06", "T03")
            R.id.trusted_chain -> intent.putExtra("P06", "T04")
        }
        // The editor answers under request code 2, handled in onActivityResult.
        startActivityForResult(intent, 2)
    }

    // Shown for a plain static key. A non-empty new password encrypts the key and is copied to
    // keyPasswordField, while an empty one leaves it plain. updateKeyButton then re-reads the key
    // header to choose the next flow.
    private val importCpdClick = View.OnClickListener {
        ChangePasswordDialog.newDialog(object : ResultCallback<ChangePasswordDialog> {
            override fun onResult(dialog: ChangePasswordDialog) {
                if (dialog.isPositiveClicked()) {
                    if (dialog.newPassword.isNotEmpty()) {
                        keyText.text = CertUtils.encryptStaticKey(keyText.text.toString(), dialog.newPassword)
                        keyPasswordField.text = dialog.newPassword
                    }
                    updateKeyButton()
                    updateApi23Fields()
                }
            }
        }).show(fragmentManager, "CPD")
    }

    private val importStaticKeyClick = View.OnClickListener {
        ChangePasswordDialog.newChangeDialog(object : ResultCallback<ChangePasswordDialog> {
            override fun onResult(dialog: ChangePasswordDialog) {
                if (dialog.isPositiveClicked()) {
                    // A wrong old password leaves the key unchanged and shows an error. An empty
                    // new password keeps the decrypted key and writes "" into keyPasswordField.
                    var key = CertUtils.decryptStaticKey(keyText.text.toString(), dialog.oldPassword)
                    if (key != null) {
                        if (dialog.newPassword.isNotEmpty()) {
                            key = CertUtils.encryptStaticKey(key, dialog.newPassword)
                        }
                        // A null from encryptStaticKey leaves both the key text and the password
                        // unchanged.
                        if (key != null) {
                            keyText.text = key
                            keyPasswordField.text = dialog.newPassword
                        }
                    } else {
                        DialogUtils.showMessage(this@CertificateSettingsFragment, R.string.error, R.string.invalid_password)
                    }
                    updateKeyButton()
                    updateApi23Fields()
                }
            }
        }).show(fragmentManager, "CPD")
    }

    init {
        retainInstance()
    }

    companion object
}
