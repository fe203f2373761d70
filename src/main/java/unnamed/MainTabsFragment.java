/*
 * Shows four child fragments (traffic, status, log and usage) in a TabHost and passes the held
 * VpnProfile only to the fragment of the visible tab. onCreateView either creates the children and
 * adds them in one transaction or, when a saved-state bundle exists, looks them up by container id
 * and restores the tab tag that onSaveInstanceState wrote. The tab-change listener records the new
 * tag and current fragment, sends null to the other three tabs and gives the profile to the new
 * one. setSelectedItem and onResume push the profile to whichever fragment is current, and any
 * fragment that becomes current must implement SelectionListener or an exception is thrown.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class MainTabsFragment extends BaseFragment2 {
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * Profile for the visible tab, kept across tab switches so that the newly shown tab receives
     * it in onTabChanged; it may be null.
     */
    public VpnProfile selectedItem;
    private HashMap viewCache;
    /**
     * Tag of the visible tab, normally T01 to T04; it is saved under key S01 and reapplied in
     * onResume.
     */
    public String currentTab;
    /**
     * Fragment of the visible tab and the target of setSelectedItem; it stays null until
     * onCreateView runs.
     */
    private Fragment currentFragment;
    private TabHost tabHost;
    private TrafficFragment tab1Fragment;
    private StatusFragment tab2Fragment;
    private LogViewFragment tab3Fragment;
    private UsageFragment tab4Fragment;

    /**
     * These static accessors let the anonymous tab listener below read and write the private
     * fields.
     */
    public static final Fragment getCurrentFragment(MainTabsFragment fragment) {
        return fragment.currentFragment;
    }

    public static final void setCurrentFragment(MainTabsFragment fragment, Fragment value) {
        fragment.currentFragment = value;
    }

    public static final void setCurrentTab(MainTabsFragment fragment, String value) {
        fragment.currentTab = value;
    }

    public static final TrafficFragment getTab1Fragment(MainTabsFragment fragment) {
        return fragment.tab1Fragment;
    }

    public static final StatusFragment getTab2Fragment(MainTabsFragment fragment) {
        return fragment.tab2Fragment;
    }

    public static final LogViewFragment getTab3Fragment(MainTabsFragment fragment) {
        return fragment.tab3Fragment;
    }

    public static final UsageFragment getTab4Fragment(MainTabsFragment fragment) {
        return fragment.tab4Fragment;
    }

    public static final VpnProfile getSelectedItem(MainTabsFragment fragment) {
        return fragment.selectedItem;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        View view = layoutInflater.inflate(R.layout.main_tabs, viewGroup, false);
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // A non-null bundle means the child fragment manager has already put the four children
        // back into their containers, so they are looked up by id instead of being created again.
        if (bundle != null) {
            // Reuse the child fragments that were added when the view was first created
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager == null) {
                Intrinsics.throwNpe();
            }
            Fragment restored1 = fragmentManager.findFragmentById(R.id.tab1Layout);
            TrafficFragment trafficFragment = restored1 instanceof TrafficFragment ? (TrafficFragment) restored1 : null;
            // An empty container, or one holding a fragment of the wrong type, throws here rather
            // than leaving the field null.
            if (trafficFragment == null) {
                Intrinsics.throwNpe();
            }
            tab1Fragment = trafficFragment;
            Fragment restored2 = fragmentManager.findFragmentById(R.id.tab2Layout);
            StatusFragment statusFragment = restored2 instanceof StatusFragment ? (StatusFragment) restored2 : null;
            if (statusFragment == null) {
                Intrinsics.throwNpe();
            }
            tab2Fragment = statusFragment;
            Fragment restored3 = fragmentManager.findFragmentById(R.id.tab3Layout);
            LogViewFragment logViewFragment = restored3 instanceof LogViewFragment ? (LogViewFragment) restored3 : null;
            if (logViewFragment == null) {
                Intrinsics.throwNpe();
            }
            tab3Fragment = logViewFragment;
            Fragment restored4 = fragmentManager.findFragmentById(R.id.tab4Layout);
            UsageFragment usageFragment = restored4 instanceof UsageFragment ? (UsageFragment) restored4 : null;
            if (usageFragment == null) {
                Intrinsics.throwNpe();
            }
            tab4Fragment = usageFragment;
            // Restores the saved tab tag, or uses T01 when none was saved.
            currentTab = bundle.getString("S01", "T01");
        } else {
            tab1Fragment = new TrafficFragment();
            tab2Fragment = new StatusFragment();
            tab3Fragment = new LogViewFragment();
            tab4Fragment = new UsageFragment();
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager == null) {
                Intrinsics.throwNpe();
            }
            // All four are added in one transaction, each to its own tab container; commit is
            // asynchronous, so the children are not yet attached when the tabs are built below.
            fragmentManager.beginTransaction()
                    .add(R.id.tab1Layout, tab1Fragment)
                    .add(R.id.tab2Layout, tab2Fragment)
                    .add(R.id.tab3Layout, tab3Fragment)
                    .add(R.id.tab4Layout, tab4Fragment)
                    .commit();
        }
        // When nothing has set a tag, the traffic tab is used as the default.
        if (this.currentTab == null) {
            currentTab = "T01";
        }
        // Always starts on the traffic fragment, even if currentTab names another tab;
        // setCurrentTabByTag in onResume then fires the listener, which corrects this whenever
        // that tab is not the first.
        currentFragment = tab1Fragment;
        // TabHost requires setup before addTab when the host is found with findViewById instead of
        // coming from a TabActivity.
        tabHost.setup();
        // The tags T01 to T04 are the values the listener compares and that currentTab stores;
        // each tab shows the container its child fragment was added to.
        TabHost.TabSpec tab1Spec = tabHost.newTabSpec("T01");
        tab1Spec.setIndicator(getString(R.string.tab_traffic));
        tab1Spec.setContent(R.id.tab1Layout);
        tabHost.addTab(tab1Spec);
        TabHost.TabSpec tab2Spec = tabHost.newTabSpec("T02");
        tab2Spec.setIndicator(getString(R.string.tab_status));
        tab2Spec.setContent(R.id.tab2Layout);
        tabHost.addTab(tab2Spec);
        TabHost.TabSpec tab3Spec = tabHost.newTabSpec("T03");
        tab3Spec.setIndicator(getString(R.string.tab_log));
        tab3Spec.setContent(R.id.tab3Layout);
        tabHost.addTab(tab3Spec);
        TabHost.TabSpec tab4Spec = tabHost.newTabSpec("T04");
        tab4Spec.setIndicator(getString(R.string.tab_usage));
        tab4Spec.setContent(R.id.tab4Layout);
        tabHost.addTab(tab4Spec);
        // The listener is installed after the tabs are added, so selecting the first tab during
        // addTab does not trigger it.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public final void onTabChanged(String tabId) {
                MainTabsFragment.setCurrentTab(MainTabsFragment.this, tabId);
                // Only the visible tab keeps the selection; the others are cleared
                if (Intrinsics.areEqual("T01", tabId)) {
                    MainTabsFragment fragment = MainTabsFragment.this;
                    MainTabsFragment.setCurrentFragment(fragment, MainTabsFragment.getTab1Fragment(fragment));
                    MainTabsFragment.getTab2Fragment(MainTabsFragment.this).onSelectionChanged(null);
                    MainTabsFragment.getTab3Fragment(MainTabsFragment.this).onSelectionChanged(null);
                    MainTabsFragment.getTab4Fragment(MainTabsFragment.this).onSelectionChanged(null);
                } else if (!Intrinsics.areEqual("T02", tabId)) {
                    if (Intrinsics.areEqual("T03", tabId)) {
                        MainTabsFragment fragment = MainTabsFragment.this;
                        MainTabsFragment.setCurrentFragment(fragment, MainTabsFragment.getTab3Fragment(fragment));
                        MainTabsFragment.getTab1Fragment(MainTabsFragment.this).onSelectionChanged(null);
                        MainTabsFragment.getTab2Fragment(MainTabsFragment.this).onSelectionChanged(null);
                        MainTabsFragment.getTab4Fragment(MainTabsFragment.this).onSelectionChanged(null);
                    } else if (Intrinsics.areEqual("T04", tabId)) {
                        MainTabsFragment fragment = MainTabsFragment.this;
                        MainTabsFragment.setCurrentFragment(fragment, MainTabsFragment.getTab4Fragment(fragment));
                        MainTabsFragment.getTab1Fragment(MainTabsFragment.this).onSelectionChanged(null);
                        MainTabsFragment.getTab2Fragment(MainTabsFragment.this).onSelectionChanged(null);
                        MainTabsFragment.getTab3Fragment(MainTabsFragment.this).onSelectionChanged(null);
                    }
                } else {
                    MainTabsFragment fragment = MainTabsFragment.this;
                    MainTabsFragment.setCurrentFragment(fragment, MainTabsFragment.getTab2Fragment(fragment));
                    MainTabsFragment.getTab1Fragment(MainTabsFragment.this).onSelectionChanged(null);
                    MainTabsFragment.getTab3Fragment(MainTabsFragment.this).onSelectionChanged(null);
                    MainTabsFragment.getTab4Fragment(MainTabsFragment.this).onSelectionChanged(null);
                }
                // The newly current fragment then receives the held profile, which may be null.
                Fragment current = MainTabsFragment.getCurrentFragment(MainTabsFragment.this);
                SelectionListener listener = current instanceof SelectionListener ? (SelectionListener) current : null;
                if (listener == null) {
                    Intrinsics.throwNpe();
                }
                listener.onSelectionChanged(MainTabsFragment.getSelectedItem(MainTabsFragment.this));
                // The activity is asked to rebuild its options menu for the newly shown tab.
                FragmentActivity activity = MainTabsFragment.this.getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }
        });
        return view;
    }

    /**
     * Stores the profile and forwards it only to the visible tab. Before onCreateView sets
     * currentFragment the profile is only stored, and a tab receives it on the next tab switch or
     * in onResume.
     */
    public final void setSelectedItem(VpnProfile vpnProfile) {
        selectedItem = vpnProfile;
        Fragment currentFragment = this.currentFragment;
        if (currentFragment != null) {
            SelectionListener listener = currentFragment instanceof SelectionListener ? (SelectionListener) currentFragment : null;
            if (listener == null) {
                Intrinsics.throwNpe();
            }
            listener.onSelectionChanged(selectedItem);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reapplies the saved or default tag; tabHost is set in onCreateView, which runs before
        // onResume.
        tabHost.setCurrentTabByTag(currentTab);
        // The tabs stop taking states when paused; the current one gets the profile again.
        setSelectedItem(selectedItem);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // This tag is read back in onCreateView when the view is recreated.
        bundle.putString("S01", currentTab);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Implemented by the fragments that receive the profile; null is passed to clear their
     * selection.
     */
    public interface SelectionListener {
        void onSelectionChanged(VpnProfile vpnProfile);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
