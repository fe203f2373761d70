/*
 * Hosts one dialog at a time for a VPN profile, chosen by an integer action in the launching
 * intent, and turns the user's answer into a service call. That call starts the connection with
 * entered credentials, disconnects, connects another profile, or sends an action intent to
 * VpnClientService. onCreate looks up the profile from extra P01 and runs the action in P03, and
 * most dialog callbacks end by finishing the activity. The error dialogs for action 7 and in
 * CredentialsHandler instead continue with a follow-up action taken from P04. A state receiver
 * registered between onStart and onStop closes the activity when the tunnel reports DISCONNECTED,
 * and Launcher builds the intents that start it.
 */
package it.valrevan.vpnservice;

import it.valrevan.openvpn.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

import javax.crypto.Cipher;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import unnamed.AppUtils;
import unnamed.BaseDialogFragment;
import unnamed.BaseFragment;
import unnamed.CertificateDialog;
import unnamed.ConfirmDialog;
import unnamed.FingerprintDialogFragment;
import unnamed.FingerprintHelper;
import unnamed.ProfilePickerFragment;
import unnamed.OptionEntry;
import unnamed.PrivateKeyPasswordFragment;
import unnamed.PasteDialogFragment;
import unnamed.ProfileManager;
import unnamed.ResultCallback;
import unnamed.SpinnerFragment;
import unnamed.TaskBase;
import unnamed.ThemeAttributes;
import unnamed.UserPassFragment;
import unnamed.StateReceiver;
import unnamed.VpnProfile;
import unnamed.TunnelConnector;

public final class ServiceDialogActivity extends TaskBase implements StateReceiver.Listener {

    /**
     * Static entry point; the byte argument only selects the public constructor.
     */
    public static final ServiceDialogActivity.Launcher Companion = new ServiceDialogActivity.Launcher((byte) 0);
    /**
     * Set in onCreate before any dialog is built; read by the dialog callbacks and, through
     * getProfile, by CredentialsHandler and ProfileUpdater.
     */
    private VpnProfile profile;
    /**
     * The dialog currently shown; dispatchAction dismisses it before building the next, so at most
     * one is open at a time.
     */
    private BaseFragment dialog;
    /**
     * Built lazily on the first onStart call, with this activity passed for both constructor
     * arguments.
     */
    private final Lazy mBroadcastReceiver = LazyKt.lazy(
        new Function0() {
            @Override
            public final Object invoke() {
                return new StateReceiver(ServiceDialogActivity.this, ServiceDialogActivity.this);
            }
        }
    );

    /**
     * Static accessor through which the separate handler classes reach the private profile field.
     */
    public static final VpnProfile getProfile(ServiceDialogActivity activity) {
        return activity.profile;
    }

