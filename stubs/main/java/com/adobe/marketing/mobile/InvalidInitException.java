// Stand-in for the Adobe Mobile SDK exception com.adobe.marketing.mobile.InvalidInitException (not served here).
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
    public InvalidInitException() {
        super();
    }
}
