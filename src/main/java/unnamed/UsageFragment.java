/*
 * Shows VPN usage for the profile picked in the main tabs, in two parts. The first is a live panel
 * of the current session, rewritten every second by a self-reposting Runnable on a lazily made
 * Handler. The second is a history list with totals for a day range chosen in a spinner, read from
 * the usage database. Choosing a profile registers the state receiver, fills both parts and starts
 * the refresh; choosing none, or pausing, reverses this and closes the adapter's cursor and the
 * database. The menu exports a date range as CSV through a date range dialog and ShareCallback,
 * and switches the data unit. The receiver and database factories need getContext, so neither may
 * be first used before the fragment is attached.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.valrevan.main.GlobalOptionsActivity;
import it.valrevan.vpnservice.VpnClientService;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class UsageFragment extends BaseFragment2 implements MainTabsFragment.SelectionListener, StateReceiver.Listener {
    static final KProperty[] delegatedProperties;
    public static final UsageFragment.Companion Companion;
    private final Lazy broadcastReceiverLazy;
    private final Lazy handler;
    /**
     * Null means no profile is chosen; refreshUsage, the options menu and the unit items then do
     * nothing.
     */
    private VpnProfile selectedProfile;
    private HashMap cache;
    private final Lazy adapter;
    private TextView startTimeView;
    private TextView sessionDurationView;
    private TextView dataSentView;
    private TextView dataReceivedView;
    private final Lazy database;
    private Spinner rangeSpinner;
    private TextView durationView;
    private TextView sentView;
    private TextView receivedView;
    private ListView usageList;
    /**
     * History bounds in epoch milliseconds. setRangeDays sets them from the spinner position; both
     * history queries and the default dates of the export dialog use them.
     */
    private long rangeStart;
    private long rangeEnd;
    /**
     * Range of an export that is waiting on the system document picker; onActivityResult passes it
     * to exportCsv.
     */
    private long exportStartTime;
    private long exportEndTime;

    public UsageFragment() {
        final class ReceiverFactory extends Lambda implements Function0 {
            ReceiverFactory() {
                super(0);
            }

            @Override
            public final Object invoke() {
                Context context = UsageFragment.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                return new StateReceiver(context, UsageFragment.this);
            }
        }
        // Each lazy delegate runs its factory once, on the first getValue.
        broadcastReceiverLazy = LazyKt.lazy(new ReceiverFactory());
        // The Handler binds to the Looper of whichever thread first reads it, and refreshRunnable
        // is then posted to that Looper.
        handler = LazyKt.lazy(HandlerFactory.INSTANCE);
        final class AdapterFactory extends Lambda implements Function0 {
            AdapterFactory() {
                super(0);
            }

            @Override
            public final Object invoke() {
                return new UsageHistoryAdapter();
            }
        }
        adapter = LazyKt.lazy(new AdapterFactory());
        final class DatabaseFactory extends Lambda implements Function0 {
            DatabaseFactory() {
                super(0);
            }

            @Override
            public final Object invoke() {
                Context context = UsageFragment.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                return new UsageDatabase(context);
            }
        }
        database = LazyKt.lazy(new DatabaseFactory());
    }

    /**
     * Both the profile and the state passed in are ignored; the history is reloaded whenever the
     * selected profile is the active one.
     */
    @Override
    public final void onProfileStatus(VpnProfile vpnProfile, TunnelConnector.ConnectionState connectionState) {
        if (VpnClientService.VpnStateHelper.isActiveProfile(this.selectedProfile)) {
            this.refreshUsage();
        }
    }

    private CharSequence getDisconnectedLabel() {
        return getString(R.string.status_disconnected);
    }

    @Override
    public final void onProfileRemoved(VpnProfile vpnProfile) {
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }

    private final UsageHistoryAdapter getMAdapter() {
        return (UsageHistoryAdapter) adapter.getValue();
    }

    // Updates the live connection figures once per second while running
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            updateStatus();
            // Reposting after each run keeps the loop going until stopPeriodicRefresh removes it.
            // The first run comes from post in startPeriodicRefresh.
            getHandler().postDelayed((Runnable) this, 1000L);
        }
    };

    private final UsageDatabase getMDatabase() {
        return (UsageDatabase) database.getValue();
    }

    private final Handler getHandler() {
        return (Handler) handler.getValue();
    }

    private final void startPeriodicRefresh() {
        // Removing before posting leaves at most one queued chain, even when onResume and
        // onSelectionChanged both start it.
        this.getHandler().removeCallbacks(this.refreshRunnable);
        this.getHandler().post(this.refreshRunnable);
    }

    private final void stopPeriodicRefresh() {
        this.getHandler().removeCallbacks(this.refreshRunnable);
    }

    /**
     * Opens the database and hands the adapter a cursor of the selected profile's sessions in the
     * current range. It then reads one totals row into the summary views. The finally block closes
     * the database on success and failure alike, and any error is shown in a dialog.
     */
    private final void refreshUsage() {
        if (this.selectedProfile != null) {
            try {
                this.getMDatabase().open();
                UsageDatabase usageDatabase = this.getMDatabase();
                VpnProfile profile = this.selectedProfile;
                if (profile == null) {
                    Intrinsics.throwNpe();
                }

                Cursor cursor = usageDatabase.queryUsage(profile.uuid, this.rangeStart, this.rangeEnd);
                // The adapter takes the cursor and closes the previous one; its rows are read now,
                // as the database is closed below.
                cursor.getCount();
                this.getMAdapter().swapCursor(cursor);
                UsageDatabase totalsDatabase = this.getMDatabase();
                VpnProfile totalsProfile = this.selectedProfile;
                if (totalsProfile == null) {
                    Intrinsics.throwNpe();
                }

                Cursor totals = totalsDatabase.queryTotals(totalsProfile.uuid, this.rangeStart, this.rangeEnd);
                // The totals query is read as a single row holding the duration, data_sent and
                // data_received columns.
                totals.moveToFirst();
                this.durationView.setText((CharSequence) AppUtils.formatDuration(totals.getLong(totals.getColumnIndex("duration"))));
                Context context = this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                // The unit is read once and used for both byte totals.
                int dataUnit = AppUtils.getDataUnit(context);
                this.sentView.setText((CharSequence) AppUtils.formatBytes(totals.getLong(totals.getColumnIndex("data_sent")), dataUnit));
                this.receivedView.setText((CharSequence) AppUtils.formatBytes(totals.getLong(totals.getColumnIndex("data_received")), dataUnit));
                totals.close();
            } catch (Exception e) {
                DialogUtils.showMessage(this, this.getString(R.string.error), e.toString());
            } finally {
                this.getMDatabase().close();
            }
        }
    }

    /**
     * Fills the live panel. When a connection start time exists and the selected profile is the
     * active one, it shows the start time, the elapsed time and the session byte counts. In every
     * other case it shows the disconnected label with zero duration and zero bytes.
     */
    private final void updateStatus() {
        long connectedSince = VpnClientService.VpnStateHelper.getConnectedSince();
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        int dataUnit = AppUtils.getDataUnit(context);
        if (connectedSince > 0L) {
            if (VpnClientService.VpnStateHelper.isActiveProfile(this.selectedProfile)) {
                this.startTimeView.setText(AppUtils.formatTimestamp(connectedSince));
                // Elapsed time is wall-clock time since connectedSince. For example, connecting at
                // 12:00:00 and reading at 12:01:30 gives 90000 ms to formatDuration.
                this.sessionDurationView.setText((CharSequence) AppUtils.formatDuration(System.currentTimeMillis() - connectedSince));
                this.dataSentView.setText((CharSequence) AppUtils.formatBytes(VpnClientService.VpnStateHelper.getBytesOutSession(), dataUnit));
                this.dataReceivedView.setText((CharSequence) AppUtils.formatBytes(VpnClientService.VpnStateHelper.getBytesInSession(), dataUnit));
                return;
            }
        }

        this.startTimeView.setText(this.getDisconnectedLabel());
        // Zero values still go through the formatters, so a disconnected panel uses the same
        // format and unit as a live one.
        this.sessionDurationView.setText((CharSequence) AppUtils.formatDuration(0L));
        this.dataSentView.setText((CharSequence) AppUtils.formatBytes(0L, dataUnit));
        this.dataReceivedView.setText((CharSequence) AppUtils.formatBytes(0L, dataUnit));
    }

    private final StateReceiver getBroadcastReceiver() {
        return (StateReceiver) broadcastReceiverLazy.getValue();
    }

    /**
     * Writes a header plus one line per session of the selected profile between start and end to
     * the given URI. A null URI, null stream or missing profile throws inside the try and ends in
     * the error dialog like any other exception.
     */
    private final void exportCsv(Uri uri, long start, long end) {
        try {
            try {
                Context context = this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                ContentResolver contentResolver = context.getContentResolver();
                if (uri == null) {
                    Intrinsics.throwNpe();
                }

                OutputStream outputStream = contentResolver.openOutputStream(uri);
                if (outputStream == null) {
                    Intrinsics.throwNpe();
                }

                Closeable closeable = (Closeable) (new PrintStream(outputStream));
                Throwable cause = null;

                try {
                    PrintStream stream = (PrintStream) closeable;
                    this.getMDatabase().open();
                    // The header fixes the column order of the data lines: start time, seconds,
                    // bytes sent, bytes received.
                    stream.printf("%s,%s,%s,%s\n", "CONNECTION_START_TIME", "TOTAL_CONNECTION_SECONDS", "TOTAL_BYTES_SENT", "TOTAL_BYTES_RECEIVED");
                    UsageDatabase usageDatabase = this.getMDatabase();
                    VpnProfile profile = this.selectedProfile;
                    if (profile == null) {
                        Intrinsics.throwNpe();
                    }

                    Cursor cursor = usageDatabase.queryUsage(profile.uuid, start, end);
                    // The Z pattern appends the numeric offset of the device's default time zone,
                    // such as +0100.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                    while (cursor.moveToNext()) {
                        // Duration is cut to whole seconds (90500 ms gives 90). The byte counts
                        // are written raw, not in the display unit.
                        stream.printf("%s,%d,%d,%d\n", format.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("start_time")))), cursor.getLong(cursor.getColumnIndex("duration")) / 1000L, cursor.getLong(cursor.getColumnIndex("data_sent")), cursor.getLong(cursor.getColumnIndex("data_received")));
                    }
                } catch (Throwable t) {
                    cause = t;
                    throw t;
                } finally {
                    // closeFinally closes the PrintStream and with it the underlying stream. When
                    // a throwable is already set, a failure while closing is added to it as
                    // suppressed.
                    CloseableKt.closeFinally(closeable, cause);
                }
            } finally {
                // Runs after the stream is closed, whether or not writing succeeded, and even if
                // the database was never opened above.
                this.getMDatabase().close();
            }
        } catch (Exception e) {
            DialogUtils.showMessage(this, this.getString(R.string.error), e.toString());
        }
    }

    /**
     * Turns a spinner position into a day range. Both ends start from today's midnight, and the
     * end is moved to 23:59:59 of that day. Position 1 shifts both back one day to cover yesterday
     * only. Positions 2, 3 and 4 move only the start back by 7, 14 and 30 days. Position 0 or any
     * other value keeps today alone. For example, position 2 spans midnight seven days ago through
     * 23:59:59 today.
     */
    private final void setRangeDays(int range) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        Calendar endCalendar = Calendar.getInstance();
        // Copying the start carries over its zero milliseconds, so the end falls at 23:59:59.000,
        // one second before the next midnight.
        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        switch (range) {
            case 1:
                startCalendar.add(Calendar.DAY_OF_YEAR, -1);
                endCalendar.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 2:
                startCalendar.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case 3:
                startCalendar.add(Calendar.DAY_OF_YEAR, -14);
                break;
            case 4:
                startCalendar.add(Calendar.DAY_OF_YEAR, -30);
                break;
            default:
                break;
        }

        this.rangeStart = startCalendar.getTimeInMillis();
        this.rangeEnd = endCalendar.getTimeInMillis();
    }

    /**
     * Binds every view that updateStatus and refreshUsage write to without null checks, so this
     * must run before either is called.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.enableOptionsMenu();
        View view = inflater.inflate(R.layout.usage_fragment, container, false);
        this.startTimeView = view.findViewById(R.id.usage_start_time);
        this.sessionDurationView = view.findViewById(R.id.usage_duration);
        this.dataSentView = view.findViewById(R.id.usage_sent);
        this.dataReceivedView = view.findViewById(R.id.usage_received);
        this.rangeSpinner = view.findViewById(R.id.usage_range);
        this.durationView = view.findViewById(R.id.usage_total_duration);
        this.sentView = view.findViewById(R.id.usage_total_sent);
        this.receivedView = view.findViewById(R.id.usage_total_received);
        this.usageList = view.findViewById(R.id.usage_list);
        this.usageList.setAdapter((ListAdapter) this.getMAdapter());
        this.rangeSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) (new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // setRangeDays must come first because refreshUsage reads rangeStart and rangeEnd.
                UsageFragment.this.setRangeDays(position);
                UsageFragment.this.refreshUsage();
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        }));
        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the CREATE_DOCUMENT request started by ShareCallback. Other codes and
        // non-OK results export nothing, but the history is still reloaded below.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            try {
                Uri uri;
                if (data != null) {
                    uri = data.getData();
                } else {
                    uri = null;
                }

                // A null Intent or URI reaches exportCsv, which reports it through its own error
                // dialog.
                this.exportCsv(uri, this.exportStartTime, this.exportEndTime);
            } catch (Exception e) {
                DialogUtils.showMessage(this, this.getString(R.string.error), e.toString());
            }
        }

        this.refreshUsage();
    }

    /**
     * Builds the menu only while a profile is chosen. The unit item checked follows the stored
     * unit: 0 checks bytes and any other value checks bits.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.selectedProfile != null) {
            inflater.inflate(R.menu.usage_menu, menu);
            VpnProfile profile = this.selectedProfile;
            if (profile == null) {
                Intrinsics.throwNpe();
            }

            // The profile's isActive value wins; only when it is null does the global default
            // auto-connect setting decide. When the result is true, export is disabled.
            Boolean override = profile.isActive();
            boolean enabled;
            if (override != null) {
                enabled = override;
            } else {
                enabled = GlobalOptionsActivity.getDefaultAutoConnect(this.getContext());
            }

            if (enabled) {
                menu.findItem(R.id.export_usage).setEnabled(false);
            }

            Context context = this.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
            }

            if (AppUtils.getDataUnit(context) == 0) {
                menu.findItem(R.id.unit_bytes).setChecked(true);
                return;
            }
            menu.findItem(R.id.unit_bits).setChecked(true);
        }
    }

    /**
     * Null tears everything down: the refresh stops, the receiver is unregistered, the adapter's
     * cursor is closed and the database is closed. A profile turns these on and loads the panel
     * and the history.
     */
    @Override
    public final void onSelectionChanged(VpnProfile profile) {
        this.selectedProfile = profile;

        try {
            if (this.selectedProfile == null) {
                this.stopPeriodicRefresh();
                this.getBroadcastReceiver().unregister();
                this.getMAdapter().clear();
                this.getMDatabase().close();
            } else {
                VpnProfile current = this.selectedProfile;
                if (current == null) {
                    Intrinsics.throwNpe();
                }

                // The same isActive-or-default rule as the menu decides whether deleteUsage runs
                // for the profile's uuid before loading.
                Boolean override = current.isActive();
                boolean enabled;
                if (override != null) {
                    enabled = override;
                } else {
                    enabled = GlobalOptionsActivity.getDefaultAutoConnect(this.getContext());
                }

                if (enabled) {
                    VpnProfile target = this.selectedProfile;
                    if (target == null) {
                        Intrinsics.throwNpe();
                    }

                    Context context = this.getContext();
                    if (context == null) {
                        Intrinsics.throwNpe();
                    }

                    this.getMDatabase().open();
                    // The database is left open here; the refreshUsage call below closes it in its
                    // finally block.
                    this.getMDatabase().deleteUsage(target.uuid);
                }

                // This registration is undone by the null branch above and by onPause.
                this.getBroadcastReceiver().register(true);
                this.updateStatus();
                this.refreshUsage();
                this.startPeriodicRefresh();
            }

            // After either branch the current connection state goes to onProfileStatus, which
            // reloads the history when the selection is active.
            VpnProfile activeProfile = VpnClientService.VpnStateHelper.getActiveProfile();
            this.onProfileStatus(activeProfile, VpnClientService.VpnStateHelper.getConnectionState());
        } catch (Exception e) {
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.export_usage: {
                long start = this.rangeStart;
                long end = this.rangeEnd;
                // Only a positive click goes on to shareUsage, using the dialog's dates rather
                // than the spinner range.
                ResultCallback<DateRangeDialog> callback = (ResultCallback) new ResultCallback() {
                    @Override
                    public final void onResult(Object result) {
                        DateRangeDialog dialog = (DateRangeDialog) result;
                        if (dialog.isPositiveClicked()) {
                            UsageFragment.shareUsage(UsageFragment.this, dialog.startDate.getTimeInMillis(), dialog.endDate.getTimeInMillis());
                        }
                    }
                };
                DateRangeDialog rangeDialog = new DateRangeDialog();
                // The dialog opens on the current spinner range.
                rangeDialog.startDate = Calendar.getInstance();
                rangeDialog.startDate.setTimeInMillis(start);
                rangeDialog.endDate = Calendar.getInstance();
                rangeDialog.endDate.setTimeInMillis(end);
                rangeDialog.setCallback(callback);
                rangeDialog.show(this.getFragmentManager(), "EUSDF");
                return true;
            }
            case R.id.unit_bits: {
                if (this.selectedProfile == null) {
                    break;
                }

                // The check is set by hand here; the next menu build sets it from the stored unit.
                item.setChecked(true);
                Context context = this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                // 1 stores bits and 0 stores bytes. Both unit items redraw the panel and reload
                // the history, since the adapter picks up the unit only in swapCursor.
                AppUtils.setDataUnit(context, 1);
                this.updateStatus();
                this.refreshUsage();
                return true;
            }
            case R.id.unit_bytes: {
                if (this.selectedProfile == null) {
                    break;
                }

                item.setChecked(true);
                Context context = this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                AppUtils.setDataUnit(context, 0);
                this.updateStatus();
                this.refreshUsage();
                return true;
            }
            default:
                break;
        }

        // Also reached by a unit item when no profile is chosen, so those clicks report as not
        // handled.
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Recomputing here moves the range to the current date when the fragment returns. The
        // history itself is not reloaded until the next selection, result or unit change.
        this.setRangeDays(this.rangeSpinner.getSelectedItemPosition());
        this.startPeriodicRefresh();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Undoes onSelectionChanged and onResume, so no updates or receiver callbacks arrive while
        // paused. The list shows no rows until the next reload.
        this.getBroadcastReceiver().unregister();
        this.stopPeriodicRefresh();
        this.getMAdapter().clear();
        this.getMDatabase().close();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this.cache;
        if (cache != null) {
            cache.clear();
        }
    }

    static {
        delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UsageFragment.class), "mBroadcastReceiver", "getMBroadcastReceiver()Lit/valrevan/vpnservice/VpnClientServiceBroadcastReceiver;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UsageFragment.class), "mHandler", "getMHandler()Landroid/os/Handler;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UsageFragment.class), "mAdapter", "getMAdapter()Lit/valrevan/main/VpnUsageFragment$UsageHistoryAdapter;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UsageFragment.class), "mDatabase", "getMDatabase()Lit/valrevan/vpnclient/Database;"))};
        // The byte argument only selects the public Companion constructor, which delegates to the
        // private one.
        Companion = new Companion((byte) 0);
    }

    /**
     * These static accessors let ShareCallback and other classes in the package reach private
     * state. Both export-time setters must run before the document picker returns.
     */
    public static final void setExportStartTime(UsageFragment fragment, long time) {
        fragment.exportStartTime = time;
    }

    // Asks for a save target and exports the usage of the given range to it
    public static final void shareUsage(UsageFragment fragment, long start, long end) {
        // The picker offers text/plain targets, and ShareCallback receives the same start and end.
        FilePickerDialog.newShare(fragment.getString(R.string.export_usage_title), "text/plain", new ShareCallback(fragment, start, end)).show(fragment.getFragmentManager(), "STDF");
    }

    public static final Handler getHandler(UsageFragment fragment) {
        return fragment.getHandler();
    }

    public static final VpnProfile getSelectedProfile(UsageFragment fragment) {
        return fragment.selectedProfile;
    }

    public static final void setExportEndTime(UsageFragment fragment, long time) {
        fragment.exportEndTime = time;
    }

    public static final void refreshUsage(UsageFragment fragment) {
        fragment.refreshUsage();
    }

    public static final void updateStatus(UsageFragment fragment) {
        fragment.updateStatus();
    }

    public static final void setRangeDays(UsageFragment fragment, int range) {
        fragment.setRangeDays(range);
    }

    public static final void exportCsv(UsageFragment fragment, Uri uri, long start, long end) {
        fragment.exportCsv(uri, start, end);
    }

    /**
     * Shows one row per cursor row. The adapter owns its cursor and closes it on clear or swap, so
     * callers must not close a cursor after passing it in.
     */
    public final class UsageHistoryAdapter extends BaseAdapter {
        private int dataUnit;
        private Cursor cursor = null;

        /**
         * Calling clear with no cursor only notifies the list.
         */
        public final void clear() {
            Cursor current = this.cursor;
            if (current != null) {
                if (current == null) {
                    Intrinsics.throwNpe();
                }

                current.close();
            }

            this.cursor = null;
            // The notification makes the list re-read getCount, which is now 0.
            this.notifyDataSetChanged();
        }

        public final void swapCursor(Cursor cursor) {
            // The old cursor is closed before the new one is stored.
            this.clear();
            this.cursor = cursor;
            Context context = UsageFragment.this.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
            }

            // The unit is read once per swap, not per row, so a unit change shows only after the
            // next swap.
            this.dataUnit = AppUtils.getDataUnit(context);
            this.notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            // No cursor means zero rows, so getView is not asked for a row then.
            Cursor current = this.cursor;
            if (current != null) {
                if (current == null) {
                    Intrinsics.throwNpe();
                }

                return current.getCount();
            }
            return 0;
        }

        @Override
        public final Object getItem(int position) {
            // Rows are read straight from the cursor in getView, so no item object is offered.
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view;
            UsageFragment.UsageHistoryAdapter.ViewHolder holder;
            // A new row is inflated and tagged with a ViewHolder. A recycled row reuses its tag,
            // and a tag that is not a ViewHolder ends in throwNpe.
            if (convertView == null) {
                view = LayoutInflater.from(UsageFragment.this.getActivity()).inflate(R.layout.usage_history_row, parent, false);
                holder = new UsageFragment.UsageHistoryAdapter.ViewHolder();
                if (view == null) {
                    Intrinsics.throwNpe();
                }

                holder.startTimeView = view.findViewById(R.id.usage_start_time);
                holder.durationView = view.findViewById(R.id.usage_duration);
                holder.sentView = view.findViewById(R.id.usage_sent);
                holder.receivedView = view.findViewById(R.id.usage_received);
                view.setTag(holder);
            } else {
                Object tag = convertView.getTag();
                if (!(tag instanceof UsageFragment.UsageHistoryAdapter.ViewHolder)) {
                    tag = null;
                }

                holder = (UsageFragment.UsageHistoryAdapter.ViewHolder) tag;
                if (holder == null) {
                    Intrinsics.throwNpe();
                }

                view = convertView;
            }

            Cursor current = this.cursor;
            if (current == null) {
                Intrinsics.throwNpe();
            }

            // The cursor must be positioned on every call because the list may ask for rows in any
            // order.
            current.moveToPosition(position);
            Cursor valueCursor = this.cursor;
            if (valueCursor == null) {
                Intrinsics.throwNpe();
            }

            Cursor indexCursor = this.cursor;
            if (indexCursor == null) {
                Intrinsics.throwNpe();
            }

            holder.startTimeView.setText((CharSequence) AppUtils.formatTimestamp(valueCursor.getLong(indexCursor.getColumnIndex("start_time"))));
            valueCursor = this.cursor;
            if (valueCursor == null) {
                Intrinsics.throwNpe();
            }

            indexCursor = this.cursor;
            if (indexCursor == null) {
                Intrinsics.throwNpe();
            }

            holder.durationView.setText((CharSequence) AppUtils.formatDuration(valueCursor.getLong(indexCursor.getColumnIndex("duration"))));
            TextView textView = holder.sentView;
            valueCursor = this.cursor;
            if (valueCursor == null) {
                Intrinsics.throwNpe();
            }

            indexCursor = this.cursor;
            if (indexCursor == null) {
                Intrinsics.throwNpe();
            }

            // Byte counts use the unit captured at the last swap.
            textView.setText(AppUtils.formatBytes(valueCursor.getLong(indexCursor.getColumnIndex("data_sent")), this.dataUnit));
            textView = holder.receivedView;
            valueCursor = this.cursor;
            if (valueCursor == null) {
                Intrinsics.throwNpe();
            }

            indexCursor = this.cursor;
            if (indexCursor == null) {
                Intrinsics.throwNpe();
            }

            textView.setText(AppUtils.formatBytes(valueCursor.getLong(indexCursor.getColumnIndex("data_received")), this.dataUnit));
            return view;
        }

        /**
         * Holds a row's four text views so findViewById runs only when a row is inflated.
         */
        public final class ViewHolder {
            public TextView startTimeView;
            public TextView durationView;
            public TextView sentView;
            public TextView receivedView;
        }
    }
}
