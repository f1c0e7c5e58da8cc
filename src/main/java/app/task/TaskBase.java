/*
 * Base for queued startup steps: run() calls the subclass's execute(), turns any throwable into an
 * ERROR result, then always publishes a result to the TaskManager and asks it to advance.
 * Subclasses set the shared fields result and failed inside execute(). publish() reads them to
 * pick the final status, and complete() reads them to decide whether the queue continues.
 */
package app.task;

public abstract class TaskBase implements Runnable {

    // Message & Localized Error Info
    public TaskResult result;
    // Whether the task failed
    public boolean failed;
    // Receives the results and advances the task queue
    public TaskManager callback;
    // A failure of a fatal task stops the remaining tasks
    public boolean fatal;

    public TaskBase(TaskManager callback, boolean fatal) {
        this.failed = false;
        this.result = null;
        this.callback = callback;
        this.fatal = fatal;
    }

    /**
     * Adds a copy, so the status change below never alters the task's own result. A failed task
     * reports ERROR when fatal and WARN otherwise, and a null result is itself treated as a
     * failure.
     */
    public void publish(TaskResult result) {
        if (result != null) {
            TaskResult temp = new TaskResult(result.status, result.code, result.message, result.detail, result.extra);

            if (failed && fatal) { // la task è critica, non procediamo più oltre
                temp.status = TaskManager.ResultStatus.ERROR;
                callback.addResult(temp);
            } else if (failed && !fatal) {
                temp.status = TaskManager.ResultStatus.WARN;
                callback.addResult(temp);
            } else {
                callback.addResult(temp);
            }
        } else {
            failed = true;
            TaskResult failedResult = new TaskResult(TaskManager.ResultStatus.ERROR, "-1", "Errore irreversibile sul task");
            if (!fatal) {
                failedResult.status = TaskManager.ResultStatus.WARN;
                callback.addResult(failedResult);
            } else {
                callback.addResult(failedResult);
            }
        }


    }

    /**
     * A fatal failure passes sync=true, which makes TaskManager report the results and leave the
     * remaining tasks unrun.
     */
    public final void complete() {
        if (!failed || (failed && !fatal))
            callback.advance(false);
        else
            callback.advance(true);
    }

	@Override
	public void run() {
		try {
            execute();
        } catch (Throwable t) {
            failed = true;
            result = new TaskResult(TaskManager.ResultStatus.ERROR,
                    "-1", t.getLocalizedMessage());
        } finally {
            publish(result);
            complete();
        }
    }

	public abstract void execute() throws Throwable;
}
