/*
 * Response of the v4 authorization challenge parsed by Gson: clusterID, fingerprint, isMobile,
 * jti, randK, status, reason, a challenge string and a transaction description from the
 * transactionsv4 package. ChallengeUAgeRes extends it.
 */
package sybevel.posteapp.appposteid.models.authorizev4;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import sybevel.posteapp.appposteid.models.transactionsv4.TransactionDescription;

public class ChallengeV4Res implements Serializable {

    @SerializedName("clusterID")
    public String clusterID;
    /**
     * This is a boxed Boolean, so isFingerprint returns null, not false, when the key is absent,
     * and unboxing that result directly would throw.
     */
    @SerializedName("fingerprint")
    public Boolean fingerprint;
    /**
     * It is kept as a String, and isMobile returns that string unchanged rather than a boolean.
     */
    @SerializedName("isMobile")
    public String isMobile;
    @SerializedName("jti")
    public String jti;
    @SerializedName("randK")
    public String randK;
    @SerializedName("status")
    public String status;
    @SerializedName("reason")
    public String reason;
    /**
     * The hyphenated keys need SerializedName because a Java field name cannot contain a hyphen.
     */
    @SerializedName("transaction-description")
    public TransactionDescription transactionDescription;
    @SerializedName("transaction-challenge")
    public String transactionChallenge;


    public String getClusterID() {
        return clusterID;
    }
    public Boolean isFingerprint() {
        return fingerprint;
    }
  public String isMobile() {
    return isMobile;
  }

    public String getJti() {
        return jti;
    }

    public String getRandK() {
        return randK;
    }

    public String getStatus() {
        return status;
    }


  public String getTransactionChallenge() {
    return transactionChallenge;
  }

  public TransactionDescription getTransactionDescription() {
    return transactionDescription;
  }

  public String getReason() {
        return reason;
    }
}
