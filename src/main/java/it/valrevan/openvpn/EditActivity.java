/*
 * Edits one VPN profile across twelve step pages, each a fragment, plus a name field, in a
 * single-pane layout on phones or a dual-pane layout when the dual_pane resource is true. On
 * phones a ViewFlipper shows the step list as child 0 and step n as child n+1, while the profile,
 * the chosen step and the credential flags live in a retained EditStateFragment. Saving runs
 * trySave, then validate over every page, then an optional fingerprint dialog that encrypts the
 * credentials, then a duplicate-name prompt, and finally saveAndFinish. When the profile has a
 * password request key, a fingerprint dialog must first decrypt the credentials before the editor
 * becomes visible.
 */
package it.valrevan.openvpn;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import it.valrevan.vpnservice.VpnClientService;

import javax.crypto.Cipher;

import unnamed.AppUtils;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import unnamed.AbstractTask;
import unnamed.BaseFragment;
import unnamed.CertificateSettingsFragment;
import unnamed.ConfirmDialog;
import unnamed.DetailFragment;
import unnamed.DialogUtils;
import unnamed.Ipv6RoutesFragment;
import unnamed.FingerprintDialogFragment;
import unnamed.FingerprintHelper;
import unnamed.ItemListFragment;
import unnamed.ProfileManager;
import unnamed.OnDemandRoutesFragment;
import unnamed.NetworkEditFragment;
import unnamed.NotificationSettingsFragment;
import unnamed.OptionsStepPage;
import unnamed.OpenVpnConfig;
import unnamed.ResultCallback;
import unnamed.RingtoneSettingsFragment;
import unnamed.RoutesFragment;
import unnamed.SelectionFragment;
import unnamed.SecurityStepPage;
import unnamed.NetworkStepPage;
import unnamed.StepListFragment;
import unnamed.SelectionHost;
import unnamed.VpnProfile;

/**
 * Receives taps from the step navigator through ChoiceListener, and hands the edited profile to
 * the AbstractTask base through getTask.
 */
public final class EditActivity extends AbstractTask implements StepListFragment.ChoiceListener {

    /**
     * Tag of the retained state fragment; on re-creation onCreate finds that fragment by exactly
     * this string.
     */
    private static final String TAG = EditActivity.class.getName();
    /**
     * True in the dual-pane layout; there the back and home handling skips the flipper logic, and
     * onStart always selects a step.
     */
    private boolean isTablet;
    /**
     * Child 0 is the step list, and showStep puts step n on child n+1, so step index 2 appears as
     * child 3.
     */
    private ViewFlipper stepFlipper;
    private EditText nameEdit;
    private StepListFragment navigator;
    /**
     * Step pages zero to eleven; every page is used through the SelectionHost calls setActive,
     * confirmDelete, commitSelection and loadItems.
     */
    private SelectionHost stepOne;
    private SelectionHost stepTwo;
    private SelectionHost stepThree;
    private SelectionHost stepFour;
    private RoutesFragment stepFive;
    private Ipv6RoutesFragment stepSix;
    private SelectionHost stepSeven;
    private SelectionHost stepEight;
    private SelectionHost stepNine;
    private SelectionHost stepTen;
    private SelectionHost stepEleven;
    private SelectionHost stepTwelve;
    /**
     * The page now shown or selected; it is null until showStep runs, and again after back returns
     * to the list.
     */
    private SelectionHost currentStep;
    private EditStateFragment state;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        AppUtils.applySavedLocale(this);
        this.isTablet = this.getResources().getBoolean(R.bool.dual_pane);
        this.setContentView(R.layout.activity_edit);
        this.stepFlipper = this.findViewById(R.id.stepFlipper);
        this.nameEdit = this.findViewById(R.id.nameEdit);

