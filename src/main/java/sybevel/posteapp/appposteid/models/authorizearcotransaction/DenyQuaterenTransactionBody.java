/*
 * Payload that names a transaction to deny, mapping four strings to JSON keys through Gson. It has
 * the same four keys as AbortSH3TransactionBody and carries no fingerprint or kuSignature.
 */
package sybevel.posteapp.appposteid.models.authorizearcotransaction;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DenyQuaterenTransactionBody {

  @SerializedName("kuName")
  @Expose
  public String kuName;

  @SerializedName("shCommonName")
  @Expose
  public String shCommonName;

  @SerializedName("shSignature")
  @Expose
  public String shSignature;

  /**
   * Gson fills this field only from the exact key transactionID.
   */
  @SerializedName("transactionID")
  @Expose
  public String transactionID;

  public String getKuName() {
    return kuName;
  }

  public String getShCommonName() {
    return shCommonName;
  }

  public String getShSignature() {
    return shSignature;
  }

  public String getTransactionID() {
    return transactionID;
  }

  public void setKuName(String kuName) {
    this.kuName = kuName;
  }

  public void setShCommonName(String shCommonName) {
    this.shCommonName = shCommonName;
  }

  public void setShSignature(String shSignature) {
    this.shSignature = shSignature;
  }

  public void setTransactionID(String transactionID) {
    this.transactionID = transactionID;
  }
}
