/*
 * Edits a profile's network options through check boxes. onCreateView finds the boxes and attaches
 * listeners. These keep eap/psk, proxy/ipv6 and reconnect/retry mutually exclusive, refuse wpaBox
 * while another profile is active, and warn about and revert hidden, metered, all-certs and
 * selected-certs. On first creation it takes the profile from the host AbstractTask, and loadItems
 * fills the boxes. The summaries open EditSSIDListActivity on the network list, and
 * onActivityResult takes the edited list back. confirmDelete validates the network choices, and
 * commitSelection writes the boxes into the profile.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import it.valrevan.edit.EditSSIDListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Edits the network-related options of the profile held by the host task, plus the list of Wi-Fi
 * networks kept in wifiNetworks until commitSelection copies it back.
 */
public final class NetworkEditFragment extends BaseFragment2 implements SelectionHost {
    /**
     * Holds whatever the host's getTask returned; commitSelection writes straight into this
     * object. It is null until the first onCreateView.
     */
    private VpnProfile profile;
    private CheckBox autoConnectBox;
    private CheckBox wpaBox;
    private CheckBox hiddenBox;
    private CheckBox eapBox;
    private CheckBox pskBox;
    private CheckBox meteredBox;
    private CheckBox proxyBox;
    private CheckBox ipv6Box;
    private CheckBox allCertsBox;
    private TextView allCertsSummary;
    private CheckBox selectedCertsBox;
    private TextView selectedCertsSummary;
    private CheckBox reconnectBox;
    private CheckBox retryBox;
    /**
     * The fragment's own working list of networks, edited apart from the profile until
     * commitSelection stores it there.
     */
    private ArrayList<WifiNetwork> wifiNetworks;
    /**
     * Only stored by setActive and returned by isActive; nothing else in this class reads it.
     */
    private boolean busy;
    private HashMap viewCache;

    /**
     * Both summaries get the same text: the SSIDs joined by newlines, so networks home and work
     * give home, a newline, then work. With no networks, the all-certs summary shows the
     * empty-list string and the selected-certs summary is blanked.
     */
    private final void refreshSummary() {

        if (this.wifiNetworks.isEmpty()) {
            this.allCertsSummary.setText(R.string.ssid_list_empty);
            this.selectedCertsSummary.setText("");
        } else {
            StringBuilder sb = new StringBuilder();
            // The first SSID goes in without a separator, so the loop starting at index 1 can put
            // a newline before each further one.
            sb.append(this.wifiNetworks.get(0).ssid);
            int size = this.wifiNetworks.size();
            for (int i = 1; i < size; i++) {
                StringBuilder sb2 = sb.append('\n');
                WifiNetwork wifiNetwork = this.wifiNetworks.get(i);

                sb2.append(wifiNetwork.ssid);
            }
            this.allCertsSummary.setText(sb.toString());
            this.selectedCertsSummary.setText(sb.toString());
        }
    }

