package unnamed;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's plain (non-dialog) fragments.
 */
public class BaseFragment2 extends Fragment {

    /**
     * Keeps the fragment (and what it holds) across activity re-creation.
     */
    public final void retainInstance() {
        // Without this, the fragment is destroyed and built again on every configuration change.
        setRetainInstance(true);
    }

    /**
     * Lets the fragment add to the options menu, so onCreateOptionsMenu is called.
     */
    public final void enableOptionsMenu() {
        setHasOptionsMenu(true);
    }
}
