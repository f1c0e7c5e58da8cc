/*
 * Holds the common device fields; a new instance starts with code set to -1.
 */
package app.auth.device;

public class BaseDeviceInfo {
    public String name;
    public String platform;
    public String version;
    public int code;

    public BaseDeviceInfo() {
        code = -1;
    }

}
