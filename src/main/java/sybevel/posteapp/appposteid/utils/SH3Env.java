/*
 * Holds a JSON configuration file name in a mutable static field.
 */
package sybevel.posteapp.appposteid.utils;

public class SH3Env {

    public static String _SH3_LIB_CONFIG_FILE  = "jod_sca_property.json";
    public static String getSH3ConfigFile(){
       return  _SH3_LIB_CONFIG_FILE;
    }



}
