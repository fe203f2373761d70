/*
 * Edits the network, DNS, proxy, port, NTP and DHCP-option fields of one OpenVpnConfig as a page
 * of checkboxes with dependent panels and inputs. onCreateView binds every view and registers
 * listeners that show or hide a section's panel and disable boxes that conflict with it. Only then
 * does it call loadItems, so the values loadItems assigns run through those listeners.
 * commitSelection rewrites the config from the current view state, confirmDelete checks the
 * checked sections and returns pass or fail, and setActive decides whether that check also marks
 * fields with errors. While a tri-state box is indeterminate it shows values read from
 * GlobalOptionsActivity, and a null field in the config is what makes the box indeterminate.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView

import it.valrevan.common.indeterminatecheckbox.IndeterminateCheckBox
import it.valrevan.main.GlobalOptionsActivity

/**
 * The overridden setActive, isActive, commitSelection, confirmDelete and loadItems all read the
 * lateinit view fields, so none of them may run before onCreateView has assigned those fields.
 */
class NetworkStepPage : BaseFragment2(), SelectionHost {

    /**
     * The config edited in place. commitSelection writes to it directly, and loadItems and the
     * indeterminate listeners read from it. It is assigned only while it is not yet initialized,
     * so it keeps the same object afterwards.
     */
    private lateinit var settings: OpenVpnConfig
    private lateinit var staticIpBox: CheckBox
    private lateinit var vlanBox: CheckBox
    private lateinit var vlanPanelView: View
    private lateinit var vlanIdInput: TextView
    private lateinit var vlanTagBox: CheckBox
    private lateinit var vlanTagPanelView: View
    private lateinit var vlanTagInput: TextView
    private lateinit var mtuBox: CheckBox
    private lateinit var mtuPanelView: View
    private lateinit var mtuInput: TextView
    private lateinit var gatewayBox: CheckBox
    private lateinit var ipAddressBox: CheckBox
    private lateinit var ipAddressPanelView: View
    private lateinit var ipAddressInput: TextView
    private lateinit var netmaskInput: TextView
    private lateinit var ipv6Box: CheckBox
    private lateinit var ipv6AddrBox: CheckBox
    private lateinit var ipv6PrefixLenBox: CheckBox
    private lateinit var ipv6PrefixLenInput: TextView
    private lateinit var ipv6GatewayBox: CheckBox
    private lateinit var ipv6GatewayLenInput: TextView
    private lateinit var ipv6AddrCheck: CheckBox
    private lateinit var ipv6PanelView: View
    private lateinit var ipv6AddrInput: TextView
    private lateinit var ipv6PrefixInput: TextView
    private lateinit var ipv6GatewayInput: TextView
    /**
     * ipv6DnsBox, ipv4DhcpBox, ipv6DhcpBox, dnsManualBox, ntpBox, dhcpOptionsBox and ipv6AutoBox
     * have a third, indeterminate state. commitSelection leaves their fields null in that state,
     * and loadItems makes them indeterminate again when it reads null.
     */
    private lateinit var ipv6DnsBox: IndeterminateCheckBox
    private lateinit var ipv4DhcpBox: IndeterminateCheckBox
    private lateinit var ipv6DhcpBox: IndeterminateCheckBox
    private lateinit var dnsManualBox: IndeterminateCheckBox
    private lateinit var dnsPanelView: View
    private lateinit var dnsPrimaryInput: TextView
    private lateinit var dnsSecondaryInput: TextView
    private lateinit var hostnameBox: CheckBox
    private lateinit var hostnameInput: TextView
    private lateinit var proxyBox: CheckBox
    /**
     * proxyTypeAdapter backs proxyAuthSpinner, and proxyAuthAdapter backs proxyTypeSpinner; see
     * where both are created near the end of onCreateView.
     */
    private lateinit var proxyTypeAdapter: ArrayAdapter<String>
    private lateinit var proxyTypeSpinner: Spinner
    private lateinit var proxyAuthBox: CheckBox
    private lateinit var proxyAuthAdapter: ArrayAdapter<String>
    private lateinit var proxyAuthSpinner: Spinner
    private lateinit var portsBox: CheckBox
    private lateinit var portsPanelView: View
    private lateinit var portsHttpInput: TextView
    private lateinit var portsHttpsInput: TextView
    private lateinit var portsFtpBox: CheckBox
    private lateinit var portsFtpInput: TextView
    private lateinit var portsSshBox: CheckBox
    private lateinit var portsSshInput: TextView
    private lateinit var portsTelnetBox: CheckBox
    private lateinit var portsTelnetInput: TextView
    private lateinit var timeoutBox: CheckBox
    private lateinit var timeoutInput: TextView
    private lateinit var ntpBox: IndeterminateCheckBox
    private lateinit var ntpPanelView: View
    private lateinit var ntpServerInput: TextView
    private lateinit var ntpAltInput: TextView
    private lateinit var dhcpOptionsBox: IndeterminateCheckBox
    private lateinit var dhcpOptionsPanelView: View
    private lateinit var dhcpOptABox: CheckBox
    private lateinit var dhcpOptBBox: CheckBox
    private lateinit var dhcpOptCBox: CheckBox
    private lateinit var dhcpOptInput: TextView
    private lateinit var ipv6AutoBox: IndeterminateCheckBox
    /**
     * Its text is switched between R.string.vlan_dns and R.string.dns by the vlanBox listener.
     */
    private lateinit var dnsLabel: TextView

    /**
     * When true, confirmDelete sets error text on each failing input and moves focus to the first
     * of them. When false, it only computes the result. Port inputs are rewritten in either case.
     */
    private var validating: Boolean = false

    init {
        retainInstance()
    }

    /**
     * Only stores the flag read by confirmDelete and isActive; nothing is checked again here.
     */
    override fun setActive(active: Boolean) {
        validating = active
    }

    override fun isActive() = validating

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The view is inflated with attachToRoot false because onCreateView returns it unattached,
        // for the fragment machinery to add to container.
        val view: View = inflater.inflate(R.layout.settings4, container, false)

