package app.config;

/**
 * Result of the registration steps: status "0" on success, otherwise "-1" with an error code and
 * message. AppManager.initialize copies status, code and message into code, label and summary.
 */
public class TestAppInfo extends AppInfo {
    public String status;
    public String message;
}
