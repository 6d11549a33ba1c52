/*
 * AsyncTask base that shows a progress dialog while subclass work runs and reports to a listener
 * under a taskType code. The dialog gets this task as its cancel listener, so dismissing it by
 * cancel stops the task, and the listener then gets onCancelled instead of onTaskComplete. On
 * success the task itself is passed back, letting the listener read results from it.
 */
package de.pridaria.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.pridaria.task.listener.OnTaskCompleteListener;
import de.pridaria.util.DialogCreator;

public abstract class BaseTask<Result> extends AsyncTask<Void, Void, Result> implements
        DialogInterface.OnCancelListener {

    private Dialog progressDialog;
    private OnTaskCompleteListener taskCompleteListener;
    private int taskType;

    public BaseTask(Context ctx, OnTaskCompleteListener taskCompleteListener, int dialogType,
            int taskType) {
        this.taskCompleteListener = taskCompleteListener;
        this.taskType = taskType;
        this.progressDialog = DialogCreator.createDialog(ctx, dialogType, this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Passing true lets the running background thread be interrupted, not just skip
        // onPostExecute.
        cancel(true);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected void onCancelled() {
        taskCompleteListener.onCancelled(taskType);
    }

    @Override
    protected void onPostExecute(Result result) {
        taskCompleteListener.onTaskComplete(taskType, this);
        progressDialog.dismiss();
    }

}
