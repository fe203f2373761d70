package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Dialog that asks for a private key password; callers set optionVisible before the view is
 * created, since it is read only once here.
 */
public final class PrivateKeyPasswordFragment
        extends BaseDialogFragment<PrivateKeyPasswordFragment> {

    public static final Companion companion = new Companion((byte) 0);
    public EditText passwordField;
    public CheckBox saveCheckBox;
    public CheckBox convertCheckBox;
    public boolean optionVisible;
    public boolean convertVisible;
    private View optionRow;
    private HashMap viewCache;

    public static final class Companion {
        private Companion() { }
        public Companion(byte b) {
            this();
        }

        /**
         * The VPN service's password prompt: the message as title, the save check (and with it
         * the empty-password check) and the fingerprint check shown as asked.
         */
        public static PrivateKeyPasswordFragment newInstance(String message, boolean showSave, boolean showConvert, ResultCallback<PrivateKeyPasswordFragment> callback) {
            PrivateKeyPasswordFragment fragment = new PrivateKeyPasswordFragment();
            fragment.setTitle(message);
            fragment.optionVisible = showSave;
            fragment.convertVisible = showConvert;
            fragment.setCallback(callback);
            return fragment;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.title == null) this.setTitle(this.getString(2131689930));
        View view = inflater.inflate(2131493006, container);

        this.saveCheckBox = (CheckBox)view.findViewById(2131296579);
        this.optionRow = view.findViewById(2131296649);
        this.passwordField = (EditText)view.findViewById(2131296647);
        this.convertCheckBox = (CheckBox)view.findViewById(R.id.convert_password);
        this.convertCheckBox.setVisibility(this.convertVisible ? View.VISIBLE : View.GONE);
        // The option row starts visible or gone (visibility 0 or 8) according to optionVisible at
        // creation; later changes to the flag have no effect.
        View row = this.optionRow;
        if (this.optionVisible) {
            row.setVisibility(0);
        } else {
            row.setVisibility(8);
        }

        // An empty password is rejected by showing an error on the field and keeping the dialog
        // open; onConfirm runs before dismiss.
        this.setPositiveButton(2131689857, new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // A password is required only while the option row is shown
                if (optionRow.getVisibility() == View.VISIBLE && passwordField.getText().toString().length() == 0) {
                    passwordField.setError(getString(2131689712));
                    return;
                }
                notifyCallback();
                PrivateKeyPasswordFragment.this.dismiss();
            }
        });
        this.setNegativeButton(2131689577);
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

}
