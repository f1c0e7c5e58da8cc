/*
 * Collects static helpers for several separate jobs: SharedPreferences access, a cached JSON file,
 * image quality advice text, hex and byte-array conversion, RSA, AES-CBC, AES-GCM and HMAC work
 * with JOSE types, JWK-style member parsing, HTTP calls to registry and command endpoints, and
 * inflating interpolators and animators from XML. The JSON parse methods call getString,
 * getJSONArray or getStringList, and all of these funnel through getGeneric for their missing,
 * null and type checks. The animation inflaters chain: createAnimatorFromXml calls itself for
 * nested sets and calls loadAnimator, getPVH and loadInterpolator. Among the static fields, only
 * ocrEngine is written, by initOcr. Each HTTP helper returns null when the request throws;
 * otherwise it returns a result marked "0" on status 200 and "-1" on any other status.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.InflateException;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.core.content.res.TypedArrayUtils;
import androidx.core.graphics.PathParser;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;
import androidx.vectordrawable.graphics.drawable.PathInterpolatorCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jwk.KeyOperation;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.IntegerOverflowException;

import app.cie.nfc.CieConstants;
import app.cie.nfc.config.ConnectionSettings;
import app.net.http.CookieStore;
import app.net.http.HttpUploader;
import app.net.http.UploadResponse;
import app.net.http.model.ApiError;
import app.net.http.model.ApiResult;
import app.sdk.core.net.HeaderStore;
import app.sdk.core.net.HttpClient;
import app.sdk.core.net.HttpResponse;
import app.sdk.core.net.SessionStore;
import app.jwt.model.EncryptedEnvelope;
import app.jwt.model.PlainEnvelope;
import app.jwt.model.Signature;
import app.jwt.model.SignedEnvelope;
import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TypeFaceFormatter;
import app.ui.common.navigation.NavigationHelper;

import it.sybevel.mobile.mrtd.R;
import it.sybevel.mobile.mrtd.models.MRTDData;
import it.sybevel.mobile.mrtd.utils.ImageQualityChecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import okhttp3.HttpUrl;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppUtils {

    public static LayoutTransition layoutTransition;

    public static Field cachedField;
    public static boolean cachedFieldChecked;
    public static Method cachedSetMethod;
    public static boolean cachedSetMethodChecked;
    public static Method cachedMethod;
    public static boolean cachedMethodChecked;

    /**
     * Written only by initOcr. Each call discards the previous engine reference and stores a
     * freshly initialised one, so readers must run after initOcr.
     */
    public static TessBaseAPI ocrEngine;

    /**
     * Creates the OCR engine from trained data kept under the app's private files directory.
     * TessBaseAPI looks for a tessdata folder beneath the given path holding the data for the
     * named language, so that data must be in place before this is called.
     */
    public static void initOcr(Context context)
    {
        String lang = "OCRB";

        String dataPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
        ocrEngine = new TessBaseAPI();

        ocrEngine.init(dataPath, lang);

        // The whitelist limits recognised output to '<', the digits and the upper case letters A
        // to Z.
        ocrEngine.setVariable("tessedit_char_whitelist", "<0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    /**
     * Compares two arrays in time that depends on their length, not on where the first difference
     * sits. Different lengths return false at once. For equal lengths, the loop ORs together the
     * XOR of every byte pair: {1,2,3} against {1,2,4} gives result 7 and so false. Even a mismatch
     * in the first byte still forces a full pass. Null arguments throw NullPointerException.
     */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {

        if (a.length != b.length) {
            return false;
        }

        int result = 0;
        for (int i=0; i<a.length; i++) {
            result |= a[i] ^ b[i];
        }

        return result == 0;
    }

    /**
     * Writes one string into the MRTD preference file with commit, which blocks until the write
     * completes. A null value removes the key, because the SharedPreferences editor treats
     * putString with null that way.
     */
    public static void storeMrtdPref(Context context, String key, String value)
    {

        SharedPreferences settings = context.getSharedPreferences("it.sybevel.mobile.mrtd.SHARED_PREF_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key was never stored or was removed. The file name must match the one
     * used by storeMrtdPref and removeMrtdPref.
     */
    public static String getMrtdPref(Context context, String key)
    {

        SharedPreferences pref = context.getSharedPreferences("it.sybevel.mobile.mrtd.SHARED_PREF_FILE", Context.MODE_PRIVATE);

        String value = pref.getString(key, null);

        return value;
    }

    /**
     * Deletes one key synchronously from the MRTD preference file. Removing an absent key changes
     * nothing.
     */
    public static void removeMrtdPref(Context context, String key)
    {

        SharedPreferences settings = context.getSharedPreferences("it.sybevel.mobile.mrtd.SHARED_PREF_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Removes a key from the SPID preference file, the same file that registerUpdateStore writes
     * and getSpidPref reads.
     */
    public static void removeSpidPref(Context context, String key)
    {
        SharedPreferences settings = context.getSharedPreferences("it.sybevel.mobile.mrtd.SPID_SHARED_PREF_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Stores one string in the SPID preference file with a synchronous commit. getSpidPref reads
     * it back and removeSpidPref deletes it.
     */
    public static void registerUpdateStore(Context context, String key, String value)
    {

        SharedPreferences settings = context.getSharedPreferences("it.sybevel.mobile.mrtd.SPID_SHARED_PREF_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key is absent from the SPID file.
     */
    public static String getSpidPref(Context context, String key)
    {

        SharedPreferences pref = context.getSharedPreferences("it.sybevel.mobile.mrtd.SPID_SHARED_PREF_FILE", Context.MODE_PRIVATE);

        String value = pref.getString(key, null);

        return value;
    }

    /**
     * Empties every key in the profile preference file in one synchronous commit. Other preference
     * files are untouched.
     */
    public static void clearProfilePrefs(Context context)
    {

        SharedPreferences settings = context.getSharedPreferences("obscured_profile_data_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Reads from the same profile file that clearProfilePrefs empties, so every key returns null
     * after a clear.
     */
    public static String getProfilePref(Context context, String key)
    {

        SharedPreferences pref = context.getSharedPreferences("obscured_profile_data_preferences", Context.MODE_PRIVATE);

        String value = pref.getString(key, null);

        return value;
    }

    /**
     * Null in gives null out. Otherwise the two-argument overload encodes the whole array, two
     * characters per byte.
     */
    public static String toHexString(byte[] in) {
        if (in == null) {
            return null;
        }

        return toHexString(in, in.length);
    }

    /**
     * Plays a short tone through a new ToneGenerator: the stream type and tone are passed as raw
     * constants, at volume 100 for 300 ms. startTone returns while the tone is still playing. Any
     * failure, such as the generator failing to initialise, is caught so the caller is never
     * interrupted.
     */
    public static final void playBeep()
    {

        try
        {
            ToneGenerator localToneGenerator = new ToneGenerator(3, 100);
            localToneGenerator.startTone(24, 300);
            return;
        }
        catch (Throwable localThrowable){
            localThrowable.getLocalizedMessage();
        }
    }

    /**
     * Replaces richTitle with advice text when the flags report blur, glare or bad brightness.
     * Otherwise it returns richTitle unchanged, and it does the same when context or flags are
     * null. The text is the starting phrase, then the flagged messages in the fixed order blur,
     * glare, brightness joined by ", ", then ". " and the ending phrase. With blur and brightness
     * set it reads start + blur + ", " + brightness + ". " + ending. Any exception is printed, and
     * the title as held at that moment is returned.
     */
    public static RichText appendQualityFeedback(final Context context, RichText richTitle, ImageQualityChecker.QualityFlags qualityFlags)
    {

        String errorString = null;

        try {

            if(context == null || qualityFlags==null)
                return richTitle;

            StringBuffer errorMessage = new StringBuffer(context.getString(R.string.quality_image_info_text_starting_phrase));

            // errorFlag is always set inside this branch, since entering it needs at least one
            // true flag. The outer test keeps the no-flag case from touching richTitle.
            if(qualityFlags.isBlurred || qualityFlags.hasBadBrightness || qualityFlags.hasGlare) {

                boolean errorFlag = false;

                if(qualityFlags.isBlurred) {

                    errorMessage.append(context.getString(R.string.quality_image_info_text_blur_msg));
                    errorFlag = true;

                    // A separator is added only when a later message will follow, so the list
                    // never ends in a trailing comma.
                    if(qualityFlags.hasGlare || qualityFlags.hasBadBrightness) {
                        errorMessage.append(", ");
                    }
                }

                if(qualityFlags.hasGlare) {
                    errorMessage.append(context.getString(R.string.quality_image_info_text_glare_msg));
                    errorFlag = true;

                    if(qualityFlags.hasBadBrightness) {
                        errorMessage.append(", ");
                    }
                }

                if(qualityFlags.hasBadBrightness) {
                    errorMessage.append(context.getString(R.string.quality_image_info_text_brightness_msg));
                    errorFlag = true;
                }

                if(errorFlag){
                    errorMessage.append(". " + context.getString(R.string.quality_image_info_text_ending_phrase));
                    errorString = errorMessage.toString();

                    RichText advice = new RichText(errorString);

                    // The advice takes over the title's typeface across its full length only when
                    // a title with a typeface path is given. A null title just gets the plain
                    // advice.
                    if(richTitle != null)
                        if(richTitle.typefacePath != null)
                            advice.addFormatter(new TypeFaceFormatter(richTitle.typefacePath, 0, advice.text.length()));

                    // Bolds a fixed span covering the first 11 characters of the advice.
                    advice.addFormatter(new BoldFormatter(0, 11));

                    // Each bold span starts at the last occurrence of the message in the built
                    // text and covers a fixed character count: 24, 21 and 33 for the three
                    // messages. The count does not come from the looked-up string's length.
                    // lastIndexOf returns -1 for a message that was not appended, so no span is
                    // added for it.
                    int startTag = errorMessage.lastIndexOf(context.getString(R.string.quality_image_info_text_blur_msg));
                    if(startTag != -1){
                        advice.addFormatter(new BoldFormatter(startTag, startTag + 24));
                    }

                    startTag = errorMessage.lastIndexOf(context.getString(R.string.quality_image_info_text_glare_msg));
                    if(startTag != -1){
                        advice.addFormatter(new BoldFormatter(startTag, startTag + 21));
                    }

                    startTag = errorMessage.lastIndexOf(context.getString(R.string.quality_image_info_text_brightness_msg));
                    if(startTag != -1){
                        advice.addFormatter(new BoldFormatter(startTag, startTag + 33));
                    }

                    richTitle = advice;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return richTitle;
    }

    /**
     * Builds the same advice text as appendQualityFeedback, but from the dialog starting phrase
     * and with no title to inherit a typeface from. Returns null when context or flags are null,
     * when no flag is set, or when an exception is printed before the advice is assigned.
     */
    public static RichText buildQualityFeedback(final Context context, ImageQualityChecker.QualityFlags qualityFlags)
    {

        String errorString = null;
        RichText errorRichText = null;

        try {

            if(context == null || qualityFlags==null)
                return errorRichText;

            // Unlike appendQualityFeedback, no fixed bold span is placed over the opening phrase;
            // only the flagged messages are bolded.
            StringBuffer errorMessage = new StringBuffer(context.getString(R.string.quality_image_info_text_dialog_starting_phrase));

            if(qualityFlags.isBlurred || qualityFlags.hasBadBrightness || qualityFlags.hasGlare) {

                boolean errorFlag = false;

                if(qualityFlags.isBlurred) {

                    errorMessage.append(context.getString(R.string.quality_image_info_text_blur_msg));
                    errorFlag = true;

                    if(qualityFlags.hasGlare || qualityFlags.hasBadBrightness) {
                        errorMessage.append(", ");
                    }
                }

                if(qualityFlags.hasGlare) {
                    errorMessage.append(context.getString(R.string.quality_image_info_text_glare_msg));
                    errorFlag = true;

                    if(qualityFlags.hasBadBrightness) {
                        errorMessage.append(", ");
                    }
                }

                if(qualityFlags.hasBadBrightness) {
                    errorMessage.append(context.getString(R.string.quality_image_info_text_brightness_msg));
                    errorFlag = true;
                }

                if(errorFlag) {
                    errorMessage.append(". " + context.getString(R.string.quality_image_info_text_ending_phrase));
                    errorString = errorMessage.toString();

                    RichText advice = new RichText(errorString);

                    // Bold spans use the same fixed lengths and -1 test as appendQualityFeedback.
                    int startTag = errorMessage.lastIndexOf(context.getString(R.string.quality_image_info_text_blur_msg));
                    if (startTag != -1) {
                        advice.addFormatter(new BoldFormatter(startTag, startTag + 24));
                    }

                    startTag = errorMessage.lastIndexOf(context.getString(R.string.quality_image_info_text_glare_msg));
                    if (startTag != -1) {
                        advice.addFormatter(new BoldFormatter(startTag, startTag + 21));
                    }

                    startTag = errorMessage.lastIndexOf(context.getString(R.string.quality_image_info_text_brightness_msg));
                    if (startTag != -1) {
                        advice.addFormatter(new BoldFormatter(startTag, startTag + 33));
                    }

                    errorRichText = advice;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errorRichText;
    }

    /**
     * Encodes the first size bytes as two characters each, using the high nibble and then the low
     * nibble as indexes into CieConstants.HEX_DIGITS. For byte 0x1F the indexes are 1 and 15. The
     * output buffer is sized from size, and the counter n stops the loop after size bytes, so a
     * longer array is cut short. size must not be negative.
     */
    public static String toHexString(byte[] in, int size) {

        byte[] out = new byte[size * 2];

        int count = 0;

        int n = 0;

        for (byte b : in) {

            if (n++ >= size)
                break;

            // Masking with 0xFF turns a negative byte such as -1 into 255, so i >>> 4 is 15 rather
            // than a negative index.
            int i = b & 0xFF; // get int value of byte

            out[count++] = CieConstants.HEX_DIGITS[i >>> 4];
            out[count++] = CieConstants.HEX_DIGITS[i & 0xF];
        }

        // new String(byte[]) uses the platform default charset to turn the digit bytes into text.
        return new String(out);
    }

    /**
     * Converts from hexidecimal representation back to byte[]. Method is
     * meant to invert toHexString().
     */
    public static byte[] hexToBytes(String in) {
        char[] inChars = in.toCharArray();

        // Pairs of characters are parsed as base-16 numbers, so "0aFF" gives {0x0A, (byte) 0xFF},
        // which is -1 as a Java byte. An odd-length string drops its last character. A non-hex
        // pair throws NumberFormatException, and null throws NullPointerException.
        int outBytes = in.length() / 2;

        byte[] out = new byte[outBytes];

        for (int i = 0; i < inChars.length / 2; i++) {
            String s = "" + inChars[i * 2] + inChars[i * 2 + 1];

            int value = Integer.parseInt(s, 16);

            // The cast keeps the low 8 bits, so parsed values 128 to 255 become negative bytes.
            out[i] = (byte)value;
        }

        return out;
    }

    /**
     * Parses text into a minidev JSONObject and accepts only an object at the top level. Parser
     * errors are rethrown as java.text.ParseException with offset 0, so the parser's position is
     * not kept. A valid array, or a bare value such as "5", is rejected with its own message.
     */
    public static JSONObject parseJsonObject(final String jsonString) throws ParseException {

        Object json;

        try {
            // Parser in mode 640: high precision floats, trailing spaces accepted
            net.minidev.json.parser.JSONParser parser = new net.minidev.json.parser.JSONParser(640);
            json = parser.parse(jsonString);

        } catch (net.minidev.json.parser.ParseException e) {

            throw new ParseException("Invalid JSON: " + e.getMessage(), 0);
        }

        if (! (json instanceof JSONObject)) {

            throw new ParseException("JSON entity is not an object", 0);
        }

        return (JSONObject)json;
    }

    /**
     * Serialises the MRTD data with Gson into an index JSON file under the cache directory, with
     * sub-folder and file names taken from string resources. Returns that file's path, or null on
     * any write failure. Missing folders are created, and an existing file is overwritten.
     */
    public static String saveMrtdData(Context context, MRTDData mrtdData)
    {

        String jsonIdxFilepath = context.getCacheDir().getPath()
                + File.separator + context.getResources().getString(R.string.mrtd_cache_base_dir)
                + File.separator + context.getResources().getString(R.string.mrtddata_cache_dir);

        File outputDir = new File(jsonIdxFilepath);

        if(!outputDir.exists()){
            // mkdirs creates every missing parent. Its result is not checked, so a failure shows
            // up later as FileNotFoundException and a null return.
            outputDir.mkdirs();
        }

        // HTML escaping is turned off, so characters such as '<' and '=' are written as they are
        // instead of as unicode escapes.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String jsonStr = gson.toJson(mrtdData);

        jsonIdxFilepath = jsonIdxFilepath + File.separator + context.getResources().getString(R.string.mrtddata_indexjson_filename);

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {

            // The writer encodes UTF-8 whatever the platform default is. Flushing before close
            // pushes the buffered text to the file on the success path.
            fos = new FileOutputStream(jsonIdxFilepath);
            osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(jsonStr);
            osw.flush();
            osw.close();
            fos.close();

            return jsonIdxFilepath;

        } catch (FileNotFoundException e) {

            String exceptLog = "getJsonIndexFilepath: cannot find file " + jsonIdxFilepath;

            return null;

        } catch (UnsupportedEncodingException unsupportedEncodingException) {

            return null;

        } catch (IOException iOException) {

            return null;

        } finally {
            // The finally block closes both streams again, so a failure partway through the write
            // still releases the file. A second close on these already closed streams does
            // nothing.
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException iOException) {
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException iOException) {
                }
            }
        }
    }

    /**
     * Builds a getter name: "get" followed by the field name with its
     * first letter in upper case.
     */
    public static String toNamePostfix(String fieldName) {
        final int len = fieldName.length();
        final char[] chars = new char[len + 3];
        chars[0] = 'g';
        chars[1] = 'e';
        chars[2] = 't';
        // An empty name throws StringIndexOutOfBoundsException here.
        char first = fieldName.charAt(0);
        // Subtracting 32 maps an ASCII lower case letter to upper case, so "name" becomes
        // "getName". A first character outside a to z, such as '_', is kept as it is.
        if (first >= 'a' && first <= 'z') {
            first = (char) (first - 32);
        }
        chars[3] = first;
        // Copies the rest of the name, from index 1, after the three prefix letters and the first
        // letter, which fills the array exactly.
        fieldName.getChars(1, len, chars, 4);
        return new String(chars);
    }

    /**
     * Returns concatenation of {@code x1, x2, x3, ..., xn}.
     */
    public static byte[] concatAll(byte[]... inputs) {

        // Null entries are skipped, so concatAll({1}, null, {2,3}) gives {1,2,3}. Calling it with
        // no arguments gives an empty array.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (byte[] x: inputs) {
                if (x != null) {
                    bos.write(x);
                }
            }
            return bos.toByteArray();

        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write, but the inherited signature declares
            // IOException, so it is wrapped as unchecked.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Joins x, then one byte holding y's length, then y: x={1,2} and y={9} give {1,2,1,9}. The
     * length byte keeps only the low 8 bits, so only lengths up to 255 can be read back from it;
     * 300 is stored as 44. Null arrays throw NullPointerException.
     */
    public static byte[] concatWithLength(byte[] x, byte[] y) {
        byte[] out = new byte[x.length + y.length + 1];
        System.arraycopy(x, 0, out, 0, x.length); // arraycopy(src, srcPos, dst, dstPos, length);
        out[x.length] = (byte)y.length;
        System.arraycopy(y, 0, out, x.length + 1, y.length);

        return out;
    }

    /**
     * Returns concatenation of {@code x} and {@code y}.
     */
    public static byte[] concat(byte[] x, byte[] y) {

        // Both inputs must be non-null. An empty array is allowed and adds nothing.
        byte[] xy = new byte[x.length + y.length];

        System.arraycopy(x, 0, xy, 0, x.length);
        System.arraycopy(y, 0, xy, x.length, y.length);

        return xy;
    }

    /**
     * Writes val big-endian, most significant byte first: 0x01020304 gives {1,2,3,4}, and -1 gives
     * four 0xFF bytes.
     */
    public static byte[] intToBytes(int val) {
        byte out[] = new byte[4];
        out[0] = (byte)(val >>> 24);
        out[1] = (byte)((val >>> 16) & 0xFF);
        out[2] = (byte) ((val >>> 8) & 0xFF);
        out[3] = (byte) (val & 0xFF);
        return out;
    }

    /**
     * Trims two bytes from a byte array.
     *
     * @param bytes The byte array to trim. Must not be {@code null}.
     *
     * @return The trimmed byte array.
     */
    public static byte[] trimTwoBytes(final byte[] bytes) {

        // Keeps all but the final two bytes, so {1,2,3,4,5} becomes {1,2,3}. Exactly two bytes
        // give an empty array. Fewer than two make the size negative and throw
        // NegativeArraySizeException.
        byte[] output = new byte[bytes.length - 2];

        System.arraycopy(bytes, 0, output, 0, output.length);

        return output;
    }

    /**
     * Returns the length of a big endian bit array octet sequence.
     *
     * @param in A byte array of {@code null}.
     *
     * @return The bit length, zero if the bit array is {@code null}.
     *
     * @throws IntegerOverflowException If the bit length exceeds
     *                                  {@link Integer#MAX_VALUE}.
     */
    public static int bitLength(final byte[] in)
        throws IntegerOverflowException {

        if (in == null) {
            return 0;
        }

        // The multiplication is done in long so it cannot wrap. A 16-byte array gives 128. An
        // array of 268,435,456 bytes gives 2,147,483,648 bits, one more than Integer.MAX_VALUE,
        // and the round-trip cast detects that.
        long out = in.length * 8L;

        if ((int)out != out) {
            throw new IntegerOverflowException();
        }

        return (int) out;
    }

    /**
     * Encrypts the data with RSA and PKCS#1 padding.
     *
     * @return The encrypted data, {@code null} on failure.
     */
    public static final byte[] rsaEncrypt(final byte[] data, final PublicKey key) {

        // No provider argument is taken, so the transformation is resolved from the installed
        // providers. Any failure, from a missing algorithm to data too long for the key, is
        // printed and turned into a null return, so callers must check for null.
        byte[] encrypted;

        try {
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            encrypted = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            encrypted = null;
        }

        return encrypted;
    }

    /**
     * Decrypts an RSA-encrypted Content Encryption Key (CEK).
     *
     * @return The CEK, {@code null} if its bit length is not the expected one.
     */
    public static SecretKey decryptCEK(final PrivateKey privateKey,
                                       final byte[] encryptedCEK,
                                       final int keyLength,
                                       final Provider provider) throws JOSEException {

        // keyLength is in bits and is compared with bitLength of the decrypted bytes: a 32-byte
        // CEK matches 256, a 16-byte one matches 128. A length mismatch returns null rather than
        // throwing. A decryption failure or a missing algorithm is wrapped in JOSEException. The
        // returned key is always labelled AES.
        try {
            Cipher cipher = getCipher("RSA/ECB/PKCS1Padding", provider);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] secretKeyBytes = cipher.doFinal(encryptedCEK);

            if (bitLength(secretKeyBytes) != keyLength) {
                return null;
            }

            return new SecretKeySpec(secretKeyBytes, "AES");
        } catch (Exception e) {
            throw new JOSEException("Couldn't decrypt Content Encryption Key (CEK): " + e.getMessage(), e);
        }
    }

    /**
     * Builds an AES CBC cipher with PKCS5 padding, ready for one doFinal, from the given provider
     * or the default ones. The key's encoded bytes are rewrapped as an AES key, so a key labelled
     * with another algorithm is still accepted if its length suits AES (16, 24 or 32 bytes). The
     * IV must be 16 bytes. A wrong IV length, a bad key size or a missing algorithm surfaces as
     * JOSEException.
     */
    public static Cipher createAesCbcCipher(final SecretKey secretKey,
                                            final boolean isEncryption,
                                            final byte[] iv,
                                            final Provider provider)
        throws JOSEException {

        try {
            Cipher cipher = getCipher("AES/CBC/PKCS5Padding", provider);
            SecretKeySpec keySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            if (isEncryption) {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            }

            return cipher;

        } catch (Exception e) {

            throw new JOSEException(e.getMessage(), e);
        }
    }

    /**
     * A fresh cipher is built on every call. PKCS5 padding adds 1 to 16 bytes, so 20 input bytes
     * give 32, and 32 give 48.
     */
    public static byte[] aesEncrypt(final SecretKey secretKey,
                                    final byte[] iv,
                                    final byte[] bytes,
                                    final Provider provider)
        throws JOSEException {

        Cipher cipher = createAesCbcCipher(secretKey, true, iv, provider);
        try {
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new JOSEException(e.getMessage(), e);
        }
    }

    /**
     * Decryption strips the padding. A wrong key, or damaged ciphertext that breaks the padding,
     * fails inside doFinal and is rethrown as JOSEException.
     */
    public static byte[] aesDecrypt(final SecretKey secretKey,
                                    final byte[] iv,
                                    final byte[] bytes,
                                    final Provider provider)
        throws JOSEException {

        Cipher cipher = createAesCbcCipher(secretKey, false, iv, provider);
        try {
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new JOSEException(e.getMessage(), e);
        }
    }

    /**
     * Creates an array filled with new instances.
     *
     * @return The filled array.
     */
    public static Label[] createNodeArray(int size) {
        // Fills every slot with a new ASM Label. Size 0 gives an empty array, and a negative size
        // throws NegativeArraySizeException.
        Label[] tarray = new Label[size];
        for (int i=0; i<size; i++) {
            tarray[i] = new Label();
        }
        return tarray;
    }

    /**
     * Creates a cipher for the AES GCM encryption/decryption operation.
     *
     * @param secretKey The AES key. Must not be {@code null}.
     * @param isEncryption {@code true} for an encryption operation,
     *                     {@code false} for a decryption operation,
     *
     * @param iv The Init Vector (IV). Must not be {@code null}.
     * @param aad The Additional Authenticated Data (AAD). May be
     *            {@code null} if none is specified.
     *
     * @return The AES GCM block cipher initialised for the operation.
     */
    public static GCMBlockCipher createGcmCipher(final SecretKey secretKey,
                                                 final boolean isEncryption,
                                                 final byte[] iv,
                                                 final byte[] aad) {
        // The engine is initialised here, and again through the GCM init, which passes the same
        // key; the tag length is fixed at 128 bits. The returned cipher already holds the IV and
        // AAD. The caller feeds data with processBytes and finishes with doFinal, which appends
        // the 16-byte tag on encryption and checks it on decryption.
        AESEngine aesEngine = new AESEngine();
        aesEngine.init(isEncryption, new KeyParameter(secretKey.getEncoded()));
        GCMBlockCipher gcmBlockCipher = new GCMBlockCipher(aesEngine);
        gcmBlockCipher.init(isEncryption, new AEADParameters(
            new KeyParameter(secretKey.getEncoded()), 128, iv, aad));

        return gcmBlockCipher;
    }

    /**
     * Emits a static call that boxes the primitive value on top of the
     * stack, chosen by the sort of the given type (1 boolean, 2 char,
     * 3 byte, 4 short, 5 int, 6 float, 7 long, 8 double).
     */
    public static void emitBoxing(MethodVisitor mv, Type type) {
        // Sorts outside 1 to 8, such as void, arrays and objects, emit nothing, so a reference
        // already on the stack passes through untouched. Each case calls the wrapper's static
        // valueOf, whose descriptor must match the primitive, for example (J) for long.
        switch (type.getSort()) {
        case 2:
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;", false);
            return;
        case 1:
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false);
            return;
        case 5:
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
            return;
        case 4:
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;", false);
            return;
        case 3:
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;", false);
            return;
        case 8:
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
            return;
        case 6:
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false);
            return;
        case 7:
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
            return;
        default:
            break;
        }
    }

    /**
     * The MAC algorithm is taken from the key itself, so a key built with algorithm "HmacSHA256"
     * gives an HMAC-SHA256 of bytes. Only setup errors are wrapped, with separate messages for an
     * unknown algorithm and an unusable key. update and doFinal run after the try because, once
     * the Mac is initialised, they throw no checked exception.
     */
    public static byte[] computeHmac(final SecretKey secretKey,
                                     final byte[] bytes,
                                     final Provider provider) throws JOSEException {

        Mac mac;

        try {
            if (provider != null) {
                mac = Mac.getInstance(secretKey.getAlgorithm(), provider);
            } else {
                mac = Mac.getInstance(secretKey.getAlgorithm());
            }

            mac.init(secretKey);

        } catch (NoSuchAlgorithmException e) {

            throw new JOSEException("Unsupported HMAC algorithm: " + e.getMessage(), e);

        } catch (InvalidKeyException e) {

            throw new JOSEException("Invalid HMAC key: " + e.getMessage(), e);
        }

        mac.update(bytes);

        return mac.doFinal();
    }

    /**
     * Returns the Base64URL of the header as ASCII bytes, for use as
     * Additional Authenticated Data (AAD).
     */
    public static byte[] computeAAD(final JWEHeader header) {
        // ASCII is enough because the Base64URL alphabet uses only ASCII characters.
        return header.toBase64URL().toString().getBytes(Charset.forName("ASCII"));
    }

    /**
     * Returns the bit length of the specified bytes as a 64 bit big
     * endian value.
     */
    public static byte[] bitLengthBytes(byte[] in)
        throws IntegerOverflowException {
        // The int from bitLength is widened to long and written big-endian into 8 bytes. 16 input
        // bytes give 128 bits, which is seven zero bytes followed by 0x80. A null input gives
        // eight zero bytes.
        int bits = bitLength(in);
        return ByteBuffer.allocate(8).putLong(bits).array();
    }

    /**
     * Returns the message for an unsupported algorithm exception.
     *
     * @param alg       The requested algorithm. Must not be
     *                  {@code null}.
     * @param supported The supported algorithms. Must not be
     *                  {@code null}.
     *
     * @return The message.
     */
    public static String unsupportedAlgorithmMessage(final JWEAlgorithm alg,
                                                     final Collection<JWEAlgorithm> supported) {
        // Produces text such as "Unsupported JWE algorithm X, must be A, B or C", with the list
        // built by joinWithOr.
        return "Unsupported JWE algorithm " + alg + ", must be " + joinWithOr(supported);
    }

    /**
     * Returns the message for an unsupported encryption method exception.
     *
     * @param enc       The requested encryption method. Must not be
     *                  {@code null}.
     * @param supported The supported encryption methods. Must not be
     *                  {@code null}.
     *
     * @return The message.
     */
    public static String unsupportedEncryptionMessage(final EncryptionMethod enc,
                                                      final Collection<EncryptionMethod> supported) {

        return "Unsupported JWE encryption method " + enc + ", must be " + joinWithOr(supported);
    }

    /**
     * Joins the specified collection by separating the item toString()
     * tokens with a comma, for elements before the last, and a single " or"
     * for the last element.
     *
     * @param collection The collection. Must not be {@code null}.
     *
     * @return The resulting joined string.
     */
    public static String joinWithOr(final Collection collection) {

        StringBuilder sb = new StringBuilder();

        Object[] itemArray = collection.toArray();

        // Three items A, B and C give "A, B or C", two give "A or B", one gives "A", and an empty
        // collection gives "". Items follow the collection's own iteration order. A null item
        // throws NullPointerException at toString.
        for (int i=0; i<itemArray.length; i++) {

            if (i != 0) {
                if (i < itemArray.length - 1) {
                    sb.append(", ");
                } else if (i == itemArray.length - 1) {
                    sb.append(" or ");
                }
            }

            sb.append(itemArray[i].toString());
        }

        return sb.toString();
    }

    /**
     * Gets a cipher for the transformation from the given provider, or
     * from the installed providers if none is given.
     */
    public static Cipher getCipher(String transformation, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {

        if (provider == null) {
            return Cipher.getInstance(transformation);
        } else {
            return Cipher.getInstance(transformation, provider);
        }
    }

    /**
     * Gets an instance of {@link java.security.AlgorithmParameters} for the
     * specified algorithm from the given JCA compliant security
     * library.
     *
     * @param algorithm The name of the algorithm requested. See the Java
     *                  Cryptography Architecture Standard Algorithm Name
     *                  Documentation for information about standard
     *                  algorithm names. Must not be {@code null}.
     * @param provider  The security provider, {@code null} to use the
     *                  default installed providers.
     *
     * @return the new instance
     *
     * @throws NoSuchAlgorithmException if the specified algorithm is not
     *                                  available from the specified
     *                                  security provider.
     */
    public static AlgorithmParameters getAlgorithmParameters(final String algorithm, final Provider provider)
        throws NoSuchAlgorithmException {

        if (provider == null) {
            return AlgorithmParameters.getInstance(algorithm);
        } else {
            return AlgorithmParameters.getInstance(algorithm, provider);
        }
    }

    /**
     * Process an APDU response and returns the error message of its
     * status word, if any.
     *
     * @param currentResponse The APDU response
     * @param loggerString    The loggerString for debug purposes
     * @return The error message for the status word, {@code null} if none
     */
    public static String processApduResponse(final byte currentResponse[], final String loggerString, final String divider) {

        // The status word is the last two bytes of the response. These reads need a non-null
        // response of at least two bytes, and a shorter one throws ArrayIndexOutOfBoundsException
        // before the length-checked lookup below runs.
        if (currentResponse != null) {

            ConnectionSettings responseSettings = CieConstants.connectionSettings;
            String responseLog = "currentResponse[" + loggerString + "]: " + toHexString(currentResponse, currentResponse.length);

            byte statusWord[] = new byte[2];
            statusWord[0] = currentResponse[currentResponse.length - 2];
            statusWord[1] = currentResponse[currentResponse.length - 1];
            String statusWordString = toHexString(statusWord, 2);
            ConnectionSettings statusSettings = CieConstants.connectionSettings;
            String statusLog = "statusWordString[" + loggerString + "]: " + statusWordString;
        } else {
            ConnectionSettings responseSettings = CieConstants.connectionSettings;
        }

        // The lookup always uses the "CIE" key, whatever loggerString holds. It returns null when
        // the response is null or its first status byte has no table.
        String response = getStatusWordError("CIE", currentResponse);
        return response;
    }

    /**
     * Maps the last two response bytes, SW1 and SW2, to a message through
     * CieConstants.statusWords, a two-level map keyed by the hex text of each byte. An exact SW2
     * entry wins. Otherwise the SW1 table's placeholder entries "XX" and then "CX" are consulted,
     * with the placeholder replaced by SW2's hex. If nothing is found, "Generic Error: " plus both
     * hex bytes is returned. Returns null for a null or too short response, or when SW1 has no
     * table.
     */
    public static String getStatusWordError(final String statusWordKey, final byte[] currentResponse) {

        String errorMessage = null;

        if (currentResponse != null && currentResponse.length >= 2) {

            byte sw1[] = new byte[1];
            byte sw2[] = new byte[1];

            sw1[0] = currentResponse[currentResponse.length - 2];
            sw2[0] = currentResponse[currentResponse.length - 1];

            String firstError = toHexString(sw1, 1);
            String secondError = toHexString(sw2, 1);

            if (CieConstants.statusWords.get(firstError) != null) {

                errorMessage = CieConstants.statusWords.get(firstError).get(secondError);

                if (errorMessage == null) {
                    errorMessage = CieConstants.statusWords.get(firstError).get("XX");
                    if (errorMessage != null) {
                        errorMessage = errorMessage.replaceAll("XX", secondError);
                    }
                    errorMessage = CieConstants.statusWords.get(firstError).get("CX");
                    if (errorMessage != null) {
                        errorMessage = errorMessage.replaceAll("CX", secondError);
                    }
                }

                if (errorMessage == null) {
                    errorMessage = "Generic Error: " + firstError + secondError;
                }

            } else {
                ConnectionSettings settings = CieConstants.connectionSettings;
                String notFoundLog = "firstError: " + firstError + " not found!";
            }

        } else {
            ConnectionSettings settings = CieConstants.connectionSettings;
        }

        return errorMessage;
    }

    /**
     * Only GET and HEAD count as bodyless. The match is case-sensitive, so "get" counts as needing
     * a body, and null throws NullPointerException.
     */
    public static boolean requiresBody(String method) {
        return !(method.equals("GET") || method.equals("HEAD"));
    }

    /**
     * Returns how many bytes bring length up to the next multiple of blocksize: length 13 with
     * blocksize 8 gives 3. An exact multiple gives 8, so with blocksize 8 a 16-byte input gets a
     * whole extra block. blocksize 0 throws ArithmeticException.
     */
    public static int paddingLength(final int length, final int blocksize) {
        int paddingLength;
        int incompleteBlockLength = length % blocksize;
        if (incompleteBlockLength == 0) {
            paddingLength = 8;
        } else {
            paddingLength = blocksize - incompleteBlockLength;
        }
        return paddingLength;
    }

    /**
     * Always returns 16 bytes. The caller supplies the SecureRandom, so its seeding and reuse are
     * up to the caller.
     */
    public static byte[] generateRandomBytes(final SecureRandom generator)
    {
        byte[] result = new byte[16];
        generator.nextBytes(result);
        return result;
    }

    /**
     * Sends body, params and files to the command endpoint under baseUrl through HttpUploader and
     * wraps the reply. baseUrl is joined with a leading slash here, unlike the registry calls
     * below, which append a path without one. Returns null if the upload throws. Otherwise, on
     * status 200 resultCode is "0" with the body in response; on any other status it is "-1", with
     * an ApiError holding the status and body.
     */
    public static ApiResult sendCommand(String baseUrl, String body, Map<String, String> params, Map<String, File> files) {
        ApiResult result = null;
        try {
            UploadResponse response = new HttpUploader().upload(baseUrl + "/jod-electronic-id/command", body, params, files);
            String codeLog = "CODE : " + response.code;
            String jsonLog = ">>>>>>>> JSON RETURNED : " + response.body;
            result = new ApiResult();
            result.resultCode = "-1";
            if (200 == response.code) {
                new ArrayList<>(CookieStore.getInstance().getCookies(baseUrl));
                String messageLog = "MSG : " + response.body;
                result.response = response.body;
                result.resultCode = "0";
                Map<String, List<String>> headers = response.headers;
            } else {
                ApiError error = new ApiError();
                error.code = "" + response.code;
                error.message = response.body;
                result.error = error;
                String messageLog = "MSG : " + response.body;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when "x5c" is absent. When present, it must be an array of non-null strings;
     * each is wrapped as Base64 in order, or ParseException is thrown.
     */
    public static List<Base64> parseX509CertChain(final JSONObject o) throws ParseException {
        if (o.containsKey("x5c")) {
            return toBase64List(getJSONArray(o, "x5c"));
        }
        return null;
    }

    /**
     * An absent "x5t#S256" gives null, and one that is present but not a string throws
     * ParseException. The text is wrapped as Base64URL without decoding, so malformed content is
     * not caught here.
     */
    public static Base64URL parseX509CertSHA256Thumbprint(final JSONObject o) throws ParseException {
        if (o.containsKey("x5t#S256")) {
            return new Base64URL(getString(o, "x5t#S256"));
        }
        return null;
    }

    /**
     * Follows the same rules as the SHA-256 thumbprint, for the "x5t" member.
     */
    public static Base64URL parseX509CertThumbprint(final JSONObject o) throws ParseException {
        if (o.containsKey("x5t")) {
            return new Base64URL(getString(o, "x5t"));
        }
        return null;
    }

    /**
     * A present "x5u" must be a string that parses as a URI; a syntax error becomes
     * ParseException.
     */
    public static URI parseX509CertURL(final JSONObject o) throws ParseException {
        if (o.containsKey("x5u")) {
            return getURI(o, "x5u");
        }
        return null;
    }

    /**
     * Unlike the other parsers here, "kty" is required: a missing member throws ParseException
     * from getString instead of returning null.
     */
    public static KeyType parseKeyType(final JSONObject o) throws ParseException {
        return KeyType.parse(getString(o, "kty"));
    }

    /**
     * Returns null when "use" is absent; otherwise the string is handed to KeyUse.parse.
     */
    public static KeyUse parseKeyUse(final JSONObject o) throws ParseException {
        if (o.containsKey("use")) {
            return KeyUse.parse(getString(o, "use"));
        }
        return null;
    }

    /**
     * The "key_ops" member must be an array of strings, which getStringList checks, before
     * KeyOperation.parse turns it into a set.
     */
    public static Set<KeyOperation> parseKeyOperations(final JSONObject o) throws ParseException {
        if (o.containsKey("key_ops")) {
            return KeyOperation.parse(getStringList(o, "key_ops"));
        }
        return null;
    }

    /**
     * Any "alg" string is accepted and wrapped with a null requirement; it is not checked against
     * known algorithms here.
     */
    public static Algorithm parseAlgorithm(final JSONObject o) throws ParseException {
        if (o.containsKey("alg")) {
            return new Algorithm(getString(o, "alg"), null);
        }
        return null;
    }

    /**
     * Returns the key ID as the raw string, or null when "kid" is absent.
     */
    public static String parseKeyID(final JSONObject o) throws ParseException {
        if (o.containsKey("kid")) {
            return getString(o, "kid");
        }
        return null;
    }

    /**
     * Turns a hex string holding the certificate's DER bytes into an X509Certificate. The bytes
     * are Base64 encoded, wrapped between PEM BEGIN and END lines, and given to an X.509
     * CertificateFactory backed by BouncyCastle. A new provider instance is created on each call.
     * Any failure, including bad hex or a malformed certificate, is rethrown through sneakyThrow,
     * so checked exceptions such as CertificateException escape although the method declares none.
     */
    public static X509Certificate parseCertificate(String hexCertificate) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
            byte[] encoded = org.bouncycastle.util.encoders.Base64.encode(hexToBytes(hexCertificate));
            String pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n").append(new String(encoded, "UTF-8"))
                    .append("\n-----END CERTIFICATE-----").toString();
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pem.getBytes("UTF-8")));
            ConnectionSettings settings = CieConstants.connectionSettings;
            String certificateLog = "certificate: " + certificate.toString();
            return certificate;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static PlainEnvelope activate(String baseUrl, String body) {
        // This returns null if the post throws, because the exception is swallowed. On status 200
        // name is "0", and no response body is stored here. Any other status gives "-1" and
        // a Signature detail.
        PlainEnvelope result = null;
        try {
            // The registry path is appended to baseUrl directly, so baseUrl needs its trailing
            // slash.
            HttpResponse response = new HttpClient().post(baseUrl + "jod-app-registry/", "v2/activation", body);
            String codeLog = "CODE : " + response.statusCode;
            String jsonLog = ">>>>>>>> JSON RETURNED : " + response.body;
            result = new PlainEnvelope();
            result.name = "-1";
            if (200 == response.statusCode) {
                new ArrayList<>(SessionStore.getInstance().getCookies(baseUrl));
                String messageLog = "MSG : " + response.body;
                result.name = "0";
            } else {
                Signature error = new Signature();
                error.key = "HTTP ERROR : " + response.statusCode;
                error.value = response.body;
                result.detail = error;
                String messageLog = "MSG : " + response.body;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static EncryptedEnvelope registerUpdate(String baseUrl, String body) {
        // This has the same outcome rules as activate, except that a 200 body is kept in
        // result.suffix.
        EncryptedEnvelope result = null;
        try {
            HttpResponse response = new HttpClient().post(baseUrl + "jod-app-registry/", "v2/registerUpdate", body);
            String codeLog = "CODE : " + response.statusCode;
            String jsonLog = ">>>>>>>> JSON RETURNED : " + response.body;
            result = new EncryptedEnvelope();
            result.name = "-1";
            if (200 == response.statusCode) {
                new ArrayList<>(SessionStore.getInstance().getCookies(baseUrl));
                String messageLog = "MSG : " + response.body;
                result.suffix = response.body;
                result.name = "0";
            } else {
                Signature error = new Signature();
                error.key = "HTTP ERROR : " + response.statusCode;
                error.value = response.body;
                result.detail = error;
                String messageLog = "MSG : " + response.body;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirrors registerUpdate against the "v2/register" path: null if the post throws, "0" with the
     * body in suffix on status 200, and "-1" with a Signature detail holding the status and body
     * otherwise.
     */
    public static EncryptedEnvelope register(String baseUrl, String body) {
        EncryptedEnvelope result = null;
        try {
            HttpResponse response = new HttpClient().post(baseUrl + "jod-app-registry/", "v2/register", body);
            String codeLog = "CODE : " + response.statusCode;
            String jsonLog = ">>>>>>>> JSON RETURNED : " + response.body;
            result = new EncryptedEnvelope();
            result.name = "-1";
            if (200 == response.statusCode) {
                new ArrayList<>(SessionStore.getInstance().getCookies(baseUrl));
                String messageLog = "MSG : " + response.body;
                result.suffix = response.body;
                result.name = "0";
            } else {
                Signature error = new Signature();
                error.key = "HTTP ERROR : " + response.statusCode;
                error.value = response.body;
                result.detail = error;
                String messageLog = "MSG : " + response.body;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Posts a hand-built JSON body holding the app name and the init code challenge. On status 200
     * it keeps the server's pubServerKey in result.tag. JSONObject.quote escapes both values, and
     * String.valueOf turns a null appName into the text "null". The challenge bytes are decoded
     * with the platform default charset, so how any non-ASCII bytes appear depends on that
     * charset.
     */
    public static SignedEnvelope registerInit(String baseUrl, String appName, byte[] codeChallenge) {
        SignedEnvelope result = null;
        try {
            HttpClient client = new HttpClient();
            String body = "{\n  \"appName\": " + org.json.JSONObject.quote(String.valueOf(appName))
                    + ",\n  \"initCodeChallenge\": " + org.json.JSONObject.quote(new String(codeChallenge)) + "\n}";
            HttpResponse response = client.post(baseUrl + "jod-app-registry/", "v2/registerInit", body);
            String codeLog = "CODE : " + response.statusCode;
            String jsonLog = ">>>>>>>> JSON RETURNED : " + response.body;
            result = new SignedEnvelope();
            result.name = "-1";
            // If a 200 body is not JSON or lacks pubServerKey, getString throws after result was
            // created. The caller then receives name "-1" with no detail set, not null.
            if (200 == response.statusCode) {
                new ArrayList<>(SessionStore.getInstance().getCookies(baseUrl));
                result.tag = new org.json.JSONObject(response.body).getString("pubServerKey");
                result.name = "0";
            } else {
                Signature error = new Signature();
                error.key = "HTTP ERROR : " + response.statusCode;
                error.value = response.body;
                result.detail = error;
                String messageLog = "MSG : " + response.body;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Sends an empty POST to "v1/update" after storing the key and device ID as X-KEY and X-DEVICE
     * headers in the HeaderStore singleton under the registry URL. The headers are stored before
     * the post is sent. The outcome follows activate: null if anything throws, "0" on status 200,
     * otherwise "-1" with a Signature detail.
     */
    public static PlainEnvelope update(String baseUrl, String key, String deviceId) {
        PlainEnvelope result = null;
        try {
            String registryUrl = baseUrl + "jod-app-registry/";
            List<String> keyValues = new ArrayList<>();
            keyValues.add(key);
            HeaderStore.getInstance().putHeader(registryUrl, "X-KEY", keyValues);
            List<String> deviceValues = new ArrayList<>();
            deviceValues.add(deviceId);
            HeaderStore.getInstance().putHeader(registryUrl, "X-DEVICE", deviceValues);
            HttpResponse response = new HttpClient().post(registryUrl, "v1/update", "");
            String codeLog = "CODE : " + response.statusCode;
            result = new PlainEnvelope();
            result.name = "-1";
            if (200 == response.statusCode) {
                new ArrayList<>(SessionStore.getInstance().getCookies(baseUrl));
                result.name = "0";
            } else {
                Signature error = new Signature();
                error.key = "HTTP ERROR : " + response.statusCode;
                error.value = response.body;
                result.detail = error;
                String messageLog = "MSG : " + response.body;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The member must be a string. URISyntaxException is mapped to ParseException with offset 0.
     * Relative references such as "a/b" are accepted, because new URI does not require an absolute
     * form.
     */
    public static URI getURI(final JSONObject o, final String key) throws ParseException {
        try {
            return new URI(getGeneric(o, key, String.class));
        } catch (URISyntaxException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /**
     * Opens the privacy notice document in whichever app handles a VIEW intent for its URI, after
     * NavigationHelper.beforeExternalLink has run. A null activity does nothing. A failure, such
     * as no app to handle the intent, is printed rather than thrown.
     */
    public static void openPrivacyNotice(Activity activity) {
        if (activity != null) {
            try {
                NavigationHelper.beforeExternalLink();
                Uri uri = Uri.parse("https://www.provider.example/files/1476587704367/personal-data-notice.pdf");
                activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same flow as openPrivacyNotice, for the privacy policy document.
     */
    public static void openPrivacyPolicy(Activity activity) {
        if (activity != null) {
            try {
                NavigationHelper.beforeExternalLink();
                Uri uri = Uri.parse("https://id.provider.example/resources/shared/doc/privacy-policy.pdf");
                activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies length bytes starting at offset: copyRange({1,2,3,4}, 1, 2) gives {2,3}. A range past
     * either end throws IndexOutOfBoundsException from System.arraycopy, and a negative length
     * throws at the array allocation.
     */
    public static byte[] copyRange(byte[] bytes, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(bytes, offset, out, 0, length);
        return out;
    }

    /**
     * Behaves exactly like copyRange, with the same bounds rules.
     */
    public static byte[] subArray(byte[] bytes, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(bytes, offset, out, 0, length);
        return out;
    }

    public static List<String> getStringList(final JSONObject o, final String key) throws ParseException {
        JSONArray jsonArray = getJSONArray(o, key);
        String[] items;
        try {
            // Copying into a String[] throws ArrayStoreException for any element that is not a
            // String, as in ["a", 1], and that is reported as ParseException. A null element
            // passes, because null fits any reference array. Arrays.asList returns a fixed-size
            // list, so callers cannot add or remove items.
            items = jsonArray.toArray(new String[0]);
        } catch (ArrayStoreException e) {
            throw new ParseException("JSON object member with key \"" + key + "\" is not an array of strings", 0);
        }
        return Arrays.asList(items);
    }

    public static String getString(final JSONObject o, final String key) throws ParseException {
        return getGeneric(o, key, String.class);
    }

    public static JSONArray getJSONArray(final JSONObject o, final String key) throws ParseException {
        return getGeneric(o, key, JSONArray.class);
    }

    /**
     * Checks a member in three steps, each with its own ParseException message: missing key,
     * explicit JSON null, and a value whose class cannot be assigned to clazz. isAssignableFrom
     * accepts subclasses, so a JSONArray member satisfies List.class, while a number such as 5
     * requested as String fails.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getGeneric(final JSONObject o, final String key, final Class<T> clazz) throws ParseException {
        if (!o.containsKey(key)) {
            throw new ParseException("Missing JSON object member with key \"" + key + "\"", 0);
        }
        // containsKey alone cannot tell a missing member from one set to null, so get is checked
        // separately.
        if (o.get(key) == null) {
            throw new ParseException("JSON object member with key \"" + key + "\" has null value", 0);
        }
        Object value = o.get(key);
        if (!clazz.isAssignableFrom(value.getClass())) {
            throw new ParseException("Unexpected type of JSON object member with key \"" + key + "\"", 0);
        }
        return (T) value;
    }

    /**
     * Each element must be a non-null string, and the error names its index, for example position
     * 2 for the third certificate. Strings are wrapped as Base64 without decoding, so their
     * content is not validated here. The original order is kept.
     */
    public static List<Base64> toBase64List(final JSONArray jsonArray) throws ParseException {
        List<Base64> chain = new LinkedList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            Object item = jsonArray.get(i);
            if (item == null) {
                throw new ParseException("The X.509 certificate at position " + i + " must not be null", 0);
            }
            if (!(item instanceof String)) {
                throw new ParseException("The X.509 certificate at position " + i
                        + " must be encoded as a Base64 string", 0);
            }
            chain.add(new Base64((String) item));
        }
        return chain;
    }

    /**
     * Pads the value: when {@code width} is not zero, the padding gets the
     * fill string appended {@code width - 2} times and is then put before
     * ({@code padLeft}) or after the value.
     */
    public static String padString(String value, String fill, int width, boolean padLeft, String padding) {
        // With value "7", fill "0", width 4, padLeft true and padding "", the loop runs twice,
        // giving padding "00" and the result "007". Once width is non-zero, the starting padding
        // is always added, even when width - 2 is zero or negative and the loop adds nothing.
        // Width 0 returns value untouched.
        if (width != 0) {
            for (int count = 0; count < width - 2; count++) {
                padding = padding + fill;
            }
            value = padLeft ? padding + value : value + padding;
        }
        return value;
    }

    /**
     * Uses the encoded forms, so percent escapes survive: path "/a%20b" with query "x=1" gives
     * "/a%20b?x=1". Without a query, only the path is returned. A URL ending in a bare "?" keeps a
     * trailing "?", because encodedQuery is then "" rather than null.
     */
    public static String requestPath(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();
        return query != null ? path + "?" + query : path;
    }

    // Attribute sets of the animator XML tags (as in androidx.vectordrawable's AndroidResources).
    private static final int[] STYLEABLE_ANIMATOR = {android.R.attr.interpolator, android.R.attr.duration,
            android.R.attr.startOffset, android.R.attr.repeatCount, android.R.attr.repeatMode,
            android.R.attr.valueFrom, android.R.attr.valueTo, android.R.attr.valueType};
    /**
     * The loaders read attributes by their index in these arrays. In STYLEABLE_ANIMATOR, 1 is
     * duration, 5 valueFrom, 6 valueTo and 7 valueType. In STYLEABLE_KEYFRAME, 0 is value, 1
     * interpolator and 3 fraction. In STYLEABLE_PROPERTY_ANIMATOR, 1 is pathData. Reordering an
     * array means changing every index that points into it.
     */
    private static final int[] STYLEABLE_ANIMATOR_SET = {android.R.attr.ordering};
    private static final int[] STYLEABLE_PROPERTY_VALUES_HOLDER = {android.R.attr.valueFrom, android.R.attr.valueTo,
            android.R.attr.valueType, android.R.attr.propertyName};
    private static final int[] STYLEABLE_KEYFRAME = {android.R.attr.value, android.R.attr.interpolator,
            android.R.attr.valueType, android.R.attr.fraction};
    private static final int[] STYLEABLE_PROPERTY_ANIMATOR = {android.R.attr.propertyName, android.R.attr.pathData,
            android.R.attr.propertyXName, android.R.attr.propertyYName};

    /** Interpolates path data between two morphable node lists. */
    private static class PathDataEvaluator implements android.animation.TypeEvaluator<PathParser.PathDataNode[]> {
        /**
         * Reused output buffer: each evaluate call overwrites these nodes, so a returned array
         * stays valid only until the next call.
         */
        private PathParser.PathDataNode[] nodeArray;

        /**
         * Fraction 0 yields the start shape and 1 the end shape, with each node interpolated in
         * place. The buffer is rebuilt by deep copy only on the first call, or when the start
         * value no longer matches its layout, so steady animation allocates nothing.
         */
        @Override
        public PathParser.PathDataNode[] evaluate(float fraction, PathParser.PathDataNode[] startValue,
                PathParser.PathDataNode[] endValue) {
            // Node lists that cannot morph, such as ones with different commands, cannot be
            // blended and fail at once.
            if (!PathParser.canMorph(startValue, endValue)) {
                throw new IllegalArgumentException("Can't interpolate between two incompatible pathData");
            }
            if (nodeArray == null || !PathParser.canMorph(nodeArray, startValue)) {
                nodeArray = PathParser.deepCopyNodes(startValue);
            }
            for (int i = 0; i < startValue.length; i++) {
                nodeArray[i].interpolatePathDataNode(startValue[i], endValue[i], fraction);
            }
            return nodeArray;
        }
    }

    /**
     * From API 21 the platform loader handles every id. Below that, the three material curve ids
     * are mapped to their androidx equivalents, and any other id is parsed from its XML with
     * createInterpolatorFromXml. Parse and I/O errors become Resources.NotFoundException carrying
     * the id in hex, with the original exception as cause.
     */
    public static Interpolator loadInterpolator(Context context, int id) throws Resources.NotFoundException {
        if (Build.VERSION.SDK_INT >= 21) {
            return AnimationUtils.loadInterpolator(context, id);
        }
        XmlResourceParser parser = null;
        try {
            if (id == android.R.interpolator.fast_out_linear_in) {
                return new FastOutLinearInInterpolator();
            }
            if (id == android.R.interpolator.fast_out_slow_in) {
                return new FastOutSlowInInterpolator();
            }
            if (id == android.R.interpolator.linear_out_slow_in) {
                return new LinearOutSlowInInterpolator();
            }
            parser = context.getResources().getAnimation(id);
            context.getResources();
            context.getTheme();
            return createInterpolatorFromXml(context, parser);
        } catch (XmlPullParserException e) {
            Resources.NotFoundException notFound = new Resources.NotFoundException("Can't load animation resource ID #0x"
                    + Integer.toHexString(id));
            notFound.initCause(e);
            throw notFound;
        } catch (IOException e) {
            Resources.NotFoundException notFound = new Resources.NotFoundException("Can't load animation resource ID #0x"
                    + Integer.toHexString(id));
            notFound.initCause(e);
            throw notFound;
        } finally {
            // The parser is closed on every path; for the early returns of the three built-in
            // curves it is still null and is skipped.
            if (parser != null) {
                parser.close();
            }
        }
    }

    /**
     * Reads tags until an end tag at or above the starting depth, or the end of the document.
     * Returns the interpolator from the last recognised tag, or null if there is none. Most
     * interpolators read their settings from the AttributeSet view of the current tag, and
     * pathInterpolator also receives the parser. An unrecognised tag name throws RuntimeException,
     * which loadInterpolator does not convert.
     */
    public static Interpolator createInterpolatorFromXml(Context context, XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        Interpolator interpolator = null;
        while (true) {
            int type = parser.next();
            // Comparing depth means a nested end tag deeper than the start does not end the loop;
            // only leaving the starting element does.
            if (type == XmlPullParser.END_TAG && parser.getDepth() <= depth || type == XmlPullParser.END_DOCUMENT) {
                return interpolator;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            AttributeSet attrs = Xml.asAttributeSet(parser);
            String name = parser.getName();
            if (name.equals("linearInterpolator")) {
                interpolator = new LinearInterpolator();
            } else if (name.equals("accelerateInterpolator")) {
                interpolator = new AccelerateInterpolator(context, attrs);
            } else if (name.equals("decelerateInterpolator")) {
                interpolator = new DecelerateInterpolator(context, attrs);
            } else if (name.equals("accelerateDecelerateInterpolator")) {
                interpolator = new AccelerateDecelerateInterpolator();
            } else if (name.equals("cycleInterpolator")) {
                interpolator = new CycleInterpolator(context, attrs);
            } else if (name.equals("anticipateInterpolator")) {
                interpolator = new AnticipateInterpolator(context, attrs);
            } else if (name.equals("overshootInterpolator")) {
                interpolator = new OvershootInterpolator(context, attrs);
            } else if (name.equals("anticipateOvershootInterpolator")) {
                interpolator = new AnticipateOvershootInterpolator(context, attrs);
            } else if (name.equals("bounceInterpolator")) {
                interpolator = new BounceInterpolator();
            } else if (name.equals("pathInterpolator")) {
                interpolator = new PathInterpolatorCompat(context, attrs, parser);
            } else {
                throw new RuntimeException("Unknown interpolator name: " + parser.getName());
            }
        }
    }

    /**
     * Builds a property values holder from the "from" and "to" attributes.
     * Value types: 0 float, 1 int, 2 path, 3 color, 4 undefined (inferred).
     */
    public static PropertyValuesHolder getPVH(TypedArray styledAttributes, int valueType, int valueFromId, int valueToId,
            String propertyName) {
        // peekValue returns null for an absent attribute, which decides hasFrom and hasTo. The
        // resource types of the two values then steer how each one is read.
        TypedValue fromValue = styledAttributes.peekValue(valueFromId);
        boolean hasFrom = fromValue != null;
        int fromType = hasFrom ? fromValue.type : 0;
        TypedValue toValue = styledAttributes.peekValue(valueToId);
        boolean hasTo = toValue != null;
        int toType = hasTo ? toValue.type : 0;
        // An undefined type is inferred: colour if either end is a colour resource such as
        // "#FF0000", otherwise float. An explicit path or int type is not changed here.
        if (valueType == 4) {
            if (hasFrom && isColorType(fromType) || hasTo && isColorType(toType)) {
                valueType = 3;
            } else {
                valueType = 0;
            }
        }
        boolean getFloats = valueType == 0;
        PropertyValuesHolder returnValue = null;
        // Path values become node arrays animated by PathDataEvaluator. If both ends are present
        // they must be able to morph, or InflateException is thrown. One end alone gives a
        // single-value holder, and when neither end yields nodes returnValue stays null.
        if (valueType == 2) {
            String fromString = styledAttributes.getString(valueFromId);
            String toString = styledAttributes.getString(valueToId);
            PathParser.PathDataNode[] nodesFrom = PathParser.createNodesFromPathData(fromString);
            PathParser.PathDataNode[] nodesTo = PathParser.createNodesFromPathData(toString);
            if (nodesFrom != null || nodesTo != null) {
                if (nodesFrom != null) {
                    PathDataEvaluator evaluator = new PathDataEvaluator();
                    if (nodesTo != null) {
                        if (!PathParser.canMorph(nodesFrom, nodesTo)) {
                            throw new InflateException(" Can't morph from " + fromString + " to " + toString);
                        }
                        returnValue = PropertyValuesHolder.ofObject(propertyName, evaluator, nodesFrom, nodesTo);
                    } else {
                        returnValue = PropertyValuesHolder.ofObject(propertyName, evaluator, new Object[]{nodesFrom});
                    }
                } else if (nodesTo != null) {
                    returnValue = PropertyValuesHolder.ofObject(propertyName, new PathDataEvaluator(), new Object[]{nodesTo});
                }
            }
        } else {
            // Colours are animated as ints through ArgbEvaluator so each channel blends
            // separately; plain ints and floats keep the default evaluator.
            ArgbEvaluator evaluator;
            if (valueType == 3) {
                evaluator = ArgbEvaluator.getInstance();
            } else {
                evaluator = null;
            }
            // A dimension (type 5) is read with getDimension, which converts it to pixels, and
            // anything else with getFloat. Without a from value, a single-value holder is built
            // from the to value.
            if (getFloats) {
                if (hasFrom) {
                    float valueFrom;
                    if (fromType == 5) {
                        valueFrom = styledAttributes.getDimension(valueFromId, 0.0F);
                    } else {
                        valueFrom = styledAttributes.getFloat(valueFromId, 0.0F);
                    }
                    returnValue = hasTo
                            ? PropertyValuesHolder.ofFloat(propertyName, valueFrom,
                            toType == 5 ? styledAttributes.getDimension(valueToId, 0.0F)
                            : styledAttributes.getFloat(valueToId, 0.0F))
                            : PropertyValuesHolder.ofFloat(propertyName, valueFrom);
                } else {
                    returnValue = PropertyValuesHolder.ofFloat(propertyName,
                            toType == 5 ? styledAttributes.getDimension(valueToId, 0.0F)
                            : styledAttributes.getFloat(valueToId, 0.0F));
                }
            } else if (hasFrom) {
                // In int mode, a dimension is truncated to whole pixels, a colour is read with
                // getColor, and other values with getInt. A colour pair "#FF0000" to "#0000FF"
                // therefore gives ofInt(0xFFFF0000, 0xFF0000FF), with the ARGB evaluator set
                // below.
                int valueFrom;
                if (fromType == 5) {
                    valueFrom = (int) styledAttributes.getDimension(valueFromId, 0.0F);
                } else if (isColorType(fromType)) {
                    valueFrom = styledAttributes.getColor(valueFromId, 0);
                } else {
                    valueFrom = styledAttributes.getInt(valueFromId, 0);
                }
                returnValue = hasTo
                        ? PropertyValuesHolder.ofInt(propertyName, valueFrom,
                        toType == 5 ? (int) styledAttributes.getDimension(valueToId, 0.0F)
                        : isColorType(toType) ? styledAttributes.getColor(valueToId, 0)
                        : styledAttributes.getInt(valueToId, 0))
                        : PropertyValuesHolder.ofInt(propertyName, valueFrom);
            } else if (hasTo) {
                returnValue = PropertyValuesHolder.ofInt(propertyName,
                        toType == 5 ? (int) styledAttributes.getDimension(valueToId, 0.0F)
                        : isColorType(toType) ? styledAttributes.getColor(valueToId, 0)
                        : styledAttributes.getInt(valueToId, 0));
            }
            // The evaluator is attached only when a holder exists. In int mode with neither end
            // present, returnValue stays null.
            if (returnValue != null && evaluator != null) {
                returnValue.setEvaluator(evaluator);
            }
        }
        return returnValue;
    }

    /**
     * Walks the animator XML below the current depth, building an animator for each tag and
     * returning the last one built at this level. For a "set" it calls itself with the new
     * AnimatorSet as parent. That call consumes the set's children up to its end tag, then adds
     * them to the set to play together when ordering is 0, or in sequence otherwise. A
     * "propertyValuesHolder" tag creates no animator; its holders are applied to the animator held
     * in anim. Unknown tags throw RuntimeException.
     */
    public static Animator createAnimatorFromXml(Context context, Resources res, Resources.Theme theme, XmlPullParser parser,
            AttributeSet attrs, AnimatorSet parent, int sequenceOrdering, float pixelSize)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        Animator anim = null;
        ArrayList<Animator> childAnims = null;
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.END_TAG && parser.getDepth() <= depth || type == XmlPullParser.END_DOCUMENT) {
                // Children are handed to the parent only when this level ends, so the set's
                // ordering applies to all of them together.
                if (parent != null && childAnims != null) {
                    Animator[] animsArray = new Animator[childAnims.size()];
                    int index = 0;
                    Iterator<Animator> iterator = childAnims.iterator();
                    while (iterator.hasNext()) {
                        animsArray[index] = iterator.next();
                        index++;
                    }
                    if (sequenceOrdering == 0) {
                        parent.playTogether(animsArray);
                    } else {
                        parent.playSequentially(animsArray);
                    }
                }
                return anim;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            boolean gotValues = false;
            if (name.equals("objectAnimator")) {
                // The ObjectAnimator is passed in so loadAnimator fills it instead of creating a
                // plain ValueAnimator.
                ValueAnimator objectAnimator = new ObjectAnimator();
                loadAnimator(context, res, theme, attrs, objectAnimator, pixelSize, parser);
                anim = objectAnimator;
            } else if (name.equals("animator")) {
                anim = loadAnimator(context, res, theme, attrs, null, pixelSize, parser);
            } else if (name.equals("set")) {
                AnimatorSet set = new AnimatorSet();
                // The set's ordering attribute (default 0, play together) is read before
                // recursing, and its TypedArray is recycled only after the nested call returns.
                TypedArray styled = TypedArrayUtils.obtainAttributes(res, theme, attrs, STYLEABLE_ANIMATOR_SET);
                createAnimatorFromXml(context, res, theme, parser, attrs, set,
                        TypedArrayUtils.getNamedInt(styled, parser, "ordering", 0, 0), pixelSize);
                styled.recycle();
                anim = set;
            } else if (name.equals("propertyValuesHolder")) {
                // Holder attributes come from this tag's AttributeSet. The loop below walks
                // consecutive holder tags until it meets an end tag.
                AttributeSet holderAttrs = Xml.asAttributeSet(parser);
                ArrayList<PropertyValuesHolder> holders = null;
                while (true) {
                    int eventType = parser.getEventType();
                    if (eventType == XmlPullParser.END_TAG || eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    if (eventType != XmlPullParser.START_TAG) {
                        parser.next();
                        continue;
                    }
                    if (parser.getName().equals("propertyValuesHolder")) {
                        TypedArray styled = TypedArrayUtils.obtainAttributes(res, theme, holderAttrs, STYLEABLE_PROPERTY_VALUES_HOLDER);
                        String propertyName = TypedArrayUtils.getNamedString(styled, parser, "propertyName", 3);
                        // An absent valueType defaults to 4, undefined, which the keyframes or
                        // getPVH resolve later.
                        int valueType = TypedArrayUtils.getNamedInt(styled, parser, "valueType", 2, 4);
                        ArrayList<Keyframe> keyframes = null;
                        int keyframeType = valueType;
                        while (true) {
                            int next = parser.next();
                            if (next == XmlPullParser.END_TAG || next == XmlPullParser.END_DOCUMENT) {
                                break;
                            }
                            // The first keyframe resolves an undefined type, and that choice fixes
                            // keyframeType for every later keyframe of this holder. A colour first
                            // value therefore makes the whole holder int-valued with ARGB
                            // blending.
                            if (parser.getName().equals("keyframe")) {
                                if (keyframeType == 4) {
                                    TypedArray keyframeStyled = TypedArrayUtils.obtainAttributes(res, theme,
                                            Xml.asAttributeSet(parser), STYLEABLE_KEYFRAME);
                                    TypedValue keyframeValue = TypedArrayUtils.peekNamedValue(keyframeStyled, parser, "value", 0);
                                    if (keyframeValue != null && isColorType(keyframeValue.type)) {
                                        keyframeType = 3;
                                    } else {
                                        keyframeType = 0;
                                    }
                                    keyframeStyled.recycle();
                                }
                                TypedArray keyframeStyled = TypedArrayUtils.obtainAttributes(res, theme, Xml.asAttributeSet(parser),
                                        STYLEABLE_KEYFRAME);
                                // A missing fraction reads as -1, a marker that the normalising
                                // loop below replaces.
                                float fraction = TypedArrayUtils.getNamedFloat(keyframeStyled, parser, "fraction", 3, -1.0F);
                                TypedValue keyframeValue = TypedArrayUtils.peekNamedValue(keyframeStyled, parser, "value", 0);
                                boolean hasValue = keyframeValue != null;
                                int resolvedType;
                                if (keyframeType == 4) {
                                    if (hasValue && isColorType(keyframeValue.type)) {
                                        resolvedType = 3;
                                    } else {
                                        resolvedType = 0;
                                    }
                                } else {
                                    resolvedType = keyframeType;
                                }
                                Keyframe keyframe;
                                // A keyframe with a value is float for type 0, int for types 1 and
                                // 3, and null for type 2. A keyframe without a value is an empty
                                // float or int keyframe, whose value is taken from the target when
                                // the animation starts.
                                if (hasValue) {
                                    if (resolvedType != 0) {
                                        if (resolvedType != 1 && resolvedType != 3) {
                                            keyframe = null;
                                        } else {
                                            keyframe = Keyframe.ofInt(fraction,
                                                    TypedArrayUtils.getNamedInt(keyframeStyled, parser, "value", 0, 0));
                                        }
                                    } else {
                                        keyframe = Keyframe.ofFloat(fraction,
                                                TypedArrayUtils.getNamedFloat(keyframeStyled, parser, "value", 0, 0.0F));
                                    }
                                } else {
                                    keyframe = resolvedType == 0 ? Keyframe.ofFloat(fraction) : Keyframe.ofInt(fraction);
                                }
                                int interpolatorId = TypedArrayUtils.getNamedResourceId(keyframeStyled, parser, "interpolator", 1, 0);
                                if (interpolatorId > 0) {
                                    keyframe.setInterpolator(loadInterpolator(context, interpolatorId));
                                }
                                keyframeStyled.recycle();
                                if (keyframe != null) {
                                    if (keyframes == null) {
                                        keyframes = new ArrayList<>();
                                    }
                                    keyframes.add(keyframe);
                                }
                                // Moves past the keyframe's own end tag, so the next iteration
                                // sees the following keyframe or the holder's end.
                                parser.next();
                            }
                        }
                        int size;
                        PropertyValuesHolder holder;
                        // Keyframes are pinned to span 0 to 1. A last fraction below 1 is set to 1
                        // if it was unset (negative); otherwise a value-less keyframe of the same
                        // type is appended at 1. The first fraction is handled the same way at 0.
                        // Fractions [0.2, 0.5] become [0, 0.2, 0.5, 1].
                        if (keyframes != null && (size = keyframes.size()) > 0) {
                            Keyframe firstKeyframe = keyframes.get(0);
                            Keyframe lastKeyframe = keyframes.get(size - 1);
                            float endFraction = lastKeyframe.getFraction();
                            if (endFraction < 1.0F) {
                                if (endFraction < 0.0F) {
                                    lastKeyframe.setFraction(1.0F);
                                } else {
                                    keyframes.add(keyframes.size(), createNewKeyframe(lastKeyframe, 1.0F));
                                    size++;
                                }
                            }
                            float startFraction = firstKeyframe.getFraction();
                            if (startFraction != 0.0F) {
                                if (startFraction < 0.0F) {
                                    firstKeyframe.setFraction(0.0F);
                                } else {
                                    keyframes.add(0, createNewKeyframe(firstKeyframe, 0.0F));
                                    size++;
                                }
                            }
                            Keyframe[] keyframeArray = new Keyframe[size];
                            keyframes.toArray(keyframeArray);
                            // Spread keyframes without a fraction evenly between their neighbours
                            for (int index = 0; index < size; index++) {
                                Keyframe current = keyframeArray[index];
                                if (current.getFraction() < 0.0F) {
                                    if (index == 0) {
                                        current.setFraction(0.0F);
                                    } else {
                                        int last = size - 1;
                                        if (index == last) {
                                            current.setFraction(1.0F);
                                        } else {
                                            // Finds the run of unset fractions that starts here
                                            // and spaces them evenly between the set neighbours.
                                            // For [0, -1, -1, 0.9, 1] the run covers indexes 1 to
                                            // 2, and gap = (0.9 - 0) / 3 = 0.3, giving 0.3 and
                                            // 0.6.
                                            int end = index;
                                            // The scan stops before the last index, so end + 1
                                            // never runs past the array.
                                            for (int scan = index + 1; scan < last
                                                    && !(keyframeArray[scan].getFraction() >= 0.0F); scan++) {
                                                end = scan;
                                            }
                                            float gap = (keyframeArray[end + 1].getFraction()
                                                    - keyframeArray[index - 1].getFraction()) / (end - index + 2);
                                            for (int fill = index; fill <= end; fill++) {
                                                keyframeArray[fill].setFraction(keyframeArray[fill - 1].getFraction() + gap);
                                            }
                                        }
                                    }
                                }
                            }
                            holder = PropertyValuesHolder.ofKeyframe(propertyName, keyframeArray);
                            // Colour keyframes are stored as ints, so the ARGB evaluator must be
                            // set for them to blend channel by channel.
                            if (keyframeType == 3) {
                                holder.setEvaluator(ArgbEvaluator.getInstance());
                            }
                        } else {
                            holder = null;
                        }
                        // With no usable keyframes, the holder falls back to the tag's own
                        // valueFrom and valueTo, which getPVH reads at indexes 0 and 1 of
                        // STYLEABLE_PROPERTY_VALUES_HOLDER.
                        if (holder == null) {
                            holder = getPVH(styled, valueType, 0, 1, propertyName);
                        }
                        if (holder != null) {
                            if (holders == null) {
                                holders = new ArrayList<>();
                            }
                            holders.add(holder);
                        }
                        styled.recycle();
                    }
                    parser.next();
                }
                PropertyValuesHolder[] values;
                if (holders != null) {
                    int count = holders.size();
                    values = new PropertyValuesHolder[count];
                    for (int index = 0; index < count; index++) {
                        values[index] = holders.get(index);
                    }
                } else {
                    values = null;
                }
                // Holders apply only when anim is a ValueAnimator, and they replace any values
                // that loadAnimator set from valueFrom and valueTo.
                if (values != null && anim != null && anim instanceof ValueAnimator) {
                    ((ValueAnimator) anim).setValues(values);
                }
                // Marking the tag as handled keeps anim from being added to the parent a second
                // time.
                gotValues = true;
            } else {
                throw new RuntimeException("Unknown animator name: " + parser.getName());
            }
            if (parent != null && !gotValues) {
                if (childAnims == null) {
                    childAnims = new ArrayList<>();
                }
                childAnims.add(anim);
            }
        }
    }

    /**
     * Creates a value-less keyframe of the same kind as the sample at the given fraction; it is
     * used to pad the ends of a keyframe list. A type other than float or int gives an object
     * keyframe.
     */
    public static Keyframe createNewKeyframe(Keyframe sampleKeyframe, float fraction) {
        return sampleKeyframe.getType() == float.class ? Keyframe.ofFloat(fraction)
                : sampleKeyframe.getType() == int.class ? Keyframe.ofInt(fraction) : Keyframe.ofObject(fraction);
    }

    /**
     * Reads timing, values and interpolator from an animator tag into anim, or into a new
     * ValueAnimator when anim is null. Defaults are duration 300 ms, startOffset 0, repeatCount 0,
     * repeatMode 1 and valueType 4. Values are set only when both valueFrom and valueTo are
     * present. When the property attribute array is obtained, the animator is cast to
     * ObjectAnimator, and either pathData or propertyName sets its target. Both TypedArrays are
     * recycled before returning.
     */
    public static ValueAnimator loadAnimator(Context context, Resources res, Resources.Theme theme, AttributeSet attrs,
            ValueAnimator anim, float pathErrorScale, XmlPullParser parser) throws Resources.NotFoundException {
        TypedArray arrayAnimator = TypedArrayUtils.obtainAttributes(res, theme, attrs, STYLEABLE_ANIMATOR);
        TypedArray arrayObjectAnimator = TypedArrayUtils.obtainAttributes(res, theme, attrs, STYLEABLE_PROPERTY_ANIMATOR);
        ValueAnimator animator;
        if (anim == null) {
            animator = new ValueAnimator();
        } else {
            animator = anim;
        }
        long duration = TypedArrayUtils.getNamedInt(arrayAnimator, parser, "duration", 1, 300);
        int contourIndex = 0;
        long startDelay = TypedArrayUtils.getNamedInt(arrayAnimator, parser, "startOffset", 2, 0);
        int valueType = TypedArrayUtils.getNamedInt(arrayAnimator, parser, "valueType", 7, 4);
        if (TypedArrayUtils.hasAttribute(parser, "valueFrom") && TypedArrayUtils.hasAttribute(parser, "valueTo")) {
            // This repeats getPVH's own inference for type 4, so getPVH receives a type that is
            // already resolved.
            if (valueType == 4) {
                TypedValue fromValue = arrayAnimator.peekValue(5);
                boolean hasFrom = fromValue != null;
                int fromType = hasFrom ? fromValue.type : 0;
                TypedValue toValue = arrayAnimator.peekValue(6);
                boolean hasTo = toValue != null;
                int toType = hasTo ? toValue.type : 0;
                if (hasFrom && isColorType(fromType) || hasTo && isColorType(toType)) {
                    valueType = 3;
                } else {
                    valueType = 0;
                }
            }
            // The property name is empty here; an ObjectAnimator gets its name or path holders set
            // further down.
            PropertyValuesHolder holder = getPVH(arrayAnimator, valueType, 5, 6, "");
            if (holder != null) {
                animator.setValues(holder);
            }
        }
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setRepeatCount(TypedArrayUtils.getNamedInt(arrayAnimator, parser, "repeatCount", 3, 0));
        animator.setRepeatMode(TypedArrayUtils.getNamedInt(arrayAnimator, parser, "repeatMode", 4, 1));
        if (arrayObjectAnimator != null) {
            ObjectAnimator objectAnimator = (ObjectAnimator) animator;
            String pathData = TypedArrayUtils.getNamedString(arrayObjectAnimator, parser, "pathData", 1);
            if (pathData != null) {
                String propertyXName = TypedArrayUtils.getNamedString(arrayObjectAnimator, parser, "propertyXName", 2);
                String propertyYName = TypedArrayUtils.getNamedString(arrayObjectAnimator, parser, "propertyYName", 3);
                if (propertyXName == null && propertyYName == null) {
                    // pathData needs at least one target property name, and inflation fails when
                    // both are missing.
                    throw new InflateException(arrayObjectAnimator.getPositionDescription()
                            + " propertyXName or propertyYName is needed for PathData");
                }
                Path path = PathParser.createPathFromPathData(pathData);
                // The sampling tolerance is half a pixel scaled by pathErrorScale. A path 20 units
                // long with scale 1 gives 20 / 0.5 + 1 = 41 points, spaced 0.5 apart. A path that
                // would need more than 100 points is capped at 100.
                float error = 0.5F * pathErrorScale;
                PathMeasure measureForTotalLength = new PathMeasure(path, false);
                ArrayList<Float> contourLengths = new ArrayList<>();
                // contourLengths holds the running length at the start of each contour, beginning
                // with 0. Subtracting the current entry turns a distance along the whole path into
                // a distance along the current contour.
                contourLengths.add(Float.valueOf(0.0F));
                float totalLength = 0.0F;
                do {
                    totalLength += measureForTotalLength.getLength();
                    contourLengths.add(Float.valueOf(totalLength));
                } while (measureForTotalLength.nextContour());
                PathMeasure pathMeasure = new PathMeasure(path, false);
                int numPoints = Math.min(100, (int) (totalLength / error) + 1);
                float[] mX = new float[numPoints];
                float[] mY = new float[numPoints];
                float[] position = new float[2];
                float step = totalLength / (numPoints - 1);
                float currentDistance = 0.0F;
                for (int point = 0; point < numPoints; point++) {
                    pathMeasure.getPosTan(currentDistance - contourLengths.get(contourIndex), position, null);
                    mX[point] = position[0];
                    mY[point] = position[1];
                    currentDistance += step;
                    int nextContour = contourIndex + 1;
                    // When the next sample lies beyond the end of the current contour, the measure
                    // advances to the next contour before that sample is taken.
                    if (nextContour < contourLengths.size() && currentDistance > contourLengths.get(nextContour)) {
                        pathMeasure.nextContour();
                        contourIndex = nextContour;
                    }
                }
                PropertyValuesHolder x;
                if (propertyXName != null) {
                    x = PropertyValuesHolder.ofFloat(propertyXName, mX);
                } else {
                    x = null;
                }
                PropertyValuesHolder y = null;
                if (propertyYName != null) {
                    y = PropertyValuesHolder.ofFloat(propertyYName, mY);
                }
                // Holders exist only for the names given, so one of x and y may be absent, but not
                // both, as checked above.
                if (x == null) {
                    objectAnimator.setValues(y);
                } else if (y == null) {
                    objectAnimator.setValues(x);
                } else {
                    objectAnimator.setValues(x, y);
                }
            } else {
                objectAnimator.setPropertyName(TypedArrayUtils.getNamedString(arrayObjectAnimator, parser, "propertyName", 0));
            }
        }
        // An interpolator id of 0 means none was given, and the animator keeps its default
        // interpolator.
        int interpolatorId = TypedArrayUtils.getNamedResourceId(arrayAnimator, parser, "interpolator", 0, 0);
        if (interpolatorId > 0) {
            animator.setInterpolator(loadInterpolator(context, interpolatorId));
        }
        // Recycling returns the TypedArrays to the system for reuse, so they must not be read
        // after this point.
        arrayAnimator.recycle();
        if (arrayObjectAnimator != null) {
            arrayObjectAnimator.recycle();
        }
        return animator;
    }

    /**
     * Returns whether the resource value type is a color (ARGB8, RGB8,
     * ARGB4 or RGB4).
     */
    public static boolean isColorType(int type) {
        return type >= 28 && type <= 31;
    }

    /**
     * Throws any Throwable without declaring it. The cast to T is unchecked and erased, and T is
     * inferred as an unchecked type at the call site, so the compiler accepts a checked exception.
     * The method never returns; the RuntimeException return type only lets callers write throw
     * sneakyThrow(t) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
