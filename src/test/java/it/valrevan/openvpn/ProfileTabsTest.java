package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import it.valrevan.common.saveto.SaveToDeviceStorageActivity;
import it.valrevan.datachart.DataChart;
import it.valrevan.main.MainActivity;
import it.valrevan.vpnservice.VpnClientService;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowVpnService;
import unnamed.AppUtils;
import unnamed.OpenVpnConfig;
import unnamed.OpenVpnConnection;
import unnamed.ProfileManager;
import unnamed.TunnelConnector;

/** The selected profile's tabs in the launcher, with a profile connected through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabsTest {

    /**
     * The cast holds only while the manifest's application class is App.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final ServerSocket server;
    private MainActivity activity;
    private OpenVpnConfig profile;

    public ProfileTabsTest() throws Exception {
        // Consent counts as given, and each test instance gets its own echo server, closed in
        // close().
        ShadowVpnService.setPrepareResult(null);
        server = VpnClientServiceTest.echoServer();
    }

    @After
    public void close() throws Exception {
        // profile is set only by connectAndOpen, so tests that never connect skip the disconnect.
        // Otherwise the service would still be running when the next test starts.
        if (profile != null) disconnect();
        server.close();
    }

    private void disconnect() throws Exception {
        app.startService(new Intent(app, VpnClientService.class).setAction("A05").putExtra("P01", profile.uuid));
        await(() -> !VpnClientService.HELPER.isRunning());
    }

    private void await(BooleanSupplier done) throws Exception {
        // At most 100 rounds: about 10 s of real sleep and 20 s of main-looper time. The assert
        // then fails instead of hanging.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppStarter.runStarted();
            // Advances the paused looper's clock so delayed posts, not only due ones, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Real time for the service's background threads, which the looper clock does not
            // move.
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Connects a profile and opens it from the launcher's list; returns the tabs' host. */
    private TabHost connectAndOpen() throws Exception {
        profile = (OpenVpnConfig) ProfileManager.Profiles.createProfile("ovpn");
        profile.name = "Office";
        profile.username = "alice";
        profile.password = "pw";
        profile.setCustomOptions(List.of("ifconfig 10.8.0.2 255.255.255.0", "route 192.168.7.0 255.255.255.0", "dhcp-option DNS 10.8.0.1"));
        OpenVpnConnection connection = new OpenVpnConnection();
        connection.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
        connection.setServerPort(String.valueOf(server.getLocalPort()));
        profile.connections.add(connection);
        ProfileManager.instance.save(profile);
        activity = (MainActivity) AppStarter.launch().get();
        profile.connect(app, "Connecting request by user", false);
        // Also waits for more than one inbound history entry, so the traffic tab does not open on
        // a single sample.
        await(() -> VpnClientService.HELPER.isActiveProfile(profile) && VpnClientService.HELPER.isTunnelActive() && VpnClientService.HELPER.getInHistory().size() > 1);
        activity.openProfile(profile);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.tabsFragment.getView().findViewById(android.R.id.tabhost);
    }

    private Fragment tab(int container) {
        return activity.tabsFragment.getChildFragmentManager().findFragmentById(container);
    }

    /** What the chart draws: its texts, and "path" for each drawn curve. */
    private static List<String> drawn(DataChart chart) {
        List<String> texts = new ArrayList<>();
        // The chart has no parent, so it is laid out by hand at 600 by 300 to match the bitmap.
        chart.layout(0, 0, 600, 300);
        // drawText and drawPath only record what they were given and draw nothing. Other drawing
        // calls still reach the bitmap.
        chart.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                texts.add("path");
            }
        });
        return texts;
    }

    @Test
    public void trafficStatusAndLogOfTheConnectedProfile() throws Exception {
        TabHost tabs = connectAndOpen();
        Fragment traffic = tab(R.id.tab1Layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DataChart download = traffic.getView().findViewById(R.id.traffic_download_chart);
        List<String> bytes = drawn(download);
        assertTrue(bytes.toString(), bytes.contains("path") && bytes.contains(app.getString(R.string.chart_download)));
        // Choosing bits must also store the unit, which the check below reads back as 1.
        traffic.onOptionsItemSelected(new RoboMenuItem(R.id.unit_bits));
        List<String> bits = drawn(download);
        assertNotEquals(bytes, bits);
        // endsWith is case-sensitive, so only labels ending in lower-case b/s count as bit rates.
        assertTrue(bits.toString(), bits.stream().anyMatch(t -> t.endsWith("b/s")) && bytes.stream().noneMatch(t -> t.endsWith("b/s")));
        assertEquals(1, AppUtils.getDataUnit(app));

        // The tab strip holds the four tabs, and only the current tab's content shows
        assertEquals(4, tabs.getTabWidget().getTabCount());
        tabs.setCurrentTabByTag("T02");
        // Only the current tab's content is visible, so the traffic tab is GONE once T02 is
        // chosen.
        assertEquals(View.GONE, tabs.findViewById(R.id.tab1Layout).getVisibility());
        View status = tab(R.id.tab2Layout).getView();
        assertEquals("192.168.7.0/24", ((TextView) status.findViewById(R.id.status_routes)).getText().toString());
        assertEquals("10.8.0.2/24", ((TextView) status.findViewById(R.id.status_ipv4_addresses)).getText().toString());
        assertEquals("10.8.0.1", ((TextView) status.findViewById(R.id.status_dns_servers)).getText().toString());

        tabs.setCurrentTabByTag("T03");
        RecyclerView log = tab(R.id.tab3Layout).getView().findViewById(R.id.log_list);
        // Snapshot taken before the appends below; both waits count against it.
        int lines = log.getAdapter().getItemCount();
        assertTrue(lines > 0);
        // Opened in append mode, so the existing lines stay and the tab has to notice the file
        // growing.
        try (FileWriter writer = new FileWriter(profile.getLogFile(app), true)) {
            writer.write("2026-12-12 21:00:00 a new line\n");
        }
        await(() -> log.getAdapter().getItemCount() == lines + 1);
        // A line too short for the date and time stamp is shown whole, whichever part is hidden
        try (FileWriter writer = new FileWriter(profile.getLogFile(app), true)) {
            // Seven characters, shorter than a date and time stamp.
            writer.write("2026-12\n");
        }
        await(() -> log.getAdapter().getItemCount() == lines + 2);
        ((CheckBox) tab(R.id.tab3Layout).getView().findViewById(R.id.hide_date)).setChecked(true);
        ((CheckBox) tab(R.id.tab3Layout).getView().findViewById(R.id.hide_time)).setChecked(false);
        // Positions 0 to lines-1 hold the old lines, lines the first appended one and lines+1 the
        // short one. Binding by hand reads the text under the checkboxes just set, without waiting
        // for the list to redraw.
        RecyclerView.Adapter adapter = log.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(log, adapter.getItemViewType(lines + 1));
        adapter.bindViewHolder(holder, lines + 1);
        assertEquals("2026-12", ((TextView) holder.itemView.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aFinishedSessionIsInUsageAndItsCsv() throws Exception {
        TabHost tabs = connectAndOpen();
        tabs.setCurrentTabByTag("T04");
        Fragment usage = tab(R.id.tab4Layout);
        ListView list = usage.getView().findViewById(R.id.usage_list);
        // No session is listed while the only one is still running.
        assertEquals(0, list.getAdapter().getCount());
        // The session ends while the main thread waits (the disconnect goes to the service directly); the open tab
        // lists it as soon as the main thread runs
        Robolectric.buildService(VpnClientService.class).get().onStartCommand(new Intent(app, VpnClientService.class).setAction("A05"), 0, 1);
        // Up to 100 × 50 ms = 5 s without running the main thread, so the open tab can only react
        // at the idle below.
        for (int i = 0; i < 100 && profile.connectionState.getState() != TunnelConnector.ConnectionState.DISCONNECTED; i++) Thread.sleep(50);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Read after the session ended, so this is that session's final byte count.
        long sent = VpnClientService.HELPER.getBytesOutSession();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Formatted with the stored unit, so the check holds whichever unit is set.
        assertEquals(AppUtils.formatBytes(sent, AppUtils.getDataUnit(app)), ((TextView) row.findViewById(R.id.usage_sent)).getText().toString());

        usage.onOptionsItemSelected(new RoboMenuItem(R.id.export_usage));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment range = (DialogFragment) usage.getFragmentManager().findFragmentByTag("EUSDF");
        range.getDialog().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) usage.getFragmentManager().findFragmentByTag("STDF");
        ListView targets = picker.getDialog().findViewById(R.id.list);
        // The first target is chosen. getChildAt returns a row only once the list has laid out its
        // rows.
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the queue. The activity itself is not run
        // here.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveToDeviceStorageActivity.class.getName(), share.getComponent().getClassName());
        // The CSV file name comes from the profile name: Office gives Office_usage_statistics.csv.
        String csv = Files.readString(new File(app.getCacheDir(), "csv/Office_usage_statistics.csv").toPath());
        // The CSV holds the raw byte count, not the formatted text: 1234 bytes must appear as
        // ",1234,".
        assertTrue(csv, csv.startsWith("CONNECTION_START_TIME,") && csv.contains("," + sent + ","));
    }

    @Test
    public void saveToDeviceStorageCopiesTheStreamIntoTheFolder() throws Exception {
        // registerInputStream makes the content resolver hand out this stream for the uri, so no
        // provider is needed.
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".fileprovider/logs/Office.log");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("log text".getBytes()));
        // Grants storage permissions up front, so the activity does not stop to request them.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(app.getFilesDir(), "saved");
        folder.mkdirs();
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).putExtra("P01", folder.getPath());
        Activity save = Robolectric.buildActivity(SaveToDeviceStorageActivity.class, intent).setup().get();
        save.findViewById(R.id.save).performClick();
        // The file is saved under the uri's last path segment.
        assertEquals("log text", Files.readString(new File(folder, "Office.log").toPath()));
        assertEquals(folder.getAbsolutePath(), shadowOf(save).getResultIntent().getStringExtra("P01"));

        // Of two streams, the first one unreadable: the second is saved, and the first one's error is still reported
        Uri gone = Uri.parse("content://" + app.getPackageName() + ".fileprovider/logs/Gone.log");
        // Any read of this stream fails.
        shadowOf(app.getContentResolver()).registerInputStream(gone, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        });
        // The failing stream comes first, so this shows an error on one stream does not stop the
        // next.
        intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(gone, uri)))
                .putExtra("P01", folder.getPath());
        save = Robolectric.buildActivity(SaveToDeviceStorageActivity.class, intent).setup().get();
        save.findViewById(R.id.save).performClick();
        assertTrue(new File(folder, "Office.log").exists());
        // The result still carries the first stream's error under P03, even though a file was
        // saved.
        assertNotNull(shadowOf(save).getResultIntent().getStringExtra("P03"));
    }
}
