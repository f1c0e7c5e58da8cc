/*
 * Plain holder for a code, a label and a summary string, with no logic.
 */
package app.config;

public class AppInfo {
    public String code;
    public String label;
    public String summary;
}
