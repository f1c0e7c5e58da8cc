package mrtd.passport;

import java.util.List;

/**
 * Result holder filled by PassportReader: names and issuing state from the MRZ, DG11 address
 * lines, and an authentication-failure flag with its error type.
 */
public class PassportData
{
    public String surname, givenNames, issuingState;

    public List<String> address;

    public boolean authFailed = false;
    public ErrorType error;

    public List<String> getAddress() {
        return address;
    }

    public enum ErrorType { AUTH_ERROR }

}
