/*
 * Edits a ConnectionProfile in a dialog and writes the changes back into that same object when the
 * user saves. onCreateView binds every widget and installs checkbox and radio listeners that show
 * or hide the matching inputs. On first creation it fills the widgets from the profile. The knock
 * list (knockSpec) and the header list (httpHeaders) are edited in separate activities: clicking
 * their summary views starts those activities, and onActivityResult stores the returned value and
 * redraws the summary. Saving runs validateInput, resets the profile's optional fields to null,
 * writes back only the enabled options and the selected mode, then calls notifyCallback and
 * dismisses. The profile must be assigned before the view is created, because the lateinit
 * property is read during the first fill.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import it.valrevan.edit.EditHttpHeaderListActivity
import it.valrevan.edit.EditPortKnockingListActivity
import java.io.Serializable

/**
 * The fragment holds both the widgets and the working state (profile, knockSpec, httpHeaders), so
 * the listeners, validation and the save handler all read the same fields without passing values
 * around.
 */
class ServerEditDialog : BaseDialogFragment<ServerEditDialog>() {

    /**
     * The save handler changes this object directly rather than a copy, so the caller sees the
     * edits through its own reference once notifyCallback runs.
     */
    lateinit var profile: ConnectionProfile

    /**
     * An encoded list passed to and from EditPortKnockingListActivity. It is decoded only for
     * display, and it is copied to profile.httpProxyHost on save only while knockSequenceCheck is
     * ticked.
     */
    lateinit var knockSpec: String

    /**
     * A working copy made with ArrayList(profile.headers), so adding or removing headers does not
     * touch the profile until save. It is replaced as a whole when the header editor returns.
     */
    lateinit var httpHeaders: ArrayList<HttpHeader>

    lateinit var verifyCertCheck: CheckBox

    lateinit var username: TextView

    lateinit var host: TextView

    lateinit var port: TextView

    lateinit var knock1Check: CheckBox

    lateinit var knock1Port: TextView

    lateinit var knock2Check: CheckBox

    lateinit var knock2Port: TextView

    lateinit var knock3Check: CheckBox

    lateinit var knock3Port: TextView

    lateinit var knock4Check: CheckBox

    lateinit var knock4Port: TextView

    lateinit var knock5Check: CheckBox

    lateinit var knock5Port: TextView

    lateinit var knock6Check: CheckBox

    lateinit var knock6Port: TextView

    lateinit var prefixCheck: CheckBox

    lateinit var prefix: TextView

    lateinit var knockSequenceCheck: CheckBox

    /**
     * Read-only summary of knockSpec with one port per line. Clicking it opens the editor, and
     * validateInput treats empty text here as a missing sequence.
     */
    private lateinit var knockSequenceView: TextView

    lateinit var authModeGroup: RadioGroup

    lateinit var proxyHost: TextView

    lateinit var proxyPort: TextView

    lateinit var proxyTlsCheck: CheckBox

    lateinit var proxyAuthCheck: CheckBox

    lateinit var proxyUser: TextView

    lateinit var proxyPass: TextView

    lateinit var proxyPathCheck: CheckBox

    lateinit var proxyPath: TextView

    lateinit var headersCheck: CheckBox

    /**
     * Summary of httpHeaders. Validation checks the list itself rather than this text.
     */
    private lateinit var httpHeadersView: TextView

    lateinit var tunnelHost: TextView

    lateinit var tunnelPort: TextView

    lateinit var tunnelTlsCheck: CheckBox

    lateinit var tunnelAuthCheck: CheckBox

    lateinit var tunnelUser: TextView

    lateinit var tunnelPass: TextView

    /**
     * basicSection and keySection follow the selected mode; certSection follows proxyAuthCheck and
     * headersSection follows tunnelAuthCheck.
     */
    private lateinit var basicSection: View

    private lateinit var certSection: View

    private lateinit var keySection: View

