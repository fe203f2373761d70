/*
 * Receives the result of the PKCS12 password dialog. On confirm it restarts the entry import with
 * the typed password. Otherwise it clears the entry's uri and redraws the list on the UI thread.
 */
package unnamed;

final class PasswordCallback<T> implements ResultCallback {
    final EntryImporter importer;

    PasswordCallback(EntryImporter importer) {
        this.importer = importer;
    }

    @Override
    public final void onResult(Object result) {
        ChoiceDialog dialog = (ChoiceDialog) result;

        if (dialog.isPositiveClicked()) {
            ProfileImportFragment.importEntriesOn(this.importer.fragment,
                    this.importer.profiles, this.importer.entry,
                    this.importer.uri, dialog.getText());
        } else {
            this.importer.entry.uri = null;
            ProfileImportFragment.runOnUi(importer.fragment, new RetryRunnable(this));
        }

    }
}
