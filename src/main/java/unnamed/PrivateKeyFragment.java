/*
 * Shows the private key text of the certificate being edited and offers one button to set or
 * change its password. The text lives in certificateText. onActivityCreated takes it from the host
 * activity's certStore when it is empty. setCertStore replaces it with a newly supplied key, and
 * the two password listeners replace it with what CertUtils returns. After each change,
 * updateButton picks the button's label and listener based on whether the text contains
 * "ENCRYPTED", or hides the button when the text is empty. The instance is retained, so the text
 * survives a view rebuild.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.valrevan.certutils.CertUtils;
import it.valrevan.edit.EditCertificatesActivity;

import java.util.HashMap;

public final class PrivateKeyFragment extends BaseFragment2 implements EditCertificatesActivity.TabPage {

    /**
     * The current key text. It is never null, and empty means no key is shown.
     */
    public String certificateText = "";

    private Button actionButton;

    private HashMap viewCache;

    @Override
    public void refresh() {
    }

    public TextView placeholderView;

    public TextView certificateView;

    /**
     * updateButton attaches this listener, with the set-password label, when the text lacks
     * "ENCRYPTED". Its dialog asks only for a new password.
     */
    private final View.OnClickListener unlockListener = new View.OnClickListener() {
        @Override
        public final void onClick(View it) {
            ChangePasswordDialog.newDialog(new ResultCallback() {
                @Override
                public final void onResult(Object result) {
                    ChangePasswordDialog dialog = (ChangePasswordDialog) result;
                    if (dialog.isPositiveClicked()) {
                        // An empty new password leaves the text unchanged. Either way, the button
                        // is refreshed afterwards.
                        if (dialog.getNewPassword().length() != 0) {
                            String encrypted = CertUtils.getSubjectField(PrivateKeyFragment.accessCertificateText(PrivateKeyFragment.this), dialog.getNewPassword());
                            // A null result from CertUtils empties the text, which makes
                            // updateButton hide the button.
                            PrivateKeyFragment.accessCertificateText(PrivateKeyFragment.this, (encrypted != null) ? encrypted : "");
                            PrivateKeyFragment.accessCertificateView(PrivateKeyFragment.this).setText(PrivateKeyFragment.accessCertificateText(PrivateKeyFragment.this));
                        }

                        PrivateKeyFragment.accessUpdateButton(PrivateKeyFragment.this);
                    }
                }
            }).show(PrivateKeyFragment.this.getFragmentManager(), "CPD");
        }
    };

    /**
     * updateButton attaches this listener when the text contains "ENCRYPTED". The change dialog
     * supplies an old password, used to read the key, and a new one.
     */
    private final View.OnClickListener extractListener = new View.OnClickListener() {
        @Override
        public final void onClick(View it) {
            ChangePasswordDialog.newChangeDialog(new ResultCallback() {
                @Override
                public final void onResult(Object result) {
                    ChangePasswordDialog dialog = (ChangePasswordDialog) result;
                    if (dialog.isPositiveClicked()) {
                        // A null result is treated as a wrong old password and reported in a
                        // message. The text is then left unchanged.
                        String keyText = CertUtils.findSubject(PrivateKeyFragment.accessCertificateText(PrivateKeyFragment.this), dialog.getOldPassword());
                        if (keyText != null) {
                            // With an empty new password, the result of findSubject is stored as
                            // it is. For example, if that result lacks "ENCRYPTED", the button
                            // switches to the set-password action.
                            if (dialog.getNewPassword().length() != 0) {
                                keyText = CertUtils.getSubjectField(keyText, dialog.getNewPassword());
                            }

                            // A null result from the second step keeps the previous text.
                            if (keyText != null) {
                                PrivateKeyFragment.accessCertificateText(PrivateKeyFragment.this, keyText);
                                PrivateKeyFragment.accessCertificateView(PrivateKeyFragment.this).setText(PrivateKeyFragment.accessCertificateText(PrivateKeyFragment.this));
                            }
                        } else {
                            DialogUtils.showMessage(PrivateKeyFragment.this, R.string.error, R.string.invalid_password);
                        }

                        PrivateKeyFragment.accessUpdateButton(PrivateKeyFragment.this);
                    }
                }
            }).show(PrivateKeyFragment.this.getFragmentManager(), "CPD");
        }
    };

    /**
     * Runs after every text change so the label and listener match the text.
     */
    private final void updateButton() {
        if (this.certificateText.length() == 0) {
            this.actionButton.setVisibility(View.GONE);
        } else {
            this.actionButton.setVisibility(View.VISIBLE);
            if (this.certificateText.contains("ENCRYPTED")) {
                this.actionButton.setText(R.string.change_key_password);
                this.actionButton.setOnClickListener(this.extractListener);
            } else {
                this.actionButton.setText(R.string.set_key_password);
                this.actionButton.setOnClickListener(this.unlockListener);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        enableOptionsMenu();
        View view = inflater.inflate(R.layout.fragment_private_key, container, false);
        this.actionButton = (Button) view.findViewById(R.id.key_password_button);
        this.placeholderView = (TextView) view.findViewById(R.id.key_placeholder);
        this.certificateView = (TextView) view.findViewById(R.id.key_text);
        view.findViewById(R.id.key_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Object host = PrivateKeyFragment.this.getActivity();
                if (!(host instanceof EditCertificatesActivity)) {
                    host = null;
                }

                EditCertificatesActivity activity = (EditCertificatesActivity) host;
                String title = PrivateKeyFragment.this.getString(R.string.select_private_key);
                // Opening the file picker is left to the host, which must be an
                // EditCertificatesActivity.
                activity.pickCertificateFile(title, true);
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps certificateText across configuration changes, so
        // onActivityCreated does not reload it from the activity.
        this.retainInstance();
    }

    @Override
    public void setCertStore(CertUtils.CertBundle newCerts) {
        // If the bundle has no private key, the current text is kept and a toast is shown instead.
        if (newCerts.privateKeyPem != null) {
            this.certificateText = newCerts.privateKeyPem;
            this.certificateView.setText(this.certificateText);
            this.placeholderView.setVisibility(View.GONE);
            this.updateButton();
        } else {
            Toast.makeText(this.getActivity(), R.string.no_private_key, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only an empty text is reloaded from the activity's certStore, so text edited here is not
        // overwritten on a rebuild. A null key there becomes "".
        if (this.certificateText.length() == 0) {
            Object host = this.getActivity();
            if (!(host instanceof EditCertificatesActivity)) {
                host = null;
            }

            String pem = ((EditCertificatesActivity) host).certStore.privateKeyPem;
            if (pem == null) {
                pem = "";
            }

            this.certificateText = pem;
        }

        // The placeholder stays visible when there is no key text.
        if (this.certificateText.length() > 0) {
            this.certificateView.setText(this.certificateText);
            this.placeholderView.setVisibility(View.GONE);
        }

        this.updateButton();
    }

    /**
     * These static accessors let the anonymous listeners reach private members.
     */
    public static final void accessUpdateButton(PrivateKeyFragment fragment) {
        fragment.updateButton();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    public static final TextView accessCertificateView(PrivateKeyFragment fragment) {
        return fragment.certificateView;
    }

    public static final String accessCertificateText(PrivateKeyFragment fragment) {
        return fragment.certificateText;
    }

    public static final void accessCertificateText(PrivateKeyFragment fragment, String text) {
        fragment.certificateText = text;
    }

}
