/*
 * Edits connection options for the global options page: a MAC address, a custom host and second
 * address, timeout and retry values, a ping interval and several on/off flags, each kept in a
 * PrefStore under a four-digit key. onCreateView binds the views and wires three check boxes to
 * show or hide their sections. On first creation it takes the PrefStore from the hosting
 * GlobalOptionsActivity and fills the views with loadItems. confirmDelete checks the MAC, the
 * custom addresses and the timeout and marks bad fields. commitSelection writes every view back.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import it.valrevan.main.GlobalOptionsActivity;

import java.util.HashMap;

public final class SettingsFragment extends BaseFragment2 implements SelectionHost {
    public static final SettingsCompanion Companion;
    private CheckBox macCheck;
    private CheckBox tlsCheck;
    private CheckBox customCheck;
    private View customSection;
    private TextView customHost;
    private TextView customAddress;
    private CheckBox timeoutCheck;
    private CheckBox proxyCheck;
    private CheckBox verifyCheck;
    private CheckBox pingCheck;
    private TextView pingInterval;
    private CheckBox routeCheck;
    /**
     * Set through setActive; confirmDelete shows the MAC and host errors only while it is true.
     */
    private boolean editMode;
    private HashMap _$_findViewCache;
    private PrefStore settings;
    private View timeoutSection;
    private TextView timeoutValue;
    private TextView macAddress;
    private View proxySection;
    private TextView retryValue;
    private CheckBox compressCheck;
    private CheckBox persistCheck;

    public SettingsFragment() {
        super();
        retainInstance();
    }

    @Override
    public final void commitSelection() {
        // No validation happens here; the text is stored exactly as typed.
        this.settings.putString("0101", this.macAddress.getText().toString());
        this.settings.putBoolean("0105", this.macCheck.isChecked());
        this.settings.putBoolean("0102", this.tlsCheck.isChecked());
        // An unticked box stores empty strings, and loadItems ticks the box only when the stored
        // host is non-empty, so the box's state survives a save and load without a flag of its
        // own.
        if (this.customCheck.isChecked()) {
            this.settings.putString("0103", this.customHost.getText().toString());
            this.settings.putString("0104", this.customAddress.getText().toString());
        } else {
            this.settings.putString("0103", "");
            this.settings.putString("0104", "");
        }

        this.settings.putBoolean("0112", this.timeoutCheck.isChecked());
        // confirmDelete only checks the timeout, and only while its box is ticked; a timeout or
        // retry value that cannot be parsed is stored as 0, as the ping interval below.
        try {
            // The field text is parsed as typed, so " 30" with spaces, "abc" or a value beyond int
            // range such as "99999999999" all throw and store 0, which loadItems later shows as
            // "0". The value is saved even when the timeout box is unticked.
            this.settings.putInt("0113", Integer.parseInt(this.timeoutValue.getText().toString()));
        } catch (Exception e) {
            this.settings.putInt("0113", 0);
        }

        try {
            this.settings.putInt("0114", Integer.parseInt(this.retryValue.getText().toString()));
        } catch (Exception e) {
            this.settings.putInt("0114", 0);
        }

        this.settings.putBoolean("0106", this.proxyCheck.isChecked());
        this.settings.putBoolean("0107", this.compressCheck.isChecked());
        this.settings.putBoolean("0115", this.verifyCheck.isChecked());
        this.settings.putBoolean("0108", this.pingCheck.isChecked());

        try {
            // The ping interval is stored whether or not the ping box is ticked.
            this.settings.putInt("0109", Integer.parseInt(this.pingInterval.getText().toString()));
        } catch (Exception e) {
            this.settings.putInt("0109", 0);
        }

        this.settings.putBoolean("0110", this.persistCheck.isChecked());
        this.settings.putBoolean("0111", this.routeCheck.isChecked());
    }

    @Override
    public final void setActive(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public final boolean isActive() {
        return this.editMode;
    }

    @Override
    public final void loadItems() {
        // Needs the views bound first. It runs only from onCreateView, after the check box
        // listeners are set.
        this.macAddress.setText((CharSequence) SettingsCompanion.loadAddress(this.settings));
        this.macCheck.setChecked(this.settings.getBoolean("0105", false));
        this.tlsCheck.setChecked(this.settings.getBoolean("0102", false));
        // No separate flag exists for the custom address: the box is ticked only when a custom
        // host is stored.
        this.customCheck.setChecked(SettingsCompanion.loadCustomHost(this.settings).length() != 0);
        this.customHost.setText((CharSequence) SettingsCompanion.loadCustomHost(this.settings));
        this.customAddress.setText((CharSequence) SettingsCompanion.loadCustomAddress(this.settings));
        this.timeoutCheck.setChecked(this.settings.getBoolean("0112", false));
        this.timeoutValue.setText((CharSequence) String.valueOf(this.settings.getInt("0113")));
        this.retryValue.setText((CharSequence) String.valueOf(this.settings.getInt("0114")));
        this.proxyCheck.setChecked(this.settings.getBoolean("0106", false));
        this.compressCheck.setChecked(this.settings.getBoolean("0107", false));
        this.verifyCheck.setChecked(this.settings.getBoolean("0115", false));
        this.pingCheck.setChecked(this.settings.getBoolean("0108", false));
        this.pingInterval.setText((CharSequence) String.valueOf(this.settings.getInt("0109")));
        this.persistCheck.setChecked(this.settings.getBoolean("0110", false));
        this.routeCheck.setChecked(this.settings.getBoolean("0111", false));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_settings, group, false);
        this.macAddress = (TextView) view.findViewById(R.id.macField);
        this.macCheck = (CheckBox) view.findViewById(R.id.macForce);
        this.tlsCheck = (CheckBox) view.findViewById(R.id.tlsSettings);
        this.customCheck = (CheckBox) view.findViewById(R.id.specifyAddress);
        this.customSection = view.findViewById(R.id.addressSection);
        this.customHost = (TextView) view.findViewById(R.id.addressHostname);
        this.customAddress = (TextView) view.findViewById(R.id.addressValue);
        this.timeoutCheck = (CheckBox) view.findViewById(R.id.specifyTimeout);
        this.timeoutSection = view.findViewById(R.id.timeoutSection);
        this.timeoutValue = (TextView) view.findViewById(R.id.timeoutValue);
        this.retryValue = (TextView) view.findViewById(R.id.retryValue);
        this.proxyCheck = (CheckBox) view.findViewById(R.id.enableProxy);
        this.proxySection = view.findViewById(R.id.proxySettings);
        this.compressCheck = (CheckBox) view.findViewById(R.id.enableCompression);
        this.verifyCheck = (CheckBox) view.findViewById(R.id.notifyVerify);
        this.pingCheck = (CheckBox) view.findViewById(R.id.enablePing);
        this.pingInterval = (TextView) view.findViewById(R.id.pingInterval);
        this.persistCheck = (CheckBox) view.findViewById(R.id.persistTunnel);
        this.routeCheck = (CheckBox) view.findViewById(R.id.pushGateway);
        // Ticking a box shows its section and moves focus there through requestFocusOnParent;
        // unticking only hides the section.
        this.customCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SettingsFragment.getCustomSection(SettingsFragment.this).setVisibility(View.VISIBLE);
                    AppUtils.requestFocusOnParent(SettingsFragment.getCustomSection(SettingsFragment.this));
                } else {
                    SettingsFragment.getCustomSection(SettingsFragment.this).setVisibility(View.GONE);
                }

            }
        });
        this.timeoutCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SettingsFragment.getTimeoutSection(SettingsFragment.this).setVisibility(View.VISIBLE);
                    AppUtils.requestFocusOnParent(SettingsFragment.getTimeoutSection(SettingsFragment.this));
                } else {
                    SettingsFragment.getTimeoutSection(SettingsFragment.this).setVisibility(View.GONE);
                }

            }
        });
        this.proxyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SettingsFragment.getProxySection(SettingsFragment.this).setVisibility(View.VISIBLE);
                    AppUtils.requestFocusOnParent(SettingsFragment.getProxySection(SettingsFragment.this));
                } else {
                    SettingsFragment.getProxySection(SettingsFragment.this).setVisibility(View.GONE);
                }

            }
        });
        // Settings are bound and loaded while none are held: on a fresh start, and for a fragment the
        // system restored from saved state, whose views then get back what they showed. A retained
        // instance keeps its settings.
        if (this.settings == null) {
            FragmentActivity activity = this.getActivity();
            if (!(activity instanceof GlobalOptionsActivity)) {
                activity = null;
            }

            // The host must be a GlobalOptionsActivity.
            GlobalOptionsActivity parent = (GlobalOptionsActivity) activity;

            this.settings = parent.options.prefStore;
            // The listeners are already in place, so a box that loadItems ticks also shows its
            // section here.
            this.loadItems();
        }

        return view;
    }

    @Override
    public final boolean confirmDelete() {
        // Every check runs even after an earlier one fails, so each bad field gets its error.
        // Focus moves only to the first failing field, since later checks request focus only while
        // ok is still true.
        boolean ok = true;
        String address = this.macAddress.getText().toString();
        // empty (no MAC set), or six colon separated hex pairs, as in a MAC address
        if (address.length() != 0 && !(new kotlin.text.Regex("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")).matches(address)) {
            if (this.editMode) {
                this.macAddress.setError((CharSequence) this.getResources().getString(R.string.input_error_mac));
                AppUtils.requestFocusOnParent((View) this.macAddress);
            }

            ok = false;
        }

        if (this.customCheck.isChecked()) {
            String host = this.customHost.getText().toString();
            // The host is accepted if either validator accepts it. It is checked as typed, while
            // the second address below is trimmed first.
            if (!AddressValidator.isIpv4(host) && !AddressValidator.isValidHost(host)) {
                if (this.editMode) {
                    this.customHost.setError((CharSequence) this.getResources().getString(R.string.input_error_host));
                    if (ok) {
                        AppUtils.requestFocusOnParent((View) this.customHost);
                    }
                }

                ok = false;
            }

            // the second address is optional
            String customAddr = this.customAddress.getText().toString().trim();
            if (customAddr.length() != 0) {
                if (!AddressValidator.isIpv4(customAddr) && !AddressValidator.isValidHost(customAddr)) {
                    if (this.editMode) {
                        this.customAddress.setError((CharSequence) this.getResources().getString(R.string.input_error_host));
                        if (ok) {
                            AppUtils.requestFocusOnParent((View) this.customAddress);
                        }
                    }

                    ok = false;
                }
            }
        }

        // Only the timeout is range-checked, and only while its box is ticked. Its error is shown
        // whether or not editMode is set. Example: "0" or "-5" are rejected, "30" passes.
        if (this.timeoutCheck.isChecked()) {
            int timeout = 0;

            try {
                timeout = Integer.parseInt(this.timeoutValue.getText().toString());
            } catch (Exception e) {
                // an unparsable value counts as 0 and is rejected below
            }

            if (timeout <= 0) {
                this.timeoutValue.setError((CharSequence) this.getString(R.string.input_error_number));
                if (ok) {
                    AppUtils.requestFocusOnParent((View) this.timeoutValue);
                }

                ok = false;
            }
        }

        return ok;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this._$_findViewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Static accessors used by the check box listeners to reach the private section views.
     */
    public static final View getCustomSection(SettingsFragment fragment) {
        return fragment.customSection;
    }

    public static final View getTimeoutSection(SettingsFragment fragment) {
        return fragment.timeoutSection;
    }

    public static final View getProxySection(SettingsFragment fragment) {
        return fragment.proxySection;
    }

    static {
        Companion = new SettingsCompanion((byte) 0);
    }

    /**
     * Loaders for the string settings, each falling back to an empty string. loadItems reads the
     * custom host twice, once for the check box and once for the text.
     */
    public static final class SettingsCompanion {
        public static String loadAddress(PrefStore settings) {
            return settings.getString("0101", "");
        }

        public static String loadCustomHost(PrefStore settings) {
            return settings.getString("0103", "");
        }

        public static String loadCustomAddress(PrefStore settings) {
            return settings.getString("0104", "");
        }

        private SettingsCompanion() {
        }

        public SettingsCompanion(byte marker) {
            this();
        }
    }
}
