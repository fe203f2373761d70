/*
 * Base for dialog fragments that show up to three buttons looked up by id in the fragment's view
 * and hand the fragment itself to a result callback. Subclasses set the title and button labels
 * first. onViewCreated then applies the title, hides each button that has no label, and wires
 * clicks that record the pressed button in clickedButton. The negative click and onCancel both set
 * cancelled, and onCancel also notifies the callback, which can then read isCancelled and the
 * is...Clicked queries.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

public abstract class BaseDialogFragment<T> extends BaseFragment {
    public static final int POSITIVE_BUTTON = R.id.positive_button;
    public static final int NEGATIVE_BUTTON = R.id.negative_button;
    public static final int NEUTRAL_BUTTON = R.id.neutral_button;

    public ResultCallback<T> callback;

    private boolean cancelled;
    /**
     * Holds the id of the last button clicked, or 0 before any click, and is compared against the
     * button id constants.
     */
    private int clickedButton;

    private String positiveText;
    private View.OnClickListener positiveListener;

    private String negativeText;
    private View.OnClickListener negativeListener;

    private String neutralText;
    private View.OnClickListener neutralListener;

    public String title;

    /**
     * Returns null both when view is null and when the id resolves to a view that is not a Button.
     */
    protected static Button findButton(View view, int id) {
        View button = null;
        if (view != null)
            button = view.findViewById(id);

        return button instanceof Button ? (Button)button : null;
    }

    /**
     * Passes this fragment to the callback as T through an unchecked cast, so T is expected to be
     * the concrete subclass type. Does nothing while no callback is set.
     */
    public final void notifyCallback() {
        if (callback != null) {
            callback.onResult((T) this);
        }
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isPositiveClicked() {
        return clickedButton == POSITIVE_BUTTON;
    }

    public final boolean isNeutralClicked() {
        return clickedButton == NEUTRAL_BUTTON;
    }

    /**
     * The label is resolved at once but read only in onViewCreated, so calls made after the view
     * exists do not change the shown button.
     */
    protected final void setPositiveButton(int textResId, View.OnClickListener listener) {
        positiveText = getString(textResId);
        positiveListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setCanceledOnTouchOutside(false);
        if (!TextUtils.isEmpty(title))
            getDialog().setTitle(title);

        Button button = findButton(view, POSITIVE_BUTTON);
        if (button != null) {
            if (TextUtils.isEmpty(positiveText)) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setText(positiveText);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        clickedButton = POSITIVE_BUTTON;
                        if (positiveListener != null) {
                            positiveListener.onClick(view);
                        }
                    }
                });
            }
        }

        button = findButton(view, NEGATIVE_BUTTON);
        if (TextUtils.isEmpty(negativeText)) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(negativeText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    clickedButton = NEGATIVE_BUTTON;
                    cancelled = true;
                    if (negativeListener != null)
                        negativeListener.onClick(view);
                    getDialog().cancel();
                }
            });
        }

        button = findButton(view, BaseDialogFragment.NEUTRAL_BUTTON);
        if (TextUtils.isEmpty(neutralText)) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(neutralText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    clickedButton = NEUTRAL_BUTTON;
                    if (neutralListener != null)
                        neutralListener.onClick(view);
                }
            });
        }

    }

    public final void setCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    protected final void setNeutralButton(int textResId, View.OnClickListener listener) {
        neutralText = getString(textResId);
        neutralListener = listener;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    protected final void setNegativeButton(int textResId) {
        negativeText = getString(textResId);
        // Unlike the other two setters this takes no listener and clears any earlier one, so a
        // negative click only records itself and cancels.
        negativeListener = null;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getShowsDialog()) {
            // Clears the dismiss message before the view is torn down, so the dialog's dismissal
            // at that point delivers no dismiss notification.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Set here as well as in the negative handler so that every cancel path, not only that
        // button, reports cancelled to the callback.
        cancelled = true;
        notifyCallback();
    }
}
