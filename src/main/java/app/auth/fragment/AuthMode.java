/*
 * Lists the authorization modes; QRCODE is the only one.
 */
package app.auth.fragment;

import java.io.Serializable;

public enum AuthMode implements Serializable {
    QRCODE
}
