// Stand-in for the Adobe Mobile SDK extension class com.adobe.marketing.mobile.Identity (not served here):
// registerExtension() has nothing to set up.
package com.adobe.marketing.mobile;

public class Identity {
    public static void registerExtension() throws InvalidInitException {
        // nothing to set up in the stand-in
    }
}
