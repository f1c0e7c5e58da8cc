// Stand-in for the Adobe Mobile SDK interface com.adobe.marketing.mobile.AdobeCallback (not served here).
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
