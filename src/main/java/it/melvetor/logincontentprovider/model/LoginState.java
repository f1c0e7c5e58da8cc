/*
 * Holds one boolean login flag; the provider converts it to and from JSON with Gson.
 */
package it.melvetor.logincontentprovider.model;

import java.io.Serializable;

/**
 * Classe che rappresenta lo stato di login.
 */
public class LoginState implements Serializable {

    public boolean newPosteIdStatus;

    public boolean isNewPosteIdStatus() {
        return newPosteIdStatus;
    }

    public void setNewPosteIdStatus(boolean newPosteIdStatus) {
        this.newPosteIdStatus = newPosteIdStatus;
    }

}
