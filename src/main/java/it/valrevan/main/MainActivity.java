package it.valrevan.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import it.valrevan.openvpn.R;
import unnamed.AppUtils;
import unnamed.BackupFile;
import unnamed.ChoiceDialog;
import unnamed.ConfirmDialog;
import unnamed.DialogUtils;
import unnamed.MainFragment;
import unnamed.MainTabsFragment;
import unnamed.ProfileDetailFragment;
import unnamed.ProfileManager;
import unnamed.ResultCallback;
import unnamed.DrawerFragment;
import unnamed.TaskBase;
import unnamed.VpnProfile;

/**
 * The launcher: the profile list (MainFragment) and the profile card (ProfileDetailFragment). Where
 * R.bool.use_two_pane says so the card stands beside the list, else it opens in the list's place
 * (Back returns to the list). It carries out what the list and the card ask of their host.
 */
public class MainActivity extends TaskBase implements MainFragment.ProfileActions, ProfileDetailFragment.ProfileHost {

    public MainFragment profilesFragment;
    public ProfileDetailFragment detailFragment;
    public MainTabsFragment tabsFragment;
    private boolean twoPane;
    /** The settings drawer (DrawerFragment). */
    public DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /** Whether the drawer offers the Pro app's promotion (PromotionsActivity); this free build does. */
    public boolean restoreFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, which restores the fragments, and before the layout is
        // inflated.
        AppUtils.applySavedLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Called once the listener and the up button are set, so the indicator matches the
        // drawer's current open or closed state.
        drawerToggle.syncState();
        twoPane = getResources().getBoolean(R.bool.use_two_pane);
        FragmentManager fragments = getSupportFragmentManager();
        // After a recreate the fragment manager has already restored these under their tags;
        // looking them up first keeps a second copy from being added.
        profilesFragment = (MainFragment) fragments.findFragmentByTag("list");
        detailFragment = (ProfileDetailFragment) fragments.findFragmentByTag("card");
        tabsFragment = (MainTabsFragment) fragments.findFragmentByTag("tabs");
        if (profilesFragment == null) {
            profilesFragment = new MainFragment();
            // commitNow attaches the list at once, so the menu code and later transactions in this
            // method find it in place.
            fragments.beginTransaction().add(R.id.list_container, profilesFragment, "list").commitNow();
        }
        if (fragments.findFragmentByTag("drawer") == null)
            fragments.beginTransaction().add(R.id.drawer_container, new DrawerFragment(), "drawer").commitNow();
        // In two-pane the card and the tabs share detail_container from the start; in single-pane
        // they are only created when a profile is opened.
        if (twoPane) {
            findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
            if (detailFragment == null) {
                detailFragment = new ProfileDetailFragment();
                tabsFragment = new MainTabsFragment();
                fragments.beginTransaction().add(R.id.detail_container, detailFragment, "card")
                        .add(R.id.detail_container, tabsFragment, "tabs").commitNow();
            }
        }
    }

    /** The "add profile" entries, while the list shows; the list's fragment handles them. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In single-pane the card replaces the list, so the list is not visible and the add
        // entries stay off the card's menu.
        if (profilesFragment.isVisible()) {
            getMenuInflater().inflate(R.menu.options_vpn_profile, menu);
            profilesFragment.configureMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; other items go to the
        // default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** The drawer changed the language or the floating buttons: the screen is built again. */
    public void scheduleRecreate() {
        // Posted, so the recreate runs after the drawer's current callback has returned.
        getWindow().getDecorView().post(this::recreate);
    }

    /** The drawer's import question: a yes opens the .ovpn import. */
    public static class ImportChoiceListener implements ResultCallback<ConfirmDialog> {
        private final MainFragment fragment;

        public ImportChoiceListener(MainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onResult(ConfirmDialog dialog) {
            if (dialog.isPositiveClicked())
                ((MainFragment.ProfileActions) fragment.requireActivity()).onImportRequested();
        }
    }

    /** The drawer's backup pick (request code 1): a password-protected backup asks for its password first. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, a cancel or a result without a uri is ignored.
        if (requestCode != 1 || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        // P03 carries the picked file's path; its folder is kept as the next starting place.
        if (data.getStringExtra("P03") != null)
            AppUtils.INSTANCE.setLastBackupPath(this, new File(data.getStringExtra("P03")).getParent());
        if (!BackupFile.INSTANCE.isEncrypted(this, uri)) {
            restoreBackup(uri, null);
            return;
        }
        ChoiceDialog.newPassword(getString(R.string.lbl_restore_backup), getString(R.string.password), dialog -> {
            if (dialog.isPositiveClicked())
                restoreBackup(uri, dialog.getText());
        }).show(getSupportFragmentManager(), "BPD");
    }

    /** Reads the backup's header, then its profiles and settings; the profiles are stored. */
    public void restoreBackup(Uri uri, String password) {
        // Header: 10 bytes of type, an int that is skipped, an int of flags and an 8-byte seed, 26
        // bytes in all. A shorter file makes readFully throw, and the error is shown.
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            DataInputStream input = new DataInputStream(stream);
            byte[] type = new byte[10];
            input.readFully(type);
            input.readInt();
            int flags = input.readInt();
            byte[] seed = new byte[8];
            input.readFully(seed);
            int count = 0;
            // Profiles are saved one at a time; if one fails, the ones before it stay saved and
            // the error replaces the count.
            for (VpnProfile profile : BackupFile.INSTANCE.importBackup(this, input, new String(type), password, flags, seed, false)) {
                profile.save(this);
                count++;
            }
            DialogUtils.showMessage(this, getString(R.string.lbl_restore_backup), getString(R.string.backup_restored, count));
        } catch (Exception e) {
            // Some exceptions carry no message; toString at least gives the class name.
            DialogUtils.showMessage(this, getString(R.string.error), e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onProfileChecked(VpnProfile profile) {
        // The list learns of the profile before the connect starts, so it can bring the profile
        // into view.
        onProfileConnecting(profile);
        profile.connect(this, "Connecting request by user", false);
    }

    @Override
    public void onProfileUnchecked(VpnProfile profile) {
        profile.disconnect(this, "Disconnecting request by user");
    }

    /** The card's profile was deleted: single-pane goes back to the list. */
    @Override
    public void onProfileDeleted() {
        // In single-pane the card went onto the back stack in openProfile; popping it brings the
        // list back. In two-pane the card stays.
        if (!twoPane)
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onImportRequested() {
        // Started from the list's fragment, so the result with request code 1 goes to that
        // fragment.
        profilesFragment.startActivityForResult(new Intent(this, ImportOvpnActivity.class), 1);
    }

    /** Opens the profile's editor; the list shows the profile once it comes back. */
    @Override
    public void editProfile(VpnProfile profile, boolean selectAfterImport) {
        if (profile != null) {
            profilesFragment.setPendingProfile(profile);
            startActivity(profile.getEditIntent(this, selectAfterImport));
        }
    }

    @Override
    public void openProfile(VpnProfile profile) {
        profilesFragment.selectProfile(profile);
        // First open in single-pane: the card replaces the list and the tabs join it, on the back
        // stack so Back returns to the list. An already added card is updated in place instead.
        if (!twoPane && profile != null && (detailFragment == null || !detailFragment.isAdded())) {
            detailFragment = new ProfileDetailFragment();
            detailFragment.profile = profile;
            tabsFragment = new MainTabsFragment();
            tabsFragment.selectedItem = profile;
            getSupportFragmentManager().beginTransaction().replace(R.id.list_container, detailFragment, "card")
                    .add(R.id.list_container, tabsFragment, "tabs").addToBackStack(null).commit();
            // The new fragments already got the profile through their fields.
            return;
        } else if (detailFragment != null && detailFragment.getView() != null) {
            detailFragment.profileOf(profile);
        } else if (detailFragment != null) {
            detailFragment.profile = profile;
        }
        if (tabsFragment != null && tabsFragment.isResumed())
            tabsFragment.setSelectedItem(profile);
        else if (tabsFragment != null)
            tabsFragment.selectedItem = profile;
    }

    /** Sends the profiles' .ovpn files to an app the user picks. */
    @Override
    public void exportProfiles(ArrayList<VpnProfile> profiles) {
        // The folder is emptied on each export, so only this export's files are left in it.
        File folder = new File(getCacheDir(), "confs");
        folder.mkdirs();
        AppUtils.deleteFiles(folder);
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            for (VpnProfile profile : profiles) {
                // Files are named after the profile, so two profiles with the same name get the
                // same uri.
                Uri uri = new Uri.Builder().scheme("content").authority(getPackageName() + ".fileprovider")
                        .appendPath("confs").appendPath(profile.name + ".ovpn").build();
                VpnProfile.Companion.applyVpnUri(profile, this, uri);
                uris.add(uri);
            }
        } catch (Exception e) {
            DialogUtils.showMessage(this, getString(R.string.error), e.toString());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share_config_title)));
    }

    @Override
    public void selectByUuid(String uuid) {
        profilesFragment.selectProfile(ProfileManager.Profiles.findByUuid(uuid));
    }

    /** The list brings the profile into view with its next state. */
    @Override
    public void onProfileConnecting(VpnProfile profile) {
        profilesFragment.setPendingProfile(profile);
    }

    @Override
    public void onProfileDisconnecting() {
    }
}
