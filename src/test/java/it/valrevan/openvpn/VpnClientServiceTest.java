package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import it.valrevan.main.GlobalOptionsActivity;
import it.valrevan.stubs.ShadowVpnServiceBuilder;
import it.valrevan.vpnservice.VpnClientService;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import unnamed.AppUtils;
import unnamed.Base64Codec;
import unnamed.OpenVpnConfig;
import unnamed.OpenVpnConnection;
import unnamed.PrefStore;
import unnamed.ProfileManager;
import unnamed.Route;
import unnamed.StateReceiver;
import unnamed.TunnelConnector.ConnectionState;
import unnamed.UsageDatabase;
import unnamed.VpnProfile;

/** A stored profile connected the way the screens do it, through consent, the VPN service, the sandbox and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VpnClientServiceTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * CopyOnWriteArrayList lets the test iterate the list while the listener appends to it.
     */
    private final List<ConnectionState> seen = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    /** A server on this machine that echoes what the engine stand-in sends it. */
    static ServerSocket echoServer() throws Exception {
        // Port 0 picks a free loopback port. Up to 5 waiting connections queue in the backlog.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Serves one peer at a time: a second one waits until the first closes. Errors are
        // swallowed; once close() makes accept throw, isClosed ends the loop.
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket peer = server.accept()) {
                    // transferTo copies until the peer closes its output.
                    peer.getInputStream().transferTo(peer.getOutputStream());
                } catch (Exception e) {
                }
            }
        }).start();
        return server;
    }

    public VpnClientServiceTest() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        server = echoServer();
        new StateReceiver(app, new StateReceiver.Listener() {
            public void onProfileStatus(VpnProfile p, ConnectionState state) {
                // Status changes that come with a null profile are not recorded.
                if (p != null) seen.add(state);
            }

            public void onProfileRemoved(VpnProfile p) {
            }
        }).register(false);
    }

    @After
    public void close() throws Exception {
        server.close();
        // The routes test fills both lists, and emptying them keeps its global routes out of later
        // tests.
        GlobalOptionsActivity.getSettings(app).putStringList("0202", List.of()); // the store outlives the test
        GlobalOptionsActivity.getSettings(app).putStringList("0301", List.of());
    }

    /**
     * The profile stores its own credentials, so no prompt opens. Each call saves a new profile.
     */
    private OpenVpnConfig profile(String name, int port) throws Exception {
        OpenVpnConfig profile = (OpenVpnConfig) ProfileManager.Profiles.createProfile("ovpn");
        profile.name = name;
        profile.username = "alice";
        profile.password = "pw";
        profile.setCustomOptions(List.of("ifconfig 10.8.0.2 255.255.255.0", "route 192.168.7.0 255.255.255.0", "dhcp-option DNS 10.8.0.1"));
        OpenVpnConnection connection = new OpenVpnConnection();
        connection.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
        connection.setServerPort(String.valueOf(port));
        profile.connections.add(connection);
        ProfileManager.instance.save(profile);
        return profile;
    }

    private void await(BooleanSupplier done) throws Exception {
        // At most 100 rounds of 100 ms, about 10 s, before the assert.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppStarter.runStarted();
            Thread.sleep(100);
        }
        AppStarter.runStarted(); // what came meanwhile, such as the last state's broadcast
        assertTrue(done.getAsBoolean());
    }

    private void send(String action, VpnProfile profile) {
        app.startService(new Intent(app, VpnClientService.class).setAction(action).putExtra("P01", profile.uuid));
    }

    @Test
    public void connectsPausesResumesAndDisconnects() throws Exception {
        OpenVpnConfig profile = profile("Office", server.getLocalPort());
        profile.connect(app, "Connecting request by user", false);
        await(() -> seen.contains(ConnectionState.CONNECTED));
        assertEquals(profile, VpnClientService.HELPER.getActiveProfile());
        assertEquals("192.168.7.0/24", VpnClientService.HELPER.getRoutes());
        assertEquals("10.8.0.2/24", VpnClientService.HELPER.getAddresses());
        await(() -> VpnClientService.HELPER.getBytesOutSession() > 0);

        send("A03", profile);
        // Waits for the stored state and isPaused to agree.
        await(() -> profile.connectionState.getState() == ConnectionState.PAUSED && profile.connectionState.isPaused());
        // Cleared so only a CONNECTED sent after the resume can satisfy the wait.
        seen.clear();
        send("A04", profile);
        await(() -> seen.contains(ConnectionState.CONNECTED));
        assertEquals("192.168.7.0/24", VpnClientService.HELPER.getRoutes());
        assertEquals("10.8.0.1", VpnClientService.HELPER.getDnsServers());

        send("A05", profile);
        await(() -> !VpnClientService.HELPER.isRunning());
        assertEquals(ConnectionState.DISCONNECTED, seen.get(seen.size() - 1));
        UsageDatabase usage = new UsageDatabase(app);
        usage.open();
        // The range 0 to Long.MAX_VALUE covers every time. One row means the pause and resume
        // stayed in the same session.
        try (Cursor rows = usage.queryUsage(profile.uuid, 0, Long.MAX_VALUE)) {
            assertEquals(1, rows.getCount());
        }
        usage.close();
        String log = Files.readString(profile.getLogFile(app).toPath());
        assertTrue(log, log.contains("TCP connection established") && log.contains("Disconnecting..."));
    }

    @Test
    public void aReconfigureAfterAnEditUsesTheNewSettings() throws Exception {
        OpenVpnConfig profile = profile("Office", server.getLocalPort());
        profile.connect(app, "Connecting request by user", false);
        await(() -> seen.contains(ConnectionState.CONNECTED));
        profile.setCustomOptions(List.of("ifconfig 10.8.0.2 255.255.255.0", "route 192.168.8.0 255.255.255.0", "dhcp-option DNS 10.8.0.9"));
        ProfileManager.instance.save(profile);
        send("A10", profile);
        // contains, not equals, since other routes and DNS servers may sit beside the edited ones.
        await(() -> VpnClientService.HELPER.getRoutes().contains("192.168.8.0/24") && VpnClientService.HELPER.getDnsServers().contains("10.8.0.9"));
        send("A05", profile);
        await(() -> !VpnClientService.HELPER.isRunning());
    }

    @Test
    public void theOldTunnelIsClosedBeforeOrAfterTheNewOneAsChosen() throws Exception {
        OpenVpnConfig profile = profile("Office", server.getLocalPort());
        profile.connect(app, "Connecting request by user", false);
        await(() -> seen.contains(ConnectionState.CONNECTED));
        for (boolean before : new boolean[] {true, false}) { // false: this SDK's default
            AppUtils.INSTANCE.setCloseTunBeforeOpen(app, before);
            seen.clear();
            send("A10", profile);
            await(() -> seen.contains(ConnectionState.CONNECTED));
            // previousOpen must be the opposite of before: the old tunnel is still open at the new
            // open only when it is closed afterwards.
            assertEquals(!before, ShadowVpnServiceBuilder.previousOpen);
        }
        send("A05", profile);
        await(() -> !VpnClientService.HELPER.isRunning());
    }

    private static Route route(String destination, int bits, boolean exclude) {
        Route route = new Route();
        route.destination = destination;
        route.prefixBits = bits;
        route.exclude = exclude;
        return route;
    }

    /** A global route as the global routes pages store it. */
    private static String stored(String destination, int bits) {
        return Base64Codec.encode(("<route><destination>" + destination + "</destination><bits>" + bits + "</bits></route>").getBytes());
    }

    private void connectAndStop(VpnProfile profile, Runnable check) throws Exception {
        ProfileManager.instance.save(profile);
        // Cleared so the wait below matches this connection's CONNECTED, not an earlier one.
        seen.clear();
        profile.connect(app, "Connecting request by user", false);
        await(() -> seen.contains(ConnectionState.CONNECTED));
        check.run();
        send("A05", profile);
        await(() -> !VpnClientService.HELPER.isRunning());
    }

    @Test
    public void profileAndGlobalRoutesReachTheTunnelUnlessTheProfileLeavesTheGlobalOrIpv6OnesOut() throws Exception {
        PrefStore global = GlobalOptionsActivity.getSettings(app);
        global.putStringList("0202", List.of(stored("10.20.0.0", 16)));
        global.putStringList("0301", List.of(stored("2001:db8:1::", 48)));
        OpenVpnConfig profile = profile("Office", server.getLocalPort());
        profile.routes.addAll(List.of(route("10.9.0.0", 16, false), route("10.9.5.0", 24, true)));
        profile.ipv6Routes.add(route("2001:db8::", 32, false));
        profile.setIpv6Enabled(true);
        connectAndStop(profile, () -> {
            // Order is pushed route, profile IPv4, profile IPv6, global IPv4, global IPv6.
            // Excluded routes are reported on their own.
            assertEquals("192.168.7.0/24\n10.9.0.0/16\n2001:db8::/32\n10.20.0.0/16\n2001:db8:1::/48", VpnClientService.HELPER.getRoutes());
            assertEquals("10.9.5.0/24", VpnClientService.HELPER.getExcludedRoutes());
        });
        profile.setDefaultRoutesEnabled(true);
        // With default routes enabled on the profile, both global routes are left out.
        connectAndStop(profile, () -> assertEquals("192.168.7.0/24\n10.9.0.0/16\n2001:db8::/32", VpnClientService.HELPER.getRoutes()));
        // Without the profile's IPv6 (step 6), no IPv6 route is used
        profile.setIpv6Enabled(null);
        profile.setDefaultRoutesEnabled(null);
        connectAndStop(profile, () -> assertEquals("192.168.7.0/24\n10.9.0.0/16\n10.20.0.0/16", VpnClientService.HELPER.getRoutes()));
    }

    @Test
    public void theAppFilterReachesTheTunnelWithoutAppsNoLongerInstalled() throws Exception {
        // Only the mail package is installed, so the filter must drop com.example.gone.
        shadowOf(app.getPackageManager()).addPackage("com.example.mail");
        OpenVpnConfig profile = profile("Office", server.getLocalPort());
        profile.setAppFilterMode(2);
        profile.appFilters.addAll(List.of("com.example.gone", "com.example.mail"));
        connectAndStop(profile, () -> assertEquals(List.of("com.example.mail"), ShadowVpnServiceBuilder.established.disallowedApps));
    }

    @Test
    public void aRefusedRemoteEndsInAnError() throws Exception {
        int port = server.getLocalPort();
        // Nothing listens on the port once the server is closed, so the connection is refused.
        server.close();
        profile("Office", port).connect(app, "Connecting request by user", false);
        await(() -> VpnClientService.HELPER.getStatusLine().contains("refused") && !VpnClientService.HELPER.isRunning());
        assertFalse(seen.contains(ConnectionState.CONNECTED));
        assertEquals(ConnectionState.DISCONNECTED, VpnClientService.HELPER.getConnectionState());
    }

    @Test
    public void noStartWithoutConsent() throws Exception {
        Intent consent = new Intent("consent");
        // A non-null prepare result means consent is needed. The activity asking for it is the one
        // runStarted returns.
        ShadowVpnService.setPrepareResult(consent);
        profile("Office", server.getLocalPort()).connect(app, "Connecting request by user", false);
        Activity prepare = AppStarter.runStarted();
        shadowOf(prepare).receiveResult(consent, Activity.RESULT_CANCELED, null);
        AppStarter.runStarted();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(VpnClientService.HELPER.isRunning());
    }

    @Test
    public void anotherProfileStartsOnceTheActiveOneHasStopped() throws Exception {
        OpenVpnConfig office = profile("Office", server.getLocalPort());
        OpenVpnConfig home = profile("Home", server.getLocalPort());
        office.connect(app, "Connecting request by user", false);
        await(() -> seen.contains(ConnectionState.CONNECTED));
        // Starting another profile while one is connected must end with the first DISCONNECTED and
        // the second active.
        VpnClientService.VpnStateHelper.startVpn(app, home, "Connecting request by user", false);
        await(() -> home.connectionState.getState() == ConnectionState.CONNECTED);
        assertEquals(ConnectionState.DISCONNECTED, office.connectionState.getState());
        assertEquals(home, VpnClientService.HELPER.getActiveProfile());
        send("A05", home);
        await(() -> !VpnClientService.HELPER.isRunning());
    }
}
