/*
 * Details of an under-age access request parsed from JSON: a name and surname, the service
 * provider, a privacy link, an access time, a type read from the _type key and a list of consents.
 */
package sybevel.posteapp.appposteid.models.authorizeunderage.challenge;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TransactionDescription implements Serializable {

  @SerializedName("accessTime")
  public long accessTime;
  @SerializedName("name")
  public String name;
  @SerializedName("privacyUrl")
  public String privacyUrl;
  @SerializedName("serviceProvider")
  public String serviceProvider;
  @SerializedName("surname")
  public String surname;
  /**
   * The JSON key is _type, while the Java field is named type.
   */
  @SerializedName("_type")
  public String type;
  /**
   * This stays null when the key is absent, so check it before iterating.
   */
  @SerializedName("userConsent")
  public List<String> userConsent;

  /**
   * Gson builds instances through this no-argument constructor, so missing keys leave the Java
   * defaults, such as 0 for accessTime.
   */
  public TransactionDescription() {
  }

  public long getAccessTime() {
    return accessTime;
  }

  public String getName() {
    return name;
  }

  public String getPrivacyUrl() {
    return privacyUrl;
  }

  public String getServiceProvider() {
    return serviceProvider;
  }

  public String getSurname() {
    return surname;
  }

  public String getType() {
    return type;
  }

  public List<String> getUserConsent() {
    return userConsent;
  }
}
