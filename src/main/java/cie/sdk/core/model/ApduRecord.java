package cie.sdk.core.model;

/**
 * One answered command of the opening exchange with a CIE: its position, the SELECT it ran under,
 * the command and the response (hex, status word included).
 */
public class ApduRecord {

    public final int index;
    public final String selectApdu;
    public final String apdu;
    public final String response;

    public ApduRecord(int index, String selectApdu, String apdu, String response) {
        this.index = index;
        this.selectApdu = selectApdu;
        this.apdu = apdu;
        this.response = response;
    }

    /** The response data without the two status bytes (hex). */
    public String getData() {
        if (response == null || response.length() < 4) {
            return "";
        }
        return response.substring(0, response.length() - 4);
    }
}
