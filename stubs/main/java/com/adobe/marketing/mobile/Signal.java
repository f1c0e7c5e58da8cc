// Stand-in for the Adobe Mobile SDK extension class com.adobe.marketing.mobile.Signal (not served here):
// registerExtension() has nothing to set up.
package com.adobe.marketing.mobile;

public class Signal {
    public static void registerExtension() throws InvalidInitException {
        // nothing to set up in the stand-in
    }
}
