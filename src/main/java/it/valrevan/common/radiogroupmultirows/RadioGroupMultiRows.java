/*
 * Lets a radio group enforce a single choice among radio buttons nested inside container children,
 * not only direct ones. When a container is added directly to the group, every radio button in its
 * subtree is found and given an id if it has none. Each is wired with a listener that calls check
 * on the group whenever it becomes checked, and removing the container detaches those listeners.
 * The checking flag keeps check from re-entering itself while the base class flips button states.
 */
package it.valrevan.common.radiogroupmultirows;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class RadioGroupMultiRows extends RadioGroup {
    private boolean checking = false;

    public RadioGroupMultiRows(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only containers added directly to this group are scanned; direct radio-button
                // children are left to the base class.
                if ((parent == RadioGroupMultiRows.this) && (child instanceof ViewGroup)) {
                    ViewGroup vg = (ViewGroup) child;
                    final ArrayList<RadioButton> radioButtons = new ArrayList<>();
                    collectRadioButtons(vg, radioButtons);
                    for (final RadioButton radioButton : radioButtons) {
                        int id = radioButton.getId();
                        if (id == View.NO_ID) {
                            // Ids are needed because check works by id; before API 17
                            // generateViewId is unavailable, so the button's hash code is used
                            // instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                id = View.generateViewId();
                            else
                                id = radioButton.hashCode();
                            radioButton.setId(id);
                        }
                        if (radioButton.isChecked())
                            check(id);
                        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Only the change to checked acts; the previously checked button
                                // is unchecked by the group itself. The listener is detached
                                // during check so that the state change the group makes on this
                                // button does not call back into it.
                                if (isChecked) {
                                    radioButton.setOnCheckedChangeListener(null);
                                    check(buttonView.getId());
                                    radioButton.setOnCheckedChangeListener(this);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if ((parent == RadioGroupMultiRows.this) && (child instanceof ViewGroup)) {
                    ViewGroup vg = (ViewGroup) child;
                    final ArrayList<RadioButton> radioButtons = new ArrayList<>();
                    collectRadioButtons(vg, radioButtons);
                    for (RadioButton radioButton : radioButtons)
                        radioButton.setOnCheckedChangeListener(null);
                }
            }
        });
    }

    /**
     * Depth-first walk that appends radio buttons in child order and descends into nested
     * containers, but not into a radio button.
     */
    private void collectRadioButtons(ViewGroup vg, ArrayList<RadioButton> radioButtons) {
        for (int n = 0, c = vg.getChildCount(); n < c; n++) {
            View v = vg.getChildAt(n);
            if (v instanceof RadioButton) {
                radioButtons.add((RadioButton) v);
            } else if (v instanceof ViewGroup) {
                collectRadioButtons((ViewGroup) v, radioButtons);
            }
        }
    }

    @Override
    public void check(int id) {
        // Guards against re-entrant calls, such as a button listener firing while the base check
        // is still running.
        if (!checking) {
            checking = true;
            super.check(id);
            checking = false;
        }
    }
}
