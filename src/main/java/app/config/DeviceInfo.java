/*
 * Describes a device by id, app version, platform, model and a trusted flag, and adds equality and
 * a colon-joined text form.
 */
package app.config;

public class DeviceInfo {
    public String deviceId ="";
    public String appVersion ="";
    public String platform = "Android";
    public String deviceModel = "";
    public boolean trusted;


    /**
     * Equality ignores platform. The string fields must be non-null, since equals is called on
     * them directly.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj==null) return false;
        DeviceInfo objInfo = (DeviceInfo)obj;
        return  deviceId.equals(objInfo.deviceId)
                && appVersion.equals(objInfo.appVersion)
                && deviceModel.equals(objInfo.deviceModel)
                && trusted == objInfo.trusted;
    }

    @Override
    public String toString() {
        // Fields are joined in the order platform, version, model, id, trusted. With the defaults
        // the result is "Android::::false".
        return platform+':'+
         appVersion+':'+
         deviceModel+':'+
         deviceId+':'+
        trusted;
    }
}
