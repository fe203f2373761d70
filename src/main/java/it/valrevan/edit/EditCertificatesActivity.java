/*
 * Hosts up to four editing tabs (a certificate, a private key and two certificate lists) and
 * returns what the user edited as a result intent. onCreate reads which tabs exist from the P07 to
 * P10 extras, adds them, creates or recovers a fragment per tab and picks a starting tab; the tab
 * listener then keeps currentTab pointing at the visible page and refreshes it. Importing goes
 * pickCertificateFile, then onActivityResult with request code 1, then an optional password
 * prompt, then importCertificate, which fills the current page and sometimes its neighbours. Done
 * validates the tabs and writes results back under the same P01 to P05 keys used for input.
 */
package it.valrevan.edit;

import it.valrevan.openvpn.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import it.valrevan.certutils.CertUtils;
import it.valrevan.certutils.PasswordException;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.CertificateFragment;
import unnamed.CertificateListFragment;
import unnamed.ChoiceDialog;
import unnamed.DialogUtils;
import unnamed.PrivateKeyFragment;
import unnamed.ResultCallback;
import unnamed.TaskBase;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class EditCertificatesActivity extends TaskBase {
    /**
     * Tab flags come from the P07 to P10 extras and default to false, so with none set no tab or
     * fragment is created and currentTab stays null.
     */
    private boolean hasCertificateTab;
    private boolean hasPasswordTab;
    private boolean hasCertListTab;
    private boolean hasExtraCertListTab;
    private TabHost tabHost;
    private HorizontalScrollView scrollView;
    /**
     * The page that receives imported files. onCreate sets it to the leftmost created page;
     * afterwards only the tab listener changes it.
     */
    private EditCertificatesActivity.TabPage currentTab;
    /**
     * Written by the tab listener and saved under S01 so a recreated activity reopens the same
     * tab.
     */
    private String currentTabTag;
    private CertificateFragment certificateFragment;
    private PrivateKeyFragment passwordFragment;
    private CertificateListFragment certListFragment;
    private CertificateListFragment extraCertListFragment;
    /**
     * Lists taken from the P04 and P05 extras; each is null when its extra is missing or is not an
     * ArrayList.
     */
    public ArrayList<CertUtils.Certificate> firstCertList;
    public ArrayList<CertUtils.Certificate> secondCertList;
    /**
     * Seeded in onCreate with one certificate built from P01 and P02 and with the key text from
     * P03.
     */
    public final CertUtils.CertBundle certStore = new CertUtils.CertBundle();
    public static final Marker marker = new Marker((byte) 0);

    /**
     * These static accessors give the anonymous listener and callback classes below access to the
     * private state.
     */
    public static final void setCurrentTab(EditCertificatesActivity activity, TabPage tab) {
        activity.currentTab = tab;
    }

    public static final EditCertificatesActivity.TabPage getCurrentTab(EditCertificatesActivity activity) {
        return activity.currentTab;
    }

    public static final void setCurrentTabTag(EditCertificatesActivity activity, String tag) {
        activity.currentTabTag = tag;
    }

    public static final void importCertificate(EditCertificatesActivity activity, Uri uri, String password) {
        activity.importCertificate(uri, password);
    }

    public static final CertificateFragment getCertificateFragment(EditCertificatesActivity activity) {
        return activity.certificateFragment;
    }

    public static final HorizontalScrollView getScrollView(EditCertificatesActivity activity) {
        return activity.scrollView;
    }

    public static final PrivateKeyFragment getPasswordFragment(EditCertificatesActivity activity) {
        return activity.passwordFragment;
    }

    public static final CertificateListFragment getCertListFragment(EditCertificatesActivity activity) {
        return activity.certListFragment;
    }

    public static final CertificateListFragment getExtraCertListFragment(EditCertificatesActivity activity) {
        return activity.extraCertListFragment;
    }

    /**
     * Key-bearing formats (.p12, .pfx, .key) are offered only when allowPrivateKey is set; the
     * four certificate extensions are always offered. Request code 1 is the one onActivityResult
     * handles.
     */
    public final void pickCertificateFile(String initialPath, boolean allowPrivateKey) {
        ArrayList<String> filters = new ArrayList<>();
        if(allowPrivateKey) {
            filters.add(".p12");
            filters.add(".pfx");
            filters.add(".key");
        }

        filters.add(".pem");
        filters.add(".der");
        filters.add(".crt");
        filters.add(".cer");
        // The remembered last certificate path is passed in, with an empty string when none is
        // stored.
        Intent it = AppUtils.buildFilePickerIntent(this, initialPath, AppUtils.INSTANCE.getLastCertPath(this, ""), filters, true, false);
        this.startActivityForResult(it, 1);
    }

    /**
     * Probes the file by parsing it with an empty password. Only a PasswordException means
     * protected. A read or format failure returns false, so importCertificate runs later without a
     * password and shows the matching read or parse error.
     */
    private final boolean isPasswordProtected(final Uri uri) {
        try {
            byte[] bytes = AppUtils.readUriBytes(this, uri);
            CertUtils.parse(bytes, "");
            return false;
        } catch (PasswordException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A read failure shows file_read_error, and a bad password shows invalid_password and returns.
     * Any other parse failure shows cert_parse_error. In the read and parse failure cases
     * certificate stays null, so nothing reaches the tabs.
     */
    private final void importCertificate(Uri uri, String password) {
        CertUtils.CertBundle certificate = null;

        try {
            byte[] bytes = AppUtils.readUriBytes(this, uri);

            try {
                certificate = CertUtils.parse(bytes, password);
            } catch (PasswordException e) {
                DialogUtils.showMessage(this, R.string.invalid_password);
                return;
            } catch (Exception e) {
                DialogUtils.showMessage(this, R.string.cert_parse_error);
            }
        } catch (Exception e) {
            DialogUtils.showMessage(this, R.string.file_read_error);
        }

        if(certificate != null) {
            // With no current page the parsed bundle is dropped without a message.
            if(this.currentTab == null) {
                return;
            }

            // The current page always receives the whole bundle first. The branches below decide
            // which other pages also get it.
            this.currentTab.setCertStore(certificate);
            if(this.currentTab != this.certificateFragment) {
                // When importing on the key tab, a bundle that also carries a key is copied to the
                // certificate tab as well. Importing on a list tab touches only that tab.
                if(this.currentTab == this.passwordFragment && certificate.privateKeyPem != null && this.certificateFragment != null) {
                    this.certificateFragment.setCertStore(certificate);
                }
            } else {
                // the first certificate stays on the certificate tab, the rest go to the list tab
                if(certificate.certificates.size() > 1 && this.certListFragment != null) {
                    // This removes from the same bundle object already handed to the current page.
                    // With three certificates, the list tab receives the bundle holding the last
                    // two.
                    certificate.certificates.remove(0);
                    this.certListFragment.setCertStore(certificate);
                }

                // A key found while importing on the certificate tab is also pushed to the key
                // tab, if that tab exists.
                if(certificate.privateKeyPem != null && this.passwordFragment != null) {
                    this.passwordFragment.setCertStore(certificate);
                }
            }
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and any request code other than 1 are ignored.
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 1:
                    Context context = this;
                    // In the picker result, P03 carries the chosen path, not key text. It is
                    // stored as the next starting path for pickCertificateFile.
                    String lastPath = data != null?data.getStringExtra("P03"):null;
                    if(lastPath != null) AppUtils.INSTANCE.setLastCertPath(context, lastPath);
                    final Uri uri = data != null?data.getData():null;
                    // The probe decides whether to ask for a passphrase before the real import.
                    boolean isPasswordProtected = this.isPasswordProtected(uri);
                    if(isPasswordProtected) {
                        // Runs when the dialog closes. The import happens only on the positive
                        // button, with the typed text as the password; cancelling drops the file.
                        ResultCallback callback = new ResultCallback() {
                            @Override
                            public final void onResult(Object sender) {
                                ChoiceDialog dialog = (ChoiceDialog)sender;
                                if(dialog.isPositiveClicked()) {
                                    EditCertificatesActivity.importCertificate(EditCertificatesActivity.this, uri, dialog.getText());
                                }
                            }
                        };
                        ChoiceDialog.newPassword(this.getString(R.string.password_required), this.getString(R.string.private_key_passphrase), callback).show(this.getSupportFragmentManager(), "IDF");
                    } else {
                        this.importCertificate(uri, (String)null);
                    }
            }
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applySavedLocale(this);
        AppUtils.applyTheme(this);
        this.setContentView(R.layout.activity_edit_certificates);
        // Each flag independently enables one tab, so any subset of the four tabs can appear.
        this.hasCertificateTab = this.getIntent().getBooleanExtra("P07", false);
        this.hasPasswordTab = this.getIntent().getBooleanExtra("P08", false);
        this.hasCertListTab = this.getIntent().getBooleanExtra("P09", false);
        this.hasExtraCertListTab = this.getIntent().getBooleanExtra("P10", false);
        this.tabHost = this.findViewById(android.R.id.tabhost);
        this.scrollView = this.findViewById(R.id.tab_scroll);
        // TabHost.setup() must run before addTab when the TabHost is found by id rather than owned
        // by a TabActivity.
        this.tabHost.setup();
        TabHost.TabSpec spec;
        // Tabs are added in the fixed order T01, T02, T03, T04. That is why the listener scrolls
        // the strip left for the first two and right for the last two.
        if(this.hasCertificateTab) {
            spec = this.tabHost.newTabSpec("T01");
            spec.setIndicator(this.getString(R.string.certificate));
            spec.setContent(R.id.cert_tab);
            this.tabHost.addTab(spec);
        }

        if(this.hasPasswordTab) {
            spec = this.tabHost.newTabSpec("T02");
            spec.setIndicator(this.getString(R.string.private_key));
            spec.setContent(R.id.key_tab);
            this.tabHost.addTab(spec);
        }

        if(this.hasCertListTab) {
            spec = this.tabHost.newTabSpec("T03");
            spec.setIndicator(this.getString(R.string.ca_certificates));
            spec.setContent(R.id.ca_tab);
            this.tabHost.addTab(spec);
        }

        if(this.hasExtraCertListTab) {
            spec = this.tabHost.newTabSpec("T04");
            spec.setIndicator(this.getString(R.string.extra_certificates));
            spec.setContent(R.id.extra_tab);
            this.tabHost.addTab(spec);
        }

        // Maps the tag to its fragment, stores it as currentTab, scrolls so the tab is visible,
        // then refreshes the page. An unknown tag leaves currentTab as it was but still refreshes
        // it.
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public final void onTabChanged(String tabId) {
                EditCertificatesActivity.setCurrentTabTag(EditCertificatesActivity.this, tabId);
                TabPage page;
                if("T01".equals(tabId)) {
                    int direction = View.FOCUS_LEFT;
                    // The cast needs each fragment to implement TabPage, and it yields null when
                    // that tab's fragment was never created.
                    page = (EditCertificatesActivity.TabPage)EditCertificatesActivity.this.certificateFragment;
                    EditCertificatesActivity.setCurrentTab(EditCertificatesActivity.this, page);
                    EditCertificatesActivity.this.scrollView.fullScroll(direction);
                } else {
                    int direction;
                    if("T02".equals(tabId)) {
                        direction = View.FOCUS_LEFT;
                        page = (EditCertificatesActivity.TabPage)EditCertificatesActivity.this.passwordFragment;
                        EditCertificatesActivity.setCurrentTab(EditCertificatesActivity.this, page);
                        EditCertificatesActivity.this.scrollView.fullScroll(direction);
                    } else if("T03".equals(tabId)) {
                        direction = View.FOCUS_RIGHT;
                        page = (EditCertificatesActivity.TabPage)EditCertificatesActivity.this.certListFragment;
                        EditCertificatesActivity.setCurrentTab(EditCertificatesActivity.this, page);
                        EditCertificatesActivity.this.scrollView.fullScroll(direction);
                    } else if("T04".equals(tabId)) {
                        direction = View.FOCUS_RIGHT;
                        page = (EditCertificatesActivity.TabPage)EditCertificatesActivity.this.extraCertListFragment;
                        EditCertificatesActivity.setCurrentTab(EditCertificatesActivity.this, page);
                        EditCertificatesActivity.this.scrollView.fullScroll(direction);
                    }
                }

                if(EditCertificatesActivity.getCurrentTab(EditCertificatesActivity.this) != null) {
                    EditCertificatesActivity.TabPage current = EditCertificatesActivity.getCurrentTab(EditCertificatesActivity.this);
                    current.refresh();
                }

            }
        });
        String firstPrincipal = this.getIntent().getStringExtra("P01");
        String firstData = this.getIntent().getStringExtra("P02");
        // One certificate is added even when P01 and P02 are absent, in which case both of its
        // values are null.
        this.certStore.certificates.add(new CertUtils.Certificate(firstPrincipal, firstData));
        this.certStore.privateKeyPem = this.getIntent().getStringExtra("P03");
        Serializable certListExtra = this.getIntent().getSerializableExtra("P04");
        // A missing extra or one of another type becomes null, not an empty list.
        this.firstCertList = (ArrayList)(!(certListExtra instanceof ArrayList) ? null : certListExtra);
        Serializable extraCertListExtra = this.getIntent().getSerializableExtra("P05");
        this.secondCertList = (ArrayList)(!(extraCertListExtra instanceof ArrayList) ? null : extraCertListExtra);

        // On recreation the FragmentManager has already restored the fragments, so they are looked
        // up by container id instead of being created again. A fragment of the wrong type is
        // treated as missing.
        if(savedInstanceState != null) {
            String initialTab = "";
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Fragment fragment;
            // Tabs are checked from rightmost to leftmost, so each present tab overwrites
            // currentTab and initialTab and the leftmost wins. Example: with only P09 and P10 set,
            // currentTab ends as certListFragment and initialTab as T03.
            if(this.hasExtraCertListTab) {
                fragment = fragmentManager.findFragmentById(R.id.extra_tab);
                if(fragment != null && !(fragment instanceof CertificateListFragment)) {
                    fragment = null;
                }

                this.extraCertListFragment = (CertificateListFragment)fragment;
                if(this.extraCertListFragment != null) {
                    // showAll is set on the restored list just as in the fresh branch; the CA list
                    // never sets it.
                    this.extraCertListFragment.showAll = true;
                }

                this.currentTab = (EditCertificatesActivity.TabPage)this.extraCertListFragment;
                initialTab = "T04";
            }

            if(this.hasCertListTab) {
                fragment = fragmentManager.findFragmentById(R.id.ca_tab);
                if(fragment != null && !(fragment instanceof CertificateListFragment)) {
                    fragment = null;
                }

                this.certListFragment = (CertificateListFragment)fragment;
                this.currentTab = (EditCertificatesActivity.TabPage)this.certListFragment;
                initialTab = "T03";
            }

            if(this.hasPasswordTab) {
                fragment = fragmentManager.findFragmentById(R.id.key_tab);
                if(fragment != null && !(fragment instanceof PrivateKeyFragment)) {
                    fragment = null;
                }

                this.passwordFragment = (PrivateKeyFragment)fragment;
                this.currentTab = (EditCertificatesActivity.TabPage)this.passwordFragment;
                initialTab = "T02";
            }

            if(this.hasCertificateTab) {
                fragment = fragmentManager.findFragmentById(R.id.cert_tab);
                if(fragment != null && !(fragment instanceof CertificateFragment)) {
                    fragment = null;
                }

                this.certificateFragment = (CertificateFragment)fragment;
                this.currentTab = (EditCertificatesActivity.TabPage)this.certificateFragment;
                initialTab = "T01";
            }

            // Bundle.getString returns the default both when S01 is absent and when it holds null.
            // Null happens when no tab change was recorded before saving.
            this.currentTabTag = savedInstanceState.getString("S01", initialTab);
            this.tabHost.setCurrentTabByTag(this.currentTabTag);
        } else {
            String initialTab = "";
            // All fragments are added in one transaction, using the same rightmost-to-leftmost
            // order, so the leftmost page ends as currentTab.
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            if(this.hasExtraCertListTab) {
                this.extraCertListFragment = new CertificateListFragment();
                this.extraCertListFragment.showAll = true;
                transaction.add(R.id.extra_tab, this.extraCertListFragment);
                this.currentTab = (EditCertificatesActivity.TabPage)this.extraCertListFragment;
                initialTab = "T04";
            }

            if(this.hasCertListTab) {
                this.certListFragment = new CertificateListFragment();
                transaction.add(R.id.ca_tab, this.certListFragment);
                this.currentTab = (EditCertificatesActivity.TabPage)this.certListFragment;
                initialTab = "T03";
            }

            if(this.hasPasswordTab) {
                this.passwordFragment = new PrivateKeyFragment();
                transaction.add(R.id.key_tab, this.passwordFragment);
                this.currentTab = (EditCertificatesActivity.TabPage)this.passwordFragment;
                initialTab = "T02";
            }

            if(this.hasCertificateTab) {
                this.certificateFragment = new CertificateFragment();
                transaction.add(R.id.cert_tab, this.certificateFragment);
                this.currentTab = (EditCertificatesActivity.TabPage)this.certificateFragment;
                initialTab = "T01";
            }

            transaction.commit();
            // P06 overrides the leftmost default. Any value other than T02, T03 or T04 falls
            // through to T01.
            String requestedTab = this.getIntent().getStringExtra("P06");
            if(requestedTab != null) {
                initialTab = requestedTab;
            }

            if("T02".equals(initialTab)) {
                this.tabHost.setCurrentTabByTag("T02");
            } else if("T03".equals(initialTab)) {
                this.tabHost.setCurrentTabByTag("T03");
                // The scroll is posted so it runs after layout, when the strip's full width is
                // known.
                this.scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        EditCertificatesActivity.this.scrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            } else if("T04".equals(initialTab)) {
                this.tabHost.setCurrentTabByTag("T04");
                this.scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        EditCertificatesActivity.this.scrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            } else {
                this.tabHost.setCurrentTabByTag("T01");
            }
        }

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.edit_certificates, menu);
        return true;
    }

    /**
     * Cancel sets RESULT_CANCELED and finishes. Done checks the certificate, key and CA-list tabs
     * in that order, and the first failure marks its hint, switches to that tab and stops. The
     * extra-certificates tab is not checked.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.cert_cancel:
                this.setResult(Activity.RESULT_CANCELED);
                break;
            case R.id.cert_done:
                boolean canClose = true;
                if(this.certificateFragment != null) {
                    CertUtils.Certificate certificate = this.certificateFragment.selectedCertificate;
                    // A missing selection, a null common name and an empty common name all fail
                    // the check.
                    if(certificate == null || certificate.commonName == null || ((CharSequence)certificate.commonName).length() == 0) {
                        this.certificateFragment.emptyView.setVisibility(View.VISIBLE);
                        canClose = false;
                        this.tabHost.setCurrentTabByTag("T01");
                    }
                }

                if(canClose && this.passwordFragment != null) {
                    if(((CharSequence)this.passwordFragment.certificateText).length() == 0) {
                        this.passwordFragment.placeholderView.setVisibility(View.VISIBLE);
                        canClose = false;
                        this.tabHost.setCurrentTabByTag("T02");
                    }
                }

                if(canClose && this.certListFragment != null) {
                    if(this.certListFragment.adapter.isEmpty()) {
                        this.certListFragment.emptyView.setVisibility(View.VISIBLE);
                        canClose = false;
                        this.tabHost.setCurrentTabByTag("T03");
                    }
                }

                // stay open on the tab that failed validation
                if(!canClose) {
                    return true;
                }

                // Only enabled tabs write results, using the same keys that carried the input, so
                // the caller reads back P01 to P05 as it sent them.
                Intent returnIntent = new Intent();
                if(this.hasCertificateTab) {
                    CertUtils.Certificate result;
                    if(this.certificateFragment != null) {
                        result = this.certificateFragment.selectedCertificate;
                    } else {
                        result = null;
                    }

                    returnIntent.putExtra("P01", result.commonName);
                    returnIntent.putExtra("P02", result.data);
                }

                if(this.hasPasswordTab) {
                    // The returned key is the text of certificateView, while validation above
                    // checked certificateText.
                    returnIntent.putExtra("P03", this.passwordFragment != null?this.passwordFragment.certificateView.getText().toString():null);
                }

                if(this.hasCertListTab) {
                    // Each list is returned as the adapter's current items, or null when that
                    // fragment is absent.
                    returnIntent.putExtra("P04", (Serializable)(this.certListFragment != null?this.certListFragment.adapter.getItems():null));
                }

                if(this.hasExtraCertListTab) {
                    returnIntent.putExtra("P05", (Serializable)(this.extraCertListFragment != null?this.extraCertListFragment.adapter.getItems():null));
                }

                this.setResult(Activity.RESULT_OK, returnIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached by both Cancel and a successful Done; a failed validation has already returned.
        this.finish();
        return true;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate's restore branch as the tab to reopen.
        outState.putString("S01", this.currentTabTag);
    }

    /**
     * Contract for the tab fragments: refresh runs each time the tab is selected, and setCertStore
     * receives a parsed import bundle.
     */
    public interface TabPage {
        void refresh();

        void setCertStore(CertUtils.CertBundle certStore);
    }

    public static final class Marker {
        private Marker() {
        }

        /**
         * The byte argument is ignored; this constructor only delegates to the private one, and
         * one instance is kept in the static marker field.
         */
        public Marker(byte constructorMarker) {
            this();
        }
    }
}
