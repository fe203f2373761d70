package it.valrevan.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for android.net.VpnService.Builder, whose framework code cannot run under Robolectric: it takes the
 * tunnel settings the VPN service gives and establish() hands out a scratch file in place of the tun device. The apps let
 * into or kept out of the tunnel are kept (an app not installed is refused as the framework does), the last established
 * Builder's in {@link #established}, and whether the tunnel handed out before was still open then in {@link #previousOpen}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder builder;
    public static ShadowVpnServiceBuilder established;
    public static boolean previousOpen;
    private static ParcelFileDescriptor tunnel;
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();

    /**
     * Settings are dropped unchecked; the framework rejects a bad address or prefix with
     * IllegalArgumentException.
     */
    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) { return builder; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return builder; }
    @Implementation protected VpnService.Builder addSearchDomain(String domain) { return builder; }
    @Implementation protected VpnService.Builder setMtu(int mtu) { return builder; }
    @Implementation protected VpnService.Builder setSession(String session) { return builder; }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApps.add(packageName);
        return builder;
    }

    /**
     * Unlike the framework, mixing allowed and disallowed apps throws nothing here.
     */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established = this;
        previousOpen = tunnel != null && tunnel.getFileDescriptor().valid();
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return tunnel = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