        // On re-creation, fragments are found by their ids and the state is found by its tag
        // instead of being rebuilt; the intent extras are read again only when the state comes
        // back without its profile, after the process was ended.
        if (savedInstanceState != null) {
            final FragmentManager fm = this.getSupportFragmentManager();
            this.state = (EditStateFragment) fm.findFragmentByTag(TAG);
            if (this.state.profile == null) {
                // Like the fresh path, a P01 extra is resolved as a uuid in ProfileManager and
                // replaced by its parent entry, while P02 carries the config object itself.
                this.state.profile = this.getIntent().hasExtra("P01")
                        ? (OpenVpnConfig) ProfileManager.Profiles.findByUuid(this.getIntent().getStringExtra("P01")).getParent()
                        : (OpenVpnConfig) this.getIntent().getSerializableExtra("P02");
            }
            // These casts rely on each id holding the fragment type that the fresh path added in
            // its single transaction.
            this.navigator = (StepListFragment) fm.findFragmentById(R.id.stepNavigatorFragment);
            this.stepOne = (SelectionHost) fm.findFragmentById(R.id.stepOneFragment);
            this.stepTwo = (SelectionHost) fm.findFragmentById(R.id.stepTwoFragment);
            this.stepThree = (SelectionHost) fm.findFragmentById(R.id.stepThreeFragment);
            this.stepFour = (SelectionHost) fm.findFragmentById(R.id.stepFourFragment);
            this.stepFive = (RoutesFragment) fm.findFragmentById(R.id.stepFiveFragment);
            this.stepSix = (Ipv6RoutesFragment) fm.findFragmentById(R.id.stepSixFragment);
            this.stepSeven = (SelectionHost) fm.findFragmentById(R.id.stepSevenFragment);
            this.stepEight = (SelectionHost) fm.findFragmentById(R.id.stepEightFragment);
            this.stepNine = (SelectionHost) fm.findFragmentById(R.id.stepNineFragment);
            this.stepTen = (SelectionHost) fm.findFragmentById(R.id.stepTenFragment);
            this.stepEleven = (SelectionHost) fm.findFragmentById(R.id.stepElevenFragment);
            this.stepTwelve = (SelectionHost) fm.findFragmentById(R.id.stepTwelveFragment);
        } else {
            this.state = new EditStateFragment();
            this.navigator = new StepListFragment();
            this.stepOne = new ItemListFragment();
            this.stepTwo = new CertificateSettingsFragment();
            this.stepThree = new SecurityStepPage();
            this.stepFour = new NetworkStepPage();
            this.stepFive = new RoutesFragment();
            // Both route pages are made gateway-editable before they are added to the manager.
            this.stepFive.gatewayEditable = true;
            this.stepSix = new Ipv6RoutesFragment();
            this.stepSix.gatewayEditable = true;
            this.stepSeven = new OptionsStepPage();
            this.stepEight = new NetworkEditFragment();
            this.stepNine = new DetailFragment();
            this.stepTen = new OnDemandRoutesFragment();
            this.stepEleven = new SelectionFragment();
            // API 26 and newer use a different fragment for the twelfth step; both are treated
            // only as SelectionHost.
            this.stepTwelve =
                    (Build.VERSION.SDK_INT >= 26) ? new NotificationSettingsFragment() : new RingtoneSettingsFragment();

            // The state fragment and the twelve pages, plus the navigator, go in one transaction,
            // so they are added together under the ids the re-creation path later reads.
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .add(this.state, TAG)
                    .add(R.id.stepNavigatorFragment, this.navigator)
                    .add(R.id.stepOneFragment, (Fragment) this.stepOne)
                    .add(R.id.stepTwoFragment, (Fragment) this.stepTwo)
                    .add(R.id.stepThreeFragment, (Fragment) this.stepThree)
                    .add(R.id.stepFourFragment, (Fragment) this.stepFour)
                    .add(R.id.stepFiveFragment, this.stepFive)
                    .add(R.id.stepSixFragment, this.stepSix)
                    .add(R.id.stepSevenFragment, (Fragment) this.stepSeven)
                    .add(R.id.stepEightFragment, (Fragment) this.stepEight)
                    .add(R.id.stepNineFragment, (Fragment) this.stepNine)
                    .add(R.id.stepTenFragment, (Fragment) this.stepTen)
                    .add(R.id.stepElevenFragment, (Fragment) this.stepEleven)
                    .add(R.id.stepTwelveFragment, (Fragment) this.stepTwelve)
                    .commit();

            final Intent intent = this.getIntent();
            if (intent.hasExtra("P01")) {
                // P01 holds a uuid string; the entry found for it is swapped for its parent, and
                // that parent is the OpenVpnConfig that gets edited.
                this.state.profile =
                        (OpenVpnConfig) ProfileManager.Profiles
                                .findByUuid(intent.getStringExtra("P01"));
                this.state.profile = (OpenVpnConfig) this.state.profile.getParent();
            } else if (intent.hasExtra("P02")) {
                this.state.profile =
                        (OpenVpnConfig) intent.getSerializableExtra("P02");
            }
            this.nameEdit.setText(this.state.profile.name);
            // A P04 step index of 0 or more pins the editor to that page, so onBackPressed
            // finishes instead of returning to the list; the default of -1 means no page is
            // pinned.
            this.state.step = this.getIntent().getIntExtra("P04", -1);
            if (this.state.step >= 0) {
                this.state.fixedStep = true;
            }

            // trySave compares the credentials key to this cached value, so a non-empty key that
            // was never unlocked or sealed in this session leads to an encrypt prompt.
            this.state.cachedKey = "";
            // The unlock dialog appears only when the profile has a password request key and the
            // fingerprint hardware is usable; otherwise the content stays visible with the
            // credentials as loaded.
            if (this.state.profile.getPasswordRequestKey() != null &&
                    FingerprintHelper.isHardwareUsable(this)) {

                // The content stays hidden until the fingerprint result arrives; success shows it,
                // and a failed authentication finishes the activity.
                findViewById(R.id.contentLayout).setVisibility(View.INVISIBLE);
                try {
                    // The profile supplies a cipher in decrypt mode, and after authentication the
                    // dialog returns a cipher that decryptCredentials can use.
                    FingerprintDialogFragment.newInstance(this.getString(R.string.fingerprint_unlock_credentials),
                            this.state.profile.createCipher(Cipher.DECRYPT_MODE),
                            new ResultCallback<FingerprintDialogFragment>() {
                                @Override
                                public void onResult(FingerprintDialogFragment object) {
                                    if (object.isAuthenticated()) {
                                        findViewById(R.id.contentLayout)
                                                .setVisibility(View.VISIBLE);
                                        try {
                                            final Cipher crypto = object.getCipher();
                                            if (crypto != null) {
                                                EditActivity.this.state.profile
                                                        .decryptCredentials(crypto);
                                                // Caching the decrypted key lets a later save with
                                                // unchanged credentials skip the encrypt prompt in
                                                // trySave.
                                                EditActivity.this.state.cachedKey =
                                                        EditActivity.this.state.profile
                                                                .getCredentialsKey();
                                                // The credentials page reloads so that it shows the
                                                // values just decrypted.
                                                stepTwo.loadItems();
                                            }
                                        } catch (Exception e1) {
                                            String message = e1.getMessage();
                                            if (e1.getCause() != null) {
                                                // With message "X" and cause "Y", the text becomes
                                                // "Error:\nX\nY"; with no cause, only the bare
                                                // message is shown.
                                                message = String.format(
                                                        "Error:\n%s\n%s",
                                                        message, String.valueOf(e1.getCause()));
                                            }
                                            DialogUtils.showMessage(EditActivity.this,
                                                    getString(R.string.error),
                                                    EditActivity.this.getString(
                                                            R.string.credentials_save_error,
                                                            message));
                                        }
                                    } else {
                                        // Without authentication the editor never shows the
                                        // protected profile.
                                        EditActivity.this.finish();
                                    }
                                }
                            })
                            .show(this.getSupportFragmentManager(), "FAD");
                } catch (Exception e1) {
                    String message = e1.getMessage();
                    if (e1.getCause() != null) {
                        message = String.format("Error:\n%s\n%s",
                                message, String.valueOf(e1.getCause()));
                    }
                    DialogUtils.showMessage(this, this.getString(R.string.error),
                            this.getString(R.string.credentials_save_error, message));
                }
            }
        }

