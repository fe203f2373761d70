// The views of R.layout.layout_edit_certificate_settings as CertificateSettingsFragment reads them
// (root.<id>), in the place of the Kotlin Android Extensions plugin, which no longer exists.
package kotlinx.android.synthetic.main.layout_edit_certificate_settings.view

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import it.valrevan.openvpn.R

val View.certificate_type: RadioGroup get() = findViewById(R.id.certificate_type)
val View.certificate_field: TextView get() = findViewById(R.id.certificate_field)
val View.connection_chain: TextView get() = findViewById(R.id.connection_chain)
val View.trusted_chain: TextView get() = findViewById(R.id.trusted_chain)
val View.key_chooser: TextView get() = findViewById(R.id.key_chooser)
val View.certificate_file_encrypted_type: Spinner get() = findViewById(R.id.certificate_file_encrypted_type)
val View.has_certificate_password: CheckBox get() = findViewById(R.id.has_certificate_password)
val View.certificate_password_field: TextView get() = findViewById(R.id.certificate_password_field)
val View.has_key_alias: CheckBox get() = findViewById(R.id.has_key_alias)
val View.key_alias_field: TextView get() = findViewById(R.id.key_alias_field)
val View.key_alias_password_field: TextView get() = findViewById(R.id.key_alias_password_field)
val View.has_pkcs11: CheckBox get() = findViewById(R.id.has_pkcs11)
val View.pkcs11_slot: TextView get() = findViewById(R.id.pkcs11_slot)
val View.android_encrypted: CheckBox get() = findViewById(R.id.android_encrypted)
val View.certificate_password: TextView get() = findViewById(R.id.certificate_password)
val View.static_key_password: TextView get() = findViewById(R.id.static_key_password)
val View.certificate_pem_field: TextView get() = findViewById(R.id.certificate_pem_field)
val View.key_pem_field: TextView get() = findViewById(R.id.key_pem_field)
val View.trust_all: CheckBox get() = findViewById(R.id.trust_all)
val View.keystore: CheckBox get() = findViewById(R.id.keystore)
val View.use_certificate: CheckBox get() = findViewById(R.id.use_certificate)
val View.cert_path: TextView get() = findViewById(R.id.cert_path)
val View.provider: Spinner get() = findViewById(R.id.provider)
val View.import_certificate: Button get() = findViewById(R.id.import_certificate)
val View.has_key_password: CheckBox get() = findViewById(R.id.has_key_password)
val View.key_password: TextView get() = findViewById(R.id.key_password)
val View.key_field: TextView get() = findViewById(R.id.key_field)
val View.key_algorithm: Spinner get() = findViewById(R.id.key_algorithm)
val View.certificate_group: View get() = findViewById(R.id.certificate_group)
val View.certificate_file_group: View get() = findViewById(R.id.certificate_file_group)
val View.inline_certificate_group: View get() = findViewById(R.id.inline_certificate_group)
val View.alt_key_group: View get() = findViewById(R.id.alt_key_group)
val View.key_config_group: View get() = findViewById(R.id.key_config_group)
val View.encrypted_group: View get() = findViewById(R.id.encrypted_group)
val View.sign_group: View get() = findViewById(R.id.sign_group)
val View.main_group: View get() = findViewById(R.id.main_group)
val View.password_group: View get() = findViewById(R.id.password_group)
val View.key_alias_group: View get() = findViewById(R.id.key_alias_group)
val View.key_password_group: View get() = findViewById(R.id.key_password_group)
val View.import_field: View get() = findViewById(R.id.import_field)
val View.encrypted_checkBox: View get() = findViewById(R.id.encrypted_checkBox)
