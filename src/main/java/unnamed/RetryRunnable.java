/*
 * Redraws the rows of the importer's fragment; it is queued on the UI thread when the password
 * prompt is declined.
 */
package unnamed;

final class RetryRunnable implements Runnable {
    final PasswordCallback callback;

    RetryRunnable(PasswordCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        ProfileImportFragment.getAdapter(this.callback.importer.fragment).notifyDataSetChanged();
    }
}
