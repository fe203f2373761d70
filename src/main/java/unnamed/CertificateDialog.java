package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Asks whether to accept a server certificate the profile does not know: the question, the certificate's details,
 * Accept (okClicked), Always accept (okClicked and extraClicked, offered when asked) or Cancel (neither).
 */
public final class CertificateDialog extends BaseDialogFragment<CertificateDialog> {
    /**
     * The callback reads these flags; both stay false after Cancel or when the dialog is dismissed
     * any other way.
     */
    public boolean okClicked;
    public boolean extraClicked;
    private String message;
    private String details;
    private boolean saveOffered;

    public static final class Companion {
        private Companion() {
        }

        public static CertificateDialog newInstance(String message, String details, boolean saveOffered, ResultCallback<CertificateDialog> callback) {
            CertificateDialog dialog = new CertificateDialog();
            dialog.message = message;
            dialog.details = details;
            dialog.saveOffered = saveOffered;
            dialog.setCallback(callback);
            return dialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_dialog, container, false);
        setTitle(getString(R.string.prompt_server_certificate));
        ((TextView) view.findViewById(R.id.text)).setText(message);
        ((TextView) view.findViewById(R.id.scroll_text)).setText(details);
        setPositiveButton(R.string.accept, new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The flag is set before notifyCallback so the callback sees the choice; dismiss
                // comes last.
                okClicked = true;
                notifyCallback();
                dismiss();
            }
        });
        // Without saveOffered there is no Always accept button, so extraClicked can never become
        // true.
        if (saveOffered) {
            setNeutralButton(R.string.accept_always, new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Always accept also sets okClicked, so a callback that checks only okClicked
                    // still accepts.
                    okClicked = true;
                    extraClicked = true;
                    notifyCallback();
                    dismiss();
                }
            });
        }
        // Cancel sets neither flag before the dialog closes.
        setNegativeButton(R.string.cancel);
        return view;
    }
}
