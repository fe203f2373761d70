/*
 * Receives the AppPickerFragment's result. Unless the picker was cancelled, it adds one AppEntry
 * per selected package to GlobalAppFilterFragment's adapter, in the picker's order.
 */
package unnamed;

import android.content.Context;

final class ResultListener<T> implements ResultCallback {
    final GlobalAppFilterFragment fragment;

    @Override
    public final void onResult(Object result) {
        AppPickerFragment picker = (AppPickerFragment) result;
        boolean canceled = picker.isCancelled();
        if (!canceled) {
            for (String packageName : picker.selectedPackages) {
                // The adapter is looked up through the fragment each time, so entries go to the
                // adapter the fragment holds now. Unlike loadItems, no sorting is done here.
                GlobalAppFilterFragment.ItemAdapter adapter = GlobalAppFilterFragment.getAdapter(this.fragment);
                Context context = this.fragment.getContext();

                adapter.addItem(new AppPickerFragment.AppEntry(context, packageName));
            }
        }

    }

    ResultListener(GlobalAppFilterFragment fragment) {
        this.fragment = fragment;
    }
}
