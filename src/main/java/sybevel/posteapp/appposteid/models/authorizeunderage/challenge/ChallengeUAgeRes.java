/*
 * Response of the under-age challenge. It extends ChallengeV4Res with code, message, opaque, rid,
 * show, signatureSrv, timestamp and a second transaction description of this package's own type.
 */
package sybevel.posteapp.appposteid.models.authorizeunderage.challenge;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;

public class ChallengeUAgeRes extends ChallengeV4Res implements Serializable {
  @SerializedName("code")
  public String code;
  @SerializedName("message")
  public String message;
  @SerializedName("opaque")
  public String opaque;
  @SerializedName("rid")
  public String rid;
  /**
   * show and timestamp are primitives, so a response missing them reads as false and 0.
   */
  @SerializedName("show")
  public boolean show;
  @SerializedName("signatureSrv")
  public String signatureSrv;
  @SerializedName("timestamp")
  public long timestamp;
  /**
   * Read from the key transactionDescription, not the inherited transaction-description key. The
   * field hides the parent's field, so getTransactionDescription returns the parent's value and
   * getTransactionDescriptionUnderAge returns this one.
   */
  @SerializedName("transactionDescription")
  public TransactionDescription transactionDescription;

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public String getOpaque() {
    return opaque;
  }

  public String getRid() {
    return rid;
  }

  public String getSignatureSrv() {
    return signatureSrv;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public TransactionDescription getTransactionDescriptionUnderAge() {
    return transactionDescription;
  }

  public boolean isShow() {
    return show;
  }
}
