/*
 * Saved view state that carries a map of named Bundles alongside the superclass state, and writes
 * it to and reads it back from a Parcel. Entries are flattened to a count, a key array and a
 * parallel Bundle array. The reading constructor rebuilds the map from those arrays in the same
 * order.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;
import androidx.customview.view.AbsSavedState;

public final class ExtendableSavedState extends AbsSavedState {
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public final ExtendableSavedState createFromParcel(Parcel in) {
            // The loader-less form passes a null class loader to the reading constructor.
            return new ExtendableSavedState(in, (ClassLoader) null);
        }

        @Override
        public final ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new ExtendableSavedState(parcel, classLoader);
        }

        @Override
        public final ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

    public final ArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new ArrayMap<>();
    }

    private ExtendableSavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        // The count is read first because readStringArray and readTypedArray fill arrays that must
        // already have the written length.
        int size = parcel.readInt();
        String[] keys = new String[size];
        parcel.readStringArray(keys);
        Bundle[] values = new Bundle[size];
        parcel.readTypedArray(values, Bundle.CREATOR);
        states = new ArrayMap<>(size);

        for (int i = 0; i < size; ++i) {
            states.put(keys[i], values[i]);
        }

    }

    @Override
    public final String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + states + "}";
    }

    @Override
    public final void writeToParcel(Parcel destination, int staticType) {
        super.writeToParcel(destination, staticType);
        int size = states.size();
        destination.writeInt(size);
        String[] keys = new String[size];
        Bundle[] values = new Bundle[size];

        // keyAt and valueAt share an index, so keys[i] and values[i] stay paired. For a map {a→x,
        // b→y} this writes 2, then the keys, then the bundles, in the map's own order.
        for (int i = 0; i < size; ++i) {
            keys[i] = states.keyAt(i);
            values[i] = states.valueAt(i);
        }

        destination.writeStringArray(keys);
        destination.writeTypedArray(values, 0);
    }
}
