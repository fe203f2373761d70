package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.certutils.CertUtils;
import it.valrevan.edit.EditCertificatesActivity;
import it.valrevan.openvpn.R;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/** The certificate editor (EditCertificatesActivity and its tabs) and editor step 2 (CertificateSettingsFragment). */
@RunWith(RobolectricTestRunner.class)
public class CertificateEditorTest {

    /**
     * Generated once for the whole class; every test signs or parses with these same pairs.
     */
    private static KeyPair caKeys, clientKeys;
    private static X509Certificate caCert, clientCert;
    /**
     * Fixed static-key text; tests compare it character for character, so its exact line breaks
     * matter.
     */
    private static final String STATIC_KEY = "-----BEGIN OpenVPN Static key V1-----\n0123456789abcdef0123456789abcdef\n-----END OpenVPN Static key V1-----\n";

    @BeforeClass
    public static void makeCertificates() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A one-time setup cost: a short RSA key keeps generating the two pairs quick, and nothing
        // here depends on key strength.
        generator.initialize(1024);
        caKeys = generator.generateKeyPair();
        clientKeys = generator.generateKeyPair();
        // The CA signs its own certificate, so it is self-signed.
        caCert = certificate("CN=Test CA", caKeys, caKeys);
        // The client certificate is signed with the CA's private key, so the bundle chain client
        // then CA holds together.
        clientCert = certificate("CN=client,O=Test", clientKeys, caKeys);
    }

    private static X509Certificate certificate(String subject, KeyPair keys, KeyPair issuer) throws Exception {
        Date now = new Date();
        // The issuer name is always "CN=Test CA" and the serial always 10, whatever subject is
        // passed. Validity is one day: 86400000 ms = 24 × 60 × 60 × 1000.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.TEN,
                now, new Date(now.getTime() + 86400000L), new X500Name(subject), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder wraps at 64 characters with "\n" and adds no newline at the end, so one
        // is added before the END line.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    private static String body(String pem) {
        // Strips the BEGIN/END lines and all whitespace so PEMs compare by content alone. For
        // example, "-----BEGIN CERTIFICATE-----\nAB\nCD\n-----END CERTIFICATE-----\n" gives
        // "ABCD". Only labels made of capitals and spaces are removed.
        return pem.replaceAll("-----[A-Z ]+-----|\\s", "");
    }

    private static Uri file(FragmentActivity activity, String name, byte[] data) {
        Uri uri = Uri.parse("content://test/" + name);
        // A supplier, so each open of the URI gets a new stream over the same bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }

    private static void idle() {
        // Runs the work posted to the main looper, such as fragment transactions and dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the fields of the open dialog tagged [tag] and presses its positive button. */
    private static void answer(FragmentActivity activity, String tag, int[] ids, String... values) {
        // The dialog is added by a posted transaction, so it is not findable until the looper has
        // run. values needs at least ids.length entries.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        for (int i = 0; i < ids.length; i++) ((TextView) dialog.getView().findViewById(ids[i])).setText(values[i]);
        dialog.getView().findViewById(R.id.positive_button).performClick();
        // Lets the click's results settle, such as a message dialog or updated text, before the
        // caller asserts.
        idle();
    }

    /** The editor with the tabs step 2 asks for (P07..P10: certificate, key, CA chain, extra certificates). */
    private static EditCertificatesActivity editor(Intent intent, boolean certificate, boolean key, boolean chain) {
        // setClassName changes the passed intent and returns it, so callers' extras travel with
        // it. P10 is always true here.
        EditCertificatesActivity activity = Robolectric.buildActivity(EditCertificatesActivity.class,
                intent.setClassName("it.valrevan.openvpn", EditCertificatesActivity.class.getName())
                        .putExtra("P07", certificate).putExtra("P08", key).putExtra("P09", chain).putExtra("P10", true)).setup().get();
        idle();
        return activity;
    }

    private static String lastMessage() {
        // Reads the newest dialog shown, which must have an R.id.text view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    private static Intent done(EditCertificatesActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.cert_done));
        // Fails the test unless finishing the editor gave RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void protectedBundleFillsCertificateKeyAndChainWithTheRightPasswordOnly() throws Exception {
        KeyStore bundle = KeyStore.getInstance("PKCS12");
        bundle.load(null, null);
        // Stored with the chain client then CA, so one import can fill the certificate, the key
        // and the chain.
        bundle.setKeyEntry("client", clientKeys.getPrivate(), "secret".toCharArray(), new java.security.cert.Certificate[]{clientCert, caCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bundle.store(out, "secret".toCharArray());
        EditCertificatesActivity activity = editor(new Intent(), true, true, true);
        Uri uri = file(activity, "client.p12", out.toByteArray());
        int[] input = {R.id.input};

        // Request code 1 delivers the picked file, as the file picker's result would.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        answer(activity, "IDF", input, "wrong");
        assertEquals("Wrong password", lastMessage());
        // A wrong password selects nothing: the common name stays null.
        assertNull(EditCertificatesActivity.getCertificateFragment(activity).selectedCertificate.commonName);

        // A new editor, so the right password is tried from nothing selected.
        activity = editor(new Intent(), true, true, true);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        answer(activity, "IDF", input, "secret");
        Intent result = done(activity);
        assertEquals("client", result.getStringExtra("P01"));
        assertEquals(body(pem("CERTIFICATE", clientCert.getEncoded())), body(result.getStringExtra("P02")));
        // The key comes back as an unencrypted PKCS#8 "PRIVATE KEY", the same encoding
        // getEncoded() gives.
        assertEquals(body(pem("PRIVATE KEY", clientKeys.getPrivate().getEncoded())), body(result.getStringExtra("P03")));
        @SuppressWarnings("unchecked")
        List<CertUtils.Certificate> chain = (List<CertUtils.Certificate>) result.getSerializableExtra("P04");
        // The chain holds only the CA; the client's own certificate is returned as P02 and not
        // repeated in P04.
        assertEquals(1, chain.size());
        assertEquals("Test CA", chain.get(0).commonName);
    }

    @Test
    public void pemChainListsItsCertificatesAndOneCanBeRemoved() throws Exception {
        EditCertificatesActivity activity = editor(new Intent().putExtra("P06", "T03"), false, false, true);
        Uri uri = file(activity, "chain.pem", (pem("CERTIFICATE", caCert.getEncoded()) + pem("CERTIFICATE", clientCert.getEncoded())).getBytes());
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        CertificateListFragment list = EditCertificatesActivity.getCertListFragment(activity);
        // Both certificates of one PEM file become separate rows.
        assertEquals(2, list.adapter.getItemCount());
        idle();

        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        // A long click starts the adapter's action mode with row 0 (the CA) selected.
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // actionMode is private, so it is read by reflection; renaming that field breaks this
        // test.
        Field field = ItemAdapter.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list.adapter);
        assertTrue(new ActionModeCallback(list).onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_remove)));
        @SuppressWarnings("unchecked")
        List<CertUtils.Certificate> chain = (List<CertUtils.Certificate>) done(activity).getSerializableExtra("P04");
        assertEquals(1, chain.size());
        // Removing the CA row leaves only the client certificate in the returned chain.
        assertEquals("client", chain.get(0).commonName);
    }

    @Test
    public void aFileThatArrivesInPiecesIsReadWhole() throws Exception {
        EditCertificatesActivity activity = editor(new Intent().putExtra("P06", "T03"), false, false, true);
        Uri uri = Uri.parse("content://test/pieces.pem");
        byte[] first = pem("CERTIFICATE", caCert.getEncoded()).getBytes(), second = pem("CERTIFICATE", clientCert.getEncoded()).getBytes();
        // SequenceInputStream.read(byte[]) never crosses from one stream to the next, so a single
        // read returns only the first certificate. Both rows appear only if the reader keeps
        // reading until the end of the stream.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(second)));
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(2, EditCertificatesActivity.getCertListFragment(activity).adapter.getItemCount());
    }

    @Test
    public void keyPasswordSetChangedAndRemovedRoundTrips() {
        String key = pem("PRIVATE KEY", clientKeys.getPrivate().getEncoded());
        EditCertificatesActivity activity = editor(new Intent().putExtra("P03", key), false, true, false);
        PrivateKeyFragment page = EditCertificatesActivity.getPasswordFragment(activity);
        View button = page.getView().findViewById(R.id.key_password_button);
        // With no password set, the dialog asks only for the new one twice. Once one is set, it
        // also asks for the old one.
        int[] fresh = {R.id.new_password, R.id.confirm_password};
        int[] change = {R.id.old_password, R.id.new_password, R.id.confirm_password};

        button.performClick();
        answer(activity, "CPD", fresh, "one", "one");
        assertTrue(page.certificateText.contains("ENCRYPTED"));
        button.performClick();
        // A wrong old password is refused with a message and leaves the key encrypted under "one".
        answer(activity, "CPD", change, "bad", "", "");
        assertEquals("Wrong password", lastMessage());
        assertTrue(page.certificateText.contains("ENCRYPTED"));
        button.performClick();
        answer(activity, "CPD", change, "one", "two", "two");
        // After the change, the old password no longer opens the key.
        assertNull(CertUtils.findSubject(page.certificateText, "one"));
        button.performClick();
        // An empty new password removes the protection, giving back the original unencrypted key.
        answer(activity, "CPD", change, "two", "", "");
        assertEquals(body(key), body(done(activity).getStringExtra("P03")));
    }

    /** The editor's host: step 2 reads the profile through getTask(). */
    public static class Host extends AbstractTask {
        /**
         * Each host has its own profile, so tests do not share state.
         */
        final OpenVpnConfig profile = new OpenVpnConfig();

        @Override
        public VpnProfile getTask() {
            return profile;
        }
    }

    private static CertificateSettingsFragment step2(Host host) {
        CertificateSettingsFragment page = new CertificateSettingsFragment();
        // commitNow attaches the page at once; idle then runs the work it posted.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle();
        return page;
    }

    @Test
    public void certificateTabOfANewProfileSaysThereIsNone() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        step2(host).getView().findViewById(R.id.certificate_field).performClick();
        // The same intent step 2 starts is used to build the editor, so the test covers the extras
        // step 2 really sends.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        EditCertificatesActivity activity = Robolectric.buildActivity(EditCertificatesActivity.class, intent).setup().get();
        idle();
        assertEquals(View.VISIBLE, EditCertificatesActivity.getCertificateFragment(activity).emptyView.getVisibility());
    }

    @Test
    public void staticKeyReadFromAFileIsProtectedByAPasswordAndBack() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.profile.setAuthBits(16);
        CertificateSettingsFragment page = step2(host);
        View root = page.getView();
        root.findViewById(R.id.import_field).performClick();
        // Request code 1 answers the import of a key file.
        page.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(file(host, "ta.key", STATIC_KEY.getBytes())));
        TextView key = root.findViewById(R.id.key_field);
        assertEquals(STATIC_KEY, key.getText().toString());

        root.findViewById(R.id.import_certificate).performClick();
        answer(host, "CPD", new int[]{R.id.new_password, R.id.confirm_password}, "pw", "pw");
        assertTrue(key.getText().toString().startsWith("------BEGIN ENCRYPTED STATIC KEY------\n"));
        // confirmDelete() returns true once the shown key differs from the profile.
        assertTrue(page.confirmDelete());
        // Only commitSelection() writes the page's state into the profile.
        page.commitSelection();
        assertEquals(STATIC_KEY, CertUtils.decryptStaticKey(host.profile.getStaticKey(), "pw"));
        // A different password yields null.
        assertNull(CertUtils.decryptStaticKey(host.profile.getStaticKey(), "other"));

        root.findViewById(R.id.import_certificate).performClick();
        // The old password with an empty new one stores the key as plain text again.
        answer(host, "CPD", new int[]{R.id.old_password, R.id.new_password, R.id.confirm_password}, "pw", "", "");
        page.commitSelection();
        assertEquals(STATIC_KEY, host.profile.getStaticKey());
    }

    @Test
    public void step2ShowsTheProfileAndWritesWhatItShows() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.profile.setCaPem(pem("CERTIFICATE", caCert.getEncoded()));
        host.profile.setTlsAuthKey(STATIC_KEY);
        host.profile.setKeyDirection(1);
        CertificateSettingsFragment page = step2(host);
        View root = page.getView();
        assertEquals("Test CA", ((TextView) root.findViewById(R.id.connection_chain)).getText().toString());
        assertEquals(STATIC_KEY, ((TextView) root.findViewById(R.id.cert_path)).getText().toString());
        // Key direction 1 is shown as spinner position 2.
        assertEquals(2, ((Spinner) root.findViewById(R.id.provider)).getSelectedItemPosition());
        // Nothing has changed yet, so confirmDelete() returns false.
        assertFalse(page.confirmDelete());

        ArrayList<CertUtils.Certificate> extra = new ArrayList<>(CertUtils.parse(pem("CERTIFICATE", caCert.getEncoded()).getBytes(), null).certificates);
        String key = pem("PRIVATE KEY", clientKeys.getPrivate().getEncoded());
        // Request code 2 carries the certificate editor's result. P04 passes the profile's own CA
        // list back, so the CA PEM must come out unchanged.
        page.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("P01", "client").putExtra("P02", pem("CERTIFICATE", clientCert.getEncoded()))
                .putExtra("P03", key).putExtra("P04", new ArrayList<>(host.profile.getCaCerts())).putExtra("P05", extra));
        assertEquals("client", ((TextView) root.findViewById(R.id.certificate_field)).getText().toString());
        assertTrue(page.confirmDelete());
        page.commitSelection();
        assertEquals(7, (int) host.profile.getAuthBits());
        assertEquals("client", host.profile.getCaCert().commonName);
        assertEquals(key, host.profile.getKeyPem());
        assertEquals(body(pem("CERTIFICATE", caCert.getEncoded())), body(host.profile.getCaPem()));
        assertEquals("Test CA", host.profile.getExtraCerts().get(0).commonName);
        // The TLS auth key and key direction are not among the returned extras; commitSelection
        // must keep them.
        assertEquals(STATIC_KEY, host.profile.getTlsAuthKey());
        assertEquals(1, (int) host.profile.getKeyDirection());
    }
}
