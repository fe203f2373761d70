/*
 * Fragment subclass from androidx that declares nothing beyond what Fragment provides.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public final class ContentFragment extends Fragment {
}
