/*
 * Declares an abstract task type that yields a VpnProfile, and a shared Marker instance built
 * through Marker's byte-taking constructor.
 */
package unnamed;

public abstract class AbstractTask extends TaskBase {

    public static final class Marker {
        private Marker() {
        }

        public Marker(byte marker) {
            this();
        }
    }
    public abstract VpnProfile getTask();
    public static final AbstractTask.Marker INSTANCE = new AbstractTask.Marker((byte) 0);
}
