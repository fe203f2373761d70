/*
 * Displays server information and a status line for the active VPN connection and plots its
 * download and upload history in two charts. Selecting a profile stores it, registers a lazily
 * built StateReceiver, sets both charts' unit from the saved preference and starts a task that
 * refreshes the charts every second on a lazily created Handler. Clearing the selection or pausing
 * unregisters the receiver and stops the task. The options menu, shown only with a selection,
 * switches between bytes and bits per second and saves the choice as 0 or 1 through AppUtils.
 * onCreateView must run before the selection, status and chart code, which use the view fields
 * unchecked.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.datachart.DataChart;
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

public final class TrafficFragment extends BaseFragment implements
        MainTabsFragment.SelectionListener,
        StateReceiver.Listener {

    private HashMap _$_findViewCache;


    // Reflection metadata for the lazily delegated receiver and handler properties
    static final KProperty[] propertyDelegates =
            new KProperty[] {   (KProperty)Reflection.property1(
                                        new PropertyReference1Impl(
                                                Reflection.getOrCreateKotlinClass(TrafficFragment.class),
                                                "mBroadcastReceiver",
                                                "getMBroadcastReceiver()Lit/valrevan/vpnservice/VpnClientServiceBroadcastReceiver;")),
                                (KProperty)Reflection.property1(
                                        new PropertyReference1Impl(
                                                Reflection.getOrCreateKotlinClass(TrafficFragment.class),
                                                "mHandler",
                                                "getMHandler()Landroid/os/Handler;"))};


    /**
     * Selected profile; while null, no menu items are added and option selections fall through to
     * the superclass.
     */
    private VpnProfile connection;

    private TextView statusText;
    private TextView detailText;
    private DataChart downloadChart;
    private DataChart uploadChart;

    private final Lazy broadcastReceiverLazy;
    /**
     * Both delegates resolve on first use and keep that value for the fragment's lifetime.
     */
    private final Lazy handlerLazy;

    /**
     * Removes any pending post of updateTask; because the task re-posts itself on every run, this
     * is the only thing that ends the loop.
     */
    private final void stopUpdates() {
        getHandler().removeCallbacks(updateTask);
    }


    private final StateReceiver getBroadcastReceiver() {
        return (StateReceiver)broadcastReceiverLazy.getValue();
    }


    /**
     * Server info replaces the detail text only when non-empty, so an earlier value stays on
     * screen when the service reports none. An empty status line shows R.string.none instead of a
     * blank. When inactive or disconnected, both texts are blanked and both charts get null data.
     */
    private final void updateStatus(TunnelConnector.ConnectionState status) {
        if (VpnClientService.HELPER.isActiveProfile(connection)
                && status != TunnelConnector.ConnectionState.DISCONNECTED) {
            String detail = VpnClientService.HELPER.getServerInfo();
            if (detail.length() != 0) {
                detailText.setText(detail);
            }

            String status_str = VpnClientService.HELPER.getStatusLine();
            if (status_str.length() == 0) {
                statusText.setText(R.string.none);
            } else {
                statusText.setText(status_str);
            }
        } else {
            detailText.setText("");
            statusText.setText("");
            downloadChart.setData(null);
            uploadChart.setData(null);
        }

    }

    /**
     * HandlerProvider builds the Handler with no Looper argument, so it uses the Looper of the
     * thread that first calls this.
     */
    private final Handler getHandler() {
        return (Handler)handlerLazy.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        enableOptionsMenu();
        View root = inflater.inflate(R.layout.traffic_fragment, container, false);

        statusText = root.findViewById(R.id.traffic_status_line);
        detailText = root.findViewById(R.id.traffic_server_info);
        downloadChart = root.findViewById(R.id.traffic_download_chart);
        uploadChart = root.findViewById(R.id.traffic_upload_chart);
        // Both charts use the same time label on the x axis and differ only in their y label.
        downloadChart.setXText(getString(R.string.chart_time));
        downloadChart.setYText(getString(R.string.chart_download));
        uploadChart.setXText(getString(R.string.chart_time));
        uploadChart.setYText(getString(R.string.chart_upload));

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // Menu items are added only with a selection. A unit preference of 0 checks bytes and any
        // other value checks bits, matching the 0 and 1 stored in onOptionsItemSelected.
        if (connection != null) {
            inflater.inflate(R.menu.traffic_menu, menu);
            Context context = getContext();
            if (context == null) {
                Intrinsics.throwNpe();
            }

            if (AppUtils.getDataUnit(context) == 0) {
                menu.findItem(R.id.unit_bytes).setChecked(true);
            } else {
                menu.findItem(R.id.unit_bits).setChecked(true);
            }
        }
    }

    /**
     * A null profile unregisters the receiver and stops chart refresh. A non-null one registers
     * with true, applies the saved unit to both charts and restarts the refresh loop. In both
     * cases the status is then refreshed from the service's current state.
     */
    @Override
    public void onSelectionChanged(VpnProfile profile) {
        connection = profile;
        if (connection == null) {
            getBroadcastReceiver().unregister();
            stopUpdates();
        } else {
            getBroadcastReceiver().register(true);
            Context context = getContext();
            if (context == null) {
                Intrinsics.throwNpe();
            }
            
            // A saved unit of 0 means bytes per second; any other value means bits per second.
            if (AppUtils.getDataUnit(context) == 0) {
                uploadChart.setDataUnit(DataChart.DataUnit.BytesSec);
                downloadChart.setDataUnit(DataChart.DataUnit.BytesSec);
            } else {
                uploadChart.setDataUnit(DataChart.DataUnit.BitsSec);
                downloadChart.setDataUnit(DataChart.DataUnit.BitsSec);
            }
            
            startUpdates();
        }

        updateStatus(VpnClientService.HELPER.getConnectionState());
    }


    @Override
    public void onProfileStatus(VpnProfile profile, TunnelConnector.ConnectionState status) {
        // The profile argument is unused; updateStatus checks the stored selection.
        updateStatus(status);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is checked before its ID is examined, so with a selection even an unrecognized
        // item is marked checked before falling through to super. For example, choosing unit_bits
        // sets both charts to BitsSec, saves 1 and returns true to consume the event.
        if (connection != null) {
            item.setChecked(true);
            switch (item.getItemId()) {
                case R.id.unit_bits: {
                    uploadChart.setDataUnit(DataChart.DataUnit.BitsSec);
                    downloadChart.setDataUnit(DataChart.DataUnit.BitsSec);
                    Context context = getContext();
                    if (context == null) {
                        Intrinsics.throwNpe();
                    }
                    
                    AppUtils.setDataUnit(context, 1);
                    return true;
                }
                case R.id.unit_bytes: {
                    uploadChart.setDataUnit(DataChart.DataUnit.BytesSec);
                    downloadChart.setDataUnit(DataChart.DataUnit.BytesSec);
                    Context context = getContext();
                    if (context == null) {
                        Intrinsics.throwNpe();
                    }
                    
                    AppUtils.setDataUnit(context, 0);
                    return true;
                }
                default:
            }
        }

        // Reached with no selection, or for an item other than the two unit entries.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onProfileRemoved(VpnProfile profile) {
    }


    @Override
    public void onResume() {
        // The loop restarts even with no selection; each run then skips the charts but still
        // re-posts. The receiver is not registered here, only in onSelectionChanged.
        super.onResume();
        startUpdates();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver and cancels the refresh loop, so no chart updates run while
        // paused.
        getBroadcastReceiver().unregister();
        stopUpdates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_$_findViewCache != null) {
            _$_findViewCache.clear();
        }

    }

    // Refreshes the traffic charts once a second
    private final Runnable updateTask =
            new Runnable() {
                // Copies the whole in and out history into the charts only while the selected
                // profile is active. It then re-posts itself 1000 ms later whether or not it
                // updated, so the loop runs until stopUpdates removes it.
                @Override
                public void run() {
                    if (VpnClientService.HELPER.isActiveProfile(connection)) {
                        downloadChart.setData(VpnClientService.HELPER.getInHistory());
                        uploadChart.setData(VpnClientService.HELPER.getOutHistory());
                    }
                    
                    getHandler().postDelayed(this, 1000L);
                }
            };

    private final void startUpdates() {
        // Removing first keeps at most one queued copy. onResume and onSelectionChanged can both
        // call this, and without the removal two chains of the task would each re-post, refreshing
        // twice a second.
        getHandler().removeCallbacks(updateTask);
        // post rather than a direct run, so the first refresh happens on the handler's thread
        // after the current callback returns.
        getHandler().post(updateTask);
    }

    public TrafficFragment() {
        super();
        final class ReceiverFactory extends Lambda implements Function0 {
            ReceiverFactory() {
                super(0);
            }

            @Override
            public final Object invoke() {
                Context context = TrafficFragment.this.getContext();
                // A null context before attach or after detach makes Intrinsics.throwNpe throw
                // NullPointerException instead of building a receiver without one.
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                return new StateReceiver(context, TrafficFragment.this);
            }
        }
        this.broadcastReceiverLazy = LazyKt.lazy(new ReceiverFactory());

        // The shared HandlerProvider instance holds no state; each fragment's lazy calls it once
        // and keeps its own Handler.
        this.handlerLazy = LazyKt.lazy(HandlerProvider.instance);
    }
}
