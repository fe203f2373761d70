package unnamed;

/**
 * One of the choices the server offers (SpinnerFragment): the value sent back and the label shown.
 */
public final class OptionEntry {
    public static final OptionEntry.Companion companion = new OptionEntry.Companion((byte) 0);
    public final String value;
    public final String label;

    public OptionEntry(String value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public String toString() {
        // Lists that render entries through toString show the label rather than the value.
        return label;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }

        /**
         * "value:label", or a bare value that is its own label.
         */
        public static OptionEntry parseOption(String option) {
            // Only the first colon splits, so "a:b:c" gives value "a" and label "b:c", and ":x"
            // gives an empty value.
            int colon = option.indexOf(':');
            return colon < 0 ? new OptionEntry(option, option) : new OptionEntry(option.substring(0, colon), option.substring(colon + 1));
        }
    }
}
