/*
 * Device data carrying an asset identifier on top of the shared base fields.
 */
package app.auth.device;

public class AssetDeviceInfo extends BaseDeviceInfo {
    public String assetId;
}
