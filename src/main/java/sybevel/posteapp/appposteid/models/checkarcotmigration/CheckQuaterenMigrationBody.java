package sybevel.posteapp.appposteid.models.checkarcotmigration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the Quateren migration check reply. Both flags arrive as strings, not booleans, so callers
 * compare text; a missing key leaves null.
 */
public class CheckQuaterenMigrationBody {
    @Expose
    @SerializedName("quaterenExists")
    public String quaterenExists;

    @Expose
    @SerializedName("migrationRequired")
    public String migrationRequired;

    public String getQuaterenExists() {
        return quaterenExists;
    }

    public void setQuaterenExists(String quaterenExists) {
        this.quaterenExists = quaterenExists;
    }

    public String getMigrationRequired() {
        return migrationRequired;
    }

    public void setMigrationRequired(String migrationRequired) {
        this.migrationRequired = migrationRequired;
    }
}
