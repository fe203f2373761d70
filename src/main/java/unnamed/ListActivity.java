/*
 * Activity whose onCreate, options-menu handler and public static throwUndeclared all throw
 * UndeclaredException; onCreate throws only after the superclass setup has run.
 */
package unnamed;

import android.os.Bundle;
import android.view.MenuItem;

public final class ListActivity extends TaskBase {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw rethrow(new UndeclaredException());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        throw rethrow(new UndeclaredException());
    }

    public static final void throwUndeclared() {
        throw rethrow(new UndeclaredException());
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so no checked-exception declaration is
        // needed; the return type only enables the throw rethrow(...) form.
        throw (T) thrown;
    }
}
