package de.pridaria.task.listener;

public interface AsyncTaskCompleteListener<T> {

    /**
     * Invoked when the AsyncTask has completed its execution.
     * 
     * @param result The resulting object from the AsyncTask.
     */
    public void onTaskComplete(T result);

}
