/*
 * Runs a worker callback on an AsyncTask background thread, with an optional indeterminate
 * progress dialog shown meanwhile. It then dismisses the dialog and runs the post-execute or
 * cancel callback on the UI thread. If showDialog is called before execution, onPreExecute shows
 * the dialog; if it is called while the worker runs, the dialog is shown at once. Cancelling the
 * dialog cancels the task with interruption.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public final class ProgressTask extends AsyncTask {
    private String message;

    private ProgressDialog progressDialog;
    private TaskCallback cancelCallback;
    private TaskCallback postExecuteCallback;
    private TaskCallback preExecuteCallback;
    private TaskCallback worker;

    /**
     * True only while the worker runs inside doInBackground; showDialog reads it to decide whether
     * to show the dialog immediately.
     */
    private boolean running;

    public interface TaskCallback {
        void onTask(ProgressTask task);
    }

    public ProgressTask(TaskCallback worker) {
        this.worker = worker;
    }

    public final void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    public final void showDialog(Context context) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        // Style 0 is ProgressDialog.STYLE_SPINNER.
        progressDialog.setProgressStyle(0);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                ProgressTask.this.cancel(true);
            }
        });

        // The message is applied only when the dialog is created, so setMessage must come before
        // showDialog.
        String msg = message;
        if (msg != null) {
            progressDialog.setMessage(msg);
        }

        if (running)
            progressDialog.show();
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setPostExecuteCallback(TaskCallback callback) {
        this.postExecuteCallback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        running = true;
        worker.onTask(this);
        running = false;
        return null;
    }

    @Override
    protected final void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task has been cancelled, so a run
        // ends in one of the two.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        TaskCallback callback = cancelCallback;
        if (callback != null) {
            callback.onTask(this);
        }

    }

    @Override
    protected final void onPostExecute(Object result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        TaskCallback callback = postExecuteCallback;
        if (callback != null) {
            callback.onTask(this);
        }

    }

    @Override
    protected final void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }

        TaskCallback callback = preExecuteCallback;
        if (callback != null) {
            callback.onTask(this);
        }

    }
}
