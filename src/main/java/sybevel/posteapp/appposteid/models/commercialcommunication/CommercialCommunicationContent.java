/*
 * Wraps one commercial card read from the key CARD, card or Card; if none of them is present the
 * details stay null.
 */
package sybevel.posteapp.appposteid.models.commercialcommunication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommercialCommunicationContent implements Serializable {
    @SerializedName(value = "CARD", alternate = {"card", "Card"})
    public CommercialCommunication commercialCommunicationDetails;

    public CommercialCommunication getCommercialCommunicationDetails() {
        return this.commercialCommunicationDetails;
    }
}
