/*
 * Holds one authorization of an underage identity, with every value, dates included, kept as a
 * String. It has no Gson annotations and is not Serializable, so any Gson mapping would use the
 * field names themselves as keys.
 */
package sybevel.posteapp.appposteid.models.underage;

public class UnderageAuthorization {

    public String authorizationStatus;

    /**
     * Stored as text in no enforced format, so comparing or sorting dates needs parsing by the
     * caller.
     */
    public String dateOfApproval;

    public String serviceProviderName;

    public String validityEndDate;

    public String getAuthorizationStatus() {
        return authorizationStatus;
    }

    public String getDateOfApproval() {
        return dateOfApproval;
    }

    public String getServiceProviderName() {
        return serviceProviderName;
    }

    public String getValidityEndDate() {
        return validityEndDate;
    }

    public void setAuthorizationStatus(String authorizationStatus) {
        this.authorizationStatus = authorizationStatus;
    }

    public void setDateOfApproval(String dateOfApproval) {
        this.dateOfApproval = dateOfApproval;
    }

    public void setServiceProviderName(String serviceProviderName) {
        this.serviceProviderName = serviceProviderName;
    }

    public void setValidityEndDate(String validityEndDate) {
        this.validityEndDate = validityEndDate;
    }
}
