/*
 * Gson type token for reading JSON arrays as ArrayList of ImageMatch.
 */
package it.sybevel.mobile.mrtd;

import com.google.gson.reflect.TypeToken;

import it.sybevel.mobile.mrtd.models.ImageMatch;

import java.util.ArrayList;

class ImageMatchListTypeToken extends TypeToken<ArrayList<ImageMatch>> {}
