/*
 * Gson type token for reading one JSON object as an ImageMatch.
 */
package it.sybevel.mobile.mrtd;

import com.google.gson.reflect.TypeToken;

import it.sybevel.mobile.mrtd.models.ImageMatch;

class ImageMatchTypeToken extends TypeToken<ImageMatch> {}
