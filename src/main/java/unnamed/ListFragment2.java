package unnamed;

import androidx.fragment.app.ListFragment;

/**
 * Concrete subclass that adds no members to ListFragment.
 */
public final class ListFragment2 extends ListFragment {
}
