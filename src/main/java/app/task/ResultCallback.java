/*
 * Receives TaskManager's results, grouped by status, once the task queue stops.
 */
package app.task;

import java.util.List;
import java.util.Map;

public interface ResultCallback {
    void onResults(Map<TaskManager.ResultStatus, List<TaskResult>> message);
}
