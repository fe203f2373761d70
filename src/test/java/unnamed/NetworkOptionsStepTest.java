package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.valrevan.common.indeterminatecheckbox.IndeterminateCheckBox;

/** Editor step 4 (NetworkStepPage) hosted alone: its values reach the saved profile and come back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkOptionsStepTest {

    private static NetworkStepPage show(OpenVpnConfig profile) {
        EditorPagesTest.PageHost.profile = profile;
        EditorPagesTest.PageHost host = Robolectric.buildActivity(EditorPagesTest.PageHost.class).setup().get();
        NetworkStepPage page = new NetworkStepPage();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.setActive(true);
        return page;
    }

    private static void type(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    private static void check(View v, int id) {
        ((CheckBox) v.findViewById(id)).setChecked(true);
    }

    @Test
    public void savesNetworkOptionsAndRefusesABadAddress() throws Exception {
        OpenVpnConfig profile = new OpenVpnConfig();
        profile.name = "s4";
        NetworkStepPage page = show(profile);
        View v = page.getView();
        check(v, R.id.vlanBox);
        type(v, R.id.vlanIdInput, "02:00:5e:10:00:01");
        check(v, R.id.mtuBox);
        check(v, R.id.ipAddressBox);
        type(v, R.id.ipAddressInput, "10.8.0.300");
        type(v, R.id.netmaskInput, "255.255.255.0");
        IndeterminateCheckBox dns = v.findViewById(R.id.dnsManualBox);
        assertTrue(dns.isIndeterminate());
        dns.performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.dnsPanel).getVisibility());
        type(v, R.id.dnsPrimaryInput, "9.9.9.9");
        check(v, R.id.proxyAuthBox);
        ((Spinner) v.findViewById(R.id.proxyAuthSpinner)).setSelection(OpenVpnConfig.compLzoModes.indexOf("no"));
        assertFalse(page.confirmDelete());
        assertEquals(page.getString(R.string.cannot_verify_ip), ((TextView) v.findViewById(R.id.ipAddressInput)).getError().toString());
        // the editor commits and reloads the page each time it shows it, a refused one too
        page.commitSelection();
        page.loadItems();
        check(v, R.id.mtuBox);
        type(v, R.id.mtuInput, "100");
        type(v, R.id.ipAddressInput, "10.8.0.3");
        assertTrue(page.confirmDelete());
        page.commitSelection();

        profile.save(RuntimeEnvironment.getApplication());
        ProfileManager.instance.reload();
        OpenVpnConfig saved = (OpenVpnConfig) ProfileManager.Profiles.findByUuid(profile.uuid);
        assertEquals(Boolean.TRUE, saved.getVlan());
        assertEquals("02:00:5e:10:00:01", saved.getVlanId());
        assertEquals(Integer.valueOf(100), saved.getMtu());
        assertEquals("10.8.0.3", saved.getIpAddress());
        assertEquals("9.9.9.9", saved.getDnsPrimary());
        assertNull(saved.getIpv4Dhcp());
        StringWriter config = new StringWriter();
        saved.writeConfig(config);
        assertTrue(config.toString().contains("\ncomp-lzo no\n"));

        View again = show(saved).getView();
        assertEquals("100", ((TextView) again.findViewById(R.id.mtuInput)).getText().toString());
        assertEquals("10.8.0.3", ((TextView) again.findViewById(R.id.ipAddressInput)).getText().toString());
        assertFalse(((IndeterminateCheckBox) again.findViewById(R.id.dnsManualBox)).isIndeterminate());
        assertEquals("no", ((Spinner) again.findViewById(R.id.proxyAuthSpinner)).getSelectedItem());
    }

    @Test
    public void aStaticIpv6AddressIsSavedWithoutTheOptionalGateway() {
        OpenVpnConfig profile = new OpenVpnConfig();
        NetworkStepPage page = show(profile);
        View v = page.getView();
        check(v, R.id.ipv6Box);
        check(v, R.id.ipv6AddrCheck);
        type(v, R.id.ipv6AddrInput, "fd00::2");
        type(v, R.id.ipv6PrefixInput, "64");
        assertTrue(page.confirmDelete());
        page.commitSelection();
        assertEquals("fd00::2", profile.getIpv6StaticAddress());
        assertNull(profile.getIpv6StaticGateway());
    }
}
