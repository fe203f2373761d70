package it.valrevan.openvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;
import unnamed.OpenVpnConfig;
import unnamed.OpenVpnConnection;
import unnamed.ProfileManager;
import unnamed.TunnelConnector.ConnectionState;
import unnamed.VpnProfile;

import it.valrevan.vpnservice.ServiceDialogActivity;
import it.valrevan.vpnservice.VpnClientService;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the manifest's launcher activity as the system does and writes a
 * picture of its window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {

    /** The launcher's intent, as the system's launcher gets it from the package manager. */
    static Intent launchIntent() {
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // launch() then fails with a NullPointerException at the getComponent call.
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws ClassNotFoundException {
        Intent intent = launchIntent();
        // The class is looked up by name at run time, so this code follows whatever activity the
        // manifest names as launcher. The cast is unchecked, hence the suppressed warning.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the activity comes back
        // resumed with its window attached.
        return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Keyed by service class name. Being static, an entry can outlive the test and Application
     * that made it, which the check in runStarted catches.
     */
    private static final Map<String, ServiceController<?>> services = new HashMap<>();

    /**
     * Plays the system's part for what the app has started since the last call: activities are set up, services are
     * created once (again after they stopped themselves) and handed each start; then the main thread runs.
     * Returns the last activity started, or null.
     */
    @SuppressWarnings("unchecked")
    public static Activity runStarted() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Activity activity = null;
        // Intents without a component are skipped. Each other activity is built and set up in
        // order, and only the last one is returned.
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            // Every started service intent must name its component, or this throws a
            // NullPointerException.
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            // A new controller is built when none exists, when the stored one belongs to an
            // earlier Application, or when the service stopped itself.
            if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication() || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            // Every start is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Work posted later from other threads waits for the next call.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** -Dprofiles=Office,Home makes these OpenVPN profiles (server <name>.example.com) before the start. */
    @Test
    public void start() throws Exception {
        // An unset property splits to a single empty name, which is skipped. So are empty names in
        // "Office,,Home" and names that already have a profile.
        for (String name : System.getProperty("profiles", "").split(",")) {
            if (name.isEmpty() || ProfileManager.Profiles.findByName(name) != null)
                continue;
            VpnProfile profile = ProfileManager.Profiles.createProfile("ovpn");
            profile.name = name;
            OpenVpnConnection server = new OpenVpnConnection();
            // "Office" gives the server address office.example.com.
            server.setServerAddress(name.toLowerCase() + ".example.com");
            profile.connections.add(server);
            profile.save(RuntimeEnvironment.getApplication());
        }
        Activity activity = launch().get();
        // Lays out the window first. With a width or height of 0, Bitmap.createBitmap throws
        // IllegalArgumentException.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + activity.getClass().getName() + "; window written to " + out.getAbsolutePath());
    }

    /**
     * The VPN path: a profile made here, without stored credentials, connects to a server started here, through the consent (given), the VPN
     * service, the sandbox and the engine stand-in (the credentials typed at the prompt), then disconnects; prints the states and the profile's log.
     */
    @Test
    public void connect() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free loopback port, read back for the connection.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            OpenVpnConfig profile = (OpenVpnConfig) ProfileManager.Profiles.createProfile("ovpn");
            profile.name = "Example";
            profile.setCustomOptions(List.of("ifconfig 10.8.0.2 255.255.255.0", "route 192.168.7.0 255.255.255.0", "auth-user-pass"));
            OpenVpnConnection connection = new OpenVpnConnection();
            connection.setServerAddress(server.getInetAddress().getHostAddress());
            connection.setServerPort(String.valueOf(server.getLocalPort()));
            profile.connections.add(connection);
            ProfileManager.instance.save(profile);
            // A null prepare result means VpnService.prepare reports consent as already given, so
            // no consent activity is started.
            ShadowVpnService.setPrepareResult(null);
            profile.connect(app, "Connecting request by user", false);
            follow(ConnectionState.CONNECTED);
            app.startService(new Intent(app, VpnClientService.class).setAction("A05").putExtra("P01", profile.uuid));
            follow(ConnectionState.DISCONNECTED);
            System.out.print(Files.readString(profile.getLogFile(app).toPath()));
        }
    }

    private static void follow(ConnectionState until) throws Exception {
        // Polls every 50 ms with no time limit until the shown state equals until.
        for (ConnectionState shown = null; shown != until; Thread.sleep(50)) {
            // The profile holds no credentials: the user types them at the prompt the VPN service opens.
            if (runStarted() instanceof ServiceDialogActivity prompt) {
                // Expects the prompt to show its dialog fragment under the tag "SD". Without it,
                // this throws a NullPointerException.
                View dialog = prompt.getSupportFragmentManager().findFragmentByTag("SD").getView();
                ((EditText) dialog.findViewById(R.id.username)).setText("user");
                ((EditText) dialog.findViewById(R.id.password)).setText("secret");
                dialog.findViewById(R.id.positive_button).performClick();
                System.out.println("credentials typed at the prompt");
            }
            // Prints a state only when it differs from the last one printed.
            if (shown != VpnClientService.HELPER.getState()) System.out.println(shown = VpnClientService.HELPER.getState());
        }
    }
}
