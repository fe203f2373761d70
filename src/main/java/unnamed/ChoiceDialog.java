/*
 * Single-field text dialog with a label; the field can be masked, mandatory, or both. Three
 * factories set title, label, callback and the two flags. onCreateView applies them, wires Enter
 * to OK, and checks the mandatory rule on OK before notifying the callback and dismissing. getText
 * exposes the entered text.
 */
package unnamed;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public final class ChoiceDialog extends BaseDialogFragment<ChoiceDialog> {

    private String label;

    /**
     * When true, OK refuses blank input; newInput and newMandatoryPassword set it.
     */
    private boolean mandatory;

    /**
     * When true, onCreateView turns the field into a masked password input.
     */
    private boolean password;

    private String initialText;

    private TextView labelView;

    private EditText inputView;

    public static ChoiceDialog newInput(String title, String label, ResultCallback<ChoiceDialog> callback) {
        ChoiceDialog dialog = new ChoiceDialog();
        dialog.title = title;
        dialog.label = label;
        dialog.callback = callback;
        dialog.mandatory = true;
        return dialog;
    }

    /**
     * Masked but optional, so OK accepts empty input.
     */
    public static ChoiceDialog newPassword(String title, String label, ResultCallback<ChoiceDialog> callback) {
        ChoiceDialog dialog = new ChoiceDialog();
        dialog.title = title;
        dialog.label = label;
        dialog.callback = callback;
        dialog.password = true;
        return dialog;
    }

    public static ChoiceDialog newMandatoryPassword(String title, String label, ResultCallback<ChoiceDialog> callback) {
        ChoiceDialog dialog = new ChoiceDialog();
        dialog.title = title;
        dialog.label = label;
        dialog.callback = callback;
        dialog.mandatory = true;
        dialog.password = true;
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.input_dialog, container, false);
        labelView = root.findViewById(R.id.label);
        inputView = root.findViewById(R.id.input);

        labelView.setText(label);
        // Only non-empty text goes into the field, so null or "" leaves it blank.
        if (!TextUtils.isEmpty(initialText))
            inputView.setText(initialText);
        if (password) {
            // The input type and the transformation method are set together, so the typed
            // characters show masked.
            inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        inputView.requestFocus();

        inputView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Key down and key up both come here; one press clicks once, on key up.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                        root.findViewById(R.id.positive_button).performClick();
                    // Enter is consumed on both down and up, so the field never inserts it.
                    return true;
                }
                return false;
            }
        });

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Trimmed only for this check: "  " fails as blank, while " a " passes and getText
                // returns it with its spaces.
                if (mandatory && inputView.getText().toString().trim().isEmpty()) {
                    String error = getString(R.string.error_mandatory_field);
                    inputView.setError(error);
                    return;
                }
                notifyCallback();
                dismiss();
            }
        });
        setNegativeButton(R.string.cancel);

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return root;
    }

    public final String getText() {
        // Returns "" if the view was never created.
        return (inputView != null) ? inputView.getText().toString() : "";
    }

}
