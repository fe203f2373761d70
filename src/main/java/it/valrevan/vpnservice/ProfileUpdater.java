/*
 * Handles the result of the fingerprint prompt that stores credentials. After successful
 * authentication it decrypts the three values passed in the activity's intent and fills the
 * profile's key passphrase, username and password. It then encrypts them with the prompt's cipher,
 * removes four stored entries and saves the profile. An exception is shown in an error dialog
 * whose confirmation finishes the activity, and an unauthenticated result just finishes it.
 */
package it.valrevan.vpnservice;

import it.valrevan.openvpn.R;
import android.text.TextUtils;

import java.util.Arrays;

import unnamed.ConfirmDialog;
import unnamed.FingerprintDialogFragment;
import unnamed.ResultCallback;

final class ProfileUpdater implements ResultCallback {
    final ServiceDialogActivity activity;

    ProfileUpdater(ServiceDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Object obj) {
        FingerprintDialogFragment fingerprintDialog = (FingerprintDialogFragment) obj;
        if (fingerprintDialog.isAuthenticated()) {
            try {
                // P05 to P07 are the three strings given to Launcher.startSaveDialog, read here in
                // order as key passphrase, username and password.
                String keyPassphrase = VpnClientService.VpnStateHelper.decryptField(this.activity.getIntent().getStringExtra("P05"));
                String username = VpnClientService.VpnStateHelper.decryptField(this.activity.getIntent().getStringExtra("P06"));
                String password = VpnClientService.VpnStateHelper.decryptField(this.activity.getIntent().getStringExtra("P07"));
                // Values missing from the intent fall back to the ones already stored in the profile
                if (!TextUtils.isEmpty(keyPassphrase)) {
                    ServiceDialogActivity.getProfile(this.activity).keyPassphrase = keyPassphrase;
                } else if (ServiceDialogActivity.getProfile(this.activity).getGroupName() != null) {
                    ServiceDialogActivity.getProfile(this.activity).keyPassphrase = ServiceDialogActivity.getProfile(this.activity).getGroupName();
                } else if (ServiceDialogActivity.getProfile(this.activity).getCredentialsPassword() != null) {
                    ServiceDialogActivity.getProfile(this.activity).keyPassphrase = ServiceDialogActivity.getProfile(this.activity).getCredentialsPassword();
                }

                if (!TextUtils.isEmpty(username)) {
                    ServiceDialogActivity.getProfile(this.activity).username = username;
                } else if (ServiceDialogActivity.getProfile(this.activity).getPassword() != null) {
                    ServiceDialogActivity.getProfile(this.activity).username = ServiceDialogActivity.getProfile(this.activity).getPassword();
                }

                if (!TextUtils.isEmpty(password)) {
                    ServiceDialogActivity.getProfile(this.activity).password = password;
                } else if (ServiceDialogActivity.getProfile(this.activity).getAuthType() != null) {
                    ServiceDialogActivity.getProfile(this.activity).password = ServiceDialogActivity.getProfile(this.activity).getAuthType();
                }

                // The cipher was created in ENCRYPT_MODE by action 8 of ServiceDialogActivity;
                // encryption has to come before clearCredentials, which follows straight after.
                ServiceDialogActivity.getProfile(this.activity).encryptCredentials(fingerprintDialog.getCipher());
                ServiceDialogActivity.getProfile(this.activity).clearCredentials();
                // Four stored entries are removed by numeric key, so they are absent from the
                // profile when it is saved.
                ServiceDialogActivity.getProfile(this.activity).removeStoredValue(30110);
                ServiceDialogActivity.getProfile(this.activity).removeStoredValue(30150);
                ServiceDialogActivity.getProfile(this.activity).removeStoredValue(30030);
                ServiceDialogActivity.getProfile(this.activity).removeStoredValue(30040);
                // save runs last so it sees the encrypted credentials and the removals together;
                // an exception anywhere above skips it.
                ServiceDialogActivity.getProfile(this.activity).save(this.activity);
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                if (e.getCause() != null) {
                    errorMessage = String.format("Error:\n%s\n%s", Arrays.copyOf(new Object[]{errorMessage, String.valueOf(e.getCause())}, 2));
                }

                ConfirmDialog.newMessageWithCallback(this.activity.getString(R.string.error), this.activity.getString(R.string.credentials_save_error, errorMessage), new ResultCallback() {
                            @Override
                            public final void onResult(Object target) {
                                ProfileUpdater.this.activity.finish();
                            }
                        }).show(this.activity.getSupportFragmentManager(), "MDF");
                // Returning leaves the activity open until the user confirms the error dialog,
                // whose callback finishes it.
                return;
            } finally {
                // Also runs after a successful update, so clearCredentials is then called a second
                // time.
                ServiceDialogActivity.getProfile(this.activity).clearCredentials();
            }
        }

        // Reached after a successful update or when authentication did not succeed; unlike
        // CredentialsHandler, no disconnect is requested here.
        this.activity.finish();
    }
}