    private lateinit var headersSection: View

    /**
     * Runs every check instead of stopping at the first failure, so all bad fields get an error
     * mark. The focused flag gives focus only to the first failing field, in top-to-bottom order.
     * Proxy fields are checked only in HTTP proxy mode, tunnel fields only in SOCKS tunnel mode,
     * and neither in no-proxy mode.
     */
    fun validateInput(): Boolean {
        var focused = false
        var valid = true

        // Trimmed, so input made only of spaces counts as empty.
        if (host.text.toString().trim().isEmpty()) {
            host.error = requireContext().getString(R.string.error_field_required)
            AppUtils.requestFocusOnParent(host)
            focused = true
            valid = false
        }
        // Passing true means nothing is written to the profile. This second check catches
        // non-empty input that still fails to parse, such as a host with two colons or a port part
        // that is not a positive number; both checks set the same message.
        if (!applyHostInput(host.text.toString(), true)) {
            host.error = requireContext().getString(R.string.error_field_required)
            if (!focused) {
                AppUtils.requestFocusOnParent(host)
                focused = true
            }
            valid = false
        }
        try {
            // A non-numeric or empty port makes toInt throw, and the catch gives it the same range
            // error as an out-of-range value. Untrimmed, as save parses it.
            val portValue = port.text.toString().toInt()
            // For example, "0" and "65536" are rejected and "443" is accepted.
            if (portValue <= 0 || portValue > 65535) {
                port.error = requireContext().getString(R.string.error_range, 1, 65535)
                if (!focused) {
                    AppUtils.requestFocusOnParent(port)
                    focused = true
                }
                valid = false
            }
        } catch (ignore: Exception) {
            port.error = requireContext().getString(R.string.error_range, 1, 65535)
            if (!focused) {
                AppUtils.requestFocusOnParent(port)
                focused = true
            }
            valid = false
        }
        if (knock1Check.isChecked) {
            try {
                val value = knock1Port.text.toString().toInt()
                // Only the first knock field is range-checked, against 1024..65535. Fields 2 to 6
                // need only hold a number, as save parses them.
                if (value < 1024 || value > 65535) {
                    knock1Port.error = requireContext().getString(R.string.error_range, 1024, 65535)
                    if (!focused) {
                        AppUtils.requestFocusOnParent(knock1Port)
                        focused = true
                    }
                    valid = false
                }
            } catch (ignore: Exception) {
                knock1Port.error = requireContext().getString(R.string.error_range, 1024, 65535)
                if (!focused) {
                    AppUtils.requestFocusOnParent(knock1Port)
                    focused = true
                }
                valid = false
            }
        }
        if (knock2Check.isChecked) {
            if (knock2Port.text.toString().toIntOrNull() == null) {
                knock2Port.error = requireContext().getString(R.string.error_field_required)
                if (!focused) {
                    AppUtils.requestFocusOnParent(knock2Port)
                    focused = true
                }
                valid = false
            }
        }
        if (knock3Check.isChecked) {
            if (knock3Port.text.toString().toIntOrNull() == null) {
                knock3Port.error = requireContext().getString(R.string.error_field_required)
                if (!focused) {
                    AppUtils.requestFocusOnParent(knock3Port)
                    focused = true
                }
                valid = false
            }
        }
        if (knock4Check.isChecked) {
            if (knock4Port.text.toString().toIntOrNull() == null) {
                knock4Port.error = requireContext().getString(R.string.error_field_required)
                if (!focused) {
                    AppUtils.requestFocusOnParent(knock4Port)
                    focused = true
                }
                valid = false
            }
        }
        if (knock5Check.isChecked) {
            if (knock5Port.text.toString().toIntOrNull() == null) {
                knock5Port.error = requireContext().getString(R.string.error_field_required)
                if (!focused) {
                    AppUtils.requestFocusOnParent(knock5Port)
                    focused = true
                }
                valid = false
            }
        }
        if (knock6Check.isChecked) {
            if (knock6Port.text.toString().toIntOrNull() == null) {
                knock6Port.error = requireContext().getString(R.string.error_field_required)
                if (!focused) {
                    AppUtils.requestFocusOnParent(knock6Port)
                    focused = true
                }
                valid = false
            }
        }
        if (prefixCheck.isChecked) {
            // Spaces alone fail this check, but save stores the untrimmed text.
            if (prefix.text.toString().trim().isEmpty()) {
                prefix.error = requireContext().getString(R.string.error_field_required)
                if (!focused) {
                    AppUtils.requestFocusOnParent(prefix)
                    focused = true
                }
                valid = false
            }
        }
        if (knockSequenceCheck.isChecked) {
            // Checks the rendered text, which is empty when decoding knockSpec yields no ports.
            if (knockSequenceView.text.toString().isEmpty()) {
                knockSequenceView.error = requireContext().getString(R.string.error_field_required)
                if (!focused) {
                    AppUtils.requestFocusOnParent(knockSequenceView)
                    focused = true
                }
                valid = false
            }
        }
        if (authModeGroup.checkedRadioButtonId == R.id.http_proxy_mode) {
            if (proxyHost.text.toString().trim().isEmpty()) {
                proxyHost.error = requireContext().getString(R.string.error_field_required)
                if (!focused) {
                    AppUtils.requestFocusOnParent(proxyHost)
                    focused = true
                }
                valid = false
            }
            // The ?: 0 turns empty or non-numeric text into 0, which lies outside 1..65535, so one
            // test covers missing, malformed and out-of-range ports. For example, "" becomes null,
            // then 0, and gets the range error.
            if ((proxyPort.text.toString().toIntOrNull() ?: 0) !in 1..65535) {
                proxyPort.error = requireContext().getString(R.string.error_range, 1, 65535)
                if (!focused) {
                    AppUtils.requestFocusOnParent(proxyPort)
                    focused = true
                }
                valid = false
            }
            // Only the user name is required; an empty password is accepted.
            if (proxyAuthCheck.isChecked) {
                if (proxyUser.text.toString().trim().isEmpty()) {
                    proxyUser.error = requireContext().getString(R.string.error_field_required)
                    if (!focused) {
                        AppUtils.requestFocusOnParent(proxyUser)
                        focused = true
                    }
                    valid = false
                }
            }
            if (proxyPathCheck.isChecked) {
                if (proxyPath.text.toString().trim().isEmpty()) {
                    proxyPath.error = requireContext().getString(R.string.error_field_required)
                    if (!focused) {
                        AppUtils.requestFocusOnParent(proxyPath)
                        focused = true
                    }
                    valid = false
                }
            }
            if (headersCheck.isChecked) {
                // The summary view only mirrors the list, so the list is the source of truth for
                // this check.
                if (httpHeaders.isEmpty()) {
                    httpHeadersView.error = requireContext().getString(R.string.error_field_required)
                    if (!focused) {
                        AppUtils.requestFocusOnParent(httpHeadersView)
                        focused = true
                    }
                    valid = false
                }
            }
        } else if (authModeGroup.checkedRadioButtonId == R.id.socks_tunnel_mode) {
            if (tunnelHost.text.toString().trim().isEmpty()) {
                tunnelHost.error = requireContext().getString(R.string.error_field_required)
                if (!focused) {
                    AppUtils.requestFocusOnParent(tunnelHost)
                    focused = true
                }
                valid = false
            }
            // Same single range test as the proxy port: unparsable input becomes 0 and fails.
            if ((tunnelPort.text.toString().toIntOrNull() ?: 0) !in 1..65535) {
                tunnelPort.error = requireContext().getString(R.string.error_range, 1, 65535)
                if (!focused) {
                    AppUtils.requestFocusOnParent(tunnelPort)
                    focused = true
                }
                valid = false
            }
            if (tunnelAuthCheck.isChecked) {
                if (tunnelUser.text.toString().trim().isEmpty()) {
                    tunnelUser.error = requireContext().getString(R.string.error_field_required)
                    if (!focused) {
                        AppUtils.requestFocusOnParent(tunnelUser)
                        focused = true
                    }
                    valid = false
                }
            }
        }
        return valid
    }

