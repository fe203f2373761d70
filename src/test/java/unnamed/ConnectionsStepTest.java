package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.edit.EditHttpHeaderListActivity;
import it.valrevan.edit.EditPortKnockingListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Editor step 1: the profile's server list, the server editor and its knock and header lists. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsStepTest {

    private EditorPagesTest.PageHost host;
    private org.robolectric.android.controller.ActivityController<EditorPagesTest.PageHost> controller;

    private ItemListFragment show(OpenVpnConfig profile) {
        // PageHost.profile is static and read when the host is created, so it must be set before
        // the activity is built.
        EditorPagesTest.PageHost.profile = profile;
        controller = Robolectric.buildActivity(EditorPagesTest.PageHost.class).setup();
        host = controller.get();
        ItemListFragment page = new ItemListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The page takes part in saving only once it is active.
        page.setActive(true);
        return page;
    }

    private static OpenVpnConfig saveAndReload(OpenVpnConfig profile) {
        profile.save(RuntimeEnvironment.getApplication());
        ProfileManager.instance.reload();
        // The profile is looked up again after reloading, so assertions check what was stored, not
        // the object in memory.
        return (OpenVpnConfig) ProfileManager.Profiles.findByUuid(profile.uuid);
    }

    private ConnectionEditFragment editor() {
        // The server dialog is shown by a posted transaction; without idling, the "CEF" lookup
        // returns null.
        ShadowLooper.idleMainLooper();
        return (ConnectionEditFragment) host.getSupportFragmentManager().findFragmentByTag("CEF");
    }

    /** The page's add button: a TCP server vpn.example.org behind the HTTP proxy proxy.example.org:[port]. */
    private ConnectionEditFragment newServerBehindAnHttpProxy(ItemListFragment page, String port) {
        page.getView().findViewById(R.id.fab).performClick();
        ConnectionEditFragment edit = editor();
        type(edit, R.id.serverText, "vpn.example.org");
        ((RadioGroup) view(edit, R.id.protocolGroup)).check(R.id.protocolTcp);
        ((RadioGroup) view(edit, R.id.authGroup)).check(R.id.protocolNote);
        // usernameText receives the proxy host and authRetryText the proxy port; the saved server
        // reads them back as getHttpProxyServer() and getHttpProxyPort().
        type(edit, R.id.usernameText, "proxy.example.org");
        type(edit, R.id.authRetryText, port);
        return edit;
    }

    private static View view(BaseFragment dialog, int id) {
        return dialog.getView().findViewById(id);
    }

    private static void type(BaseFragment dialog, int id, String text) {
        ((TextView) view(dialog, id)).setText(text);
    }

    private static void ok(BaseFragment dialog) {
        view(dialog, BaseDialogFragment.POSITIVE_BUTTON).performClick();
        // Lets a dismiss posted by the click run, so isAdded() reflects whether the dialog
        // accepted its input.
        ShadowLooper.idleMainLooper();
    }

    private static RecyclerView list(ItemListFragment page) {
        RecyclerView list = page.getView().findViewById(R.id.list_view);
        // A RecyclerView binds no view holders until it is measured and laid out; otherwise
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void serversAddedAndEditedAreSavedWithTheProfile() {
        OpenVpnConfig profile = new OpenVpnConfig();
        profile.name = "step1";
        ItemListFragment page = show(profile);
        assertFalse(page.confirmDelete());

        page.getView().findViewById(R.id.fab).performClick();
        ConnectionEditFragment edit = editor();
        ok(edit);
        // With an empty server the dialog stays open and marks the field with an error.
        assertTrue(edit.isAdded());
        assertNotNull(((TextView) view(edit, R.id.serverText)).getError());
        type(edit, R.id.serverText, "vpn.example.org");
        type(edit, R.id.portText, "1195");
        ((RadioGroup) view(edit, R.id.protocolGroup)).check(R.id.protocolTcp);
        ((CheckBox) view(edit, R.id.keepaliveEnabled)).setChecked(true);
        type(edit, R.id.keepaliveIntervalText, "15");
        ok(edit);
        assertFalse(edit.isAdded());
        assertTrue(page.confirmDelete());

        list(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        edit = editor();
        assertEquals("1195", ((TextView) view(edit, R.id.portText)).getText().toString());
        // 70000 is above the largest TCP/UDP port, 65535, so the dialog stays open.
        type(edit, R.id.portText, "70000");
        ok(edit);
        assertTrue(edit.isAdded());
        type(edit, R.id.portText, "443");
        type(edit, R.id.hostnameText, "Office");
        ok(edit);
        ((CheckBox) page.getView().findViewById(R.id.select_all)).setChecked(true);
        page.commitSelection();

        OpenVpnConfig saved = saveAndReload(profile);
        assertEquals(1, saved.connections.size());
        OpenVpnConnection server = (OpenVpnConnection) saved.connections.get(0);
        assertEquals("vpn.example.org", server.getServerAddress());
        assertEquals("443", server.getServerPort());
        // The TCP choice is stored as "tcp-client"; the port is stored as text.
        assertEquals("tcp-client", server.getProtocol());
        assertEquals(Integer.valueOf(15), server.getKeepaliveInterval());
        // The text typed in hostnameText is stored as getCaCertificate() and shown as the row
        // title.
        assertEquals("Office", server.getCaCertificate());
        // Checking select_all before commitSelection() stores the remote flag as TRUE.
        assertEquals(Boolean.TRUE, saved.getRemoteFlag());

        ItemListFragment again = show(saved);
        RecyclerView rows = list(again);
        assertTrue(((CheckBox) again.getView().findViewById(R.id.select_all)).isChecked());
        assertEquals("Office", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        // A server switched off by its icon leaves none in use: the page refuses to be saved.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        assertFalse(again.confirmDelete());
    }

    @Test
    public void aCopiedServerIsEditedApartAndAServerSwitchedOffIsLeftOutOfTheConfig() throws Exception {
        OpenVpnConfig profile = new OpenVpnConfig();
        profile.name = "copy";
        OpenVpnConnection first = new OpenVpnConnection();
        first.setServerAddress("one.example.org");
        profile.connections.add(first);
        ItemListFragment page = show(profile);
        page.getView().findViewById(R.id.fab).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.add_copy));
        ShadowLooper.idleMainLooper();
        ItemPickerFragment picker = (ItemPickerFragment) host.getSupportFragmentManager().findFragmentByTag("CDF");
        ((ListView) view(picker, R.id.picker_list)).performItemClick(null, 0, 0);
        ConnectionEditFragment edit = editor();
        assertEquals("one.example.org", ((TextView) view(edit, R.id.serverText)).getText().toString());
        type(edit, R.id.serverText, "two.example.org");
        ok(edit);
        // Switches off row 0, the original server. It stays in the profile but is left out of the
        // written config.
        list(page).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        assertTrue(page.confirmDelete());
        ((CheckBox) page.getView().findViewById(R.id.select_all)).setChecked(true);
        page.commitSelection();

        OpenVpnConfig saved = saveAndReload(profile);
        assertEquals("one.example.org", saved.connections.get(0).getServerAddress());
        assertEquals("two.example.org", saved.connections.get(1).getServerAddress());
        java.io.StringWriter config = new java.io.StringWriter();
        saved.writeConfig(config);
        assertFalse(config.toString().contains("one.example.org"));
        // The port and protocol left at their defaults are written as 1194 and udp. With
        // select_all checked, the config also holds remote-random.
        assertTrue(config.toString().contains("remote two.example.org 1194 udp"));
        assertTrue(config.toString().contains("remote-random"));
    }

    @Test
    public void httpProxyHeadersComeBackFromTheirEditor() throws Exception {
        OpenVpnConfig profile = new OpenVpnConfig();
        profile.name = "headers";
        ItemListFragment page = show(profile);
        ConnectionEditFragment edit = newServerBehindAnHttpProxy(page, "3128");
        ((CheckBox) view(edit, R.id.httpHeadersEnabled)).setChecked(true);
        // Headers switched on while the list is still empty keep the dialog open.
        ok(edit);
        assertTrue(edit.isAdded());

        view(edit, R.id.httpHeadersText).performClick();
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        EditHttpHeaderListActivity headers = Robolectric.buildActivity(EditHttpHeaderListActivity.class, started).setup().get();
        TextView input = headers.findViewById(R.id.header_input);
        // A header without a colon is refused and the input shows an error.
        input.setText("no colon");
        headers.findViewById(R.id.header_add).performClick();
        assertNotNull(input.getError());
        input.setText("X-Token: abc");
        headers.findViewById(R.id.header_add).performClick();
        input.setText("X-Old: 1");
        headers.findViewById(R.id.header_add).performClick();
        ListView rows = headers.findViewById(R.id.header_list);
        // A long click on row 1 removes "X-Old: 1".
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        headers.findViewById(R.id.header_done).performClick();
        // Request code 2 carries the header list back to the server dialog.
        edit.onActivityResult(2, Activity.RESULT_OK, Shadows.shadowOf(headers).getResultIntent());
        assertEquals("X-Token: abc", ((TextView) view(edit, R.id.httpHeadersText)).getText().toString());
        ok(edit);
        page.commitSelection();

        ConnectionProfile server = saveAndReload(profile).connections.get(0);
        assertEquals("proxy.example.org", server.getHttpProxyServer());
        assertEquals(Integer.valueOf(3128), server.getHttpProxyPort());
        assertEquals(1, server.headers.size());
        assertEquals("X-Token: abc", server.headers.get(0).toString());
        java.io.StringWriter config = new java.io.StringWriter();
        profile.writeConfig(config);
        // The header is split at its colon, and "X-Token: abc" is written as "CUSTOM-HEADER
        // X-Token abc".
        assertTrue(config.toString().contains("http-proxy proxy.example.org 3128\nhttp-proxy-option CUSTOM-HEADER X-Token abc\n"));
    }

    @Test
    public void proxyPortsThatDoNotParseAreRefusedAndTheOpenEditorOutlivesATurn() {
        OpenVpnConfig profile = new OpenVpnConfig();
        profile.name = "proxy";
        ItemListFragment page = show(profile);
        // 99999999999 exceeds the int range (largest 2147483647), so the port cannot be parsed and
        // is refused.
        ConnectionEditFragment edit = newServerBehindAnHttpProxy(page, "99999999999");
        ok(edit);
        assertTrue(edit.isAdded());
        assertNotNull(((TextView) view(edit, R.id.authRetryText)).getError());
        ((RadioGroup) view(edit, R.id.authGroup)).check(R.id.knockPass);
        type(edit, R.id.proxyUserText, "socks.example.org");
        type(edit, R.id.proxyPortText, "99999999999");
        ok(edit);
        assertTrue(edit.isAdded());
        assertNotNull(((TextView) view(edit, R.id.proxyPortText)).getError());

        // After recreation the old host and dialog are gone; both must be fetched again, and the
        // open dialog must still hold its typed values.
        controller.recreate();
        host = controller.get();
        edit = editor();
        type(edit, R.id.proxyPortText, "1080");
        ok(edit);
        assertFalse(edit.isAdded());
        page.commitSelection();
        assertEquals("1080", saveAndReload(profile).connections.get(0).getSocksProxyPort());
    }

    @Test
    public void theOtherServerDialogsRefuseNumbersTheirSaveCannotTakeAndSaveTheirHeaders() {
        show(new OpenVpnConfig());
        ServerEditDialog server = new ServerEditDialog();
        server.setProfile(proxied());
        server.show(host.getSupportFragmentManager(), "SED");
        ShadowLooper.idleMainLooper();
        type(server, R.id.http_proxy_port, "99999999999");
        ((CheckBox) view(server, R.id.enable_knock_2)).setChecked(true);
        // The second knock port is checked just like the proxy port.
        type(server, R.id.port_value_2, "99999999999");
        ok(server);
        assertNotNull(((TextView) view(server, R.id.http_proxy_port)).getError());
        assertNotNull(((TextView) view(server, R.id.port_value_2)).getError());
        type(server, R.id.http_proxy_port, "8080");
        type(server, R.id.port_value_2, "1500");
        ok(server);
        assertFalse(server.isAdded());
        assertEquals(Integer.valueOf(8080), server.getProfile().getHttpProxyPort());
        // Saving keeps the headers the server already had.
        assertEquals("X-Token: abc", server.getProfile().headers.get(0).toString());

        ProfileEditFragment other = new ProfileEditFragment();
        other.setProfile(proxied());
        other.show(host.getSupportFragmentManager(), "PEF");
        ShadowLooper.idleMainLooper();
        type(other, R.id.httpPortText, "99999999999");
        ok(other);
        assertNotNull(((TextView) view(other, R.id.httpPortText)).getError());
        type(other, R.id.httpPortText, "8080");
        ok(other);
        assertFalse(other.isAdded());
        assertEquals(Integer.valueOf(8080), other.getProfile().getHttpProxyPort());
        assertEquals("X-Token: abc", other.getProfile().headers.get(0).toString());
    }

    private static OpenVpnConnection proxied() {
        OpenVpnConnection server = new OpenVpnConnection();
        server.setServerAddress("vpn.example.org");
        server.setHttpProxyServer("proxy.example.org");
        server.setHttpProxyPort(3128);
        server.addHeader(new HttpHeader("X-Token: abc"));
        return server;
    }

    @Test
    public void knockStepsComeBackFromTheirEditor() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPortKnockingListActivity.class)
                .putExtra("P01", "U1234:P500").putExtra("P02", "vpn.example.org");
        EditPortKnockingListActivity knocks = Robolectric.buildActivity(EditPortKnockingListActivity.class, intent).setup().get();
        knocks.findViewById(R.id.add_item_fab).performClick();
        ShadowLooper.idleMainLooper();
        // The step dialog is shown by a posted transaction, so the looper is idled before looking
        // it up.
        PortKnockingFragment step = (PortKnockingFragment) knocks.getSupportFragmentManager().findFragmentByTag("EPKCDF");
        ((Spinner) view(step, R.id.ipversion)).setSelection(1);
        // 70000 is above the largest port, so the step dialog stays open.
        type(step, R.id.port, "70000");
        ok(step);
        assertTrue(step.isAdded());
        type(step, R.id.port, "80");
        ok(step);
        // The test command runs on the host with "-c 1 <host>" added; its output is shown.
        ((TextView) knocks.findViewById(R.id.host_ip_edit)).setText("echo");
        knocks.findViewById(R.id.test_ping_btn).performClick();
        // The test command finishes on another thread. This waits up to 100 × 50 ms = 5 s for its
        // result dialog; a ProgressDialog is also an AlertDialog, so it is ruled out.
        for (int i = 0; i < 100 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // echo prints back the arguments it was given, so the message shows "-c 1" and the host
        // that were added.
        assertTrue(Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString().contains("\n\n-c 1 vpn.example.org"));
        Shadows.shadowOf(knocks).clickMenuItem(R.id.done);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(knocks).getResultCode());
        // The new step is appended to the existing ones, separated by ":".
        assertEquals("U1234:P500:T80", Shadows.shadowOf(knocks).getResultIntent().getStringExtra("P01"));
        // The test command typed in host_ip_edit is kept as the ping executable.
        assertEquals("echo", AppUtils.INSTANCE.getPingExecutable(knocks));
    }
}
