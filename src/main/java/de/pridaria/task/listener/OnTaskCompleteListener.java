/*
 * Callbacks, keyed by an integer task type, for task completion, its result, cancellation and
 * retry requests.
 */
package de.pridaria.task.listener;

import de.pridaria.task.BaseTask;

public interface OnTaskCompleteListener {

    public void onTaskComplete(int taskType, BaseTask task);

    public void workTaskResult(int taskType, Object result);

    public void onCancelled(int taskType);

    public void repeatTask(int taskType, Object data);

}
