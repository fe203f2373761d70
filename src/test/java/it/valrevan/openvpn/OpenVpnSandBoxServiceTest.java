package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.ConnectionAction;
import unnamed.ConnectionAction.ActionType;
import unnamed.TunnelConnector.ConnectionState;

/** The sandbox driven over its local socket as the VPN service drives it, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnSandBoxServiceTest {

    private final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private OpenVpnSandBoxService sandbox;

    /** Plays the VPN service: answers the sandbox's requests and records what it reports. */
    private ConnectionAction start(int port) throws Exception {
        File config = File.createTempFile("test", ".ovpn");
        Files.writeString(config.toPath(), "client\nremote " + InetAddress.getLoopbackAddress().getHostAddress() + " " + port
                + "\nauth-user-pass\nifconfig 10.8.0.2 255.255.255.0\nroute 192.168.7.0 255.255.255.0\ndhcp-option DNS 10.8.0.1\n");
        ConnectionAction controller = new ConnectionAction("sandbox-test", ConnectionAction.ConnectMode.SERVER, (action, type, data) -> {
            if (type == null || type == ActionType.ACTION_ERROR_REPORT) return;
            if (type == ActionType.RESPONSE_STATE_1) {
                ConnectionState state = ConnectionState.values()[data.getInt()];
                states.add(state);
                events.add(state.name());
                return;
            }
            ByteBuffer reply;
            if (type == ActionType.RESPONSE_USERNAME) {
                reply = action.allocate(ActionType.RESULT_STRING_STRING_INT, 32);
                ConnectionAction.writeString(reply, "user");
                ConnectionAction.writeString(reply, "secret");
                reply.putInt(0);
            } else if (type == ActionType.RESPONSE_PID) {
                reply = action.allocate(ActionType.RESULT_INT, 4).putInt(5);
            } else {
                reply = action.allocate(ActionType.RESULT_BOOLEAN, 1).put((byte) 1);
            }
            String detail = "";
            if (type == ActionType.TUNNEL_CONFIG) {
                ConnectionAction.readString(data);
                data.getInt();
            }
            if (type == ActionType.TUNNEL_CONFIG || type == ActionType.RESPONSE_ALERT) detail = ConnectionAction.readString(data);
            events.add(type + " " + detail);
            if (type != ActionType.ACTION_EXIT_2) action.send(reply);
        });
        controller.getWorker().start();
        sandbox = Robolectric.buildService(OpenVpnSandBoxService.class, new Intent().putExtra("P01", "sandbox-test")).create().startCommand(0, 1).get();
        ByteBuffer start = controller.allocate(ActionType.ACTION_START, 512).putInt(2);
        ConnectionAction.writeString(start, "--config");
        ConnectionAction.writeString(start, config.getPath());
        ConnectionAction.writeString(start, "");
        assertTrue(controller.send(start));
        return controller;
    }

    private String await(String event) throws InterruptedException {
        for (String seen; (seen = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (seen.startsWith(event)) return seen;
        }
        throw new AssertionError("no " + event);
    }

    @Test
    public void connectsToTheRemoteAndStopsOnRequest() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    peer.getInputStream().transferTo(peer.getOutputStream());
                } catch (Exception e) {
                }
            }).start();
            ConnectionAction controller = start(server.getLocalPort());
            assertEquals("TUNNEL_CONFIG 10.8.0.2/24", await("TUNNEL_CONFIG"));
            await("RESPONSE_USERNAME");
            await("RESPONSE_PID");
            await("RESPONSE_STATUS_MESSAGE");
            await("CONNECTED");
            await("RESPONSE_NAMED_VALUES");
            assertTrue(controller.send(controller.allocate(ActionType.ACTION_STOP, 0)));
            await("ACTION_EXIT_2");
            assertEquals(ConnectionState.DISCONNECTED, states.get(states.size() - 1));
            for (int i = 0; i < 50 && !shadowOf(sandbox).isStoppedBySelf(); i++) Thread.sleep(100);
            assertTrue(shadowOf(sandbox).isStoppedBySelf());
        }
    }

    @Test
    public void aRefusedRemoteEndsWithAnAlert() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        start(port);
        assertTrue(await("RESPONSE_ALERT").contains("refused"));
        await("ACTION_EXIT_2");
        assertFalse(states.contains(ConnectionState.CONNECTED));
        assertEquals(ConnectionState.DISCONNECTED, states.get(states.size() - 1));
    }
}
