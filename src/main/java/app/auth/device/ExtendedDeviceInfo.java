/*
 * Device data that adds a model string to the device-identifier fields.
 */
package app.auth.device;

public class ExtendedDeviceInfo extends DeviceInfo {
    public String model;
}