    /**
     * Builds and shows the dialog for one action code; codes 1 to 9 are handled and any other code
     * finishes the activity without showing anything. Extra P02 supplies the message text for
     * several dialogs.
     */
    private final void dispatchAction(int action) {
        String message = this.getIntent().getStringExtra("P02");
        // Dismissing first matters when dispatchFromIntent runs a follow-up action while an
        // earlier dialog is still attached.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }

        // The fingerprint actions (7 and 8) store their dialog directly and skip the common assignment
        createDialog: {
            // Holds the dialog built by most cases; it is copied into this.dialog after the
            // switch.
            BaseDialogFragment dialog;
            switch (action) {
            case 1:
                // Cases 1 and 2 build the same key-password dialog; P08 and P09 are the two
                // booleans that startCredentialsDialog fills from showSavePassword and
                // showConvertPassword.
                dialog = PrivateKeyPasswordFragment.Companion.newInstance(message, this.getIntent().getBooleanExtra("P08", false), this.getIntent().getBooleanExtra("P09", false), new ResultCallback() {
                            @Override
                            public final void onResult(Object target) {
                                PrivateKeyPasswordFragment passwordDialog = (PrivateKeyPasswordFragment) target;
                                // OK passes the typed text as the key passphrase, with empty
                                // username and password plus both checkbox states; cancel
                                // disconnects; any other outcome only finishes.
                                if (passwordDialog.isPositiveClicked()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    profile.startServiceWithCredentials(ServiceDialogActivity.this, passwordDialog.passwordField.getText().toString(), "", "", passwordDialog.saveCheckBox.isChecked(), passwordDialog.convertCheckBox.isChecked());
                                } else if (passwordDialog.isCancelled()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    profile.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                                }

                                ServiceDialogActivity.this.finish();
                            }
                        });
                break;
            case 2:
                // Same dialog and callback as case 1.
                dialog = PrivateKeyPasswordFragment.Companion.newInstance(message, this.getIntent().getBooleanExtra("P08", false), this.getIntent().getBooleanExtra("P09", false), new ResultCallback() {
                            @Override
                            public final void onResult(Object target) {
                                PrivateKeyPasswordFragment secretKeyDialog = (PrivateKeyPasswordFragment) target;
                                if (secretKeyDialog.isPositiveClicked()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    profile.startServiceWithCredentials(ServiceDialogActivity.this, secretKeyDialog.passwordField.getText().toString(), "", "", secretKeyDialog.saveCheckBox.isChecked(), secretKeyDialog.convertCheckBox.isChecked());
                                } else if (secretKeyDialog.isCancelled()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    profile.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                                }

                                ServiceDialogActivity.this.finish();
                            }
                        });
                break;
            case 3:
                // The username arrives in P06 after encryptField in startCredentialsDialog and is
                // decrypted here to prefill the form.
                dialog = UserPassFragment.Companion.newInstance(message, VpnClientService.VpnStateHelper.decryptField(this.getIntent().getStringExtra("P06")), this.getIntent().getBooleanExtra("P08", false), this.getIntent().getBooleanExtra("P09", false), new ResultCallback() {
                            @Override
                            public final void onResult(Object target) {
                                UserPassFragment credentialsDialog = (UserPassFragment) target;
                                if (credentialsDialog.isPositiveClicked()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    // Here the key passphrase is empty and the entered username
                                    // and password fill the other two credential arguments.
                                    profile.startServiceWithCredentials(ServiceDialogActivity.this, "", credentialsDialog.getUsername(), credentialsDialog.getPassword(), credentialsDialog.saveCheckBox.isChecked(), credentialsDialog.convertCheckBox.isChecked());
                                } else if (credentialsDialog.isCancelled()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    profile.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                                }

                                ServiceDialogActivity.this.finish();
                            }
                        });
                break;
            case 4:
                // P10, P14 and P15 are passed straight to the paste dialog; on OK its input text
                // goes into the key-passphrase position with both flags false.
                dialog = PasteDialogFragment.Companion.newInstance(message, this.getIntent().getStringExtra("P10"), this.getIntent().getStringExtra("P14"), this.getIntent().getStringExtra("P15"), new ResultCallback() {
                            @Override
                            public final void onResult(Object target) {
                                PasteDialogFragment pasteDialog = (PasteDialogFragment) target;
                                if (pasteDialog.isPositiveClicked()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    profile.startServiceWithCredentials(ServiceDialogActivity.this, pasteDialog.input.getText().toString(), "", "", false, false);
                                } else if (pasteDialog.isCancelled()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    profile.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                                }

                                ServiceDialogActivity.this.finish();
                            }
                        });
                break;
            case 5:
                // Unlike the other cases, this acts on the profile picked in the dialog, not on
                // the one loaded from P01.
                dialog = ProfilePickerFragment.Companion.newInstance(this.getString(R.string.choose_profile_to_connect), new ResultCallback() {
                            @Override
                            public final void onResult(Object target) {
                                VpnProfile selectedProfile = ((ProfilePickerFragment) target).selectedItem;
                                // No selection simply finishes; otherwise the chosen profile is
                                // marked active and saved before connect is called.
                                if (selectedProfile != null) {
                                    selectedProfile.setActive(Boolean.TRUE);
                                    selectedProfile.save(ServiceDialogActivity.this);
                                    selectedProfile.connect(ServiceDialogActivity.this, "Connecting request by user", false);
                                }

                                ServiceDialogActivity.this.finish();
                            }
                        });
                break;
            case 6:
                // Whichever button closes the dialog, the callback sends action A08 to
                // VpnClientService with the profile uuid and both click flags.
                dialog = CertificateDialog.Companion.newInstance(this.getIntent().getStringExtra("P10"), this.getIntent().getStringExtra("P11"), this.getIntent().getBooleanExtra("P12", false), new ResultCallback() {
                            @Override
                            public final void onResult(Object target) {
                                CertificateDialog certificateDialog = (CertificateDialog) target;
                                VpnProfile profile = ServiceDialogActivity.this.profile;
                                Context context = ServiceDialogActivity.this;
                                boolean okClicked = certificateDialog.okClicked;
                                boolean extraClicked = certificateDialog.extraClicked;
                                if (context != null) {
                                    Intent intent = new Intent(context, VpnClientService.class);
                                    intent.setAction("A08");
                                    intent.putExtra("P01", profile.uuid);
                                    // In this service intent P06 and P08 carry the two click
                                    // flags, a different meaning from the same keys in this
                                    // activity's own intent.
                                    intent.putExtra("P06", okClicked);
                                    intent.putExtra("P08", extraClicked);
                                    context.startService(intent);
                                }

                                ServiceDialogActivity.this.finish();
                            }
                        });
                break;
            case 7:
                // Action 7 reads stored credentials: a decrypting cipher from the profile goes to
                // the fingerprint dialog, and CredentialsHandler receives its result.
                try {
                    BaseFragment fingerprintDialog;
                    if (FingerprintHelper.isHardwareUsable(this)) {
                        VpnProfile profile = this.profile;
                        fingerprintDialog = FingerprintDialogFragment.newInstance(message, profile.createCipher(Cipher.DECRYPT_MODE), new CredentialsHandler(this));
                    } else {
                        // Without usable fingerprint hardware an error dialog appears instead;
                        // confirming it runs the P04 follow-up, e.g. P04 = 3 opens the username
                        // and password dialog.
                        fingerprintDialog = ConfirmDialog.newMessageWithCallback(this.getString(R.string.error), this.getString(R.string.credentials_read_error, this.getString(R.string.fingerprint_not_available)), new ResultCallback() {
                                    @Override
                                    public final void onResult(Object target) {
                                        ServiceDialogActivity.dispatchFromIntent(ServiceDialogActivity.this);
                                    }
                                });
                    }

                    this.dialog = fingerprintDialog;
                    // Assigns this.dialog directly and jumps past the common assignment to the
                    // show step.
                    break createDialog;
                } catch (Exception e) {
                    // Same message format as in CredentialsHandler: when present, the cause is
                    // appended on its own line below the message.
                    String errorMessage = e.getMessage();
                    if (e.getCause() != null) {
                        errorMessage = String.format("Error:\n%s\n%s", Arrays.copyOf(new Object[]{errorMessage, String.valueOf(e.getCause())}, 2));
                    }

                    dialog = ConfirmDialog.newMessageWithCallback(this.getString(R.string.error), this.getString(R.string.credentials_read_error, errorMessage), new ResultCallback() {
                                @Override
                                public final void onResult(Object target) {
                                    ServiceDialogActivity.dispatchFromIntent(ServiceDialogActivity.this);
                                }
                            });
                    // This break leaves only the switch, so the error dialog reaches the common
                    // assignment below.
                    break;
                }
            case 8:
                try {
                    // Action 8 stores credentials with an encrypting cipher through
                    // ProfileUpdater; without usable hardware this.dialog stays null from the
                    // reset above, so nothing is shown.
                    if (FingerprintHelper.isHardwareUsable(this)) {
                        VpnProfile profile = this.profile;
                        this.dialog = FingerprintDialogFragment.newInstance(message, profile.createCipher(Cipher.ENCRYPT_MODE), new ProfileUpdater(this));
                    }

                    break createDialog;
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                    if (e.getCause() != null) {
                        errorMessage = String.format("Error:\n%s\n%s", Arrays.copyOf(new Object[]{errorMessage, String.valueOf(e.getCause())}, 2));
                    }

                    // Confirming this error only finishes; P04 is not consulted for action 8.
                    dialog = ConfirmDialog.newMessageWithCallback(this.getString(R.string.error), this.getString(R.string.credentials_save_error, errorMessage), new ResultCallback() {
                                @Override
                                public final void onResult(Object target) {
                                    ServiceDialogActivity.this.finish();
                                }
                            });
                    break;
                }
            case 9:
                // P13 supplies the string list handed to the spinner dialog.
                dialog = SpinnerFragment.Companion.newInstance(this.getString(R.string.choose_option), this.getIntent().getStringArrayListExtra("P13"), new ResultCallback() {
                            @Override
                            public final void onResult(Object target) {
                                SpinnerFragment spinnerDialog = (SpinnerFragment) target;
                                if (spinnerDialog.isPositiveClicked()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    Context context = ServiceDialogActivity.this;
                                    OptionEntry option;
                                    // A selected item that is not an OptionEntry throws
                                    // NullPointerException; no selection yields an empty entry, so
                                    // an empty answer is sent.
                                    if (spinnerDialog.spinner.getSelectedItem() != null) {
                                        Object selectedItem = spinnerDialog.spinner.getSelectedItem();
                                        option = (OptionEntry) (selectedItem instanceof OptionEntry ? selectedItem : null);
                                        if (option == null) {
                                            throw new NullPointerException();
                                        }
                                    } else {
                                        option = new OptionEntry("", "");
                                    }

                                    String answer = option.value;
                                    boolean shouldSave = spinnerDialog.checkBox.isChecked();
                                    // Sends action A09 with the chosen option's value under P10
                                    // and the checkbox state under P11.
                                    if (context != null) {
                                        Intent intent = new Intent(context, VpnClientService.class);
                                        intent.setAction("A09");
                                        intent.putExtra("P01", profile.uuid);
                                        intent.putExtra("P10", answer);
                                        intent.putExtra("P11", shouldSave);
                                        context.startService(intent);
                                    }
                                } else if (spinnerDialog.isCancelled()) {
                                    VpnProfile profile = ServiceDialogActivity.this.profile;
                                    profile.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                                }

                                ServiceDialogActivity.this.finish();
                            }
                        });
                break;
            // Unknown codes, including 0 when P03 is absent, close the activity at once.
            default:
                this.finish();
                return;
            }

            // Reached by cases 1 to 6 and 9, and by the catch branches of 7 and 8.
            this.dialog = dialog;
        }

        // Shows whatever this.dialog now holds and is skipped when it is null, as in action 8
        // without usable hardware.
        BaseFragment currentDialog = this.dialog;
        if (currentDialog != null) {
            currentDialog.show(this.getSupportFragmentManager(), "SD");
        }

    }

