/*
 * Payload for authorizing a transaction. It holds six strings that Gson writes under the keys
 * fingerprint, kuName, kuSignature, shCommonName, shSignature and transactionID.
 */
package sybevel.posteapp.appposteid.models.authorizesh3transaction;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Field for field it matches AuthorizeQuaterenTransactionBody, but nothing links the two, so a
 * change to one has to be repeated in the other to keep the same JSON shape.
 */
public class AuthorizeSH3TransactionBody {

  @Expose
  @SerializedName("fingerprint")
  public String fingerprint;

  @Expose
  @SerializedName("kuName")
  public String kuName;

  @Expose
  @SerializedName("kuSignature")
  public String kuSignature;

  @Expose
  @SerializedName("shCommonName")
  public String shCommonName;

  @Expose
  @SerializedName("shSignature")
  public String shSignature;

  @Expose
  @SerializedName("transactionID")
  public String transactionID;

  public String getFingerprint() {
    return fingerprint;
  }

  public String getKuName() {
    return kuName;
  }

  public String getKuSignature() {
    return kuSignature;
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

  public void setFingerprint(String fingerprint) {
    this.fingerprint = fingerprint;
  }

  public void setKuName(String kuName) {
    this.kuName = kuName;
  }

  public void setKuSignature(String kuSignature) {
    this.kuSignature = kuSignature;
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
