package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The editor's step pages, each hosted alone: values set in its views reach the saved profile and come back. */
@RunWith(RobolectricTestRunner.class)
public class EditorPagesTest {

    /** A bare editor host handing one profile to its page. */
    public static class PageHost extends AbstractTask {
        /**
         * Static because Robolectric builds the activity without arguments. show() sets it before
         * each build, and it also survives the rebuilds in the restore test.
         */
        static OpenVpnConfig profile;

        @Override
        public VpnProfile getTask() {
            return profile;
        }
    }

    /**
     * The host from the latest show(). dialog() and the SSID test use its fragment manager and the
     * activities it started.
     */
    private PageHost host;

    private <F extends Fragment> F show(OpenVpnConfig profile, F page) {
        PageHost.profile = profile;
        host = Robolectric.buildActivity(PageHost.class).setup().get();
        // commitNow attaches the page at once, so its view exists when show() returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ((SelectionHost) page).setActive(true);
        return page;
    }

    @Test
    public void pagesTakeTheProfileAgainAfterTheProcessWasEnded() throws Exception {
        PageHost.profile = profile("restored");
        PageHost.profile.setCustomOptions(Arrays.asList("verb 3"));
        for (Class<?> type : new Class<?>[] { ItemListFragment.class, SecurityStepPage.class, NetworkStepPage.class, RoutesFragment.class,
                Ipv6RoutesFragment.class, OptionsStepPage.class, NetworkEditFragment.class, DetailFragment.class, OnDemandRoutesFragment.class,
                NotificationSettingsFragment.class, RingtoneSettingsFragment.class, CertificateSettingsFragment.class }) {
            // Each page is saved and restored into a fresh host, as after the process was ended.
            // The system creates the page from its class, not through show().
            org.robolectric.android.controller.ActivityController<PageHost> first = Robolectric.buildActivity(PageHost.class).setup();
            first.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) type.newInstance()).commitNow();
            android.os.Bundle saved = new android.os.Bundle();
            // Captures the fragment state that the new host is rebuilt from.
            first.saveInstanceState(saved);
            // setup(saved) recreates the page from the bundle. Committing from the recreated page
            // must leave the custom options as they were.
            PageHost again = Robolectric.buildActivity(PageHost.class).setup(saved).get();
            ((SelectionHost) again.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitSelection();
        }
        // After all twelve pages have committed, the option set at the start is unchanged.
        assertEquals(Arrays.asList("verb 3"), PageHost.profile.getCustomOptions());
    }

    /** Saves the profile as the editor does and reads it back from storage. */
    private static OpenVpnConfig saveAndReload(OpenVpnConfig profile) {
        // Saves, then reloads, so the asserts read stored values.
        profile.save(host());
        ProfileManager.instance.reload();
        return (OpenVpnConfig) ProfileManager.Profiles.findByUuid(profile.uuid);
    }

    private static android.content.Context host() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static OpenVpnConfig profile(String name) {
        OpenVpnConfig profile = new OpenVpnConfig();
        profile.name = name;
        return profile;
    }

    @Test
    public void step3SavesCipherDigestAndPingValues() {
        OpenVpnConfig profile = profile("s3");
        profile.setAuthBits(7);
        SecurityStepPage page = show(profile, new SecurityStepPage());
        View v = page.getView();
        ((Spinner) v.findViewById(R.id.first_cipher_spinner)).setSelection(OpenVpnConfig.ciphers.indexOf("AES-128-GCM"));
        ((Spinner) v.findViewById(R.id.second_digest_spinner)).setSelection(OpenVpnConfig.digests.indexOf("SHA256"));
        ((TextView) v.findViewById(R.id.timeout_text)).setText("120");
        ((CheckBox) v.findViewById(R.id.count_checkbox)).setChecked(true);
        ((TextView) v.findViewById(R.id.count_text)).setText("abc");
        // A non-number in the count field is refused: confirmDelete returns false while it is
        // there.
        assertFalse(page.confirmDelete());
        ((TextView) v.findViewById(R.id.count_text)).setText("15");
        assertTrue(page.confirmDelete());
        page.commitSelection();

        OpenVpnConfig saved = saveAndReload(profile);
        assertEquals("AES-128-GCM", saved.getCipher());
        assertEquals("SHA256", saved.getAuth());
        assertEquals(Integer.valueOf(120), saved.getPingInterval());
        assertEquals(Integer.valueOf(15), saved.getPingCount());
        // Only the interval and count were set, so the limit stays null rather than zero.
        assertNull(saved.getPingLimit());

        // A new page built from the reloaded profile shows the saved values.
        SecurityStepPage again = show(saved, new SecurityStepPage());
        assertEquals("SHA256", ((Spinner) again.getView().findViewById(R.id.second_digest_spinner)).getSelectedItem());
        assertEquals("15", ((TextView) again.getView().findViewById(R.id.count_text)).getText().toString());
    }

    @Test
    public void step7AddsEditsAndRemovesCustomOptions() {
        OpenVpnConfig profile = profile("s7");
        profile.setCustomOptions(Arrays.asList("verb 3"));
        OptionsStepPage page = show(profile, new OptionsStepPage());
        page.getView().findViewById(R.id.add_option).performClick();
        ShadowLooper.idleMainLooper();
        ValueDialogFragment dialog = (ValueDialogFragment) host.getSupportFragmentManager().findFragmentByTag("VDF");
        Spinner picker = dialog.getView().findViewById(R.id.picker);
        // The picker's index follows the list returned by OpenVpnConfig.create(null, false).
        picker.setSelection(OpenVpnConfig.create(null, false).indexOf("reneg-sec"));
        ((TextView) dialog.getView().findViewById(R.id.value_field)).setText(" 3600 ");
        dialog.getView().findViewById(BaseDialogFragment.POSITIVE_BUTTON).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = page.getView().findViewById(R.id.option_list);
        // Row 0 is the existing "verb 3", and its editor shows only the value "3".
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        dialog = (ValueDialogFragment) host.getSupportFragmentManager().findFragmentByTag("VDF");
        assertEquals("3", ((TextView) dialog.getView().findViewById(R.id.value_field)).getText().toString());
        ((TextView) dialog.getView().findViewById(R.id.value_field)).setText("4");
        dialog.getView().findViewById(BaseDialogFragment.POSITIVE_BUTTON).performClick();
        ShadowLooper.idleMainLooper();
        page.commitSelection();

        // The edited option keeps its place, and the new one is appended after it.
        assertEquals(Arrays.asList("verb 4", "reneg-sec 3600"), saveAndReload(profile).getCustomOptions());
    }

    /**
     * Idles first, so a dialog opened by a click is attached before the lookup. The cast is
     * unchecked, so a wrong type fails where the caller assigns it.
     */
    private <D extends BaseDialogFragment<?>> D dialog(String tag) {
        ShadowLooper.idleMainLooper();
        return (D) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void type(androidx.fragment.app.DialogFragment dialog, int id, String text) {
        ((TextView) dialog.getView().findViewById(id)).setText(text);
    }

    private static void ok(androidx.fragment.app.DialogFragment dialog) {
        dialog.getView().findViewById(BaseDialogFragment.POSITIVE_BUTTON).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void step10SavesOnDemandRoutesAndRefusesAnEmptyEnabledList() {
        OpenVpnConfig profile = profile("s10");
        OnDemandRoutesFragment page = show(profile, new OnDemandRoutesFragment());
        ((CheckBox) page.getView().findViewById(R.id.enable)).setChecked(true);
        // Enabled with no routes is refused.
        assertFalse(page.confirmDelete());
        page.getView().findViewById(R.id.add_subnet).performClick();
        OnDemandRouteEditFragment edit = dialog("ECDF");
        type(edit, R.id.address, "10.1.2.3");
        // 33 is more than IPv4's 32 bits, so OK leaves the dialog open.
        type(edit, R.id.prefix, "33");
        ok(edit);
        assertTrue(edit.isAdded());
        type(edit, R.id.prefix, "16");
        ok(edit);
        assertTrue(page.confirmDelete());
        page.commitSelection();

        OpenVpnConfig saved = saveAndReload(profile);
        assertEquals(Boolean.TRUE, saved.getOnDemandEnabled());
        assertEquals("10.1.0.0/16", saved.onDemandRoutes.get(0).toString());
    }

    @Test
    public void step5SavesIpv4RoutesAndRefusesABadOne() {
        OpenVpnConfig profile = profile("s5");
        RoutesFragment page = new RoutesFragment();
        page.gatewayEditable = true;
        show(profile, page);
        page.getView().findViewById(R.id.add_button).performClick();
        RouteEditFragment edit = dialog("ECDF");
        type(edit, R.id.ip_address, "192.168.7.9");
        type(edit, R.id.subnet, "255.255.1.0");
        ok(edit);
        assertTrue(edit.isAdded());
        type(edit, R.id.subnet, "255.255.255.0");
        ((CheckBox) edit.getView().findViewById(R.id.advoptions_check)).setChecked(false);
        type(edit, R.id.vpn_gateway, "10.0.0.1");
        ok(edit);
        page.commitSelection();

        OpenVpnConfig saved = saveAndReload(profile);
        assertEquals("192.168.7.0/24 via 10.0.0.1", saved.routes.get(0).toString());
        // the written netmask keeps ASCII digits whatever the device's locale
        java.util.Locale locale = java.util.Locale.getDefault();
        // This locale formats numbers with Thai digits, so writing the netmask through the default
        // locale would put non-ASCII digits in the config.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("th-TH-u-nu-thai"));
        try {
            java.io.StringWriter config = new java.io.StringWriter();
            saved.writeConfig(config);
            assertTrue(config.toString(), config.toString().contains("route 192.168.7.0 255.255.255.0 10.0.0.1\n"));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void step6SavesIpv6RoutesWithTheGlobalOnesLeftOut() throws Exception {
        // A route stored in the global settings under "0301" as Base64 XML. The page lists it, but
        // the profile must not save it.
        Route global = new Route();
        global.destination = "fd00::";
        global.prefixBits = 8;
        java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
        org.xmlpull.v1.XmlSerializer serializer = org.xmlpull.v1.XmlPullParserFactory.newInstance().newSerializer();
        serializer.setOutput(xml, "utf-8");
        global.writeXml(serializer);
        serializer.endDocument();
        it.valrevan.main.GlobalOptionsActivity.getSettings(host()).putStringList("0301", Arrays.asList(Base64Codec.encode(xml.toByteArray())));

        OpenVpnConfig profile = profile("s6");
        Ipv6RoutesFragment page = new Ipv6RoutesFragment();
        page.gatewayEditable = true;
        show(profile, page);
        ((CheckBox) page.getView().findViewById(R.id.ipv6_checkbox)).setChecked(true);
        page.getView().findViewById(R.id.floating_action_button).performClick();
        RouteEditFragment edit = dialog("ECDF");
        type(edit, R.id.ip_address, "2001:db8::1");
        // On this dialog, customport_text takes the prefix length.
        type(edit, R.id.customport_text, "64");
        ok(edit);
        page.commitSelection();

        OpenVpnConfig saved = saveAndReload(profile);
        assertEquals(Boolean.TRUE, saved.getIpv6Enabled());
        // Only the route added here is saved; the global one is left out.
        assertEquals(1, saved.ipv6Routes.size());
        // Host bits are cleared and the address is written in full: 2001:db8::1 with /64 becomes
        // 2001:db8:0:0:0:0:0:0/64.
        assertEquals("2001:db8:0:0:0:0:0:0/64", saved.ipv6Routes.get(0).toString());
        Ipv6RoutesFragment again = show(saved, new Ipv6RoutesFragment());
        // The page lists two routes: the global one plus the saved one.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) again.getView().findViewById(R.id.list_entries)).getAdapter().getItemCount());
    }

    @Test
    public void step8SavesNetworkFlagsAndRefusesTheTrustedFlagHeldByAnother() {
        OpenVpnConfig other = profile("other");
        // Another saved profile already holds the flag.
        other.setActive(true);
        other.save(host());
        OpenVpnConfig profile = profile("s8");
        NetworkEditFragment page = show(profile, new NetworkEditFragment());
        View v = page.getView();
        ((CheckBox) v.findViewById(R.id.wpaBox)).setChecked(true);
        // Ticking wpaBox is undone while another profile holds the flag.
        assertFalse(((CheckBox) v.findViewById(R.id.wpaBox)).isChecked());
        ((CheckBox) v.findViewById(R.id.autoConnectBox)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.eapBox)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.reconnectBox)).setChecked(true);
        assertTrue(page.confirmDelete());
        page.commitSelection();

        OpenVpnConfig saved = saveAndReload(profile);
        assertEquals(Boolean.TRUE, saved.getAutoConnect());
        assertEquals(Boolean.TRUE, saved.getEap());
        assertEquals(Boolean.TRUE, saved.getReconnect());
        // The flag stays unset (null) on this profile.
        assertNull(saved.isActive());
        NetworkEditFragment again = show(saved, new NetworkEditFragment());
        assertTrue(((CheckBox) again.getView().findViewById(R.id.eapBox)).isChecked());
    }

    @Test
    public void ssidListComesBackFromItsEditor() {
        OpenVpnConfig profile = profile("ssid");
        profile.wifiSsids.add(new WifiNetwork("home"));
        NetworkEditFragment page = show(profile, new NetworkEditFragment());
        // allCertsSummary opens the SSID list editor.
        page.getView().findViewById(R.id.allCertsSummary).performClick();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(it.valrevan.edit.EditSSIDListActivity.class.getName(), started.getComponent().getClassName());

        it.valrevan.edit.EditSSIDListActivity editor = Robolectric.buildActivity(it.valrevan.edit.EditSSIDListActivity.class, started).setup().get();
        ((TextView) editor.findViewById(R.id.ssid_input)).setText("work");
        editor.findViewById(R.id.ssid_add).performClick();
        ListView list = editor.findViewById(R.id.ssid_list);
        // A long click on row 0 removes "home", leaving "work" as the result.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        editor.findViewById(R.id.ssid_done).performClick();
        android.content.Intent result = org.robolectric.Shadows.shadowOf(editor).getResultIntent();

        // The result is handed to the page directly, as its host would.
        page.onActivityResult(0, android.app.Activity.RESULT_OK, result);
        assertEquals("work", ((TextView) page.getView().findViewById(R.id.allCertsSummary)).getText().toString());

        // a network seen with its BSSID is the one listed without, in a hash set too; names differing in case sort one way
        WifiNetwork home = new WifiNetwork("home"), upper = new WifiNetwork("Home");
        assertTrue(new java.util.HashSet<>(Arrays.asList(new WifiNetwork("home", "aa:bb:cc:dd:ee:ff"))).contains(home));
        assertEquals(-Integer.signum(home.compareTo(upper)), Integer.signum(upper.compareTo(home)));
    }

    @Test
    public void step12KeepsTheFlagAndTheChannelSettings() {
        OpenVpnConfig profile = profile("s12");
        // The channel is created under the profile's first id; the page copies its vibration and
        // lights into the profile.
        android.app.NotificationChannel channel = new android.app.NotificationChannel(profile.getFirstChannelId(), "state", android.app.NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        channel.enableLights(true);
        host().getSystemService(android.app.NotificationManager.class).createNotificationChannel(channel);
        NotificationSettingsFragment page = show(profile, new NotificationSettingsFragment());
        ((CheckBox) page.getView().findViewById(R.id.notifications_enable)).setChecked(true);
        page.getView().findViewById(R.id.channel_password).performClick();
        // The second channel's settings open with its id in the platform's channel-id extra.
        assertEquals(profile.getSecondChannelId(), org.robolectric.Shadows.shadowOf(host).getNextStartedActivity().getStringExtra("android.provider.extra.CHANNEL_ID"));
        page.commitSelection();

        OpenVpnConfig saved = saveAndReload(profile);
        assertEquals(Boolean.TRUE, saved.getNotificationsEnabled());
        assertEquals(Boolean.TRUE, saved.getFirstChannelVibrate());
        assertEquals(Boolean.TRUE, saved.getFirstChannelLights());
        // The second channel was never created, so its values stay null.
        assertNull(saved.getSecondChannelVibrate());
    }

    @Test
    public void step12BeforeApi26KeepsSoundsAndVibration() {
        OpenVpnConfig profile = profile("s12old");
        RingtoneSettingsFragment page = show(profile, new RingtoneSettingsFragment());
        View v = page.getView();
        ((CheckBox) v.findViewById(R.id.vibrate_check)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.sound_uri2_check)).setChecked(true);
        android.net.Uri tone = android.net.Uri.parse("content://media/internal/audio/media/7");
        // Request code 2 delivers the second sound, and the picked URI is stored as given.
        page.onActivityResult(2, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ((CheckBox) v.findViewById(R.id.sound_led3_check)).setChecked(true);
        page.commitSelection();

        OpenVpnConfig saved = saveAndReload(profile);
        assertEquals(Boolean.TRUE, saved.getVibrateEnabled());
        assertEquals(tone, saved.getSecondChannelSound());
        assertEquals(Boolean.TRUE, saved.getThirdChannelLights());
        RingtoneSettingsFragment again = show(saved, new RingtoneSettingsFragment());
        assertTrue(((CheckBox) again.getView().findViewById(R.id.sound_uri2_check)).isChecked());
    }
}
