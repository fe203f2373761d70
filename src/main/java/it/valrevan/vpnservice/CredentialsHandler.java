/*
 * Handles the result of the fingerprint prompt that reads saved credentials. On success it obtains
 * the key passphrase, username and password and starts the profile's service with them. If
 * authentication fails, it disconnects the profile. If an exception occurs, it shows an error
 * dialog that continues with the activity's follow-up action. clearCredentials runs on every
 * authenticated path.
 */
package it.valrevan.vpnservice;

import it.valrevan.openvpn.R;

import java.util.Arrays;

import javax.crypto.Cipher;

import unnamed.ConfirmDialog;
import unnamed.FingerprintDialogFragment;
import unnamed.ResultCallback;

final class CredentialsHandler implements ResultCallback {
    final ServiceDialogActivity activity;

    CredentialsHandler(ServiceDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Object obj) {
        FingerprintDialogFragment fingerprintDialog = (FingerprintDialogFragment) obj;
        if (fingerprintDialog.isAuthenticated()) {
            try {
                Cipher cipher = fingerprintDialog.getCipher();
                String keyPassphrase;
                String username;
                String password;
                // A null cipher skips decryption; the connection then starts with an empty key
                // passphrase and username and a password taken from
                // VpnStateHelper.getPassphrase().
                if (cipher != null) {
                    ServiceDialogActivity.getProfile(this.activity).decryptCredentials(cipher);
                    keyPassphrase = ServiceDialogActivity.getProfile(this.activity).keyPassphrase;
                    username = ServiceDialogActivity.getProfile(this.activity).username;
                    password = ServiceDialogActivity.getProfile(this.activity).password;
                } else {
                    keyPassphrase = "";
                    username = "";
                    password = VpnClientService.VpnStateHelper.getPassphrase();
                }

                // Save and convert are both passed as false here, unlike the form dialogs in
                // ServiceDialogActivity, which pass their checkbox states.
                ServiceDialogActivity.getProfile(this.activity).startServiceWithCredentials(this.activity, keyPassphrase, username, password, false, false);
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                // With a cause the text gets a header and two lines, e.g. message "bad key" and
                // cause X give "Error:\nbad key\nX"; a null message prints as "null".
                if (e.getCause() != null) {
                    errorMessage = String.format("Error:\n%s\n%s", Arrays.copyOf(new Object[]{errorMessage, String.valueOf(e.getCause())}, 2));
                }

                ConfirmDialog.newMessageWithCallback(this.activity.getString(R.string.error), this.activity.getString(R.string.credentials_read_error, errorMessage), new ResultCallback() {
                            @Override
                            public final void onResult(Object target) {
                                ServiceDialogActivity.dispatchFromIntent(CredentialsHandler.this.activity);
                            }
                        }).show(this.activity.getSupportFragmentManager(), "MDF");
                // Returning skips finish(); the dialog's callback calls dispatchFromIntent, which
                // either runs the P04 follow-up action or finishes the activity.
                return;
            } finally {
                // Runs on success, on the early return and after any exception, so
                // clearCredentials is reached on every path out of the try.
                ServiceDialogActivity.getProfile(this.activity).clearCredentials();
            }
        } else {
            ServiceDialogActivity.getProfile(this.activity).disconnect(this.activity, "Disconnecting request by user");
        }

        this.activity.finish();
    }
}
