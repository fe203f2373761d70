/*
 * Tracks which snackbar is current and which is queued next, each held as a record with a weak
 * reference to its callback and a duration. Timeouts are messages on a main-thread Handler whose
 * obj is the record, so removeCallbacksAndMessages(record) cancels that record's pending timeout.
 * When a timeout fires and the record is still current or next, it is dismissed with event 2.
 * Public entry points take the shared lock, and the shown callers of scheduleTimeout and
 * dismissRecord hold it when calling them.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class SnackbarManager {
    public final Object lock = new Object();
    public final Handler handler;

    private static SnackbarManager instance;

    public SnackbarRecord current;
    public SnackbarRecord next;

    /**
     * Created lazily on the first call and reused afterwards; the constructor binds the handler to
     * the main looper.
     */
    public static SnackbarManager getInstance() {
        if (instance == null) {
            instance = new SnackbarManager();
        }

        return instance;
    }

    public final void scheduleIfCurrent(SnackbarCallback callback) {
        synchronized (lock) {
            if (isCurrent(callback))
                scheduleTimeout(current);
        }
    }

    public final void dismiss(SnackbarCallback callback, int event) {
        synchronized (lock) {
            SnackbarRecord type = isCurrent(callback) ? current :
                    isNext(callback) ? next : null;
            if (type != null) {
                dismissRecord(type, event);
            }
        }
    }

    public final void scheduleTimeout(SnackbarRecord record) {
        // A duration of -2 schedules nothing, so that record stays until it is dismissed.
        // Otherwise a positive duration is used in milliseconds, -1 gives 1500, and anything else,
        // such as 0 or -3, gives 2750. Any earlier timeout for the record is removed first, so
        // only one is ever pending.
        if (record.duration != -2) {
            int duration = 2750;
            if (record.duration > 0) {
                duration = record.duration;
            } else if (record.duration == -1) {
                duration = 1500;
            }

            handler.removeCallbacksAndMessages(record);
            handler.sendMessageDelayed(Message.obtain(handler, 0, record), duration);
        }
    }

    public final boolean dismissRecord(SnackbarRecord record, int event) {
        // Returns false without touching current or next when the callback has been garbage
        // collected; otherwise it cancels the pending timeout before notifying.
        SnackbarCallback callback = record.callbackRef.get();
        if (callback != null) {
            handler.removeCallbacksAndMessages(record);
            callback.onDismissed(event);
            return true;
        } else return false;
    }

    public final void showNext() {
        if (next != null) {
            current = next;
            next = null;

            // If the queued callback was already collected, current is cleared instead of anything
            // being shown.
            SnackbarCallback callback = current.callbackRef.get();
            if (callback != null) {
                callback.onShown();
            } else
                current = null;
        }
    }

    public final void pauseTimeout(SnackbarCallback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                if (!current.paused) {
                    current.paused = true;
                    handler.removeCallbacksAndMessages(current);
                }
            }
        }
    }

    public final void resumeTimeout(SnackbarCallback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                if (current.paused) {
                    current.paused = false;
                    // Resuming restarts the full duration rather than the time that was left when
                    // paused.
                    scheduleTimeout(current);
                }
            }
        }
    }

    public final boolean isCurrentOrNext(SnackbarCallback callback) {
        synchronized (lock) {
            return isCurrent(callback) || isNext(callback);
        }
    }

    public final boolean isCurrent(SnackbarCallback callback) {
        return current != null && current.matches(callback);
    }

    public final boolean isNext(SnackbarCallback callback) {
        return next != null && next.matches(callback);
    }

    private SnackbarManager() {
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0: {
                        SnackbarManager manager = SnackbarManager.this;
                        SnackbarRecord record = (SnackbarRecord) message.obj;
                        synchronized (manager.lock) {
                            // A timeout that fires after its record was replaced is ignored,
                            // because the comparison is by record identity.
                            if (manager.current == record || manager.next == record) {
                                manager.dismissRecord(record, 2);
                            }
                        }
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        });
    }

    public interface SnackbarCallback {
        void onShown();

        void onDismissed(int event);
    }

    public static final class SnackbarRecord {
        final WeakReference<SnackbarCallback> callbackRef;
        public int duration;
        boolean paused;

        public SnackbarRecord(int duration, SnackbarCallback callback) {
            callbackRef = new WeakReference<>(callback);
            this.duration = duration;
        }

        final boolean matches(SnackbarCallback callback) {
            // Compares by identity, so a null callback or a collected reference never matches.
            return callback != null && callbackRef.get() == callback;
        }
    }
}
