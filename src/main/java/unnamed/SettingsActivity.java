/*
 * Settings activity whose lifecycle, menu, activity-result, switch and broadcast handlers all
 * throw UndeclaredException through the rethrow helper. Only the constructor completes, creating
 * the checked-change listener and the status receiver, and these throw once they are invoked.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

public final class SettingsActivity extends TaskBase {
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private final SettingsActivity.StatusReceiver statusReceiver;

    /**
     * Construction itself does not throw; the listener and the receiver throw only when the
     * framework calls them.
     */
    public SettingsActivity() {
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                throw rethrow(new UndeclaredException());
            }
        };
        statusReceiver = new StatusReceiver();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        throw rethrow(new UndeclaredException());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        throw rethrow(new UndeclaredException());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        throw rethrow(new UndeclaredException());
    }

    @Override
    public final void onStart() {
        throw rethrow(new UndeclaredException());
    }

    @Override
    public final void onStop() {
        throw rethrow(new UndeclaredException());
    }

    /**
     * Declared as an inner class, so each receiver keeps a reference to the activity that created
     * it.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            throw rethrow(new UndeclaredException());
        }
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so call sites can write throw rethrow(...) and
        // satisfy the compiler's reachability checks; it never returns normally.
        throw (T) thrown;
    }
}
