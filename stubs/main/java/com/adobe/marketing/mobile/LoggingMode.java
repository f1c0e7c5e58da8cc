// Stand-in for the Adobe Mobile SDK enum com.adobe.marketing.mobile.LoggingMode (not served here).
package com.adobe.marketing.mobile;

public enum LoggingMode {
    ERROR, WARNING, DEBUG, VERBOSE
}
