package unnamed;

import java.io.Serializable;

/**
 * One custom HTTP header ("Name: value") that a connection sends to its proxy.
 */
public final class HttpHeader implements Serializable {

    public final String name;
    public final String value;

    /** Parses a "Name: value" line; a line without a name before ':' is refused. */
    public HttpHeader(String line) {
        // A null line gets -1 and is refused like one without ':'. Only the first colon splits, so
        // "A: b:c" keeps the value "b:c".
        int colon = line == null ? -1 : line.indexOf(':');
        if (colon <= 0 || line.substring(0, colon).trim().isEmpty())
            throw new IllegalArgumentException("Bad header: " + line);
        name = line.substring(0, colon).trim();
        value = line.substring(colon + 1).trim();
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