        // The soft keyboard starts hidden even though the name field can take focus.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.edit_profile, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSave: {
                // Save runs the full path from validation through encryption and the name check,
                // and it may end without finishing if a check or dialog stops it.
                this.trySave();
                return true;
            }
            case R.id.actionDone: {
                // Done finishes without calling trySave, so edits not yet saved are dropped.
                this.finish();
                return true;
            }
            case android.R.id.home: {
                // The home arrow acts only on a phone with a step page open; in every other case
                // it is consumed and does nothing.
                if (!this.isTablet &&
                        this.stepFlipper.getDisplayedChild() != 0) {
                    this.onBackPressed();
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public final OpenVpnConfig getTask() {
        // The base class gets the profile from the retained state, so it survives re-creation.
        return this.state.profile;
    }

    @Override
    public final void onBackPressed() {
        // On a tablet, on the list page, or with a pinned step, default back handling runs;
        // otherwise the current page is deactivated and the flipper returns to the list.
        if (this.isTablet || this.stepFlipper.getDisplayedChild() == 0 || this.state.fixedStep) {
            super.onBackPressed();
        } else {
            AppUtils.hideKeyboard(this);
            currentStep.setActive(false);
            currentStep = null;
            // The animations are reversed for this backwards slide and then restored to the
            // forward ones that showStep expects.
            stepFlipper.setInAnimation(this,
                    R.anim.slide_in_left);
            stepFlipper.setOutAnimation(this,
                    R.anim.slide_out_right);
            stepFlipper.setDisplayedChild(0);
            stepFlipper.setInAnimation(this,
                    R.anim.slide_in_right);
            stepFlipper.setOutAnimation(this,
                    R.anim.slide_out_left);
            final ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                // The list page has no up arrow, which matches showStep turning it on for step
                // pages.
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (this.isTablet) {
            // The tablet layout always has a page selected, so a missing step defaults to the
            // first one.
            if (this.state.step == -1) {
                this.state.step = 0;
            }
            this.navigator.selectValue(this.state.step);
            this.stepFlipper
                    .setInAnimation(this, R.anim.fade_in);
            this.stepFlipper.setOutAnimation(this, R.anim.fade_out);
        } else {
            // With animations cleared, a step restored after re-creation appears without sliding,
            // and the forward slides are set afterwards for user navigation.
            this.stepFlipper.setInAnimation(null);
            this.stepFlipper.setOutAnimation(null);
            if (this.state.step != -1) {
                this.showStep(this.state.step);
            }
            this.stepFlipper
                    .setInAnimation(this, R.anim.slide_in_right);
            this.stepFlipper.setOutAnimation(this, R.anim.slide_out_left);
        }

        // The P03 extra asks for an immediate save; it is removed first, so a later onStart does
        // not save again.
        if (this.getIntent().getBooleanExtra("P03", false)) {
            this.getIntent().removeExtra("P03");
            // The name field is refreshed from the profile because validate and the name check
            // read the field, not the profile.
            this.nameEdit.setText(this.state.profile.name);
            this.trySave();
        }
    }

    @Override
    public final void onValueSelected(final int step) {
        // The keyboard is hidden before the page switch so it does not stay over the new page.
        AppUtils.hideKeyboard(this);
        this.showStep(step);
    }

    /**
     * Returns true only when the name is non-empty after trimming and every page's confirmDelete
     * returns true; on the first failure it moves to the failing page and returns false.
     */
    private boolean validate() {
        // The name is checked in place only when its field is on screen, which means the tablet
        // layout or the list page.
        if (this.isTablet || this.stepFlipper.getDisplayedChild() == 0) {
            this.nameEdit.setError(null);
            final String name = this.nameEdit.getText().toString().trim();
            if (name.isEmpty()) {
                this.nameEdit.setError(this.getResources().getString(R.string.error_mandatory_field));
                return false;
            }
        }

        // The open page is checked first, and any errors it shows stay where the user is looking.
        if (this.currentStep != null && this.currentStep.isActive()) {
            if (!this.currentStep.confirmDelete()) {
                return false;
            }
        }

        // On a phone step page an empty name cannot be seen, so the editor goes back to the list
        // first and only then sets the error on the now visible field.
        if (!this.isTablet && this.stepFlipper.getDisplayedChild() != 0) {
            final String name = this.nameEdit.getText().toString().trim();
            if (name.isEmpty()) {
                this.onBackPressed();
                this.nameEdit.setError(this.getResources().getString(R.string.error_mandatory_field));
                return false;
            }
        }

        // The remaining pages are checked in order from 0 to 11, skipping the open page; on a
        // failure validateOnShow is set so that showStep runs the check again on arrival, for
        // example when stepThree fails, showStep(2) shows child 3 and calls its confirmDelete.
        if (this.stepOne != this.currentStep &&
                !this.stepOne.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(0);
            } else {
                this.showStep(0);
            }
            return false;
        }

        if (this.stepTwo != this.currentStep &&
                !this.stepTwo.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(1);
            } else {
                this.showStep(1);
            }
            return false;
        }

        if (this.stepThree != this.currentStep &&
                !this.stepThree.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(2);
            } else {
                this.showStep(2);
            }
            return false;
        }

        if (this.stepFour != this.currentStep &&
                !this.stepFour.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(3);
            } else {
                this.showStep(3);
            }
            return false;
        }

        // The typed route pages go through the same check, and a failure sends the editor to index
        // 4.
        if (this.stepFive != this.currentStep &&
                !this.stepFive.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(4);
            } else {
                this.showStep(4);
            }
            return false;
        }

        if (this.stepSix != this.currentStep &&
                !this.stepSix.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(5);
            } else {
                this.showStep(5);
            }
            return false;
        }

        if (this.stepSeven != this.currentStep &&
                !this.stepSeven.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(6);
            } else {
                this.showStep(6);
            }
            return false;
        }

        if (this.stepEight != this.currentStep &&
                !this.stepEight.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(7);
            } else {
                this.showStep(7);
            }
            return false;
        }

        if (this.stepNine != this.currentStep &&
                !this.stepNine.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(8);
            } else {
                this.showStep(8);
            }
            return false;
        }

        if (this.stepTen != this.currentStep &&
                !this.stepTen.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(9);
            } else {
                this.showStep(9);
            }
            return false;
        }

        if (this.stepEleven != this.currentStep &&
                !this.stepEleven.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(10);
            } else {
                this.showStep(10);
            }
            return false;
        }

        // This is the last page: index 11, shown on flipper child 12.
        if (this.stepTwelve != this.currentStep &&
                !this.stepTwelve.confirmDelete()) {

            this.state.validateOnShow = true;
            if (this.isTablet) {
                this.navigator.selectValue(11);
            } else {
                this.showStep(11);
            }
            return false;
        }

        return true;
    }

    private void trySave() {
        if (!this.validate()) {
            return;
        }

        if (FingerprintHelper.isHardwareUsable(this)) {
            // The credentials page is committed first, so getCredentialsKey reflects what the user
            // just entered.
            this.stepTwo.commitSelection();

            final String key = this.state.profile.getCredentialsKey();
            // The encrypt prompt appears when the key is non-empty and either differs from
            // cachedKey or the password request key is present but empty; for example, key "k"
            // with cachedKey "" prompts, and after the dialog succeeds cachedKey is "k".
            if (!key.isEmpty() && (!key.equals(this.state.cachedKey) ||
                    (this.state.profile.getPasswordRequestKey() != null &&
                            this.state.profile.getPasswordRequestKey().isEmpty()))) {

                try {
                    // The profile supplies the cipher in encrypt mode, and the authenticated
                    // dialog hands back the cipher that encryptCredentials uses.
                    FingerprintDialogFragment.newInstance(
                            this.getString(R.string.fingerprint_protect_credentials),
                            this.state.profile.createCipher(Cipher.ENCRYPT_MODE),
                            new ResultCallback<FingerprintDialogFragment>() {
                                @Override
                                public void onResult(FingerprintDialogFragment object) {
                                    if (object.isAuthenticated()) {
                                        try {
                                            final Cipher crypto =
                                                    object.getCipher();
                                            if (crypto != null) {
                                                EditActivity.this.state.profile.encryptCredentials(crypto);
                                            }
                                        } catch (Exception e1) {
                                            String message =
                                                    e1.getMessage();
                                            if (e1.getCause() != null) {
                                                message = String.format(
                                                        "Error:\n%s\n%s",
                                                        message, String.valueOf(e1.getCause()));
                                            }
                                            DialogUtils.showMessage(EditActivity.this,
                                                    getString(R.string.error),
                                                    EditActivity.this.getString(
                                                            R.string.credentials_save_error,
                                                            message));
                                            // A failed encryption stops here, so cachedKey is left
                                            // unchanged and the next save prompts again.
                                            return;
                                        }
                                        // Once sealed, the save goes on through trySave, which now
                                        // finds the key cached and goes to the name check. A failed
                                        // encryption or authentication leaves the activity open
                                        // without saving.
                                        EditActivity.this.state.cachedKey = key;
                                        EditActivity.this.trySave();
                                    }
                                }
                            })
                            .show(this.getSupportFragmentManager(), "FAD");
                } catch (Exception e1) {
                    // When the dialog or cipher cannot be created, the error is shown and the
                    // return below ends the save without writing anything.
                    String message = e1.getMessage();
                    if (e1.getCause() != null) {
                        message = String.format("Error:\n%s\n%s",
                                message, String.valueOf(e1.getCause()));
                    }
                    DialogUtils.showMessage(this, this.getString(R.string.error),
                            this.getString(R.string.credentials_save_error, message));
                }
                // When the encrypt dialog is shown, the duplicate-name check below runs once it has
                // sealed the credentials.
                return;
            }
        }

        // The untrimmed text of the name field is compared with every other profile, meaning one
        // with a different uuid; the first clash asks the user, and only a positive answer reaches
        // saveAndFinish.
        for (final VpnProfile taskInfo : ProfileManager.Profiles.getProfiles()) {
            if (taskInfo.name.equals(nameEdit.getText().toString()) &&
                    !taskInfo.uuid.equals(this.state.profile.uuid)) {

                ConfirmDialog.newCancelableMessage(this.getString(R.string.editor_warning_title),
                        this.getString(R.string.confirm_profile_overwrite, taskInfo.name),
                        new ResultCallback<ConfirmDialog>() {
                            @Override
                            public void onResult(ConfirmDialog object) {
                                if (object.isPositiveClicked()) {
                                    EditActivity.this.saveAndFinish();
                                }
                            }
                        }).show(this.getSupportFragmentManager(), "MDF");
                // Cancelling the overwrite prompt leaves the editor open with nothing saved.
                return;
            }
        }

        this.saveAndFinish();
    }

    private void saveAndFinish() {
        // Flushing first copies the field text into profile.name, so the clash search below uses
        // the same name the user confirmed.
        this.flushSteps();

        // At most one other profile is deleted: the first one with the same name and a different
        // uuid, which is the one the overwrite prompt named.
        for (final VpnProfile task : ProfileManager.Profiles.getProfiles()) {
            if (!task.uuid.equals(this.state.profile.uuid) &&
                    task.name.equals(this.state.profile.name)) {

                task.delete(this);
                break;
            }
        }

        this.state.profile.clearCredentials();

        this.state.profile.save(this);
        // RESULT_OK is set before any reconnect prompt, so the caller sees a save even if the user
        // declines to reconnect.
        this.setResult(RESULT_OK);
        // Only a connected profile triggers the reconnect question; either answer finishes the
        // activity, and only a yes sends the service an A10 intent with the profile uuid under
        // P01.
        if (this.state.profile.connectionState.isConnected()) {
            ConfirmDialog.newCancelableMessage(this.getString(R.string.confirm),
                    this.getString(R.string.confirm_reconnect, this.state.profile.name),
                    new ResultCallback<ConfirmDialog>() {
                        @Override
                        public void onResult(ConfirmDialog object) {
                            if (object.isPositiveClicked()) {
                                final Intent serviceIntent =
                                        new Intent(EditActivity.this, VpnClientService.class);
                                serviceIntent.setAction("A10");
                                serviceIntent.putExtra("P01", EditActivity.this.state.profile.uuid);
                                serviceIntent.putExtra("P09", "Reconfigure request by user");
                                EditActivity.this.startService(serviceIntent);
                            }
                            EditActivity.this.finish();
                        }
                    }).show(this.getSupportFragmentManager(), "MDF");
        } else {
            this.finish();
        }
    }

    private void flushSteps() {
        // The name is stored as typed, untrimmed, after validate has only checked that its trimmed
        // form is non-empty.
        this.state.profile.name = this.nameEdit.getText().toString();
        // Every page writes its edits into the shared profile, in step order, before save.
        this.stepOne.commitSelection();
        this.stepTwo.commitSelection();
        this.stepThree.commitSelection();
        this.stepFour.commitSelection();
        this.stepFive.commitSelection();
        this.stepSix.commitSelection();
        this.stepSeven.commitSelection();
        this.stepEight.commitSelection();
        this.stepNine.commitSelection();
        this.stepTen.commitSelection();
        this.stepEleven.commitSelection();
        this.stepTwelve.commitSelection();
    }

    private void showStep(final int step) {
        // Storing the index lets onStart show the same page again after re-creation.
        this.state.step = step;
        // Every page is deactivated first, so after the switch only the chosen page is active.
        this.stepOne.setActive(false);
        this.stepTwo.setActive(false);
        this.stepThree.setActive(false);
        this.stepFour.setActive(false);
        this.stepFive.setActive(false);
        this.stepSix.setActive(false);
        this.stepSeven.setActive(false);
        this.stepEight.setActive(false);
        this.stepNine.setActive(false);
        this.stepTen.setActive(false);
        this.stepTwelve.setActive(false);
        this.stepEleven.setActive(false);
        // Step n shows flipper child n+1, because child 0 is the list.
        switch (step) {
            case 0: {
                this.currentStep = this.stepOne;
                this.stepFlipper.setDisplayedChild(1);
                break;
            }
            case 1: {
                this.currentStep = this.stepTwo;
                this.stepFlipper.setDisplayedChild(2);
                break;
            }
            case 2: {
                this.currentStep = this.stepThree;
                this.stepFlipper.setDisplayedChild(3);
                break;
            }
            case 3: {
                this.currentStep = this.stepFour;
                // The network page is committed and then reloaded on every visit, unlike the
                // others, so it rebuilds its items from the current profile.
                this.stepFour.commitSelection();
                this.stepFour.loadItems();
                this.stepFlipper.setDisplayedChild(4);
                break;
            }
            case 4: {
                this.currentStep = this.stepFive;
                this.stepFlipper.setDisplayedChild(5);
                break;
            }
            case 5: {
                this.currentStep = this.stepSix;
                this.stepFlipper.setDisplayedChild(6);
                break;
            }
            case 6: {
                this.currentStep = this.stepSeven;
                this.stepFlipper.setDisplayedChild(7);
                break;
            }
            case 7: {
                this.currentStep = this.stepEight;
                this.stepFlipper.setDisplayedChild(8);
                break;
            }
            case 8: {
                this.currentStep = this.stepNine;
                this.stepFlipper.setDisplayedChild(9);
                break;
            }
            case 9: {
                this.currentStep = this.stepTen;
                this.stepFlipper.setDisplayedChild(10);
                break;
            }
            case 10: {
                this.currentStep = this.stepEleven;
                this.stepFlipper.setDisplayedChild(11);
                break;
            }
            case 11: {
                this.currentStep = this.stepTwelve;
                this.stepFlipper.setDisplayedChild(12);
                break;
            }
        }
        this.currentStep.setActive(true);
        // The flag set by validate makes the landing page run its check once, so its errors are
        // visible; it is then cleared so later visits do not check again.
        if (this.state.validateOnShow) {
            this.currentStep.confirmDelete();
            this.state.validateOnShow = false;
        }
        // On phones a step page gets the up arrow, which onOptionsItemSelected routes to
        // onBackPressed.
        if (!this.isTablet) {
            final ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Holds the editor's state in a fragment that calls retainInstance in its constructor, so one
     * instance carries profile and step across re-creation of the activity.
     */
    public static final class EditStateFragment extends BaseFragment {

        public OpenVpnConfig profile;
        /**
         * A value of -1 means no page is chosen (the phone list), and 0 to 11 index the step
         * pages.
         */
        int step;
        /**
         * Set when the intent pins a page; back then leaves the activity instead of going to the
         * list.
         */
        boolean fixedStep;
        /**
         * The credentials key last decrypted or sealed in this session; trySave skips the encrypt
         * prompt while the current key equals it.
         */
        String cachedKey = "";
        /**
         * Set by validate and consumed by the next showStep, which reruns that page's check.
         */
        boolean validateOnShow;

        public EditStateFragment() {
            retainInstance();
        }
    }
}