        // Every view field is assigned before any listener is registered, because the listeners
        // read other fields; vlanBox's listener, for example, touches ipv6Box and the three IPv6
        // sub-boxes.
        staticIpBox = view.findViewById(R.id.staticIpBox)
        vlanBox = view.findViewById(R.id.vlanBox)
        vlanPanelView = view.findViewById(R.id.vlanPanel)
        vlanIdInput = view.findViewById(R.id.vlanIdInput)
        vlanTagBox = view.findViewById(R.id.vlanTagBox)
        vlanTagPanelView = view.findViewById(R.id.vlanTagPanel)
        vlanTagInput = view.findViewById(R.id.vlanTagInput)
        mtuBox = view.findViewById(R.id.mtuBox)
        mtuPanelView = view.findViewById(R.id.mtuPanel)
        mtuInput = view.findViewById(R.id.mtuInput)
        gatewayBox = view.findViewById(R.id.gatewayBox)
        ipAddressBox = view.findViewById(R.id.ipAddressBox)
        ipAddressPanelView = view.findViewById(R.id.ipAddressPanel)
        ipAddressInput = view.findViewById(R.id.ipAddressInput)
        netmaskInput = view.findViewById(R.id.netmaskInput)
        dnsLabel = view.findViewById(R.id.dnsLabel)
        ipv6Box = view.findViewById(R.id.ipv6Box)
        ipv6AddrBox = view.findViewById(R.id.ipv6AddrBox)
        ipv6PrefixLenBox = view.findViewById(R.id.ipv6PrefixLenBox)
        ipv6PrefixLenInput = view.findViewById(R.id.ipv6PrefixLenInput)
        ipv6GatewayBox = view.findViewById(R.id.ipv6GatewayBox)
        ipv6GatewayLenInput = view.findViewById(R.id.ipv6GatewayLenInput)
        ipv6AddrCheck = view.findViewById(R.id.ipv6AddrCheck)
        ipv6PanelView = view.findViewById(R.id.ipv6Panel)
        ipv6AddrInput = view.findViewById(R.id.ipv6AddrInput)
        ipv6PrefixInput = view.findViewById(R.id.ipv6PrefixInput)
        ipv6GatewayInput = view.findViewById(R.id.ipv6GatewayInput)
        ipv4DhcpBox = view.findViewById(R.id.ipv4DhcpBox)
        ipv6DhcpBox = view.findViewById(R.id.ipv6DhcpBox)
        dnsManualBox = view.findViewById(R.id.dnsManualBox)
        dnsPanelView = view.findViewById(R.id.dnsPanel)
        dnsPrimaryInput = view.findViewById(R.id.dnsPrimaryInput)
        dnsSecondaryInput = view.findViewById(R.id.dnsSecondaryInput)
        hostnameBox = view.findViewById(R.id.hostnameBox)
        hostnameInput = view.findViewById(R.id.hostnameInput)
        proxyBox = view.findViewById(R.id.proxyBox)
        proxyTypeSpinner = view.findViewById(R.id.proxyTypeSpinner)
        proxyAuthBox = view.findViewById(R.id.proxyAuthBox)
        proxyAuthSpinner = view.findViewById(R.id.proxyAuthSpinner)
        portsBox = view.findViewById(R.id.portsBox)
        portsPanelView = view.findViewById(R.id.portsPanel)
        portsHttpInput = view.findViewById(R.id.portsHttpInput)
        portsHttpsInput = view.findViewById(R.id.portsHttpsInput)
        portsFtpBox = view.findViewById(R.id.portsFtpBox)
        portsFtpInput = view.findViewById(R.id.portsFtpInput)
        portsSshBox = view.findViewById(R.id.portsSshBox)
        portsSshInput = view.findViewById(R.id.portsSshInput)
        portsTelnetBox = view.findViewById(R.id.portsTelnetBox)
        portsTelnetInput = view.findViewById(R.id.portsTelnetInput)
        timeoutBox = view.findViewById(R.id.timeoutBox)
        timeoutInput = view.findViewById(R.id.timeoutInput)
        ntpBox = view.findViewById(R.id.ntpBox)
        ntpPanelView = view.findViewById(R.id.ntpPanel)
        ntpServerInput = view.findViewById(R.id.ntpServerInput)
        ntpAltInput = view.findViewById(R.id.ntpAltInput)
        dhcpOptionsBox = view.findViewById(R.id.dhcpOptionsBox)
        dhcpOptionsPanelView = view.findViewById(R.id.dhcpOptionsPanel)
        dhcpOptABox = view.findViewById(R.id.dhcpOptABox)
        dhcpOptBBox = view.findViewById(R.id.dhcpOptBBox)
        dhcpOptCBox = view.findViewById(R.id.dhcpOptCBox)
        dhcpOptInput = view.findViewById(R.id.dhcpOptInput)
        ipv6AutoBox = view.findViewById(R.id.ipv6AutoBox)
        ipv6DnsBox = view.findViewById(R.id.ipv6DnsBox)

