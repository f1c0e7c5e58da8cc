package sybevel.posteapp.appposteid.models.arcotmigration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the payload under the "body" key of QuaterenMigrationRes and holds the registerToken
 * string.
 */
public class QuaterenMigrationBody {
  @SerializedName("registerToken")
  @Expose
  public String registerToken;

  public String getRegisterToken() {
    return registerToken;
  }

  public void setRegisterToken(String registerToken) {
    this.registerToken = registerToken;
  }
}
