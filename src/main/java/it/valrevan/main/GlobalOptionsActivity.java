package it.valrevan.main;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.List;

import it.valrevan.openvpn.R;
import unnamed.AddressListFragment;
import unnamed.AppUtils;
import unnamed.GlobalAppFilterFragment;
import unnamed.GlobalRoutesFragment;
import unnamed.PrefStore;
import unnamed.Route;
import unnamed.SelectionHost;
import unnamed.SettingsFragment;
import unnamed.TaskBase;

/**
 * Host of the global settings pages (drawer → Advanced). The pages put their values into the one global
 * store, which backups carry ("GlobalOptions"); Save has each page commit, then stores it.
 */
public class GlobalOptionsActivity extends TaskBase {

    /** The global store as the pages reach it: options.prefStore. */
    public static final class Store {
        public final PrefStore prefStore;

        Store(PrefStore prefStore) {
            this.prefStore = prefStore;
        }
    }

    public Store options;

    public static PrefStore getSettings(Context context) {
        return PrefStore.factory.getInstance(context, "OpenVPNClientGlobalOptions");
    }

    /**
     * The global IPv6 routes (key "0301": one Base64 XML route each, as the global routes page stores them), marked as
     * default routes; the profile editor shows them read-only.
     */
    public static List<Route> defaultRoutes(Context context) {
        return AddressListFragment.loadItems(getSettings(context));
    }

    /** Whether profiles without their own auto-connect setting connect on a trusted network. */
    public static boolean getDefaultAutoConnect(Context context) {
        return getSettings(context).getBoolean("auto_connect", false);
    }

    // The global values the profile editor's network page (step 4) shows for the settings a profile leaves unset.
    public static String getDefaultVlanId(Context context) {
        return SettingsFragment.SettingsCompanion.loadAddress(getSettings(context));
    }

    public static boolean getIpv4Dhcp(Context context) {
        return getSettings(context).getBoolean("0105", false);
    }

    public static boolean getIpv6Dhcp(Context context) {
        return getSettings(context).getBoolean("0102", false);
    }

    public static String getDnsPrimary(Context context) {
        return SettingsFragment.SettingsCompanion.loadCustomHost(getSettings(context));
    }

    public static String getDnsSecondary(Context context) {
        return SettingsFragment.SettingsCompanion.loadCustomAddress(getSettings(context));
    }

    public static boolean getNtp(Context context) {
        return getSettings(context).getBoolean("0112", false);
    }

    public static int getNtpServer(Context context) {
        return getSettings(context).getInt("0113");
    }

    public static int getNtpAlt(Context context) {
        return getSettings(context).getInt("0114");
    }

    public static boolean getDhcpOptions(Context context) {
        return getSettings(context).getBoolean("0106", false);
    }

    public static boolean getDhcpOptA(Context context) {
        return getSettings(context).getBoolean("0107", false);
    }

    public static boolean getDhcpOptB(Context context) {
        return getSettings(context).getBoolean("0115", false);
    }

    public static boolean getDhcpOptC(Context context) {
        return getSettings(context).getBoolean("0108", false);
    }

    public static int getDhcpOptValue(Context context) {
        return getSettings(context).getInt("0109");
    }

    public static boolean getIpv6Auto(Context context) {
        return getSettings(context).getBoolean("0110", false);
    }

    public static boolean getIpv6Dns(Context context) {
        return getSettings(context).getBoolean("0111", false);
    }

    /** The global per-app VPN mode (key "0401"): 0 all apps, 1 only the listed apps, 2 all but the listed apps. */
    public static int getDefaultFilterMode(Context context) {
        return getSettings(context).getInt("0401");
    }

    /** The global per-app list (key "0402": package names). */
    public static List<String> getDefaultFilterPackages(Context context) {
        return GlobalAppFilterFragment.Companion.loadPackageList(getSettings(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applySavedLocale(this);
        super.onCreate(savedInstanceState);
        options = new Store(getSettings(this));
        setContentView(R.layout.activity_global_options);
        setTitle(R.string.global_options);
        if (savedInstanceState == null) {
            Fragment[] pages = { new SettingsFragment(), new GlobalRoutesFragment(), new AddressListFragment(), new GlobalAppFilterFragment() };
            for (Fragment page : pages) {
                ((SelectionHost) page).setActive(true);
                getSupportFragmentManager().beginTransaction().add(R.id.global_pages, page).commitNow();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_save_global)
            return super.onOptionsItemSelected(item);
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof SelectionHost && !((SelectionHost) page).confirmDelete())
                return true;
        }
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof SelectionHost)
                ((SelectionHost) page).commitSelection();
        }
        options.prefStore.save();
        finish();
        return true;
    }
}
