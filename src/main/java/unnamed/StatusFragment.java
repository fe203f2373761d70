/*
 * Shows the routes, addresses, DNS servers and search domains of the active VPN connection in four
 * rows, hiding each row whose data is empty. onCreateView binds the rows and text views. A tab
 * selection stores the chosen profile, registers or unregisters a lazily built StateReceiver and
 * refreshes at once, and later status callbacks refresh again. All values are read from
 * VpnClientService.HELPER, and rows appear only while the selected profile is the active one and
 * not DISCONNECTED. Selection and status callbacks write to the view fields, so onCreateView must
 * run first.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.vpnservice.VpnClientService;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class StatusFragment extends BaseFragment implements
        MainTabsFragment.SelectionListener,
        StateReceiver.Listener {

    private HashMap _$_findViewCache;


    // Reflection metadata for the lazily delegated broadcast receiver property
    static final KProperty[] propertyDelegates =
            new KProperty[] { (KProperty) Reflection.property1(
                    new PropertyReference1Impl(
                            Reflection.getOrCreateKotlinClass(StatusFragment.class),
                            "mBroadcastReceiver",
                            "getMBroadcastReceiver()Lit/valrevan/vpnservice/VpnClientServiceBroadcastReceiver;"))};


    /**
     * Profile chosen in the tabs; null clears the selection and unregisters the receiver.
     */
    private VpnProfile connection;

    private View routesRow;
    private TextView routesText;
    private TextView excludedRoutesText;

    private View addressesRow;
    private TextView ipv4AddressesText;
    private TextView ipv6AddressesText;

    private View dnsRow;
    private TextView dnsServersText;

    private View domainsRow;
    private TextView searchDomainsText;
    /**
     * Resolved on first getValue by the constructor's factory, so building the fragment needs no
     * context; first access before the fragment has a context throws NullPointerException.
     */
    private final Lazy broadcastReceiverLazy;


    private final StateReceiver getBroadcastReceiver() {
        return (StateReceiver)broadcastReceiverLazy.getValue();
    }


    /**
     * Each row is keyed on its first value. An empty routes string hides the row without reading
     * excluded routes, while non-empty routes with empty excluded routes still shows the row with
     * a blank second line; IPv4 and IPv6 addresses work the same way.
     */
    private final void updateStatus(TunnelConnector.ConnectionState state) {
        if (VpnClientService.HELPER.isActiveProfile(connection)
                && state != TunnelConnector.ConnectionState.DISCONNECTED) {
            String routes = VpnClientService.HELPER.getRoutes();
            if (routes.length() == 0) {
                routesRow.setVisibility(View.GONE);
            } else {
                routesText.setText(routes);
                String excludedRoutes = VpnClientService.HELPER.getExcludedRoutes();
                excludedRoutesText.setText(excludedRoutes);
                routesRow.setVisibility(View.VISIBLE);
            }

            String addresses = VpnClientService.HELPER.getAddresses();
            if (addresses.length() == 0) {
                addressesRow.setVisibility(View.GONE);
            } else {
                ipv4AddressesText.setText(addresses);
                String ipv6Addresses = VpnClientService.HELPER.getIpv6Addresses();
                ipv6AddressesText.setText(ipv6Addresses);
                addressesRow.setVisibility(View.VISIBLE);
            }

            String servers = VpnClientService.HELPER.getDnsServers();
            if (servers.length() == 0) {
                dnsRow.setVisibility(View.GONE);
            } else {
                dnsServersText.setText(servers);
                dnsRow.setVisibility(View.VISIBLE);
            }

            String domains = VpnClientService.HELPER.getSearchDomains();
            if (domains.length() == 0) {
                domainsRow.setVisibility(View.GONE);
            } else {
                searchDomainsText.setText(domains);
                domainsRow.setVisibility(View.VISIBLE);
            }
        } else {
            // Not the active profile, or disconnected: all four rows are hidden, and their old
            // texts stay in the views until a later refresh overwrites them.
            routesRow.setVisibility(View.GONE);
            addressesRow.setVisibility(View.GONE);
            dnsRow.setVisibility(View.GONE);
            domainsRow.setVisibility(View.GONE);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        View root = inflater.inflate(R.layout.status_fragment, container, false);

        // Views are looked up once and kept in fields; updateStatus uses them without null checks.
        routesRow = root.findViewById(R.id.status_routes_row);
        routesText = root.findViewById(R.id.status_routes);
        excludedRoutesText = root.findViewById(R.id.status_excluded_routes);

        addressesRow = root.findViewById(R.id.status_addresses_row);
        ipv4AddressesText = root.findViewById(R.id.status_ipv4_addresses);
        ipv6AddressesText = root.findViewById(R.id.status_ipv6_addresses);

        dnsRow = root.findViewById(R.id.status_dns_row);
        dnsServersText = root.findViewById(R.id.status_dns_servers);

        domainsRow = root.findViewById(R.id.status_domains_row);
        searchDomainsText = root.findViewById(R.id.status_search_domains);

        return root;
    }


    /**
     * Also called with null to clear the selection. Either way it refreshes immediately from the
     * service's current state instead of waiting for a status callback.
     */
    @Override
    public void onSelectionChanged(VpnProfile profile) {
        connection = profile;
        if (connection == null) {
            getBroadcastReceiver().unregister();
        } else {
            getBroadcastReceiver().register(false);
        }

        updateStatus(VpnClientService.HELPER.getConnectionState());
    }


    /**
     * The profile argument is ignored; updateStatus compares against the stored selection instead.
     */
    @Override
    public void onProfileStatus(VpnProfile profile, TunnelConnector.ConnectionState status) {
        updateStatus(status);
    }


    @Override
    public void onProfileRemoved(VpnProfile profile) {
    }


    /**
     * Only onSelectionChanged registers the receiver, so after a pause, status callbacks stop
     * until the selection is set again.
     */
    @Override
    public void onPause() {
        super.onPause();
        getBroadcastReceiver().unregister();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guarded because the cache field may still be null here.
        if (_$_findViewCache != null) {
            _$_findViewCache.clear();
        }

    }


    /**
     * Only the receiver is lazy; its factory uses this fragment both as the source of the context
     * and as the listener.
     */
    public StatusFragment() {
        super();
        final class ReceiverFactory extends Lambda implements Function0 {
            ReceiverFactory() {
                super(0);
            }

            @Override
            public final Object invoke() {
                Context context = StatusFragment.this.getContext();
                // getContext is null before attach or after detach; Intrinsics.throwNpe then
                // throws NullPointerException rather than passing null to StateReceiver.
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                return new StateReceiver(context, StatusFragment.this);
            }
        }
        this.broadcastReceiverLazy = LazyKt.lazy(new ReceiverFactory());
    }
}
