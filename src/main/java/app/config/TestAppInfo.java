package app.config;

/**
 * Adds nothing to AppInfo; only the subtype sets it apart.
 */
public class TestAppInfo extends AppInfo {
}
