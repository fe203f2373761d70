package unnamed;

import unnamed.TunnelConnector.ConnectionState;

/**
 * Holds connection flags and state under this object's monitor; every getter and setter takes the
 * same lock.
 */
public final class StateTracker {

    private final StateListener listener;

    private boolean paused;
    private boolean connected;
    private boolean retry;
    private ConnectionState state;
    private int level;

    public StateTracker(StateListener listener) {
        this.listener = listener;
        this.state = ConnectionState.DISCONNECTED;
    }

    public final void setLevel(int level) {
        synchronized (this) {
            this.level = level;
        }
    }

    public final void setState(ConnectionState state) {
        synchronized (this) {
            // Setting the same state again returns early, so listeners never get a repeat notice.
            if (this.state == state) return;
            this.state = state;
        }
        // The listener is called outside the lock so it can call back into this tracker without
        // deadlock, with the state just set.
        if (listener != null) listener.onStateChanged(state);
    }

    public final void setPaused(boolean paused) {
        synchronized (this) {
            this.paused = paused;
        }
    }

    public final boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /** True while the tunnel is in any state but DISCONNECTED. */
    public final boolean isRunning() {
        synchronized (this) {
            return state != ConnectionState.DISCONNECTED;
        }
    }

    public final boolean isActive() {
        return isRunning();
    }

    /** A pause the app will resume by itself (retry set), not one the user asked for. */
    public final boolean isAutoPaused() {
        synchronized (this) {
            return paused && retry;
        }
    }

    public final void setConnected(boolean connected) {
        synchronized (this) {
            this.connected = connected;
        }
    }

    public final boolean isConnected() {
        synchronized (this) {
            return connected;
        }
    }

    public final void setRetry(boolean retry) {
        synchronized (this) {
            this.retry = retry;
        }
    }

    public final boolean isRetry() {
        synchronized (this) {
            return retry;
        }
    }

    public final ConnectionState getState() {
        synchronized (this) {
            return state;
        }
    }

    public final int getLevel() {
        synchronized (this) {
            return level;
        }
    }

    public interface StateListener {

        void onStateChanged(ConnectionState state);

    }

}
