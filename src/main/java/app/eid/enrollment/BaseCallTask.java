/*
 * Runs one network call in a subclass and reports its outcome to a callback as a code and message
 * pair. Callers invoke execute2, which checks the running flag and then hands off to doCall. A
 * refused start, or any exception thrown synchronously from doCall, becomes a CallResult that is
 * stored in lastResult and delivered through onResult.
 */
package app.eid.enrollment;

import android.content.Context;

import retrofit2.Call;

public abstract class BaseCallTask {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    public Context appContext;
    /**
     * Guards execute2 against starting a second call; apart from the constructor setting it false,
     * this class only reads it, so keeping it true during a call is up to the code that runs the
     * call.
     */
    public boolean running;
    public CallResult lastResult;
    public Call registrationCall;
    public Call loginCall;
    public String statusCode = "";
    public String statusMessage = "";

    // -------------------------------------------------------------------------
    // Interfaces
    // -------------------------------------------------------------------------

    public interface CallCallback {

        /**
         * Receives every outcome, including the refusal and exception results that execute2 builds
         * itself.
         */
        void onResult(CallResult result);

        /**
         * execute2 never calls this itself, whether it refuses the call or catches an exception.
         */
        void onFinished();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    public BaseCallTask(Context appContext) {

        // Keeps the application context rather than the given one, so a task that outlives an
        // Activity does not keep that Activity in memory; a null argument throws
        // NullPointerException here.
        this.appContext = appContext.getApplicationContext();
        this.running = false;
        this.lastResult = null;
    }

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    public void execute2(final CallCallback callback) {

        try {
            // While running is true the call is refused with code MRTD_CALL_00 ("call already
            // running") instead of starting a second one.
            if (!running)
                doCall(callback);
            else {
                lastResult = new CallResult("MRTD_CALL_00", "Chiamata già in esecuzione.");
                callback.onResult(lastResult);
            }
        } catch (Exception e) {
            // Exceptions thrown synchronously by doCall, or by onResult in the refusal branch, end
            // here and become code MRTD_CALL_99 with the localized message appended; a
            // message-less exception appends the word null.
            e.printStackTrace();
            lastResult = new CallResult("MRTD_CALL_99", new StringBuilder().append("Errore generico : ").append(e.getLocalizedMessage()).toString());
            callback.onResult(lastResult);
        }
    }

    // -------------------------------------------------------------------------
    // Internal Classes
    // -------------------------------------------------------------------------

    public class CallResult {

        /**
         * Outcome identifier such as MRTD_CALL_00 or MRTD_CALL_99; message holds the matching
         * human-readable text.
         */
        public String code;
        public String message;

        public CallResult(String code, String message) {

            this.code = code;
            this.message = message;
        }
    }

    // -------------------------------------------------------------------------
    // Internal Methods
    // -------------------------------------------------------------------------

    public abstract void doCall(final BaseCallTask.CallCallback callback);
}
