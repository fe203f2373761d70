package unnamed;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helpers of the per-app lists (the editor's step 11 and the global per-app page).
 */
public final class AppListUtils {
    private AppListUtils() {
    }

    /**
     * Sorts the rows in place by AppEntry's order: the entries the user may edit first, then by label.
     */
    public static void sortAppList(ArrayList<AppPickerFragment.AppEntry> apps) {
        // Collections.sort is stable, so rows that compare equal keep their current order.
        Collections.sort(apps);
    }
}
