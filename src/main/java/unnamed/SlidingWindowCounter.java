/*
 * Keeps timestamped values recorded within the last 60 seconds, in arrival order, with every
 * access guarded by the object's lock. Reads evict expired samples and then return a copy of the
 * list. Writes evict only once more than 120 samples are held, so between reads the list can hold
 * older samples.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class SlidingWindowCounter {

    public static final class Sample {
        public long timestamp;
        public long value;

        public Sample(final long _timestamp, final long _value) {
            this.timestamp = _timestamp;
            this.value = _value;
        }
    }

    private final LinkedList<Sample> events = new LinkedList<>();

    public synchronized List<Sample> getEvents() {
        long now = System.currentTimeMillis();

        evictExpired(now);

        // The copy lets callers iterate without holding the lock, but the Sample objects are the
        // same ones the counter keeps.
        return new ArrayList<>(this.events); // Shallow copy
    }

    public synchronized void recordEvent(long value) {
        long now = System.currentTimeMillis();
        this.events.add(new Sample(now, value));

        if (this.events.size() > 120) {
            evictExpired(now);
        }
    }

    private void evictExpired(long currentTime) {
        Sample head;
        // Samples are appended in time order, so stopping at the first head that is younger than
        // 60000 ms leaves only recent samples behind it.
        while ((head = this.events.peekFirst()) != null && (currentTime - head.timestamp) >= 60000) {
            this.events.removeFirst();
        }
    }
}
