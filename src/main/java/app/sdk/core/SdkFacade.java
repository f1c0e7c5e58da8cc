/*
 * Exposes OTP generation and payload extraction through a lazily created singleton that forwards
 * to the shared AppManager.
 */
package app.sdk.core;

import android.content.Context;

public class SdkFacade {
    public static SdkFacade instance;
    public AppManager       core;

    public SdkFacade(Context context) throws Exception
    {
        if (context == null) {
            throw new Exception("Il Contesto deve essere valido!");
        }
        core = AppManager.getInstance(context);
    }

    /**
     * Not synchronized; the first context wins, and later contexts are ignored.
     */
    public static SdkFacade getInstance(Context context) throws Exception {
        if (instance == null) {
            instance = new SdkFacade(context);
        }
        return instance;
    }

    public String generateOtp() throws Exception {
        return core.generateOtp();
    }

    public String extractPayload(String message) throws Exception  {
        return core.extractPayload(message);
    }

}
