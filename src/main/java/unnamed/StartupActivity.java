/*
 * Activity whose onCreate only delegates to TaskBase; its companion holds nothing.
 */
package unnamed;

import android.os.Bundle;

public final class StartupActivity extends TaskBase {

    public static final Companion companion = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
