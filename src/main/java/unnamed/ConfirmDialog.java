/*
 * Message dialog with an OK button, plus a Cancel button in the cancelable variant. The factories
 * choose the title, message, callback and whether the message sits in the plain text view or the
 * scroll view. onCreateView hides the unused view, and OK notifies the callback and then
 * dismisses.
 */
package unnamed;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class ConfirmDialog extends BaseDialogFragment<ConfirmDialog> {

    /**
     * Set only by newCancelableMessage; it adds the Cancel button.
     */
    private boolean showCancel;

    /**
     * Set only by newScrollableMessage; the message then goes into scroll_text and text is hidden.
     */
    private boolean scrollable;

    private CharSequence message;

    public static ConfirmDialog newMessage(String title, CharSequence message) {
        // A plain message with no callback.
        return newMessageWithCallback(title, message, null);
    }

    public static ConfirmDialog newMessageWithCallback(String title, CharSequence message, ResultCallback<ConfirmDialog> callback) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.callback = callback;
        return dialog;
    }

    public static ConfirmDialog newScrollableMessage(String title, CharSequence message) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.scrollable = true;
        // Scrollable messages never carry a callback.
        dialog.callback = null;
        return dialog;
    }

    public static ConfirmDialog newCancelableMessage(String title, CharSequence message, ResultCallback<ConfirmDialog> callback) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.showCancel = true;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_dialog, container, false);
        TextView textView;
        if (scrollable) {
            view.findViewById(R.id.text).setVisibility(View.GONE);
            textView = view.findViewById(R.id.scroll_text);
        } else {
            view.findViewById(R.id.scroll_grp).setVisibility(View.GONE);
            textView = view.findViewById(R.id.text);
        }
        textView.setText(message);
        // Makes links in a spanned message respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                notifyCallback();
                dismiss();
            }
        });
        if (showCancel)
            setNegativeButton(R.string.cancel);
        return view;
    }

}
