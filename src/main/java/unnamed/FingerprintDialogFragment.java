package unnamed;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.crypto.Cipher;

/**
 * Asks for the user's fingerprint to unlock a cipher (FingerprintManager with the cipher as crypto object). The
 * callback hears once: authenticated, with the unlocked cipher, or cancelled.
 */
@SuppressWarnings("deprecation")
public final class FingerprintDialogFragment extends BaseDialogFragment<FingerprintDialogFragment> {
    private String message;
    private Cipher cipher;
    private boolean authenticated;
    private CancellationSignal signal;
    private TextView status;

    public static FingerprintDialogFragment newInstance(String message, Cipher cipher, ResultCallback<FingerprintDialogFragment> callback) {
        FingerprintDialogFragment dialog = new FingerprintDialogFragment();
        dialog.message = message;
        dialog.cipher = cipher;
        dialog.setCallback(callback);
        return dialog;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public Cipher getCipher() {
        return cipher;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_dialog, container, false);
        view.findViewById(R.id.scroll_grp).setVisibility(View.GONE);
        status = view.findViewById(R.id.text);
        status.setText(getString(R.string.fingerprint_touch));
        setTitle(message);
        setNegativeButton(R.string.cancel);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume gets a new signal because a cancelled CancellationSignal stays cancelled.
        // onPause cancels this one, so the sensor listens only while the dialog is resumed.
        signal = new CancellationSignal();
        requireContext().getSystemService(FingerprintManager.class).authenticate(new FingerprintManager.CryptoObject(cipher), signal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        authenticated = true;
                        // The cipher is replaced by the one the result carries, which can be null.
                        // Callers must check getCipher() even after a successful authentication.
                        cipher = result.getCryptoObject() != null ? result.getCryptoObject().getCipher() : null;
                        // Both fields are set before the callback runs, so it can read
                        // isAuthenticated() and getCipher().
                        notifyCallback();
                        dismiss();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger that is not recognised only changes the message, and
                        // authentication keeps running.
                        status.setText(getString(R.string.fingerprint_not_recognized));
                    }
                }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        signal.cancel();
    }
}