        // Checking staticIpBox clears and disables proxyBox. Unchecking only enables it again and
        // leaves it unchecked. Clearing proxyBox runs its own listener, which hides
        // proxyTypeSpinner.
        staticIpBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        proxyBox.isChecked = false
                        proxyBox.isEnabled = false
                    } else {
                        proxyBox.isEnabled = true
                    }
                }
            }
        )

        // vlanBox gates its panel, vlanTagBox, mtuBox and the three IPv6 sub-boxes. On unchecking,
        // each dependent box is cleared, and each clear runs that box's listener, so the tag and
        // MTU panels and the IPv6 length inputs are hidden as well.
        vlanBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        dnsLabel.setText(R.string.vlan_dns)
                        vlanPanelView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(vlanPanelView)
                        vlanTagBox.isEnabled = true
                        mtuBox.isEnabled = true
                        // The IPv6 sub-boxes need both vlanBox and ipv6Box checked. The ipv6Box
                        // listener makes the same test, so whichever of the two is checked second
                        // enables them.
                        if (ipv6Box.isChecked) {
                            ipv6AddrBox.isEnabled = true
                            ipv6PrefixLenBox.isEnabled = true
                            ipv6GatewayBox.isEnabled = true
                        }
                    } else {
                        dnsLabel.setText(R.string.dns)
                        vlanPanelView.visibility = View.GONE
                        vlanTagBox.isChecked = false
                        vlanTagBox.isEnabled = false
                        mtuBox.isChecked = false
                        mtuBox.isEnabled = false
                        ipv6AddrBox.isChecked = false
                        ipv6AddrBox.isEnabled = false
                        ipv6PrefixLenBox.isChecked = false
                        ipv6PrefixLenBox.isEnabled = false
                        ipv6GatewayBox.isChecked = false
                        ipv6GatewayBox.isEnabled = false
                    }
                }
            }
        )

        // This and the mtuBox, ipAddressBox, hostnameBox, timeoutBox and similar listeners follow
        // one pattern: show and focus the panel when checked, and hide it with View.GONE when
        // unchecked. The input text is kept either way, and commitSelection ignores it while the
        // box is unchecked.
        vlanTagBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        vlanTagPanelView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(vlanTagPanelView)
                    } else {
                        vlanTagPanelView.visibility = View.GONE
                    }
                }
            }
        )

        mtuBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        mtuPanelView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(mtuPanelView)
                    } else {
                        mtuPanelView.visibility = View.GONE
                    }
                }
            }
        )

        // The IPv4 panel holds both address and netmask. confirmDelete validates both, and
        // commitSelection stores both, only while this box is checked.
        ipAddressBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        ipAddressPanelView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(ipAddressPanelView)
                    } else {
                        ipAddressPanelView.visibility = View.GONE
                    }
                }
            }
        )

        // When unchecked, ipv6AddrCheck is disabled before it is cleared. The clear still fires
        // its listener, which hides ipv6PanelView, because a programmatic isChecked change runs
        // the listener whether or not the box is enabled.
        ipv6Box.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        ipv6AddrCheck.isEnabled = true
                        if (vlanBox.isChecked) {
                            ipv6AddrBox.isEnabled = true
                            ipv6PrefixLenBox.isEnabled = true
                            ipv6GatewayBox.isEnabled = true
                        }
                    } else {
                        ipv6AddrCheck.isEnabled = false
                        ipv6AddrCheck.isChecked = false
                        ipv6AddrBox.isChecked = false
                        ipv6AddrBox.isEnabled = false
                        ipv6PrefixLenBox.isChecked = false
                        ipv6PrefixLenBox.isEnabled = false
                        ipv6GatewayBox.isChecked = false
                        ipv6GatewayBox.isEnabled = false
                    }
                }
            }
        )

        // ipv6AddrBox excludes the prefix-length and gateway-length boxes. Checking it clears and
        // disables both, and their own listeners then hide their inputs. Unchecking enables both
        // again without checking them.
        ipv6AddrBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        ipv6PrefixLenBox.isChecked = false
                        ipv6PrefixLenBox.isEnabled = false
                        ipv6GatewayBox.isChecked = false
                        ipv6GatewayBox.isEnabled = false
                    } else {
                        ipv6PrefixLenBox.isEnabled = true
                        ipv6GatewayBox.isEnabled = true
                    }
                }
            }
        )

        // Here the length input itself is shown or hidden rather than a panel. While hidden it
        // keeps the text loadItems gave it, which is 5 for the prefix length and 1 for the gateway
        // length when nothing is stored.
        ipv6PrefixLenBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        ipv6PrefixLenInput.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(ipv6PrefixLenInput)
                    } else {
                        ipv6PrefixLenInput.visibility = View.GONE
                    }
                }
            }
        )

        ipv6GatewayBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        ipv6GatewayLenInput.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(ipv6GatewayLenInput)
                    } else {
                        ipv6GatewayLenInput.visibility = View.GONE
                    }
                }
            }
        )

        // This box shows the static IPv6 panel. commitSelection and confirmDelete read
        // ipv6AddrInput, ipv6PrefixInput and ipv6GatewayInput only while both this box and ipv6Box
        // are checked.
        ipv6AddrCheck.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        ipv6PanelView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(ipv6PanelView)
                    } else {
                        ipv6PanelView.visibility = View.GONE
                    }
                }
            }
        )

        // When the listener's flag is true, the box shows the value from GlobalOptionsActivity.
        // When the flag is false, it shows settings.ipv4Dhcp, with null and false both giving
        // unchecked. context!! throws if the fragment has no context when this runs.
        ipv4DhcpBox.setOnIndeterminateChangeListener(
            object : IndeterminateCheckBox.OnIndeterminateChangeListener {
                override fun onIndeterminateChanged(checkbox: IndeterminateCheckBox, checked: Boolean) {
                    AppUtils.setIndeterminateLabel(checkbox, checked)
                    if (checked) {
                        ipv4DhcpBox.isChecked = GlobalOptionsActivity.getIpv4Dhcp(context!!)
                    } else {
                        ipv4DhcpBox.isChecked = settings.ipv4Dhcp == true
                    }
                }
            }
        )

        // This uses the same scheme as ipv4DhcpBox, with getIpv6Dhcp and settings.ipv6Dhcp.
        ipv6DhcpBox.setOnIndeterminateChangeListener(
            object : IndeterminateCheckBox.OnIndeterminateChangeListener {
                override fun onIndeterminateChanged(checkbox: IndeterminateCheckBox, checked: Boolean) {
                    AppUtils.setIndeterminateLabel(checkbox, checked)
                    if (checked) {
                        ipv6DhcpBox.isChecked = GlobalOptionsActivity.getIpv6Dhcp(context!!)
                    } else {
                        ipv6DhcpBox.isChecked = settings.ipv6Dhcp == true
                    }
                }
            }
        )

        // In the global case both DNS inputs are filled from GlobalOptionsActivity and disabled,
        // and the box is checked only if the global primary is non-empty. In the config case they
        // take the stored text and become editable, and a null or empty primary gives unchecked.
        // Setting isChecked also runs the checked listener below, which shows or hides
        // dnsPanelView.
        dnsManualBox.setOnIndeterminateChangeListener(
            object : IndeterminateCheckBox.OnIndeterminateChangeListener {
                override fun onIndeterminateChanged(checkbox: IndeterminateCheckBox, checked: Boolean) {
                    AppUtils.setIndeterminateLabel(checkbox, checked)
                    if (checked) {
                        dnsManualBox.isChecked = GlobalOptionsActivity.getDnsPrimary(context!!).isNotEmpty()
                        dnsPrimaryInput.text = GlobalOptionsActivity.getDnsPrimary(context!!)
                        dnsPrimaryInput.isEnabled = false
                        dnsSecondaryInput.text = GlobalOptionsActivity.getDnsSecondary(context!!)
                        dnsSecondaryInput.isEnabled = false
                    } else {
                        dnsManualBox.isChecked = settings.dnsPrimary?.isNotEmpty() ?: false
                        // settings.dnsPrimary can be the empty string that commitSelection writes
                        // for an explicit off; the input then shows empty text and the box is
                        // unchecked.
                        dnsPrimaryInput.text = settings.dnsPrimary
                        dnsPrimaryInput.isEnabled = true
                        dnsSecondaryInput.text = settings.dnsSecondary
                        dnsSecondaryInput.isEnabled = true
                    }
                }
            }
        )

        // dnsManualBox carries both kinds of listener; this one only handles the panel's
        // visibility.
        dnsManualBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        dnsPanelView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(dnsPanelView)
                    } else {
                        dnsPanelView.visibility = View.GONE
                    }
                }
            }
        )

        hostnameBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        hostnameInput.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(hostnameInput)
                    } else {
                        hostnameInput.visibility = View.GONE
                    }
                }
            }
        )

        // proxyBox and proxyAuthBox exclude each other, because checking either one clears the
        // other. Their unchecked branches only hide a spinner and never touch the other box, so
        // the clear does not bounce back.
        proxyBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        proxyTypeSpinner.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(proxyTypeSpinner)
                        proxyAuthBox.isChecked = false
                    } else {
                        proxyTypeSpinner.visibility = View.GONE
                    }
                }
            }
        )

        proxyAuthBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        proxyAuthSpinner.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(proxyAuthSpinner)
                        // This clear runs proxyBox's listener, which hides proxyTypeSpinner.
                        proxyBox.isChecked = false
                    } else {
                        proxyAuthSpinner.visibility = View.GONE
                    }
                }
            }
        )

        // portsBox and the FTP, SSH and Telnet boxes exclude each other in both directions.
        // Checking portsBox clears and disables the three. Unchecking enables them again but
        // leaves them unchecked.
        portsBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        portsPanelView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(portsPanelView)
                        portsFtpBox.isChecked = false
                        portsFtpBox.isEnabled = false
                        portsSshBox.isChecked = false
                        portsSshBox.isEnabled = false
                        portsTelnetBox.isChecked = false
                        portsTelnetBox.isEnabled = false
                    } else {
                        portsPanelView.visibility = View.GONE
                        portsFtpBox.isEnabled = true
                        portsSshBox.isEnabled = true
                        portsTelnetBox.isEnabled = true
                    }
                }
            }
        )

        // portsBox is enabled again only when none of FTP, SSH and Telnet stays checked. Example:
        // with FTP and SSH checked, unchecking FTP leaves portsBox disabled because SSH is still
        // checked.
        portsFtpBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        portsFtpInput.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(portsFtpInput)
                        portsBox.isChecked = false
                        portsBox.isEnabled = false
                    } else {
                        portsFtpInput.visibility = View.GONE
                        if (!portsSshBox.isChecked && !portsTelnetBox.isChecked) {
                            portsBox.isEnabled = true
                        }
                    }
                }
            }
        )

        // SSH and Telnet also exclude each other. Checking SSH clears and disables Telnet, so
        // Telnet cannot be checked while SSH is. When SSH is unchecked, only FTP needs testing
        // before portsBox is enabled.
        portsSshBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        portsSshInput.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(portsSshInput)
                        portsBox.isChecked = false
                        portsBox.isEnabled = false
                        portsTelnetBox.isChecked = false
                        portsTelnetBox.isEnabled = false
                    } else {
                        portsSshInput.visibility = View.GONE
                        if (!portsFtpBox.isChecked) {
                            portsBox.isEnabled = true
                        }
                        portsTelnetBox.isEnabled = true
                    }
                }
            }
        )

        // This mirrors the SSH listener, with SSH and Telnet swapped.
        portsTelnetBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        portsTelnetInput.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(portsTelnetInput)
                        portsBox.isChecked = false
                        portsBox.isEnabled = false
                        portsSshBox.isChecked = false
                        portsSshBox.isEnabled = false
                    } else {
                        portsTelnetInput.visibility = View.GONE
                        if (!portsFtpBox.isChecked) {
                            portsBox.isEnabled = true
                        }
                        portsSshBox.isEnabled = true
                    }
                }
            }
        )

        // confirmDelete requires a positive integer in timeoutInput whenever this box is checked.
        timeoutBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        timeoutInput.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(timeoutInput)
                    } else {
                        timeoutInput.visibility = View.GONE
                    }
                }
            }
        )

        // In the global case both NTP inputs are disabled and filled with the global values as
        // text. In the config case the stored numbers are shown, with null shown as "0".
        // confirmDelete rejects a "0" server while ntpBox is checked and not indeterminate.
        ntpBox.setOnIndeterminateChangeListener(
            object : IndeterminateCheckBox.OnIndeterminateChangeListener {
                override fun onIndeterminateChanged(checkbox: IndeterminateCheckBox, checked: Boolean) {
                    AppUtils.setIndeterminateLabel(checkbox, checked)
                    if (checked) {
                        ntpBox.isChecked = GlobalOptionsActivity.getNtp(context!!)
                        ntpServerInput.text = GlobalOptionsActivity.getNtpServer(context!!).toString()
                        ntpServerInput.isEnabled = false
                        ntpAltInput.text = GlobalOptionsActivity.getNtpAlt(context!!).toString()
                        ntpAltInput.isEnabled = false
                    } else {
                        ntpBox.isChecked = settings.ntp == true
                        ntpServerInput.text = (settings.ntpServer ?: 0).toString()
                        ntpServerInput.isEnabled = true
                        ntpAltInput.text = (settings.ntpAlt ?: 0).toString()
                        ntpAltInput.isEnabled = true
                    }
                }
            }
        )

        // Only the panel's visibility is handled here; the indeterminate listener above sets the
        // checked state.
        ntpBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        ntpPanelView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(ntpPanelView)
                    } else {
                        ntpPanelView.visibility = View.GONE
                    }
                }
            }
        )

        // In the global case the global flag, the three option boxes and the value are copied into
        // the views, and the views are disabled. In the config case the stored values are
        // restored, with null becoming unchecked or "0", and the views are enabled. Panel
        // visibility follows through the checked listener below.
        dhcpOptionsBox.setOnIndeterminateChangeListener(
            object : IndeterminateCheckBox.OnIndeterminateChangeListener {
                override fun onIndeterminateChanged(checkbox: IndeterminateCheckBox, checked: Boolean) {
                    AppUtils.setIndeterminateLabel(checkbox, checked)
                    if (checked) {
                        dhcpOptionsBox.isChecked = GlobalOptionsActivity.getDhcpOptions(context!!)
                        dhcpOptABox.isChecked = GlobalOptionsActivity.getDhcpOptA(context!!)
                        dhcpOptABox.isEnabled = false
                        dhcpOptBBox.isChecked = GlobalOptionsActivity.getDhcpOptB(context!!)
                        dhcpOptBBox.isEnabled = false
                        dhcpOptCBox.isChecked = GlobalOptionsActivity.getDhcpOptC(context!!)
                        dhcpOptCBox.isEnabled = false
                        dhcpOptInput.text = GlobalOptionsActivity.getDhcpOptValue(context!!).toString()
                        dhcpOptInput.isEnabled = false
                    } else {
                        dhcpOptionsBox.isChecked = settings.dhcpOptions == true
                        dhcpOptABox.isChecked = settings.dhcpOptA == true
                        dhcpOptABox.isEnabled = true
                        dhcpOptBBox.isChecked = settings.dhcpOptB == true
                        dhcpOptBBox.isEnabled = true
                        dhcpOptCBox.isChecked = settings.dhcpOptC == true
                        dhcpOptCBox.isEnabled = true
                        dhcpOptInput.text = (settings.dhcpOptValue ?: 0).toString()
                        dhcpOptInput.isEnabled = true
                    }
                }
            }
        )

        // Empty value text is turned into "0" before the panel is shown, so commitSelection's
        // toIntOrNull finds a number. Text that is present but not numeric is left alone, and then
        // no value is stored.
        dhcpOptionsBox.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        if (dhcpOptInput.text.toString().isEmpty()) {
                            dhcpOptInput.text = "0"
                        }
                        dhcpOptionsPanelView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(dhcpOptionsPanelView)
                    } else {
                        dhcpOptionsPanelView.visibility = View.GONE
                    }
                }
            }
        )

        // This uses the same tri-state scheme, with getIpv6Auto and settings.ipv6Auto.
        ipv6AutoBox.setOnIndeterminateChangeListener(
            object : IndeterminateCheckBox.OnIndeterminateChangeListener {
                override fun onIndeterminateChanged(checkbox: IndeterminateCheckBox, checked: Boolean) {
                    AppUtils.setIndeterminateLabel(checkbox, checked)
                    if (checked) {
                        ipv6AutoBox.isChecked = GlobalOptionsActivity.getIpv6Auto(context!!)
                    } else {
                        ipv6AutoBox.isChecked = settings.ipv6Auto == true
                    }
                }
            }
        )

        // This uses the same tri-state scheme, with getIpv6Dns and settings.ipv6Dns.
        ipv6DnsBox.setOnIndeterminateChangeListener(
            object : IndeterminateCheckBox.OnIndeterminateChangeListener {
                override fun onIndeterminateChanged(checkbox: IndeterminateCheckBox, checked: Boolean) {
                    AppUtils.setIndeterminateLabel(checkbox, checked)
                    if (checked) {
                        ipv6DnsBox.isChecked = GlobalOptionsActivity.getIpv6Dns(context!!)
                    } else {
                        ipv6DnsBox.isChecked = settings.ipv6Dns == true
                    }
                }
            }
        )

        // proxyTypeSpinner lists OpenVpnConfig.compressionValues, and proxyAuthSpinner lists
        // OpenVpnConfig.compLzoModes. commitSelection stores the selected item text, and loadItems
        // looks it up with getPosition on the adapter of that same spinner, so each value is
        // matched against the list it was picked from. Both adapters must exist before loadItems
        // runs.
        proxyAuthAdapter = ArrayAdapter<String>(
            context!!,
            android.R.layout.simple_spinner_item,
            OpenVpnConfig.compressionValues
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        proxyTypeSpinner.adapter = proxyAuthAdapter

        proxyTypeAdapter = ArrayAdapter<String>(
            context!!,
            android.R.layout.simple_spinner_item,
            OpenVpnConfig.compLzoModes
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        proxyAuthSpinner.adapter = proxyTypeAdapter

        // Settings are fetched and loaded only while they are not held yet. The hosting context
        // must be an AbstractTask whose task is an OpenVpnConfig, or the !! casts throw. A
        // retained instance keeps its settings across re-creation.
        if (!::settings.isInitialized) {
            settings = ((context as? AbstractTask)!!.task as? OpenVpnConfig)!!
            // Default prefix for a new static IPv6 address. It sits at the lower end of the
            // 64..124 range that confirmDelete accepts, and loadItems overwrites it when a stored
            // prefix exists.
            ipv6PrefixInput.text = "64"

            // loadItems runs after every listener is registered, so each isChecked value it
            // assigns also sets panel visibility and enabled states.
            loadItems()
        }

        return view
    }

    /**
     * Every field is reset to null first, so a section whose box is unchecked leaves its value
     * null. For the tri-state boxes, null is what loadItems reads back as indeterminate, meaning
     * the global option applies.
     */
    override fun commitSelection() {
        settings.staticIp = null
        settings.vlan = null
        settings.vlanId = null
        settings.vlanTag = null
        settings.mtu = null
        settings.gatewayDisabled = null
        settings.ipAddress = null
        settings.netmask = null
        settings.ipv6 = null
        settings.ipv6AddrFlag = null
        settings.ipv6PrefixLen = null
        settings.ipv6GatewayLen = null
        settings.ipv6StaticAddress = null
        settings.ipv6StaticPrefix = null
        settings.ipv6StaticGateway = null
        settings.ipv4Dhcp = null
        settings.ipv6Dhcp = null
        settings.dnsPrimary = null
        settings.dnsSecondary = null
        settings.hostname = null
        settings.proxyType = null
        settings.compLzo = null
        settings.portHttp = null
        settings.portHttps = null
        settings.portFtp = null
        settings.portSsh = null
        settings.portTelnet = null
        settings.timeout = null
        settings.ntp = null
        settings.ntpServer = null
        settings.ntpAlt = null
        settings.dhcpOptions = null
        settings.dhcpOptA = null
        settings.dhcpOptB = null
        settings.dhcpOptC = null
        settings.dhcpOptValue = null
        settings.ipv6Auto = null
        settings.ipv6Dns = null

        // staticIp is stored only as true or null, never false; loadItems treats null and false
        // alike as unchecked.
        if (staticIpBox.isChecked) {
            settings.staticIp = true
        }
        if (vlanBox.isChecked) {
            settings.vlan = true
            // An empty VLAN ID stays null. loadItems then leaves vlanIdInput's text as it is, and
            // its hint shows the global default.
            if (vlanIdInput.text.length > 0) {
                settings.vlanId = vlanIdInput.text.toString()
            }
            if (vlanTagBox.isChecked) {
                // The tag is stored even when empty, because a non-null tag is what loadItems
                // reads as vlanTagBox checked.
                settings.vlanTag = vlanTagInput.text.toString()
            }
            if (mtuBox.isChecked) {
                // The editor commits this page each time it shows it, before any check, so text
                // that does not parse is stored as null rather than throwing.
                settings.mtu = mtuInput.text.toString().toIntOrNull()
            }
        }
        // The mapping is inverted: a checked gatewayBox stores null and an unchecked one stores
        // true. This matches loadItems, which checks the box unless gatewayDisabled is true.
        if (!gatewayBox.isChecked) {
            settings.gatewayDisabled = true
        }
        if (ipAddressBox.isChecked) {
            settings.ipAddress = ipAddressInput.text.toString()
            settings.netmask = netmaskInput.text.toString()
        }
        if (ipv6Box.isChecked) {
            settings.ipv6 = true
            if (ipv6AddrCheck.isChecked) {
                settings.ipv6StaticAddress = ipv6AddrInput.text.toString()
                // The prefix is kept as text here; confirmDelete is what checks that it lies in
                // 64..124.
                settings.ipv6StaticPrefix = ipv6PrefixInput.text.toString()
                if (!ipv6GatewayInput.text.isBlank()) {
                    settings.ipv6StaticGateway = ipv6GatewayInput.text.toString()
                }
            }
            // The VLAN-only IPv6 flags are stored only while vlanBox is also checked, which is the
            // condition under which the listeners enable those boxes. Length text that does not
            // parse stores null, and loadItems reads null as the box unchecked.
            if (vlanBox.isChecked) {
                if (ipv6AddrBox.isChecked) {
                    settings.ipv6AddrFlag = true
                }
                if (ipv6PrefixLenBox.isChecked) {
                    settings.ipv6PrefixLen = ipv6PrefixLenInput.text.toString().toIntOrNull()
                }
                if (ipv6GatewayBox.isChecked) {
                    settings.ipv6GatewayLen = ipv6GatewayLenInput.text.toString().toIntOrNull()
                }
            }
        }
        // A tri-state box in the indeterminate state keeps null. Otherwise its checked state is
        // stored, false included.
        if (!ipv4DhcpBox.isIndeterminate) {
            settings.ipv4Dhcp = ipv4DhcpBox.isChecked
        }
        if (!ipv6DhcpBox.isIndeterminate) {
            settings.ipv6Dhcp = ipv6DhcpBox.isChecked
        }
        if (!dnsManualBox.isIndeterminate) {
            if (dnsManualBox.isChecked) {
                // The primary text is stored even when empty. An empty primary reads back through
                // loadItems and the indeterminate listener as unchecked, the same as an explicit
                // off.
                settings.dnsPrimary = dnsPrimaryInput.text.toString()
                // The secondary address is optional; blank text leaves it null.
                if (!dnsSecondaryInput.text.isBlank()) {
                    settings.dnsSecondary = dnsSecondaryInput.text.toString()
                }
            } else {
                // An explicitly unchecked manual DNS is stored as an empty string, not null. This
                // keeps it apart from the indeterminate state: loadItems makes the box
                // indeterminate only on null, and the indeterminate listener turns "" into
                // unchecked.
                settings.dnsPrimary = ""
            }
        }
        if (hostnameBox.isChecked) {
            settings.hostname = hostnameInput.text.toString()
        }
        if (proxyBox.isChecked) {
            // Position 0 is stored as an empty string instead of its item text. loadItems maps a
            // value missing from the adapter back to position 0, so both cases round-trip to the
            // first entry.
            settings.proxyType =
                if (proxyTypeSpinner.selectedItemPosition > 0) {
                    proxyTypeSpinner.selectedItem as? String
                } else {
                    ""
                }
        }
        // This uses the same scheme as the proxy type: position 0 is stored as an empty string and
        // any other position as its item text.
        if (proxyAuthBox.isChecked) {
            settings.compLzo =
                if (proxyAuthSpinner.selectedItemPosition > 0) {
                    proxyAuthSpinner.selectedItem as? String
                } else {
                    ""
                }
        }
        if (portsBox.isChecked) {
            // confirmDelete rewrites non-positive or unparsable port text to "0"; text it has not
            // seen yet is stored as null.
            settings.portHttp = portsHttpInput.text.toString().toIntOrNull()
            settings.portHttps = portsHttpsInput.text.toString().toIntOrNull()
        }
        // Each port stores toIntOrNull of its text. Text that confirmDelete has turned into "0"
        // stores 0, and 0 still reads back as the box checked, because only null means off.
        if (portsFtpBox.isChecked) {
            settings.portFtp = portsFtpInput.text.toString().toIntOrNull()
        }
        if (portsSshBox.isChecked) {
            settings.portSsh = portsSshInput.text.toString().toIntOrNull()
        }
        if (portsTelnetBox.isChecked) {
            settings.portTelnet = portsTelnetInput.text.toString().toIntOrNull()
        }
        // Timeout text that does not parse stores null, which loadItems reads as timeoutBox
        // unchecked.
        if (timeoutBox.isChecked) {
            settings.timeout = timeoutInput.text.toString().toIntOrNull()
        }
        // ntp stores false as well as true. The server and alternate values are stored only while
        // the box is checked, and text that does not parse stores null.
        if (!ntpBox.isIndeterminate) {
            settings.ntp = ntpBox.isChecked
            if (ntpBox.isChecked) {
                settings.ntpServer = ntpServerInput.text.toString().toIntOrNull()
                settings.ntpAlt = ntpAltInput.text.toString().toIntOrNull()
            }
        }
        // dhcpOptions stores false as well as true. Each option flag is stored only as true, so an
        // unchecked option stays null. dhcpOptValue is set only when the text parses, and
        // otherwise keeps the null cleared above.
        if (!dhcpOptionsBox.isIndeterminate) {
            settings.dhcpOptions = dhcpOptionsBox.isChecked
            if (dhcpOptionsBox.isChecked) {
                if (dhcpOptABox.isChecked) {
                    settings.dhcpOptA = true
                }
                if (dhcpOptBBox.isChecked) {
                    settings.dhcpOptB = true
                }
                if (dhcpOptCBox.isChecked) {
                    settings.dhcpOptC = true
                }
                dhcpOptInput.text.toString().toIntOrNull()?.let {
                    settings.dhcpOptValue = it
                }
            }
        }
        if (!ipv6AutoBox.isIndeterminate) {
            settings.ipv6Auto = ipv6AutoBox.isChecked
        }
        if (!ipv6DnsBox.isIndeterminate) {
            settings.ipv6Dns = ipv6DnsBox.isChecked
        }
    }

    /**
     * Checks each checked section and returns false if any check fails. Every check runs even
     * after a failure, so all bad inputs get an error, but the isVerified test before each focus
     * call moves focus only to the first. No settings field is changed here; the only view text
     * rewritten is in the port inputs.
     */
    override fun confirmDelete(): Boolean {
        var isVerified = true

        if (vlanBox.isChecked) {
            // An empty VLAN ID is allowed and stays null on commit; non-empty text must match the
            // pattern.
            if (vlanIdInput.text.isNotEmpty()) {
                val mac = vlanIdInput.text.toString()
                // six colon-separated hex byte pairs
                val pattern = Regex("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")
                if (!pattern.matches(mac)) {
                    if (validating) {
                        vlanIdInput.error = resources.getString(R.string.cannot_verify_mac)
                        // This is the first check, so isVerified is still true and focus always
                        // moves here on failure.
                        AppUtils.requestFocusOnParent(vlanIdInput)
                    }
                    isVerified = false
                }
            }
            if (vlanTagBox.isChecked) {
                if (vlanTagInput.text.isEmpty()) {
                    if (validating) {
                        vlanTagInput.error = resources.getString(R.string.cannot_be_empty)
                        if (isVerified) {
                            AppUtils.requestFocusOnParent(vlanTagInput)
                        }
                    }
                    isVerified = false
                }
            }
            if (mtuBox.isChecked) {
                // Empty or non-numeric text counts as 0 and fails. Example: "1500" passes, while
                // "0" and "4095" fail.
                val mtu = mtuInput.text.toString().toIntOrNull() ?: 0
                if (mtu <= 0 || mtu > 4094) {
                    if (validating) {
                        mtuInput.error = resources.getString(R.string.invalid_value_between, 1, 4094)
                        if (isVerified) {
                            AppUtils.requestFocusOnParent(mtuInput)
                        }
                    }
                    isVerified = false
                }
            }
        }
        if (ipAddressBox.isChecked) {
            // Only the trimmed text is checked. AddressValidator.isIpv4 decides the format, and
            // the all-zero and all-ones addresses are rejected on top of that.
            val address = ipAddressInput.text.toString().trim()
            if (!AddressValidator.isIpv4(address) ||
                address == "0.0.0.0" ||
                address == "255.255.255.255"
            ) {
                if (validating) {
                    ipAddressInput.error = resources.getString(R.string.cannot_verify_ip)
                    if (isVerified) {
                        AppUtils.requestFocusOnParent(ipAddressInput)
                    }
                }
                isVerified = false
            }
            val netmask = netmaskInput.text.toString().trim()
            // The netmask rejects only the all-zero value beyond the format check.
            if (!AddressValidator.isIpv4(netmask) || netmask == "0.0.0.0") {
                if (validating) {
                    netmaskInput.error = resources.getString(R.string.cannot_verify_ip)
                    if (isVerified) {
                        AppUtils.requestFocusOnParent(netmaskInput)
                    }
                }
                isVerified = false
            }
        }
        if (ipv6Box.isChecked) {
            // toInt throws on empty or non-numeric text, leaving value at 0, so such text fails
            // with the cannot_be_empty message. Example: "" fails, "-3" fails and "48" passes.
            if (ipv6PrefixLenBox.isChecked) {
                var value = 0
                try {
                    value = ipv6PrefixLenInput.text.toString().toInt()
                } catch (_: Exception) {
                }
                if (value <= 0) {
                    if (validating) {
                        ipv6PrefixLenInput.error = resources.getString(R.string.cannot_be_empty)
                        if (isVerified) {
                            AppUtils.requestFocusOnParent(ipv6PrefixLenInput)
                        }
                    }
                    isVerified = false
                }
            }
            // The gateway length follows the same rule as the prefix length, so it must be a
            // positive integer.
            if (ipv6GatewayBox.isChecked) {
                var value = 0
                try {
                    value = ipv6GatewayLenInput.text.toString().toInt()
                } catch (_: Exception) {
                }
                if (value <= 0) {
                    if (validating) {
                        ipv6GatewayLenInput.error = resources.getString(R.string.cannot_be_empty)
                        if (isVerified) {
                            AppUtils.requestFocusOnParent(ipv6GatewayLenInput)
                        }
                    }
                    isVerified = false
                }
            }
            // A static IPv6 address needs valid text other than "::" and a prefix from 64 to 124.
            if (ipv6AddrCheck.isChecked) {
                val address = ipv6AddrInput.text.toString().trim()
                if (!AddressValidator.isIpv6(address) || address == "::") {
                    if (validating) {
                        ipv6AddrInput.error = resources.getString(R.string.cannot_verify_ipv6)
                        if (isVerified) {
                            AppUtils.requestFocusOnParent(ipv6AddrInput)
                        }
                    }
                    isVerified = false
                }
                var value = 0
                try {
                    value = ipv6PrefixInput.text.toString().toInt()
                } catch (_: Exception) {
                }
                // Example: "63" fails, "64" passes, "124" passes and "128" fails. Empty text gives
                // 0 and fails.
                if (value < 64 || value > 124) {
                    if (validating) {
                        ipv6PrefixInput.error =
                            resources.getString(R.string.invalid_value_between, 64, 124)
                        if (isVerified) {
                            AppUtils.requestFocusOnParent(ipv6PrefixInput)
                        }
                    }
                    isVerified = false
                }
                val gatewayText = ipv6GatewayInput.text.toString().trim()
                // The gateway is optional: empty text passes, as commitSelection leaves it null.
                if (!gatewayText.isEmpty() && (!AddressValidator.isIpv6(gatewayText) || gatewayText == "::")) {
                    if (validating) {
                        ipv6GatewayInput.error = resources.getString(R.string.cannot_verify_ipv6)
                        if (isVerified) {
                            AppUtils.requestFocusOnParent(ipv6GatewayInput)
                        }
                    }
                    isVerified = false
                }
            }
        }
        // This runs whenever dnsManualBox is checked, including in its indeterminate state. In
        // that state it tests the global addresses that the indeterminate listener copied into the
        // disabled inputs.
        if (dnsManualBox.isChecked) {
            val address = dnsPrimaryInput.text.toString()
            // Either an IPv4 or an IPv6 primary is accepted; empty text is neither, so it fails.
            if (!AddressValidator.isIpv4(address) && !AddressValidator.isIpv6(address)) {
                if (validating) {
                    dnsPrimaryInput.error = resources.getString(R.string.cannot_verify_ipv6_or_ipv4)
                    if (isVerified) {
                        AppUtils.requestFocusOnParent(dnsPrimaryInput)
                    }
                }
                isVerified = false
            }
            val secondaryAddress = dnsSecondaryInput.text.toString().trim()
            // An empty secondary passes, because commitSelection stores the secondary only when it
            // is not blank.
            if (!secondaryAddress.isEmpty() &&
                !AddressValidator.isIpv4(secondaryAddress) &&
                !AddressValidator.isIpv6(secondaryAddress)
            ) {
                if (validating) {
                    dnsSecondaryInput.error = resources.getString(R.string.cannot_verify_ipv6_or_ipv4)
                    if (isVerified) {
                        AppUtils.requestFocusOnParent(dnsSecondaryInput)
                    }
                }
                isVerified = false
            }
        }
        if (hostnameBox.isChecked) {
            // Whitespace-only text is trimmed to empty and fails.
            val text = hostnameInput.text.toString().trim()
            if (text.isEmpty()) {
                if (validating) {
                    hostnameInput.error = resources.getString(R.string.cannot_be_empty)
                    if (isVerified) {
                        AppUtils.requestFocusOnParent(hostnameInput)
                    }
                }
                isVerified = false
            }
        }
        // Port checks never fail the result. Empty, non-numeric, zero or negative text is replaced
        // by "0", which commitSelection then stores as 0. Example: "-5" and "abc" become "0",
        // while "8080" stays. The rewrite happens even when validating is false.
        if (portsBox.isChecked) {
            var value = 0
            try {
                value = portsHttpInput.text.toString().toInt()
            } catch (_: Exception) {
            }
            if (value <= 0) {
                portsHttpInput.text = "0"
            }
            var httpsValue = 0
            try {
                httpsValue = portsHttpsInput.text.toString().toInt()
            } catch (_: Exception) {
            }
            if (httpsValue <= 0) {
                portsHttpsInput.text = "0"
            }
        }
        if (portsFtpBox.isChecked) {
            var value = 0
            try {
                value = portsFtpInput.text.toString().toInt()
            } catch (_: Exception) {
            }
            if (value <= 0) {
                portsFtpInput.text = "0"
            }
        }
        if (portsSshBox.isChecked) {
            var value = 0
            try {
                value = portsSshInput.text.toString().toInt()
            } catch (_: Exception) {
            }
            if (value <= 0) {
                portsSshInput.text = "0"
            }
        }
        if (portsTelnetBox.isChecked) {
            var value = 0
            try {
                value = portsTelnetInput.text.toString().toInt()
            } catch (_: Exception) {
            }
            if (value <= 0) {
                portsTelnetInput.text = "0"
            }
        }
        // The timeout must be a positive integer; empty or non-numeric text counts as 0 and fails.
        if (timeoutBox.isChecked) {
            var value = 0
            try {
                value = timeoutInput.text.toString().toInt()
            } catch (_: Exception) {
            }
            if (value <= 0) {
                if (validating) {
                    timeoutInput.error = resources.getString(R.string.cannot_be_empty)
                    if (isVerified) {
                        AppUtils.requestFocusOnParent(timeoutInput)
                    }
                }
                isVerified = false
            }
        }
        // Only the server value is checked, and only when ntpBox holds its own checked state
        // rather than the global one. ntpAltInput accepts any text, and commitSelection stores
        // null if that text does not parse.
        if (ntpBox.isChecked && !ntpBox.isIndeterminate) {
            var value = 0
            try {
                value = ntpServerInput.text.toString().toInt()
            } catch (_: Exception) {
            }
            if (value <= 0) {
                if (validating) {
                    ntpServerInput.error = getString(R.string.cannot_be_empty)
                    if (isVerified) {
                        AppUtils.requestFocusOnParent(ntpServerInput)
                    }
                }
                isVerified = false
            }
        }

        return isVerified
    }

    /**
     * Sets every box and input from settings. The listeners registered in onCreateView react to
     * each isChecked change, so panels and enabled states follow. Order matters: vlanBox is set
     * before ipv6Box and its sub-boxes, because enabling those depends on vlanBox.
     */
    override fun loadItems() {
        staticIpBox.isChecked = settings.staticIp == true
        vlanBox.isChecked = settings.vlan == true
        // The hint is set on every load from the global default VLAN ID, and Android shows it
        // while the input is empty.
        vlanIdInput.hint = GlobalOptionsActivity.getDefaultVlanId(context!!).toString()
        if (vlanBox.isChecked) {
            // A null ID leaves whatever text the input already holds.
            if (settings.vlanId != null) {
                vlanIdInput.text = settings.vlanId
            }
            vlanTagBox.isChecked = settings.vlanTag != null
            // The tag text is assigned even when it is null.
            vlanTagInput.text = settings.vlanTag
            mtuBox.isChecked = settings.mtu != null
            if (mtuBox.isChecked) {
                mtuInput.text = settings.mtu.toString()
            }
        } else {
            // Clearing these boxes runs their listeners, which hide the tag and MTU panels.
            vlanTagBox.isChecked = false
            mtuBox.isChecked = false
        }
        ipAddressBox.isChecked = settings.ipAddress != null
        if (ipAddressBox.isChecked) {
            ipAddressInput.text = settings.ipAddress
            netmaskInput.text = settings.netmask
        }
        // The box is checked unless gatewayDisabled is true, so null also checks it.
        gatewayBox.isChecked = settings.gatewayDisabled != true
        ipv6Box.isChecked = settings.ipv6 == true
        // Sub-box states are restored only when both vlanBox and ipv6Box are checked, and cleared
        // otherwise. ipv6AddrBox reads its flag through settings.contains and getBoolean on a
        // numeric key, and a missing key gives unchecked.
        if (vlanBox.isChecked && ipv6Box.isChecked) {
            // read directly from the raw option store
            ipv6AddrBox.isChecked = (
                if (settings.contains(50110)) settings.getBoolean(50110) else null
                ) == true
            ipv6PrefixLenBox.isChecked = settings.ipv6PrefixLen != null
            ipv6GatewayBox.isChecked = settings.ipv6GatewayLen != null
        } else {
            ipv6AddrBox.isChecked = false
            ipv6PrefixLenBox.isChecked = false
            ipv6GatewayBox.isChecked = false
        }
        // These length defaults are written on every load, so a hidden input already holds a
        // number when its box is first checked. Example: with no stored prefix length, the input
        // shows "5".
        ipv6GatewayLenInput.text = (settings.ipv6GatewayLen ?: 1).toString()
        ipv6PrefixLenInput.text = (settings.ipv6PrefixLen ?: 5).toString()
        // A stored static address forces ipv6Box on even if settings.ipv6 is not true. This comes
        // after the sub-box block above, so the sub-boxes keep the checked states that block gave
        // them.
        ipv6AddrCheck.isChecked = settings.ipv6StaticAddress != null
        if (ipv6AddrCheck.isChecked) {
            ipv6Box.isChecked = true
            ipv6AddrInput.text = settings.ipv6StaticAddress
            ipv6PrefixInput.text = settings.ipv6StaticPrefix
            ipv6GatewayInput.text = settings.ipv6StaticGateway
        }
        // Null means indeterminate. The indeterminate listener then sets the checked state and
        // text from either the global or the stored value.
        ipv4DhcpBox.setIndeterminate(settings.ipv4Dhcp == null)
        ipv6DhcpBox.setIndeterminate(settings.ipv6Dhcp == null)
        dnsManualBox.setIndeterminate(settings.dnsPrimary == null)
        hostnameBox.isChecked = settings.hostname != null
        if (hostnameBox.isChecked) {
            hostnameInput.text = settings.hostname
        }
        proxyBox.isChecked = settings.proxyType != null
        if (proxyBox.isChecked) {
            // getPosition returns -1 for a value that is not in the list, including the "" stored
            // for position 0; both cases select position 0.
            val idx = proxyAuthAdapter.getPosition(settings.proxyType)
            proxyTypeSpinner.setSelection(if (idx == -1) 0 else idx)
        }
        proxyAuthBox.isChecked = settings.compLzo != null
        if (proxyAuthBox.isChecked) {
            val idx = proxyTypeAdapter.getPosition(settings.compLzo)
            proxyAuthSpinner.setSelection(if (idx == -1) 0 else idx)
        }
        portsBox.isChecked = settings.portHttp != null
        // When a port box is off, its input gets fixed default text ("10" or "60"), so it already
        // holds a number if the box is checked later.
        portsHttpInput.text = if (portsBox.isChecked) settings.portHttp.toString() else "10"
        portsHttpsInput.text = if (portsBox.isChecked) settings.portHttps.toString() else "60"
        portsFtpBox.isChecked = settings.portFtp != null
        portsFtpInput.text = if (portsFtpBox.isChecked) settings.portFtp.toString() else "10"
        portsSshBox.isChecked = settings.portSsh != null
        portsSshInput.text = if (portsSshBox.isChecked) settings.portSsh.toString() else "60"
        portsTelnetBox.isChecked = settings.portTelnet != null
        portsTelnetInput.text = if (portsTelnetBox.isChecked) settings.portTelnet.toString() else "60"
        timeoutBox.isChecked = settings.timeout != null
        if (timeoutBox.isChecked) {
            timeoutInput.text = settings.timeout.toString()
        }
        // ntp, dhcpOptions, ipv6Auto and ipv6Dns follow the same rule as the DHCP and DNS boxes
        // above: null makes the box indeterminate.
        ntpBox.setIndeterminate(settings.ntp == null)
        dhcpOptionsBox.setIndeterminate(settings.dhcpOptions == null)
        ipv6AutoBox.setIndeterminate(settings.ipv6Auto == null)
        ipv6DnsBox.setIndeterminate(settings.ipv6Dns == null)
    }

    companion object
}
