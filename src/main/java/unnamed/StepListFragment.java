/*
 * Lists the entries of the proxy_types string array as ChoiceItems in a ListFragment and reports
 * the chosen entry's array index to the hosting activity, which must implement ChoiceListener.
 * onCreateView fills the adapter before handing view creation to ListFragment. A click maps the
 * row to its ChoiceItem and passes that item's value to selectValue. In a dual-pane layout
 * selectValue also marks the matching row as checked.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.HashMap;

/**
 * The editor's list of steps; each row keeps its index in the string array as its value, so values
 * stay stable even when a row is skipped.
 */
public final class StepListFragment extends ListFragment {
    public static final ChoiceListCompanion Companion = new ChoiceListCompanion((byte) 0);
    private ArrayAdapter<ChoiceItem> adapter;
    private HashMap _$_findViewCache;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        Context context = this.getContext();

        // ArrayAdapter renders each ChoiceItem into text1 through its toString, which returns the
        // label.
        this.adapter = new ArrayAdapter<>(context, R.layout.simple_spinner_dropdown, android.R.id.text1);
        this.setListAdapter(this.adapter);
        String[] types = this.getResources().getStringArray(R.array.proxy_types);

        int length = types.length;
        // Example: with five entries below API 21, the rows hold values 0, 1, 2 and 4, so row
        // position 3 carries value 4.
        for (int index = 0; index < length; index++) {
            // the entry at index 3 is only offered from API 21 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || index != 3) {
                ChoiceItem choice = new ChoiceItem(index, types[index]);
                this.adapter.add(choice);
            }
        }

        // The adapter is set before the base class builds the list view, so the list shows these
        // rows as soon as it appears.
        return super.onCreateView(inflater, group, bundle);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this._$_findViewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        try {
            // The row position is turned into the stored value here; after a skipped entry the two
            // can differ.
            ChoiceItem item = this.adapter.getItem(position);

            int result;
            result = item.value;
            this.selectValue(result);
        } catch (Exception e) {
            // failures while selecting are ignored
        }

    }

    /**
     * Takes an array index, not a row position, so it can also be called with a value to reselect.
     * In a dual-pane layout it searches the rows for the value. If no row has it, such as 3 below
     * API 21, nothing is checked, but the listener is still called.
     */
    public final void selectValue(int value) {
        if (this.getResources().getBoolean(R.bool.dual_pane)) {
            int position = -1;
            try {
                int count = this.adapter.getCount();

                for (int i = 0; i < count; i++) {
                    ChoiceItem item = this.adapter.getItem(i);
                    if (item.value == value) {
                        position = i;
                        break;
                    }
                }
            } catch (Exception e) {
                position = -1;
            }

            // Single choice mode is set before checking the row so only one row stays marked.
            this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (position != -1) {
                this.getListView().setItemChecked(position, true);
            }
        }

        FragmentActivity activity = this.getActivity();
        // The hosting activity must implement ChoiceListener, since the result is called without a
        // null check.
        ChoiceListener listener = (ChoiceListener) (activity instanceof ChoiceListener ? activity : null);

        listener.onValueSelected(value);
    }

    public interface ChoiceListener {
        void onValueSelected(int value);
    }

    /**
     * Pairs an array index with its label; the index is what reaches the listener.
     */
    final class ChoiceItem {
        int value;
        private String label;

        public ChoiceItem(int value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    public static final class ChoiceListCompanion {
        private ChoiceListCompanion() {
        }

        public ChoiceListCompanion(byte marker) {
            this();
        }
    }
}
