package unnamed;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's fragments that may show as a dialog (BaseDialogFragment); the others are pages
 * or headless fragments.
 */
public abstract class BaseFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set in onCreate, before the view is created, which is when DialogFragment decides
        // whether to build a dialog window.
        super.onCreate(savedInstanceState);
        // A plain page or a headless (retained) fragment: only BaseDialogFragment shows a dialog.
        setShowsDialog(false);
    }

    /**
     * Keeps the fragment (and what it holds) across activity re-creation.
     */
    public final void retainInstance() {
        // A retained fragment skips onDestroy and onCreate when the activity is re-created.
        setRetainInstance(true);
    }

    /**
     * Lets the fragment add to the options menu, so onCreateOptionsMenu is called.
     */
    public final void enableOptionsMenu() {
        setHasOptionsMenu(true);
    }
}
