package unnamed;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's fragments that may show as a dialog.
 */
public abstract class BaseFragment extends DialogFragment {

    /**
     * Keeps the fragment (and what it holds) across activity re-creation.
     */
    public final void retainInstance() {
        setRetainInstance(true);
    }

    /**
     * Lets the fragment add to the options menu, so onCreateOptionsMenu is called.
     */
    public final void enableOptionsMenu() {
        setHasOptionsMenu(true);
    }
}