    /**
     * Joins the decoded ports with newlines and leaves no trailing separator. For example, ports
     * 7000, 8000 and 9000 render as three lines. It also clears any earlier error, since the new
     * content may now pass validation.
     */
    private fun refreshKnockSequenceView() {
        val builder = StringBuilder()
        val ports = EditPortKnockingListActivity.decode(knockSpec)
        if (ports.isNotEmpty()) {
            builder.append(ports[0].toString())
            for (index in 1 until ports.size) {
                builder.append("\n")
                builder.append(ports[index].toString())
            }
        }
        knockSequenceView.text = builder.toString()
        knockSequenceView.error = null
    }

    /**
     * Same layout as the knock summary, using each HttpHeader's toString; an empty list gives
     * empty text.
     */
    private fun refreshHttpHeadersView() {
        val builder = StringBuilder()
        if (httpHeaders.isNotEmpty()) {
            builder.append(httpHeaders[0].toString())
            for (index in 1 until httpHeaders.size) {
                builder.append("\n")
                builder.append(httpHeaders[index].toString())
            }
        }
        httpHeadersView.text = builder.toString()
        httpHeadersView.error = null
    }

    /**
     * Listeners are installed before the first fill sets the checkboxes and the radio group.
     * Checking a box during the fill therefore fires its listener and reveals the matching field.
     * When savedInstanceState is not null, the widgets are not refilled from the profile.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        title = getString(R.string.edit_vpn_server)
        val view = inflater.inflate(R.layout.dialog_edit_server, container)
        // knockSpec and httpHeaders are seeded from the profile only on first creation; the
        // retained instance keeps them (and the profile) across recreation.
        if (savedInstanceState == null) {
            // A null httpProxyHost becomes "" because knockSpec is a non-null String.
            knockSpec = profile.httpProxyHost ?: ""
            httpHeaders = ArrayList(profile.headers)
        }
        verifyCertCheck = view.findViewById(R.id.verify_certificate)
        username = view.findViewById(R.id.username)
        host = view.findViewById(R.id.hostname)
        port = view.findViewById(R.id.port)
        knock1Check = view.findViewById(R.id.enable_knock_1)
        knock1Port = view.findViewById(R.id.port_value_1)
        knock2Check = view.findViewById(R.id.enable_knock_2)
        knock2Port = view.findViewById(R.id.port_value_2)
        knock3Check = view.findViewById(R.id.enable_knock_3)
        knock3Port = view.findViewById(R.id.port_value_3)
        knock4Check = view.findViewById(R.id.enable_knock_4)
        knock4Port = view.findViewById(R.id.port_value_4)
        knock5Check = view.findViewById(R.id.enable_knock_5)
        knock5Port = view.findViewById(R.id.port_value_5)
        knock6Check = view.findViewById(R.id.enable_knock_6)
        knock6Port = view.findViewById(R.id.port_value_6)
        prefixCheck = view.findViewById(R.id.enable_prefix)
        prefix = view.findViewById(R.id.prefix_value)
        knockSequenceCheck = view.findViewById(R.id.enable_knock_sequence)
        knockSequenceView = view.findViewById(R.id.knock_sequence_value)
        authModeGroup = view.findViewById(R.id.mode_auth_option)
        proxyHost = view.findViewById(R.id.http_proxy_host)
        proxyPort = view.findViewById(R.id.http_proxy_port)
        proxyTlsCheck = view.findViewById(R.id.http_proxy_secure)
        proxyAuthCheck = view.findViewById(R.id.use_http_proxy_auth)
        proxyUser = view.findViewById(R.id.http_proxy_username)
        proxyPass = view.findViewById(R.id.http_proxy_password)
        proxyPathCheck = view.findViewById(R.id.use_http_proxy_url)
        proxyPath = view.findViewById(R.id.http_proxy_url)
        headersCheck = view.findViewById(R.id.use_http_proxy_header)
        httpHeadersView = view.findViewById(R.id.http_proxy_headers)
        tunnelHost = view.findViewById(R.id.socks_tunnel_host)
        tunnelPort = view.findViewById(R.id.socks_tunnel_timeout)
        tunnelTlsCheck = view.findViewById(R.id.socks_tunnel_secure)
        tunnelAuthCheck = view.findViewById(R.id.use_socks_tunnel_auth)
        tunnelUser = view.findViewById(R.id.socks_tunnel_username)
        tunnelPass = view.findViewById(R.id.socks_tunnel_password)
        basicSection = view.findViewById(R.id.http_proxy_section)
        certSection = view.findViewById(R.id.optional_http_auth_section)
        keySection = view.findViewById(R.id.optional_socks_tunnel_section)
        headersSection = view.findViewById(R.id.additional_keys_section)

        // Each option checkbox switches its input between VISIBLE and GONE, and GONE also frees
        // the layout space. When the input appears, focus moves to it so the user can type at
        // once. The same pattern repeats for every knock, prefix and sequence checkbox below.
        knock1Check.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                knock1Port.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(knock1Port)
            } else {
                knock1Port.visibility = View.GONE
            }
        }
        knock2Check.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                knock2Port.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(knock2Port)
            } else {
                knock2Port.visibility = View.GONE
            }
        }
        knock3Check.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                knock3Port.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(knock3Port)
            } else {
                knock3Port.visibility = View.GONE
            }
        }
        knock4Check.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                knock4Port.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(knock4Port)
            } else {
                knock4Port.visibility = View.GONE
            }
        }
        knock5Check.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                knock5Port.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(knock5Port)
            } else {
                knock5Port.visibility = View.GONE
            }
        }
        knock6Check.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                knock6Port.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(knock6Port)
            } else {
                knock6Port.visibility = View.GONE
            }
        }
        prefixCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                prefix.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(prefix)
            } else {
                prefix.visibility = View.GONE
            }
        }
        knockSequenceCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                knockSequenceView.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(knockSequenceView)
            } else {
                knockSequenceView.visibility = View.GONE
            }
        }
        // Request code 1 is matched in onActivityResult. "P02" carries the first non-null of the
        // stored SOCKS server, HTTP proxy server or server address, read from the profile as last
        // saved and not from the unsaved widgets.
        knockSequenceView.setOnClickListener {
            val intent = Intent(requireActivity(), EditPortKnockingListActivity::class.java)
            intent.putExtra("P01", knockSpec)
            intent.putExtra("P02", profile.socksProxyServer ?: profile.httpProxyServer ?: profile.serverAddress)
            startActivityForResult(intent, 1)
        }
        // No-proxy mode hides both mode sections, and each of the other two modes shows only its
        // own section.
        authModeGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.http_proxy_mode) {
                basicSection.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(basicSection)
                keySection.visibility = View.GONE
            } else if (checkedId == R.id.no_proxy_mode) {
                basicSection.visibility = View.GONE
                keySection.visibility = View.GONE
            } else if (checkedId == R.id.socks_tunnel_mode) {
                basicSection.visibility = View.GONE
                keySection.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(keySection)
            }
        }
        // Hiding a section does not clear its inputs; save simply ignores them while the checkbox
        // is off.
        proxyAuthCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                certSection.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(certSection)
            } else {
                certSection.visibility = View.GONE
            }
        }
        proxyPathCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                proxyPath.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(proxyPath)
            } else {
                proxyPath.visibility = View.GONE
            }
        }
        headersCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                httpHeadersView.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(httpHeadersView)
            } else {
                httpHeadersView.visibility = View.GONE
            }
        }
        // Request code 2 is matched in onActivityResult. The cast compiles because ArrayList
        // implements Serializable.
        httpHeadersView.setOnClickListener {
            val intent = Intent(requireActivity(), EditHttpHeaderListActivity::class.java)
            intent.putExtra("P01", httpHeaders as Serializable)
            startActivityForResult(intent, 2)
        }
        tunnelAuthCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                headersSection.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(headersSection)
            } else {
                headersSection.visibility = View.GONE
            }
        }
        // If validation fails, the handler does nothing else and the dialog stays open with the
        // error marks. Otherwise every optional field is first reset to null and then set only
        // from enabled options. This way, an option the user switched off disappears from the
        // profile instead of keeping its old value.
        setPositiveButton(R.string.action_save, View.OnClickListener {
            if (validateInput()) {
                profile.reconnectDelay = null
                profile.localPort = null
                profile.compressionLevel = null
                profile.pingInterval = null
                profile.pingTimeout = null
                profile.mssFix = null
                profile.socksTunnelHost = null
                profile.httpProxyUser = null
                profile.httpProxyHost = null
                // Stored only as null or true, never false. On load, !(persistTun == true) maps
                // both null and false back to a ticked verifyCertCheck.
                profile.persistTun = if (verifyCertCheck.isChecked) null else true
                // Blank text is stored as null, not as an empty string.
                profile.caCertificate = if (!username.text.isBlank()) username.text.toString() else null
                // Parsed without trimming, exactly as validateInput parsed it, so it cannot throw
                // here. The next call may overwrite it: a host entered as "h:8443" sets
                // connectTimeout to 8443 whatever the port field says.
                profile.connectTimeout = port.text.toString().toInt()
                applyHostInput(host.text.toString(), false)
                if (knock1Check.isChecked) {
                    profile.reconnectDelay = knock1Port.text.toString().toInt()
                }
                if (knock2Check.isChecked) {
                    profile.localPort = knock2Port.text.toString().toInt()
                }
                if (knock3Check.isChecked) {
                    profile.compressionLevel = knock3Port.text.toString().toInt()
                }
                if (knock4Check.isChecked) {
                    profile.pingInterval = knock4Port.text.toString().toInt()
                }
                if (knock5Check.isChecked) {
                    profile.pingTimeout = knock5Port.text.toString().toInt()
                }
                if (knock6Check.isChecked) {
                    profile.mssFix = knock6Port.text.toString().toInt()
                }
                if (prefixCheck.isChecked) {
                    profile.socksTunnelHost = prefix.text.toString()
                }
                if (knockSequenceCheck.isChecked) {
                    // Without the checkbox, httpProxyHost stays null from the reset above, even
                    // though knockSpec keeps its value.
                    profile.httpProxyHost = knockSpec
                }
                // Both mode-specific groups are cleared, so after save only the selected mode's
                // values remain, or none in no-proxy mode.
                profile.httpProxyServer = null
                profile.httpProxyPort = null
                profile.httpProxyUsername = null
                profile.httpProxyPassword = null
                profile.socksProxyPort = null
                profile.socksProxyServer = null
                profile.socksProxyTimeout = null
                profile.socksProxyUser = null
                profile.socksProxyPassword = null
                // Clears the stored list before it may be replaced by the dialog's list.
                profile.headers.clear()
                if (authModeGroup.checkedRadioButtonId == R.id.http_proxy_mode) {
                    profile.httpProxyServer = proxyHost.text.toString()
                    profile.httpProxyPort = proxyPort.text.toString().toInt()
                    profile.httpProxyAuth = proxyTlsCheck.isChecked
                    if (proxyAuthCheck.isChecked) {
                        profile.httpProxyUsername = proxyUser.text.toString()
                        profile.httpProxyPassword = proxyPass.text.toString()
                    }
                    if (proxyPathCheck.isChecked) {
                        profile.socksProxyPort = proxyPath.text.toString()
                    }
                    if (headersCheck.isChecked) {
                        // Because profile.headers was just cleared, an unticked headersCheck
                        // leaves the profile with no headers.
                        profile.setHeaders(httpHeaders)
                    }
                } else if (authModeGroup.checkedRadioButtonId == R.id.socks_tunnel_mode) {
                    profile.socksProxyServer = tunnelHost.text.toString()
                    profile.socksProxyTimeout = tunnelPort.text.toString().toInt()
                    profile.useSocksAuth = tunnelTlsCheck.isChecked
                    if (tunnelAuthCheck.isChecked) {
                        profile.socksProxyUser = tunnelUser.text.toString()
                        profile.socksProxyPassword = tunnelPass.text.toString()
                    }
                }
                // The profile is fully written before the callback runs and before the dialog
                // closes.
                notifyCallback()
                dismiss()
            }
        })
        setNegativeButton(R.string.action_cancel)
        // The first fill runs only on first creation, so values typed before a configuration
        // change are not overwritten.
        if (savedInstanceState == null) {
            verifyCertCheck.isChecked = !(profile.persistTun == true)
            username.text = profile.caCertificate
            host.text = profile.serverAddress
            // An unset connectTimeout shows "443" as the starting value.
            port.text = if (profile.connectTimeout != null) profile.connectTimeout.toString() else "443"
            knock1Check.isChecked = profile.reconnectDelay != null
            if (knock1Check.isChecked) {
                knock1Port.text = profile.reconnectDelay.toString()
            }
            knock2Check.isChecked = profile.localPort != null
            // Knock fields 2, 3, 5 and 6 get starting text even when unticked, so ticking them
            // later starts from that value. Fields 1 and 4 start empty.
            knock2Port.text = if (knock2Check.isChecked) profile.localPort.toString() else "1500"
            knock3Check.isChecked = profile.compressionLevel != null
            knock3Port.text = if (knock3Check.isChecked) profile.compressionLevel.toString() else "1300"
            knock4Check.isChecked = profile.pingInterval != null
            if (knock4Check.isChecked) {
                knock4Port.text = profile.pingInterval.toString()
            }
            knock5Check.isChecked = profile.pingTimeout != null
            knock5Port.text = if (knock5Check.isChecked) profile.pingTimeout.toString() else "5"
            knock6Check.isChecked = profile.mssFix != null
            knock6Port.text = if (knock6Check.isChecked) profile.mssFix.toString() else "10"
            prefixCheck.isChecked = profile.socksTunnelHost != null
            if (prefixCheck.isChecked) {
                prefix.text = profile.socksTunnelHost
            }
            // Mirrors save, which sets httpProxyHost only while this box is ticked.
            knockSequenceCheck.isChecked = profile.httpProxyHost != null
            // HTTP proxy mode wins if httpProxyServer is set, then SOCKS tunnel mode, then no
            // proxy. Save clears both servers before setting at most one, so a profile saved here
            // has at most one of them.
            if (profile.httpProxyServer != null) {
                authModeGroup.check(R.id.http_proxy_mode)
                proxyHost.text = profile.httpProxyServer
                // A missing port shows "0", which fails the 1..65535 check until the user enters a
                // port.
                proxyPort.text = if (profile.httpProxyPort != null) profile.httpProxyPort.toString() else "0"
                proxyTlsCheck.isChecked = profile.httpProxyAuth == true
                proxyAuthCheck.isChecked = profile.httpProxyUsername != null
                proxyUser.text = profile.httpProxyUsername
                proxyPass.text = profile.httpProxyPassword
                proxyPathCheck.isChecked = profile.socksProxyPort != null
                proxyPath.text = profile.socksProxyPort
                // Uses the working copy seeded above, so a profile with stored headers opens with
                // the header option ticked.
                headersCheck.isChecked = httpHeaders.isNotEmpty()
            } else if (profile.socksProxyServer != null) {
                authModeGroup.check(R.id.socks_tunnel_mode)
                tunnelHost.text = profile.socksProxyServer
                tunnelPort.text = if (profile.socksProxyTimeout != null) profile.socksProxyTimeout.toString() else "0"
                tunnelTlsCheck.isChecked = profile.useSocksAuth == true
                tunnelAuthCheck.isChecked = profile.socksProxyUser != null
                tunnelUser.text = profile.socksProxyUser
                tunnelPass.text = profile.socksProxyPassword
            } else {
                authModeGroup.check(R.id.no_proxy_mode)
            }
            // Draws the summaries from the seeded knockSpec and httpHeaders, since the fill above
            // does not touch those two views.
            refreshKnockSequenceView()
            refreshHttpHeadersView()
            AppUtils.requestFocusOnParent(host)
        }
        return view
    }

    /**
     * Both editors reply with their result under the same "P01" key; the request code tells which
     * one answered.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled editor leaves knockSpec and httpHeaders unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // A missing intent or extra leaves an empty spec, which renders as an empty
                // summary.
                knockSpec = intent?.getStringExtra("P01") ?: ""
                refreshKnockSequenceView()
            } else if (requestCode == 2) {
                httpHeaders = (intent?.getSerializableExtra("P01") as? ArrayList<HttpHeader>)!!
                refreshHttpHeadersView()
            }
        }
    }

    /**
     * Asks for the soft keyboard to stay hidden when the dialog opens and for the window to resize
     * when the keyboard appears. If dialog or window is null, the safe calls skip this, and any
     * exception is swallowed so the dialog still opens.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        } catch (ignore: Exception) {
        }
    }

    // Accepts "host[:port][/path]" with an optional "sstp://" prefix; unless validateOnly,
    // stores the host (without trailing slash) and the port in the profile.
    fun applyHostInput(input: String, validateOnly: Boolean): Boolean {
        // Holds the port text found after a colon. It stays empty for bare IP literals or input
        // without a port, and then connectTimeout is left alone.
        var temp = ""
        var ipFull = input

        // Bare IPv4 and IPv6 literals skip parsing; an IPv6 literal contains colons and would
        // otherwise be split into too many parts.
        if (!AddressValidator.isIpv4(ipFull) && !AddressValidator.isIpv6(ipFull)) {
            ipFull = ipFull.removePrefix("sstp://")
            // dropLastWhile drops trailing empty pieces, so "h:" splits to just ["h"] and is
            // accepted with no port, while "" splits to an empty array.
            val ipMatch = ipFull.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Empty input or more than one colon is rejected.
            if (ipMatch.isEmpty() || ipMatch.size > 2) {
                return false
            }
            ipFull = ipMatch[0]
            if (ipMatch.size == 2) {
                try {
                    temp = ipMatch[1].takeWhile { it != '/' }
                    ipFull = ipFull + ipMatch[1].substring(temp.length)

                    // Non-numeric text makes toInt throw and is caught below. Zero or a negative
                    // value returns false directly.
                    if (temp.toInt() <= 0) {
                        return false
                    }
                } catch (ignore: Exception) {
                    return false
                }
            }
        }
        if (!validateOnly) {
            // Removes one trailing slash, so "h/" is stored as "h".
            if (ipFull.endsWith("/")) {
                ipFull = ipFull.substring(0, ipFull.length - 1)
            }
            profile.serverAddress = ipFull

            // The profile port changes only when the input carried one.
            if (temp.isNotEmpty()) {
                profile.connectTimeout = temp.toInt()
            }
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs in the constructor, so the retained-instance request is made before the fragment is
     * attached.
     */
    init {
        retainInstance()
    }

    companion object {
    }
}
