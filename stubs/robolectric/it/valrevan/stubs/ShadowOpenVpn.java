package it.valrevan.stubs;

import it.valrevan.openvpn.OpenVpn;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the OpenVPN engine (libopenvpn, the external functions of OpenVpn.kt): a Robolectric shadow that plays
 * the engine on the config named by "--config FILE" in its arguments, through OpenVpn's own JNI upcalls. It resolves
 * and contacts the config's remote over TCP, walks the engine states, asks for credentials when the config has
 * auth-user-pass (and sends them to the remote, one line each, with the response to a static-challenge, asked by
 * name), asks for the private key password when the config has askpass, hands the tunnel settings of its ifconfig,
 * route-gateway, tun-mtu, route, route-ipv6 and dhcp-option lines
 * (the first DNS server in the tunnel config, routes by notifyStatusDetail, further DNS servers and domains by
 * notifyStatus), asks for the tunnel handle, then sends keepalive bytes and reports the session's byte counts by
 * sendNamedInt("bytes_in"/"bytes_out"). requestState(2) ends it; 1 (SIGHUP), 10 (SIGUSR1) or a lost link reconnects
 * after checkPause, after 1 with the config file read again, else with the config it has.
 * A refused remote is an alert, and the engine ends.
 */
@Implements(OpenVpn.class)
public class ShadowOpenVpn {

    @RealObject
    private OpenVpn engine;
    private final AtomicInteger signal = new AtomicInteger();
    private volatile boolean running;
    private volatile int generation;
    private String remoteHost = "", tunAddress = "", gateway = "", dns = "";
    private int remotePort, mtu = 1500;

    @Implementation protected boolean d() { return running; }
    @Implementation protected int e() { return 0; }
    @Implementation protected String f() { return remoteHost; }
    @Implementation protected int g() { return remotePort; }
    @Implementation protected void g(int value) { signal.set(value); }
    @Implementation protected String h() { return tunAddress; }
    @Implementation protected byte[] j() { return new byte[0]; }
    @Implementation protected String k() { return gateway; }
    @Implementation protected int l() { return mtu; }
    // The engine's socket has no descriptor number in a JVM.
    @Implementation protected int m() { return -1; }
    @Implementation protected String n() { return dns; }
    @Implementation protected int q() { return generation; }
    // Nothing to release: the tunnel handle is the VPN service's.
    @Implementation protected void f(int handle) {}