    // Runs the follow-up action passed in "P04", or closes the activity when there is none
    public static final void dispatchFromIntent(ServiceDialogActivity activity) {
        // 0 is the default when P04 is absent, and negative values are handled the same way; e.g.
        // startErrorDialog with requestCode 5 makes a confirmed error open the profile picker.
        int action = activity.getIntent().getIntExtra("P04", 0);
        if (action > 0) {
            activity.dispatchAction(action);
            return;
        }
        activity.finish();
    }

    /**
     * The first call creates the receiver through the lazy holder.
     */
    private final StateReceiver getMBroadcastReceiver() {
        return (StateReceiver) this.mBroadcastReceiver.getValue();
    }

    @Override
    public final void onProfileStatus(VpnProfile profile, TunnelConnector.ConnectionState state) {
        // Other states are ignored; on a disconnect the activity finishes and any open dialog goes
        // with it.
        if (state == TunnelConnector.ConnectionState.DISCONNECTED) {
            this.finish();
        }

    }

    @Override
    public final void onProfileRemoved(VpnProfile profile) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this;
        // Locale and theme are set before dispatchAction builds the first dialog.
        AppUtils.applySavedLocale(context);
        AppUtils.applyTheme(this);
        int dialogThemeResId = ThemeAttributes.getDialogThemeResId(context);
        // A resource id of 0 means no dialog theme, and the current theme is kept.
        if (dialogThemeResId != 0) {
            this.setTheme(dialogThemeResId);
        }

