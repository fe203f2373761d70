/*
 * Declares an activity on TaskBase that holds a checked-change listener and a broadcast receiver
 * as fields. Each lifecycle, menu, result and state-saving callback, and both listeners, throw
 * NotImplementedError. onCreate and onActivityResult first call their super versions.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import kotlin.NotImplementedError;

public final class UsageHistoryActivity extends TaskBase {
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            throw new NotImplementedError();
        }
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            throw new NotImplementedError();
        }
    };
    /**
     * Created once at class load. The byte argument only selects the public constructor, which
     * delegates to the private one.
     */
    public static final UsageHistoryActivity.Companion Companion = new UsageHistoryActivity.Companion((byte) 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs before the throw.
        super.onCreate(savedInstanceState);
        throw new NotImplementedError();
    }

    @Override
    public final void onStart() {
        throw new NotImplementedError();
    }

    @Override
    public final void onStop() {
        throw new NotImplementedError();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        throw new NotImplementedError();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        throw new NotImplementedError();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        throw new NotImplementedError();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