    @Override
    public final void commitSelection() {
        // Every flag is first reset to null, so a box left unchecked ends up null rather than
        // false. loadItems treats null the same as unchecked, since only TRUE checks a box.
        this.profile.setAutoConnect(null);
        this.profile.setActive(null);
        this.profile.setHidden(null);
        this.profile.setEap(null);
        this.profile.setPsk(null);
        this.profile.setMetered(null);
        this.profile.setProxy(null);
        this.profile.setIpv6(null);
        this.profile.setAllCerts(null);
        this.profile.setReconnect(null);
        this.profile.setRetry(null);
        this.profile.setSelectedCerts(null);
        if (this.autoConnectBox.isChecked()) {
            this.profile.setAutoConnect(true);
        }
        if (this.wpaBox.isChecked()) {
            this.profile.setActive(true);
        }
        if (this.hiddenBox.isChecked()) {
            this.profile.setHidden(true);
        }
        if (this.eapBox.isChecked()) {
            this.profile.setEap(true);
        }
        if (this.pskBox.isChecked()) {
            this.profile.setPsk(true);
        }
        if (this.meteredBox.isChecked()) {
            this.profile.setMetered(true);
        }
        if (this.proxyBox.isChecked()) {
            this.profile.setProxy(true);
        }
        if (this.ipv6Box.isChecked()) {
            this.profile.setIpv6(true);
        }
        // With all-certs checked, the profile gets the fragment's list object itself, not a copy.
        // Selected-certs sets the all-certs flag as well, and loadItems relies on that to tell the
        // two cases apart. With neither box checked, the profile's existing list is emptied in
        // place.
        if (this.allCertsBox.isChecked()) {
            this.profile.setAllCerts(true);
            this.profile.wifiSsids = this.wifiNetworks;
        } else if (!this.selectedCertsBox.isChecked()) {
            this.profile.wifiSsids.clear();
        } else {
            this.profile.setAllCerts(true);
            this.profile.setSelectedCerts(true);
            this.profile.wifiSsids = this.wifiNetworks;
        }
        if (this.reconnectBox.isChecked()) {
            this.profile.setReconnect(true);
        }
        if (this.retryBox.isChecked()) {
            this.profile.setRetry(true);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_network_edit, container, false);
        this.autoConnectBox = view.findViewById(R.id.autoConnectBox);
        this.wpaBox = view.findViewById(R.id.wpaBox);
        this.hiddenBox = view.findViewById(R.id.hiddenBox);
        this.eapBox = view.findViewById(R.id.eapBox);
        this.pskBox = view.findViewById(R.id.pskBox);
        this.meteredBox = view.findViewById(R.id.meteredBox);
        this.proxyBox = view.findViewById(R.id.proxyBox);
        this.ipv6Box = view.findViewById(R.id.ipv6Box);
        this.allCertsBox = view.findViewById(R.id.allCertsBox);
        this.allCertsSummary = view.findViewById(R.id.allCertsSummary);
        this.selectedCertsBox = view.findViewById(R.id.selectedCertsBox);
        this.selectedCertsSummary = view.findViewById(R.id.selectedCertsSummary);
        this.reconnectBox = view.findViewById(R.id.reconnectBox);
        this.retryBox = view.findViewById(R.id.retryBox);
        this.wpaBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                // Checking wpaBox is refused only when findActive returns a profile whose uuid
                // differs from this one. With no active profile, or with this profile active, the
                // check stays.
                if (!isChecked) {
                    return;
                }
                VpnProfile activeVpnProfile = ProfileManager.Profiles.findActive();
                if (activeVpnProfile == null) {
                    return;
                }
                if (Intrinsics.areEqual(activeVpnProfile.uuid, profile.uuid)) {
                    return;
                }
                // Unchecking runs this listener again with isChecked false, which returns at once,
                // so the dialog shows only once.
                wpaBox.setChecked(false);

                DialogUtils.showMessage(
                        NetworkEditFragment.this,
                        getString(R.string.editor_error_title),
                        getString(R.string.net_active_conflict, new Object[]{activeVpnProfile.name}));
            }
        });
        // warns and reverts the choice
        this.hiddenBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (!isChecked) {
                    return;
                }
                DialogUtils.showMessage(NetworkEditFragment.this,
                        R.string.editor_warning_title,
                        R.string.net_not_available);
                hiddenBox.setChecked(false);
            }
        });
        // Checking eapBox unchecks pskBox, and checking pskBox unchecks eapBox. Only the psk side
        // also shows a notice.
        this.eapBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (isChecked) pskBox.setChecked(false);
            }
        });
        this.pskBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (isChecked) {
                    eapBox.setChecked(false);
                    DialogUtils.showMessage(NetworkEditFragment.this,
                            R.string.editor_warning_title,
                            R.string.net_notice);
                }
            }
        });
        // Same warn-and-revert rule as hiddenBox, so this box cannot stay checked.
        this.meteredBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (isChecked) {
                    DialogUtils.showMessage(NetworkEditFragment.this,
                            R.string.editor_warning_title,
                            R.string.net_not_available);
                    meteredBox.setChecked(false);
                }
            }
        });
        // proxy and ipv6 form the second exclusive pair, with the notice on the ipv6 side.
        this.proxyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (isChecked) ipv6Box.setChecked(false);
            }
        });
        this.ipv6Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (isChecked) {
                    proxyBox.setChecked(false);
                    DialogUtils.showMessage(NetworkEditFragment.this,
                            R.string.editor_warning_title,
                            R.string.net_notice);
                }
            }
        });
        // Unchecking hides the summary. A check is warned about and reverted, and the revert comes
        // back here with false, so the summary ends hidden as well.
        this.allCertsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (!isChecked) {
                    allCertsSummary.setVisibility(View.GONE);
                    return;
                }
                DialogUtils.showMessage(NetworkEditFragment.this,
                        R.string.editor_warning_title,
                        R.string.net_not_available);
                allCertsBox.setChecked(false);
            }
        });
        // Opens the SSID list editor on the current list. The second extra is true here and false
        // from the selected-certs summary, and both launches use request code 0.
        this.allCertsSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View power) {
                Intent intent = new Intent(getActivity(), EditSSIDListActivity.class);
                intent.putExtra("P01", wifiNetworks);
                intent.putExtra("P02", true);
                startActivityForResult(intent, 0);
            }
        });
        // Same pattern as allCertsBox, applied to the selected-certs box and its summary.
        this.selectedCertsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (!isChecked) {
                    selectedCertsSummary.setVisibility(View.GONE);
                    return;
                }
                DialogUtils.showMessage(NetworkEditFragment.this,
                        R.string.editor_warning_title,
                        R.string.net_not_available);
                selectedCertsBox.setChecked(false);
            }
        });
        this.selectedCertsSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View power) {
                Intent intent = new Intent(getActivity(), EditSSIDListActivity.class);
                intent.putExtra("P01", wifiNetworks);
                intent.putExtra("P02", false);
                startActivityForResult(intent, 0);
            }
        });
        // reconnect and retry form the third exclusive pair, with the notice on the retry side.
        this.reconnectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (isChecked) {
                    retryBox.setChecked(false);
                }
            }
        });
        this.retryBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton power, boolean isChecked) {
                if (isChecked) {
                    reconnectBox.setChecked(false);
                    DialogUtils.showMessage(NetworkEditFragment.this,
                            R.string.editor_warning_title,
                            R.string.net_notice);
                }
            }
        });
        // The profile is only pulled from the host and loaded into the boxes while it is not held
        // yet; after a restore the boxes then take back the state the views saved.
        if (this.profile == null) {
            AbstractTask abstractTask;
            FragmentActivity hostActivity = this.getActivity();
            // The host must be an AbstractTask; when it is not, Intrinsics.areEqual() is called before getTask().
            abstractTask = hostActivity instanceof AbstractTask ? (AbstractTask)hostActivity : null;
            if (abstractTask == null) {
                Intrinsics.throwNpe();
            }
            this.profile = abstractTask.getTask();
            // loadItems runs last, after every box is found and every listener is set, so stored
            // flags pass through the same rules. A stored hidden flag, for example, shows the
            // warning and ends up unchecked.
            this.loadItems();
        }
        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked. Both summary launches use 0, so either result replaces the
        // list in the same way.
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. A missing extra or one that is not an ArrayList becomes an
        // empty list, so wifiNetworks is never set to null here.
        if (resultCode == Activity.RESULT_OK) {
            Object object;
            ArrayList arrayList;
            if (data != null) {
                object = data.getSerializableExtra("P01");
            } else {
                object = null;
            }
            if (!(object instanceof ArrayList)) object = null;
            arrayList = (ArrayList)object;
            if (arrayList == null) {
                arrayList = new ArrayList();
            }
            // Only the summaries change here; the profile's own list changes only in
            // commitSelection.
            this.wifiNetworks = arrayList;
            this.refreshSummary();
        }
    }

    @Override
    public final void setActive(boolean state) {
        this.busy = state;
    }

    @Override
    public final boolean isActive() {
        return this.busy;
    }

    /**
     * Validates the network choices, showing an error and returning false on failure.
     * Selected-certs needs at least one network. All-certs fails on the first other profile that
     * findMatching returns for the current list.
     */
    @Override
    public final boolean confirmDelete() {
        if (this.selectedCertsBox.isChecked()) {
            if (this.wifiNetworks.isEmpty()) {
                DialogUtils.showMessage(this,
                        R.string.editor_error_title,
                        R.string.net_select_one);
                return false;
            }
        } else if (this.allCertsBox.isChecked()) {
            for (VpnProfile vpnProfile : ProfileManager.Profiles.findMatching(this.wifiNetworks)) {
                // The profile being edited is skipped by uuid, so it never conflicts with itself.
                if (Intrinsics.areEqual(vpnProfile.uuid, this.profile.uuid)) continue;
                String string = getString(R.string.ssid_list_empty);
                // The other profile's SSIDs are joined by commas for the message, so a and b give
                // a,b. An empty list keeps the empty-list string instead.
                if (!vpnProfile.wifiSsids.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(((WifiNetwork)vpnProfile.wifiSsids.get(0)).ssid);
                    int size = vpnProfile.wifiSsids.size();
                    for (int i = 1; i < size; ++i) {
                        StringBuilder sb2 = sb.append(',');
                        WifiNetwork wifiNetwork = (WifiNetwork)vpnProfile.wifiSsids.get(i);

                        sb2.append(wifiNetwork.ssid);
                    }
                    string = sb.toString();
                }
                // The message variant follows the other profile's selectedCerts flag. Either way
                // the method returns on the first conflict, so at most one dialog is shown.
                if (Intrinsics.areEqual(vpnProfile.getSelectedCerts(), true)) {
                    DialogUtils.showMessage(this, getString(R.string.editor_error_title), getString(R.string.net_overlap_selected, new Object[]{vpnProfile.name, string}));
                } else {
                    DialogUtils.showMessage(this, getString(R.string.editor_error_title), getString(R.string.net_overlap, new Object[]{vpnProfile.name, string}));
                }
                return false;
            }
        }
        // Reached when neither box is checked, when the selected list is non-empty, or when no
        // other profile matches.
        return true;
    }

    @Override
    public final void loadItems() {
        // A null flag leaves a box unchecked, because only Boolean.TRUE passes areEqual.
        this.autoConnectBox.setChecked(Intrinsics.areEqual(this.profile.getAutoConnect(), Boolean.TRUE));
        this.wpaBox.setChecked(Intrinsics.areEqual(this.profile.isActive(), Boolean.TRUE));
        this.hiddenBox.setChecked(Intrinsics.areEqual(this.profile.getHidden(), Boolean.TRUE));
        this.eapBox.setChecked(Intrinsics.areEqual(this.profile.getEap(), Boolean.TRUE));
        this.pskBox.setChecked(Intrinsics.areEqual(this.profile.getPsk(), Boolean.TRUE));
        this.meteredBox.setChecked(Intrinsics.areEqual(this.profile.getMetered(), Boolean.TRUE));
        this.proxyBox.setChecked(Intrinsics.areEqual(this.profile.getProxy(), Boolean.TRUE));
        this.ipv6Box.setChecked(Intrinsics.areEqual(this.profile.getIpv6(), Boolean.TRUE));
        // allCerts together with selectedCerts checks the selected-certs box, and allCerts alone
        // checks the all-certs box. Without allCerts, neither box is touched.
        if (Intrinsics.areEqual(this.profile.getAllCerts(), Boolean.TRUE)) {
            if (Intrinsics.areEqual(this.profile.getSelectedCerts(), Boolean.TRUE)) {
                this.selectedCertsBox.setChecked(true);
            } else {
                this.allCertsBox.setChecked(true);
            }
        }
        this.reconnectBox.setChecked(Intrinsics.areEqual(this.profile.getReconnect(), Boolean.TRUE));
        this.retryBox.setChecked(Intrinsics.areEqual(this.profile.getRetry(), Boolean.TRUE));
        // A fresh copy, so edits made in the fragment do not reach profile.wifiSsids until
        // commitSelection stores the list back.
        this.wifiNetworks = new ArrayList<WifiNetwork>(this.profile.wifiSsids);
        this.refreshSummary();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    public NetworkEditFragment() {
        retainInstance();
    }
}