    @Implementation
    protected int i(int fd, String[] args) throws Exception {
        List<String[]> config = null;
        long in = 0, out = 0;
        int result = 0, last = 1;
        while (true) {
            if (last == 1) config = read(args[Arrays.asList(args).indexOf("--config") + 1]);
            String[] remote = option(config, "remote");
            up("setState", 10);
            InetAddress address = InetAddress.getByName(remote[1]);
            remoteHost = address.getHostAddress();
            remotePort = remote.length > 2 ? Integer.parseInt(remote[2]) : 1194;
            up("setState", 1000);
            up("setState", 11);
            // The link is always TCP, whatever the config's proto line says; OpenVPN defaults to
            // UDP and follows proto.
            try (Socket link = new Socket()) {
                try {
                    link.connect(new InetSocketAddress(address, remotePort), 5000);
                } catch (IOException e) {
                    up("logAlert", "TCP: connect to " + remoteHost + ":" + remotePort + " failed: " + e.getMessage());
                    result = 1;
                    break;
                }
                up("logMessage", "TCP connection established with " + link.getRemoteSocketAddress());
                up("setState", 1001);
                up("setState", 7);
                if (option(config, "askpass") != null) {
                    byte[] passphrase = new byte[256];
                    up("fetchPassword", passphrase, false);
                    if (passphrase[0] == 0) {
                        up("logAlert", "Private key password verification failed");
                        result = 1;
                        break;
                    }
                }
                String[] challenge = option(config, "static-challenge");
                byte[] response = new byte[256];
                if (challenge != null) up("readProperty", challenge[1], response);
                if (option(config, "auth-user-pass") != null) {
                    up("setState", 8);
                    byte[] user = new byte[256], password = new byte[256];
                    up("fetchAuthCredentials", user, password, generation > 0);
                    if (user[0] == 0) {
                        up("logAlert", "AUTH: Received control message: AUTH_FAILED");
                        result = 1;
                        break;
                    }
                    // The credentials (and a challenge's response) go to the server, one line each.
                    byte[] auth = (text(user) + "\n" + text(password) + "\n" + (challenge != null ? text(response) + "\n" : "")).getBytes();
                    link.getOutputStream().write(auth);
                    out += auth.length;
                }
                up("setState", 9);
                up("setState", 2);
                up("fetchPid");
                up("setState", 3);
                for (String[] o : config) {
                    if (o[0].equals("route")) {
                        String gw = o.length > 3 && !o[3].equals("vpn_gateway") ? o[3] : gateway;
                        up("notifyStatusDetail", o[1], o.length > 2 ? prefix(o[2]) : 32, gw, o.length > 4 ? Integer.parseInt(o[4]) : 0);
                    } else if (o[0].equals("route-ipv6")) {
                        String[] net = o[1].split("/");
                        up("notifyStatusDetail", net[0], net.length > 1 ? Integer.parseInt(net[1]) : 128, o.length > 2 ? o[2] : "", 0);
                    } else if (o[0].equals("dhcp-option") && !o[2].equals(dns)) {
                        up("notifyStatus", o[2], o[1].equals("DNS") ? 0 : 1);
                    }
                }
                up("setState", 4);
                running = true;
                link.setSoTimeout(500);
                byte[] ping = new byte[64], buffer = new byte[4096];
                while (signal.get() == 0) {
                    try {
                        link.getOutputStream().write(ping);
                        out += ping.length;
                        int n = link.getInputStream().read(buffer);
                        if (n < 0) signal.compareAndSet(0, 10);
                        else in += n;
                    } catch (SocketTimeoutException e) {
                    } catch (IOException e) {
                        signal.compareAndSet(0, 10);
                    }
                    up("sendNamedInt", "bytes_in", (int) in);
                    up("sendNamedInt", "bytes_out", (int) out);
                }
                running = false;
            }
            if ((last = signal.getAndSet(0)) == 2) break;
            generation++;
            up("setState", 1002);
            up("checkPause");
            if (signal.get() == 2) break;
        }
        up("setState", 6);
        up("cleanup");
        return result;
    }

    /** Reads the config file and takes the tunnel settings of its ifconfig, route-gateway, tun-mtu and first DNS server. */
    private List<String[]> read(String file) throws IOException {
        List<String[]> config = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file))) {
            if (!line.isBlank()) config.add(line.trim().split("\\s+"));
        }
        String[] ifconfig = option(config, "ifconfig"), routeGateway = option(config, "route-gateway"), tunMtu = option(config, "tun-mtu");
        if (ifconfig != null) {
            boolean mask = ifconfig[2].startsWith("255.");
            tunAddress = ifconfig[1] + "/" + (mask ? prefix(ifconfig[2]) : 32);
            gateway = routeGateway != null ? routeGateway[1] : mask ? "" : ifconfig[2];
        }
        mtu = tunMtu != null ? Integer.parseInt(tunMtu[1]) : 1500;
        dns = "";
        for (String[] o : config) {
            if (o[0].equals("dhcp-option") && o[1].equals("DNS") && dns.isEmpty()) dns = o[2];
        }
        return config;
    }

    private static String[] option(List<String[]> config, String name) {
        for (String[] o : config) {
            if (o[0].equals(name)) return o;
        }
        return null;
    }

    private static String text(byte[] value) {
        int end = 0;
        while (end < value.length && value[end] != 0) end++;
        return new String(value, 0, end);
    }

    private static int prefix(String mask) throws IOException {
        return Integer.bitCount(ByteBuffer.wrap(InetAddress.getByName(mask).getAddress()).getInt());
    }

    /** Calls one of OpenVpn's private methods as the native engine does. */
    private Object up(String name, Object... args) throws Exception {
        for (Method method : OpenVpn.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(engine, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