        String profileUuid = this.getIntent().getStringExtra("P01");
        // The profile has to be in place before dispatchAction, since the dialog builders and
        // their callbacks read it.
        this.profile = ProfileManager.Profiles.findByUuid(profileUuid);
        this.dispatchAction(this.getIntent().getIntExtra("P03", 0));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so state updates are handled only while the activity
        // is started.
        this.getMBroadcastReceiver().register(false);
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.getMBroadcastReceiver().unregister();
    }

    /**
     * Builds the intents that open this activity; each sets P01 to the profile uuid, P03 to the
     * action code, and FLAG_ACTIVITY_NEW_TASK so the call also works from a context that is not an
     * activity.
     */
    public static final class Launcher {
        private Launcher() {
        }

        public Launcher(byte unused) {
            this();
        }

        /**
         * Opens action 7, the fingerprint read of stored credentials, with requestCode as the P04
         * follow-up that runs after a read error is confirmed.
         */
        public static void startErrorDialog(Context context, VpnProfile profile, String message, int requestCode) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("P01", profile.uuid);
            intent.putExtra("P03", 7);
            intent.putExtra("P04", requestCode);
            intent.putExtra("P02", message);
            context.startActivity(intent);
        }

        /**
         * Opens action 8; the three strings go to P05, P06 and P07, which ProfileUpdater decrypts
         * as key passphrase, username and password.
         */
        public static void startSaveDialog(Context context, VpnProfile profile, String message, String encryptedValues0, String encryptedValues1, String encryptedValues2) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("P01", profile.uuid);
            intent.putExtra("P03", 8);
            intent.putExtra("P02", message);
            intent.putExtra("P05", encryptedValues0);
            intent.putExtra("P06", encryptedValues1);
            intent.putExtra("P07", encryptedValues2);
            context.startActivity(intent);
        }

        /**
         * Opens action 3; the username passes through encryptField here and is decrypted again in
         * that case, and the two booleans become P08 and P09.
         */
        public static void startCredentialsDialog(Context context, VpnProfile profile, String message, String username, boolean showSavePassword, boolean showConvertPassword) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("P01", profile.uuid);
            intent.putExtra("P02", message);
            intent.putExtra("P03", 3);
            intent.putExtra("P06", VpnClientService.VpnStateHelper.encryptField(username));
            intent.putExtra("P08", showSavePassword);
            intent.putExtra("P09", showConvertPassword);
            context.startActivity(intent);
        }
    }
}
