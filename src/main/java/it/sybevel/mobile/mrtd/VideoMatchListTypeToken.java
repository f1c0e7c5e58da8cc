/*
 * Gives Gson the full generic type ArrayList<VideoMatch> for JSON conversion.
 */
package it.sybevel.mobile.mrtd;

import com.google.gson.reflect.TypeToken;

import it.sybevel.mobile.mrtd.models.VideoMatch;

import java.util.ArrayList;

/**
 * Subclassing keeps the type argument that erasure would drop.
 */
class VideoMatchListTypeToken extends TypeToken<ArrayList<VideoMatch>> {}
