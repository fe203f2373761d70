/*
 * Dialog fragment that builds a fresh indeterminate spinner ProgressDialog showing a text message
 * each time its dialog is created.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends BaseDialogFragment<ProgressDialogFragment> {

    public static final Token TOKEN = new Token((byte) 0);

    private ResultCallback<ProgressDialogFragment> callback2;

    private String message = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is created and discarded; the ProgressDialog below is returned instead.
        super.onCreateDialog(savedInstanceState);
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        // The back key follows the fragment's cancelable setting, while touches outside never
        // cancel.
        dialog.setCancelable(isCancelable());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        if (callback2 != null)
            setCallback(callback2);
        return dialog;
    }

    /**
     * Marker type with a private no-arg constructor; the byte overload is the only public way to
     * build one, which TOKEN uses.
     */
    public static final class Token {
        private Token() {
        }

        public Token(byte b) {
            this();
        }
    }
}
