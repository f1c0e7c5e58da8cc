/*
 * Device data that adds a device identifier to the shared base fields.
 */
package app.auth.device;

public class DeviceInfo extends BaseDeviceInfo {
    public String deviceId;
}
