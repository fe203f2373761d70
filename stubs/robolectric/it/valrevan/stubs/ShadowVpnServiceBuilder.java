package it.valrevan.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for android.net.VpnService.Builder, whose framework code cannot run under Robolectric: it takes the
 * tunnel settings the VPN service gives and establish() hands out a scratch file in place of the tun device.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder builder;

    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) { return builder; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return builder; }
    @Implementation protected VpnService.Builder addSearchDomain(String domain) { return builder; }
    @Implementation protected VpnService.Builder setMtu(int mtu) { return builder; }
    @Implementation protected VpnService.Builder setSession(String session) { return builder; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
