/*
 * Holds constant keys and settings: string keys whose value equals the constant's own name, a
 * shared-preferences file name, a Base64 flag, timeouts in milliseconds and IBAN scan result
 * codes.
 */
package it.sybevel.mobile.mrtd;

import android.util.Base64;

public class Consts {
	
	public static final String VIDEO_GIF_FILE = "VIDEO_GIF_FILE";
	public static final String VIDEO_FILE = "VIDEO_FILE";
	public static final String VIDEO_ELAPSING_TIME = "VIDEO_ELAPSING_TIME";
	public static final String VIDEO_TEXT = "VIDEO_TEXT";
	public static final String VIDEO_RICH_TEXT = "VIDEO_RICH_TEXT";
	public static final String VIDEO_BALOON_TEXT = "VIDEO_BALOON_TEXT";
	public static final String VIDEO_BALOON_RICH_TEXT = "VIDEO_BALOON_RICH_TEXT";
	
	public static final String FACEDETECTED_FILE = "FACEDETECTED_FILE";
	public static final String FACEDETECTED_DOC_TEMPLATE = "FACEDETECTED_DOC_TEMPLATE";
	public static final String FACEDETECTED_TEXT = "FACEDETECTED_TEXT";
	public static final String FACEDETECTED_RICH_TEXT = "FACEDETECTED_RICH_TEXT";
	public static final String FACEDETECTED_COLOR = "FACEDETECTED_COLOR";
	public static final String FACEDETECTED_QUALITY_INFO_ON_DIALOG = "FACEDETECTED_QUALITY_INFO_ON_DIALOG";
	
	public static final String SHARED_PREF_MRTD = "it.sybevel.mobile.mrtd.SHARED_PREF_FILE";
	
	/**
	 * NO_WRAP makes Base64 output one unbroken line with no newline characters, so an encoded
	 * value can be stored or compared as a single string.
	 */
	public static final int BASE64_FLAG = Base64.NO_WRAP;
	
	public static final int SCANNING_TIMEOUT = 30000; // millis --> 30 s
	public static final int GIF_RECORDING_TIMEOUT = 3500; // millis --> 3,5 s
	
	public static final int GIF_VIDEO_REC_SKIPPED_FRAMES = 1; // video frames to be skipped during gif generation
	
	/**
	 * These IBAN keys and the four result values below are plain strings, each equal to its own
	 * constant name, so a value read back can be matched with equals against these fields.
	 */
	public static final String IBAN_SCAN_RESULT_KEY = "IBAN_SCAN_RESULT_KEY";
	public static final String IBAN_RETRIEVED_KEY = "IBAN_RETRIEVED_KEY";

	public static final String IBAN_SCAN_RESULT_VALUE_VALID = "IBAN_SCAN_RESULT_VALUE_VALID";
	public static final String IBAN_SCAN_RESULT_VALUE_NOT_VALID = "IBAN_SCAN_RESULT_VALUE_NOT_VALID";
	public static final String IBAN_SCAN_RESULT_VALUE_CIN_NOT_VALID = "IBAN_SCAN_RESULT_VALUE_CIN_NOT_VALID";
	public static final String IBAN_SCAN_RESULT_VALUE_FAILURE = "IBAN_SCAN_RESULT_VALUE_FAILURE";
	

}
