package it.valrevan.vpnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.VpnService;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import it.valrevan.openvpn.AppStarter;
import it.valrevan.openvpn.R;
import it.valrevan.stubs.AndroidKeyStoreStandIn;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowVpnService;
import javax.crypto.Cipher;
import unnamed.ConfirmDialog;
import unnamed.FingerprintDialogFragment;
import unnamed.ProfilePickerFragment;
import unnamed.OpenVpnConfig;
import unnamed.OpenVpnConnection;
import unnamed.PasteDialogFragment;
import unnamed.PrivateKeyPasswordFragment;
import unnamed.ProfileManager;
import unnamed.SpinnerFragment;
import unnamed.UserPassFragment;

/** The prompts the VPN service opens while the engine waits, answered as the user does. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDialogActivityTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ServerSocket server;
    /** What the engine sent the server, zero bytes left out. */
    private final StringBuffer sent = new StringBuffer();
    private ServiceDialogActivity activity;

    public ServiceDialogActivityTest() throws Exception {
        // A null prepare result lets VpnService.prepare report consent as already given, so no
        // system consent screen opens before the engine starts.
        ShadowVpnService.setPrepareResult(null);
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // One peer is read at a time until it closes. Exceptions are swallowed so that closing the
        // server ends accept and the loop stops on isClosed.
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket peer = server.accept()) {
                    InputStream in = peer.getInputStream();
                    // Only non-zero bytes are appended. Answers arrive newline-separated, so
                    // "alice" and "pw" read back as "alice\npw\n".
                    for (int b; (b = in.read()) >= 0; ) if (b != 0) sent.append((char) b);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    @After
    public void close() throws Exception {
        // A service left running would carry its tunnel into the next test. "A05" is the action
        // every test here uses to end it, and waiting makes sure it has stopped.
        if (VpnClientService.HELPER.isRunning()) {
            app.startService(new Intent(app, VpnClientService.class).setAction("A05"));
            await(() -> !VpnClientService.HELPER.isRunning());
        }
        // Closing the server makes the pending accept throw, which ends the reader thread.
        server.close();
    }

    private OpenVpnConfig connect(String... options) throws Exception {
        OpenVpnConfig profile = profile(options);
        profile.connect(app, "Connecting request by user", false);
        return profile;
    }

    private OpenVpnConfig profile(String... options) throws Exception {
        OpenVpnConfig profile = (OpenVpnConfig) ProfileManager.Profiles.createProfile("ovpn");
        profile.name = "Office";
        // The ifconfig line always comes first, and the caller's options follow in their given
        // order.
        List<String> lines = new ArrayList<>(List.of("ifconfig 10.8.0.2 255.255.255.0"));
        lines.addAll(List.of(options));
        profile.setCustomOptions(lines);
        OpenVpnConnection connection = new OpenVpnConnection();
        connection.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
        connection.setServerPort(String.valueOf(server.getLocalPort()));
        profile.connections.add(connection);
        // Saved so that the service and the dialog activity can find the profile by its uuid.
        ProfileManager.instance.save(profile);
        return profile;
    }

    /**
     * Polls up to 100 times every 100 ms, about ten seconds. Each round lets started activities
     * run and keeps the latest ServiceDialogActivity; the final assert fails the test on timeout.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Activity started = AppStarter.runStarted();
            if (started instanceof ServiceDialogActivity) activity = (ServiceDialogActivity) started;
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The prompt the service opened, once it shows. */
    private <T extends Fragment> T prompt(Class<T> type) throws Exception {
        // Cleared first so that an activity from an earlier prompt, perhaps already finishing,
        // cannot satisfy the wait.
        activity = null;
        await(() -> activity != null && type.isInstance(activity.getSupportFragmentManager().findFragmentByTag("SD")));
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag("SD"));
    }

    /** The key store stand-in installed and a fingerprint sensor with one enrolled finger. */
    private ShadowFingerprintManager sensor() {
        AndroidKeyStoreStandIn.install();
        ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled finger is needed for the fingerprint prompt to be offered at all.
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    private static void click(Fragment dialog, int button) {
        dialog.getView().findViewById(button).performClick();
        // Work that the click posts to the main thread runs before the caller checks anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void typedCredentialsReachTheEngineAndAreSaved() throws Exception {
        OpenVpnConfig profile = connect("auth-user-pass");
        UserPassFragment dialog = prompt(UserPassFragment.class);
        ((EditText) dialog.getView().findViewById(R.id.username)).setText("alice");
        ((EditText) dialog.getView().findViewById(R.id.password)).setText("pw");
        dialog.saveCheckBox.setChecked(true);
        click(dialog, R.id.positive_button);
        await(() -> VpnClientService.HELPER.isTunnelActive());
        await(() -> sent.toString().startsWith("alice\npw\n"));
        assertTrue(activity.isFinishing());
        assertEquals("pw", ProfileManager.Profiles.findByUuid(profile.uuid).password);
    }

    @Test
    public void cancellingThePromptDisconnects() throws Exception {
        connect("auth-user-pass");
        click(prompt(UserPassFragment.class), R.id.negative_button);
        await(() -> !VpnClientService.HELPER.isRunning());
        // No newline in the captured bytes means the engine sent no answer at all.
        assertFalse(sent.toString().contains("\n"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOpenPromptClosesWhenTheTunnelEnds() throws Exception {
        OpenVpnConfig profile = connect("auth-user-pass");
        prompt(UserPassFragment.class);
        profile.disconnect(app, "Disconnecting request by user");
        await(() -> !VpnClientService.HELPER.isRunning() && activity.isFinishing());
    }

    @Test
    public void keyPasswordMustNotBeEmptyThenTheChallengeIsAnswered() throws Exception {
        OpenVpnConfig profile = connect("askpass", "static-challenge PIN 1", "auth-user-pass");
        profile.username = "alice";
        profile.password = "pw";
        PrivateKeyPasswordFragment key = prompt(PrivateKeyPasswordFragment.class);
        // An empty passphrase sets an error and keeps the dialog open; only the second click with
        // text moves on to the challenge.
        click(key, R.id.positive_button);
        assertNotNull(key.passwordField.getError());
        assertTrue(key.isAdded());
        key.passwordField.setText("secret");
        key.saveCheckBox.setChecked(true);
        click(key, R.id.positive_button);
        PasteDialogFragment challenge = prompt(PasteDialogFragment.class);
        challenge.input.setText("4711");
        click(challenge, R.id.positive_button);
        await(() -> VpnClientService.HELPER.isTunnelActive());
        assertEquals("secret", profile.keyPassphrase);
        // The order sent is username, password, then the challenge response.
        await(() -> sent.toString().startsWith("alice\npw\n4711\n"));
    }

    @Test
    public void theChosenOptionReachesTheEngine() throws Exception {
        OpenVpnConfig profile = connect("static-challenge PIN 1", "auth-user-pass");
        profile.username = "alice";
        profile.password = "pw";
        prompt(PasteDialogFragment.class);
        // Each P13 entry is "protocol:label". The spinner shows the label and the engine gets the
        // protocol, so picking "tcp:Server B" shows "Server B" and sends "tcp".
        Intent choose = new Intent(app, ServiceDialogActivity.class).putExtra("P01", profile.uuid).putExtra("P03", 9)
                .putStringArrayListExtra("P13", new ArrayList<>(List.of("udp:Server A", "tcp:Server B")));
        SpinnerFragment spinner = (SpinnerFragment) Robolectric.buildActivity(ServiceDialogActivity.class, choose).setup().get()
                .getSupportFragmentManager().findFragmentByTag("SD");
        assertEquals("Server B", spinner.spinner.getAdapter().getItem(1).toString());
        spinner.spinner.setSelection(1);
        click(spinner, R.id.positive_button);
        await(() -> VpnClientService.HELPER.isTunnelActive());
        await(() -> sent.toString().startsWith("alice\npw\ntcp\n"));
    }

    @Test
    public void theCertificateAnswerGoesToTheService() throws Exception {
        OpenVpnConfig profile = connect();
        await(() -> VpnClientService.HELPER.isTunnelActive());
        Intent ask = new Intent(app, ServiceDialogActivity.class).putExtra("P01", profile.uuid).putExtra("P03", 6)
                .putExtra("P10", "CN=server").putExtra("P11", "SHA256 00:11").putExtra("P12", true);
        ServiceDialogActivity shown = Robolectric.buildActivity(ServiceDialogActivity.class, ask).setup().get();
        // Cleared so that the next started service is the one the button click starts.
        shadowOf(app).clearStartedServices();
        click(shown.getSupportFragmentManager().findFragmentByTag("SD"), R.id.neutral_button);
        Intent answer = shadowOf(app).getNextStartedService();
        assertEquals("A08", answer.getAction());
        // The neutral button sets both P06 and P08.
        assertTrue(answer.getBooleanExtra("P06", false) && answer.getBooleanExtra("P08", false));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void credentialsProtectedByFingerprintAreUnlockedAtTheNextConnect() throws Exception {
        ShadowFingerprintManager sensor = sensor();
        OpenVpnConfig profile = connect("auth-user-pass");
        UserPassFragment dialog = prompt(UserPassFragment.class);
        ((EditText) dialog.getView().findViewById(R.id.username)).setText("alice");
        ((EditText) dialog.getView().findViewById(R.id.password)).setText("pw");
        dialog.convertCheckBox.setChecked(true);
        click(dialog, R.id.positive_button);
        prompt(FingerprintDialogFragment.class);
        sensor.authenticationSucceeds();
        await(() -> VpnClientService.HELPER.isTunnelActive() && profile.getPasswordRequestKey() != null);
        // After conversion the plain password is no longer kept in the profile; only the
        // key-protected copy remains.
        assertNull(profile.password);
        app.startService(new Intent(app, VpnClientService.class).setAction("A05"));
        await(() -> !VpnClientService.HELPER.isRunning());

        // Cleared so that the second connect's answer is checked on its own.
        sent.setLength(0);
        profile.connect(app, "Connecting request by user", false);
        prompt(FingerprintDialogFragment.class);
        sensor.authenticationSucceeds();
        await(() -> VpnClientService.HELPER.isTunnelActive());
        await(() -> sent.toString().startsWith("alice\npw\n"));
        assertNull(profile.password);
    }

    @Test
    public void sealedCredentialsAreAskedForUnlockedAndSentToTheServer() throws Exception {
        ShadowFingerprintManager sensor = sensor();
        OpenVpnConfig profile = profile();
        profile.username = "alice";
        profile.password = "pw";
        profile.encryptCredentials(profile.createCipher(Cipher.ENCRYPT_MODE));
        // Only the sealed copy is left, so connecting must go through the fingerprint prompt.
        profile.clearCredentials();
        profile.connect(app, "Connecting request by user", false);
        prompt(FingerprintDialogFragment.class);
        sensor.authenticationSucceeds();
        await(() -> sent.toString().startsWith("alice\npw\n"));
    }

    @Test
    public void withoutTheSensorProtectedCredentialsAreTypedAgain() throws Exception {
        // The key store is installed but no sensor is set up, so the service asks through
        // ConfirmDialog. Confirming replaces it with the typed prompt in the same activity.
        AndroidKeyStoreStandIn.install();
        OpenVpnConfig profile = profile("auth-user-pass");
        profile.username = "alice";
        profile.password = "old";
        profile.encryptCredentials(profile.createCipher(Cipher.ENCRYPT_MODE));
        profile.clearCredentials();
        profile.connect(app, "Connecting request by user", false);
        click(prompt(ConfirmDialog.class), R.id.positive_button);
        UserPassFragment dialog = (UserPassFragment) activity.getSupportFragmentManager().findFragmentByTag("SD");
        ((EditText) dialog.getView().findViewById(R.id.username)).setText("alice");
        ((EditText) dialog.getView().findViewById(R.id.password)).setText("pw");
        click(dialog, R.id.positive_button);
        await(() -> VpnClientService.HELPER.isTunnelActive());
        await(() -> sent.toString().startsWith("alice\npw\n"));
    }

    @Test
    public void aProfilePickedAtThePromptConnects() throws Exception {
        OpenVpnConfig profile = profile();
        ProfilePickerFragment picker = (ProfilePickerFragment) Robolectric.buildActivity(ServiceDialogActivity.class,
                new Intent(app, ServiceDialogActivity.class).putExtra("P03", 5)).setup().get().getSupportFragmentManager().findFragmentByTag("SD");
        ProfilePickerFragment.getListView(picker).performItemClick(null, 0, 0);
        await(() -> VpnClientService.HELPER.isTunnelActive());
        assertEquals(profile, VpnClientService.HELPER.getActiveProfile());
        assertEquals(Boolean.TRUE, profile.isActive());
    }

    @Test
    public void theSystemsStartConnectsTheSelectedProfileElseTheOnePickedAtThePrompt() throws Exception {
        OpenVpnConfig profile = profile();
        // Starting with VpnService.SERVICE_INTERFACE is how the system itself starts the service.
        // With no selected profile the user picks one at the prompt.
        Intent alwaysOn = new Intent(VpnService.SERVICE_INTERFACE).setClass(app, VpnClientService.class);
        app.startService(alwaysOn);
        ProfilePickerFragment.getListView(prompt(ProfilePickerFragment.class)).performItemClick(null, 0, 0);
        await(() -> VpnClientService.HELPER.isTunnelActive());
        app.startService(new Intent(app, VpnClientService.class).setAction("A05"));
        await(() -> !VpnClientService.HELPER.isRunning());
        // Once a profile is selected and saved, the same start connects without any prompt.
        profile.setSelected(true);
        ProfileManager.instance.save(profile);
        app.startService(alwaysOn);
        await(() -> VpnClientService.HELPER.isTunnelActive());
    }
}
