/*
 * Holds device settings; the device name starts as an empty string, never null.
 */
package app.auth.device;

public class DeviceSettings {
    public String deviceName;

    public DeviceSettings() {
        deviceName="";
    }
}
