/*
 * Plain mutable record of one task outcome: status, code, message, and optional detail and extra.
 */
package app.task;

public class TaskResult {
    public TaskManager.ResultStatus status;
    public String code;
    public String message;
    public String detail;
    public String extra;

    /**
     * Short form for results with no detail or extra; both stay null.
     */
    public TaskResult(TaskManager.ResultStatus status, String code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.detail = null;
        this.extra = null;
    }

    public TaskResult(TaskManager.ResultStatus status, String code, String message, String detail, String extra) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.detail = detail;
        this.extra = extra;
    }

}
