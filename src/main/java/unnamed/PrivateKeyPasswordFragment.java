/*
 * Dialog that asks for a private-key password. The companion factory sets the title, the two
 * visibility flags and the result callback before the dialog is shown. onCreateView reads those
 * flags once: one hides or shows the convert check box, the other the password row. When no title
 * was set, a string resource is used instead. OK refuses an empty password while the row is shown;
 * otherwise it notifies the callback and dismisses.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;

public final class PrivateKeyPasswordFragment
        extends BaseDialogFragment<PrivateKeyPasswordFragment> {

    /**
     * Holds the factory; the byte argument only selects the public constructor and is otherwise
     * ignored.
     */
    public static final Companion companion = new Companion((byte) 0);
    public EditText passwordField;
    public CheckBox saveCheckBox;
    public CheckBox convertCheckBox;
    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    public boolean optionVisible;
    public boolean convertVisible;
    /**
     * Kept so the OK handler can test the row's visibility when it is clicked.
     */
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
        // A title set by the factory wins; a null title falls back to the private_key_password
        // string.
        if (this.title == null) this.setTitle(this.getString(R.string.private_key_password));
        View view = inflater.inflate(R.layout.private_key_password_dialog, container);

        this.saveCheckBox = (CheckBox)view.findViewById(R.id.save_password);
        this.optionRow = view.findViewById(R.id.password_row);
        this.passwordField = (EditText)view.findViewById(R.id.password);
        this.convertCheckBox = (CheckBox)view.findViewById(R.id.convert_password);
        // Set once here from convertVisible.
        this.convertCheckBox.setVisibility(this.convertVisible ? View.VISIBLE : View.GONE);
        // The option row starts visible or gone according to optionVisible at
        // creation; later changes to the flag have no effect.
        if (this.optionVisible) {
            this.optionRow.setVisibility(View.VISIBLE);
        } else {
            this.optionRow.setVisibility(View.GONE);
        }

        // The OK handler checks the row's visibility at click time, not the flag.
        this.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // A password is required only while the option row is shown
                if (optionRow.getVisibility() == View.VISIBLE && passwordField.getText().toString().length() == 0) {
                    passwordField.setError(getString(R.string.error_mandatory_field));
                    return;
                }
                // The callback runs while the dialog is still showing; dismiss follows.
                notifyCallback();
                PrivateKeyPasswordFragment.this.dismiss();
            }
        });
        // Cancel gets only a label here, with no listener of its own.
        this.setNegativeButton(R.string.cancel);
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Copied to a local before the null check; the cache is emptied but kept.
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

}
