/*
 * Adds a third, indeterminate state to an app-compat check box, kept in its own flag beside the
 * checked state. Taps go through toggle, which cycles unchecked, indeterminate, checked,
 * unchecked. setIndeterminate updates the flag and tells an optional listener. The flag is saved
 * in a SavedState wrapped around the base class's state and restored through setIndeterminate, so
 * the listener also hears the restored value.
 */
package it.valrevan.common.indeterminatecheckbox;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

public class IndeterminateCheckBox extends AppCompatCheckBox {
    public static interface OnIndeterminateChangeListener {
        void onIndeterminateChanged(IndeterminateCheckBox cb, boolean state);
    }

    /**
     * Parcels the indeterminate flag after the base state; the Parcel constructor reads it back in
     * the same order, written as a boxed Boolean by writeValue and unboxed on read.
     */
    static class SavedState extends BaseSavedState {

        @Override
        public String toString() {
            return "IndeterminateCheckBox.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " indeterminate=" + indeterminate + "}";
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(indeterminate);
        }

        boolean indeterminate;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            indeterminate = (boolean) in.readValue(null);
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    private boolean indeterminate = false;
    /**
     * True while the listener runs; a setIndeterminate call made from inside the listener still
     * changes the flag but raises no nested callback.
     */
    private boolean notifying = false;
    private OnIndeterminateChangeListener listener = null;

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from this class's onSaveInstanceState.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        setIndeterminate(ss.indeterminate);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.indeterminate = indeterminate;
        return ss;
    }

    public void setIndeterminate(boolean value) {
        indeterminate = value;
        if (!notifying) {
            notifying = true;
            if (listener != null)
                listener.onIndeterminateChanged(IndeterminateCheckBox.this, indeterminate);
            notifying = false;
        }
    }

    public void setOnIndeterminateChangeListener(OnIndeterminateChangeListener l) {
        listener = l;
    }

    /**
     * The cycle runs as follows: indeterminate goes to checked, with the flag cleared first;
     * unchecked goes to indeterminate with checked left false; checked falls to the base toggle,
     * which unchecks it.
     */
    public void toggle() {
        if (indeterminate) {
            setIndeterminate(false);
            setChecked(true);
        } else if (!isChecked()) {
            setIndeterminate(true);
        } else {
            super.toggle();
        }
    }
}
