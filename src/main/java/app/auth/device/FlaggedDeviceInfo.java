/*
 * Device data that adds an enabled flag to the shared base fields.
 */
package app.auth.device;

public class FlaggedDeviceInfo extends BaseDeviceInfo {
    public boolean enabled;
}
