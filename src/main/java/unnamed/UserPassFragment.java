/*
 * Dialog that asks for a username and a password. Building it takes two steps: the static
 * newInstance sets the title and callback, and the companion's newInstance adds a default username
 * and two check-box visibility flags. onCreateView reads those values once, fills the username,
 * and asks for the soft keyboard. OK notifies the callback with no validation and then dismisses.
 * The getters read the live text fields.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;

public final class UserPassFragment extends BaseDialogFragment<UserPassFragment> {

    public static final Companion companion = new Companion((byte) 0);
    /**
     * Assigned in onCreateView; calling getUsername or getPassword before then throws
     * NullPointerException.
     */
    private EditText usernameField;
    private EditText passwordField;
    public CheckBox saveCheckBox;
    public CheckBox convertCheckBox;
    /**
     * Copied into the username field once, when the view is created.
     */
    private String defaultUsername;
    private boolean saveVisible;
    private boolean convertVisible;
    private HashMap viewCache;

    /**
     * Sets only the title and callback. The flags stay false, so both check boxes are hidden
     * unless the companion factory sets them.
     */
    public static UserPassFragment newInstance(String title, ResultCallback<UserPassFragment> callback) {
        UserPassFragment fragment = new UserPassFragment();
        fragment.setTitle(title);
        fragment.setCallback(callback);
        return fragment;
    }

    /**
     * Returns whatever is currently typed, which may be empty.
     */
    public final String getUsername() {
        return this.usernameField.getText().toString();
    }

    public final String getPassword() {
        return this.passwordField.getText().toString();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_pass_dialog, container);

        this.usernameField = (EditText)view.findViewById(R.id.username);
        this.passwordField = (EditText)view.findViewById(R.id.password);
        this.usernameField.setText(this.defaultUsername);
        this.saveCheckBox = (CheckBox)view.findViewById(R.id.save_password);
        // Visibility is fixed here from saveVisible; later changes to the flag are not applied.
        this.saveCheckBox.setVisibility(this.saveVisible ? View.VISIBLE : View.GONE);
        this.convertCheckBox = (CheckBox)view.findViewById(R.id.convert_password);
        this.convertCheckBox.setVisibility(this.convertVisible ? View.VISIBLE : View.GONE);
        this.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // Unlike the key-password dialog, an empty username or password is accepted.
                notifyCallback();
                UserPassFragment.this.dismiss();
            }
        });
        this.setNegativeButton(R.string.cancel);
        // Either null check skips the keyboard request if there is no dialog or no window yet.
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Show the soft keyboard when the dialog opens
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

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

    public static final class Companion {
        private Companion() { }
        public Companion(byte b) {
            this();
        }

        /**
         * The VPN service's credentials prompt: the message as title, the username filled in, the
         * save and fingerprint checks shown as asked.
         */
        public static UserPassFragment newInstance(String message, String username, boolean showSave, boolean showConvert, ResultCallback<UserPassFragment> callback) {
            // The extra fields are set after the basic factory returns but before the view exists,
            // which is when onCreateView reads them.
            UserPassFragment fragment = UserPassFragment.newInstance(message, callback);
            fragment.defaultUsername = username;
            fragment.saveVisible = showSave;
            fragment.convertVisible = showConvert;
            return fragment;
        }
    }
}
