/*
 * Runs the startup tasks one at a time on a single-thread executor and collects their results by
 * status. dispatch() starts the queue. Each finished task calls advance(), which polls the next
 * task and submits it, so tasks run in queue order on the same worker thread. When the queue is
 * empty, or a fatal task has failed, advance() submits this manager itself instead; its run()
 * hands the result map to the callback and shuts the executor down.
 */
package app.task;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.task.step.AppCheckTask;
import app.task.step.AppConfigTask;
import app.task.step.DeviceInfoTask;
import app.task.step.RegisterCheckTask;
import app.task.step.SecHolderInitTask;
import app.task.step.XKeyCheckTask;
import app.task.step.XKeyInitTask;
import common.util.text.log.AppLog;

public class TaskManager implements Runnable {

    public Runnable currentTask;
    public ActivityHolder activityHolder;
    public Queue<Runnable> taskQueue;
    /**
     * Filled by addResult from the worker thread; the callback receives this same map instance,
     * not a copy.
     */
    public Map<ResultStatus, List<TaskResult>> resultsByStatus;
    public ResultCallback callback;
    public ExecutorService executor;

    public enum ResultStatus {OK, WARN, ERROR}

    public static final String TAG = TaskManager.class.getSimpleName();

    /**
     * The holder's activity must already be set, because every task is built here from it. The
     * Firebase token, or an empty string when none is available, goes to both XKey tasks.
     */
    public TaskManager(ActivityHolder holder, ResultCallback callback) {
        activityHolder = holder;
        this.callback = callback;
        String notificationToken = "";
        if (FirebaseInstanceId.getInstance() != null && FirebaseInstanceId.getInstance().getToken() != null) {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            notificationToken = refreshedToken;
            if (refreshedToken != null) {
                AppLog.concat("token:", refreshedToken);
            }
        }
        taskQueue = new ArrayDeque<>();
        //SEQUENZA INIT TASKS

        //LOAD XKEY
        taskQueue.add(new XKeyInitTask(activityHolder.activity, this, true, notificationToken));
        taskQueue.add(new XKeyCheckTask(activityHolder.activity, this, true, notificationToken));

        //LOAD APP CONFIG
        taskQueue.add(new AppConfigTask(activityHolder.activity.getApplicationContext(), this, true)); //fatal
        taskQueue.add(new AppCheckTask(activityHolder.activity.getApplicationContext(), this, true)); //fatal

        //LOAD NON-FATAL TASKS
        taskQueue.add(new DeviceInfoTask(activityHolder.activity, this, false)); //non-fatal

        taskQueue.add(new SecHolderInitTask(activityHolder.activity, this, false));

        //Check Account Validity
        taskQueue.add(new RegisterCheckTask(activityHolder.activity, this, false));

        resultsByStatus = new HashMap<>();
        executor = Executors.newSingleThreadExecutor();
	}

    /**
     * Null results, or results without a status, are dropped. Otherwise the result is appended to
     * the list for its status, and the list is created on first use.
     */
    public synchronized void addResult(TaskResult result) {
        if (result != null && result.status != null) {
            List<TaskResult> results = resultsByStatus.get(result.status);
            if (results == null)
                results = new ArrayList<>();
            results.add(result);
            resultsByStatus.put(result.status, results);
        }
    }

	@Override
	public void run() {
        callback.onResults(resultsByStatus);
        executor.shutdown();
	}

    /**
     * Does nothing unless the holder, its activity and the callback are all set. Before the first
     * advance currentTask is null, so the first call polls and submits the first task.
     */
    public void dispatch() {
        if (activityHolder != null && callback != null
                && activityHolder.activity != null) {
            try {
                if (currentTask == null) {
                    advance(false); // Call first step manually
                } else {
                    executor.execute(currentTask);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: a fatal AppCheckTask fails and calls advance(true). The next task is polled but
     * never run, and this manager's run() delivers the results instead.
     */
    public synchronized void advance(boolean sync) {
        currentTask = taskQueue.poll();
        if (currentTask == null || sync)
            executor.execute(this);
        else
            dispatch();
    }
}
