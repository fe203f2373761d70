/*
 * Dialog that asks for a new password twice and, in its change variant, also for the old password.
 * The factories set the callback and whether the old-password group shows. onCreateView wires the
 * fields, focus and the Enter key, then validates on OK before calling the callback and
 * dismissing. Callers read the typed values through the two getters.
 */
package unnamed;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public final class ChangePasswordDialog extends BaseDialogFragment<ChangePasswordDialog> {

    /**
     * Set only by newChangeDialog; onCreateView turns it into the group's visibility, and the OK
     * check reads that visibility.
     */
    private boolean requireOld;

    private View oldPasswordGroup;

    private EditText oldPassword;

    private EditText newPassword;

    private EditText confirmPassword;

    public static ChangePasswordDialog newDialog(ResultCallback<ChangePasswordDialog> callback) {
        ChangePasswordDialog dialog = new ChangePasswordDialog();
        dialog.callback = callback;
        return dialog;
    }

    public static ChangePasswordDialog newChangeDialog(ResultCallback<ChangePasswordDialog> callback) {
        ChangePasswordDialog dialog = new ChangePasswordDialog();
        dialog.requireOld = true;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.change_password);
        View root = inflater.inflate(R.layout.password_dialog, container, false);
        oldPasswordGroup = root.findViewById(R.id.old_password_grp);
        oldPassword = root.findViewById(R.id.old_password);
        newPassword = root.findViewById(R.id.new_password);
        confirmPassword = root.findViewById(R.id.confirm_password);

        EditText focusedInput;
        if (requireOld) {
            oldPasswordGroup.setVisibility(View.VISIBLE);
            focusedInput = oldPassword;
        } else {
            oldPasswordGroup.setVisibility(View.GONE);
            focusedInput = newPassword;
        }
        // Focus goes to the first visible field: the old password when it is required, otherwise
        // the new password.
        focusedInput.requestFocus();

        newPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Key down and key up both come here; one press clicks once, on key up.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                        root.findViewById(R.id.positive_button).performClick();
                    // Enter is consumed on both down and up, so the field never receives it as
                    // typed input.
                    return true;
                }
                return false;
            }
        });

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Only emptiness is checked, with no trimming, so a single space passes.
                if (oldPasswordGroup.getVisibility() == View.VISIBLE && oldPassword.getText().toString().isEmpty()) {
                    String error = getString(R.string.error_mandatory_field);
                    oldPassword.setError(error);
                    return;
                }
                String newPass = newPassword.getText().toString();
                String confirmPass = confirmPassword.getText().toString();
                // Exact string comparison: "abc" and "abc " differ and put the error on the
                // confirm field. On any error the dialog stays open.
                if (!newPass.equals(confirmPass)) {
                    String error = getString(R.string.error_password_mismatch);
                    confirmPassword.setError(error);
                    return;
                }
                // The callback runs first and dismiss follows; a validation error skips both.
                notifyCallback();
                dismiss();
            }
        });
        setNegativeButton(R.string.cancel);

        Window window = getDialog().getWindow();
        if (window != null) {
            // Asks for the soft keyboard whenever the dialog window shows, so the focused field
            // can take typing at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return root;
    }

    public final String getOldPassword() {
        // Gives an empty string before onCreateView has bound the field, for example on a dialog
        // that was never shown.
        return (oldPassword != null) ? oldPassword.getText().toString() : "";
    }

    public final String getNewPassword() {
        return (newPassword != null) ? newPassword.getText().toString() : "";
    }

}
