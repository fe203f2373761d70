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

/**
 * Status tab that shows routes, addresses, DNS servers and search domains of the selected profile
 * while it is the active, non-disconnected one.
 */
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


    private VpnProfile connection;

    private View line1Container;
    private TextView line1Label;
    private TextView line1Value;

    private View line2Container;
    private TextView line2Label;
    private TextView line2Value;

    private View subtitleContainer;
    private TextView subtitleText;

    private View footerContainer;
    private TextView footerText;
    private final Lazy broadcastReceiverLazy;


    private final StateReceiver getBroadcastReceiver() {
        return (StateReceiver)broadcastReceiverLazy.getValue();
    }


    /**
     * Each row is hidden when its value is empty and shown otherwise, so a row never keeps text
     * from an earlier state. If the profile is not active or the state is DISCONNECTED, all four
     * rows are hidden together.
     */
    private final void updateStatus(TunnelConnector.ConnectionState state) {
        if (VpnClientService.HELPER.isActiveProfile(connection)
                && state != TunnelConnector.ConnectionState.DISCONNECTED) {
            String routes = VpnClientService.HELPER.getRoutes();
            // An empty string hides the row and leaves the old label text in place; the text is
            // only rewritten when there is something to show.
            if (routes.length() == 0) {
                line1Container.setVisibility(View.GONE);
            } else {
                line1Label.setText(routes);
                TextView routesValue = line1Value;
                String excludedRoutes = VpnClientService.HELPER.getExcludedRoutes();
                routesValue.setText(excludedRoutes);
                line1Container.setVisibility(View.VISIBLE);
            }

            String addresses = VpnClientService.HELPER.getAddresses();
            if (addresses.length() == 0) {
                line2Container.setVisibility(View.GONE);
            } else {
                line2Label.setText(addresses);
                TextView addressesValue = line2Value;
                String ipv6Addresses = VpnClientService.HELPER.getIpv6Addresses();
                addressesValue.setText(ipv6Addresses);
                line2Container.setVisibility(View.VISIBLE);
            }

            String servers = VpnClientService.HELPER.getDnsServers();
            if (servers.length() == 0) {
                subtitleContainer.setVisibility(View.GONE);
            } else {
                subtitleText.setText(servers);
                subtitleContainer.setVisibility(View.VISIBLE);
            }

            String domains = VpnClientService.HELPER.getSearchDomains();
            if (domains.length() == 0) {
                footerContainer.setVisibility(View.GONE);
            } else {
                footerText.setText(domains);
                footerContainer.setVisibility(View.VISIBLE);
            }
        } else {
            line1Container.setVisibility(View.GONE);
            line2Container.setVisibility(View.GONE);
            subtitleContainer.setVisibility(View.GONE);
            footerContainer.setVisibility(View.GONE);
        }

    }


    /**
     * The view fields are assigned here and read by updateStatus, so updateStatus must not run
     * before this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.status_fragment, container, false);

        line1Container = root.findViewById(R.id.status_routes_row);
        line1Label = root.findViewById(R.id.status_routes);
        line1Value = root.findViewById(R.id.status_excluded_routes);

        line2Container = root.findViewById(R.id.status_addresses_row);
        line2Label = root.findViewById(R.id.status_ipv4_addresses);
        line2Value = root.findViewById(R.id.status_ipv6_addresses);

        subtitleContainer = root.findViewById(R.id.status_dns_row);
        subtitleText = root.findViewById(R.id.status_dns_servers);

        footerContainer = root.findViewById(R.id.status_domains_row);
        footerText = root.findViewById(R.id.status_search_domains);

        return root;
    }


    /**
     * A null profile unregisters the receiver; a non-null one registers it. The status is
     * refreshed in both cases from the service's current state, so the rows are cleared at once
     * when the selection goes away.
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


    @Override
    public void onProfileStatus(VpnProfile profile, TunnelConnector.ConnectionState status) {
        updateStatus(status);
    }


    @Override
    public void onProfileRemoved(VpnProfile profile) {
    }


    /**
     * Unregisters without registering again on resume; registration only happens through
     * onSelectionChanged.
     */
    @Override
    public void onPause() {
        super.onPause();
        getBroadcastReceiver().unregister();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_$_findViewCache != null) {
            _$_findViewCache.clear();
        }

    }


    /**
     * The receiver is built lazily because getContext() returns null until the fragment is
     * attached; the first access must come after attachment, or the factory throws.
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
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                return new StateReceiver(context, (StateReceiver.Listener)StatusFragment.this);
            }
        }
        this.broadcastReceiverLazy = LazyKt.lazy((Function0)(new ReceiverFactory()));
    }
}
