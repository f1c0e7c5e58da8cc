/*
 * Groups a person's name and surname, an identity status string and a list of
 * UnderageAuthorization entries. The list is stored and returned by reference, without copying, so
 * a caller that changes it changes this object too, and it is null until set.
 */
package sybevel.posteapp.appposteid.models.underage;

import java.util.List;

public class UnderageData {

    public List<UnderageAuthorization> authorizationList;

    public String identityStatus;

    public String name;

    public String surname;

    public List<UnderageAuthorization> getAuthorizationList() {
        return authorizationList;
    }

    public String getIdentityStatus() {
        return identityStatus;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public void setAuthorizationList(List<UnderageAuthorization> authorizationList) {
        this.authorizationList = authorizationList;
    }

    public void setIdentityStatus(String identityStatus) {
        this.identityStatus = identityStatus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
