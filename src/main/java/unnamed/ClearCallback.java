/*
 * Runs after the save task: if that task is still the fragment's current one, it returns a null
 * result to the activity and clears the stored task.
 */
package unnamed;

final class ClearCallback implements ProgressTask.TaskCallback {
    final ProfileImportFragment fragment;

    ClearCallback(ProfileImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTask(ProgressTask task) {
        if (ProfileImportFragment.getTask(this.fragment) != task) {
            return;
        } else {
            ProfileImportFragment.getActivityOf(this.fragment).returnResult(null);
            ProfileImportFragment.clearTask(this.fragment);
        }
    }
}
