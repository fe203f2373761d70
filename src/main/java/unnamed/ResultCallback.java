package unnamed;

/**
 * Receives a dialog once it has a result (accepted, cancelled or a choice made); the dialog is
 * handed over itself, so the receiver reads the answer from it.
 */
public interface ResultCallback<T> {
    /**
     * T is the dialog's own type, as in ResultCallback<RouteEditFragment>.
     */
    void onResult(T result);
}
