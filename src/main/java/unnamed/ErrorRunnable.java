/*
 * Runs on the UI thread to show an error dialog for an exception raised while importing an entry.
 */
package unnamed;

final class ErrorRunnable implements Runnable {
    final EntryImporter importer;
    final Exception error;

    ErrorRunnable(EntryImporter importer, Exception error) {
        this.importer = importer;
        this.error = error;
    }

    @Override
    public final void run() {
        ProfileImportFragment.showErrorOn(this.importer.fragment, this.error);
    }
}
