/*
 * Static helpers that the app's screens share. They read the signed-in profile and session state,
 * call the SDK and a registry web service, build dialogs and navigation intents, compose
 * document-quality messages and send analytics events. The class has no fields. Persistent values
 * live in the SharedPreferences files "cert_preferences" and "last_l_prefs", and session state
 * lives in the AppState singleton and SharedCookieJar, which the session and generic-error paths
 * clear together. saveLastLoginTime writes the timestamp that getLastLoginText reads, and
 * updateCertificateState and getEncodedCertificate read the same certificate keys. Many methods
 * catch their own exceptions and log or print them, returning "", false or null where they return
 * a value.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import common.util.text.log.AppLog;
import app.menu.MenuItem2;
import app.model.StringPair;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.sdk.core.SdkFacade;
import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TypeFaceFormatter;
import app.ui.util.TypefaceCache;

import sybevel.posteapp.appposteid.R;

import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.utils.ImageQualityChecker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.models.BaseJODResponse;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.appregistry.appconfig.AppsPoste;
import sybevel.posteapp.appposteid.models.appregistry.updatenotificationtoken.UpdateNotificationTokenReq;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.restclient.IActionsAppRegistry;
import sybevel.posteapp.appposteid.webview.WebViewAct;
import sybevel.posteapp.appposteid.welcome.WelcomeAct;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppUtils {


    public static String getTag()
    {
        return "j";
    }

    /**
     * Returns the "name" claim of the stored profile, or "" when anything fails, including a
     * missing preference, a value with fewer than two dot-separated parts, bad Base64 or a missing
     * key.
     */
    public static String getProfileName(Context context)
    {
        String name = "";

        try
        {

            // The helper is called by its fully qualified name because its class is also named
            // AppUtils, so the simple name would resolve to this class. The stored value is split
            // on literal dots, since split takes a regex and an unescaped "." would match every
            // character.
            String [] data = app.util.AppUtils.getProfilePref(context, "PROFILE_DATA_KEY").split("\\.");
            // Only the second dot-separated segment is decoded. Its JSON holds a "claims" entry
            // that is itself a JSON string, so it is parsed a second time on the next lines.
            byte[] a =  Base64.decode(data[1], Base64.NO_WRAP);
            JSONObject json = new JSONObject(new String(a));

            json = new JSONObject(json.getString("claims"));
            name = json.getString("name");

        }
        catch (Exception ex)
        {
            AppLog.logException(ex, AppLog.message(""));
        }

        return name;
    }

    /**
     * Same decoding path as getProfileName, but it joins "name" and "familyName" with one space.
     * If either claim is missing, the exception skips the assignment and the result stays "".
     */
    public static String getFullName(Context context)
    {
        String name = "";

        try
        {

            String [] data = app.util.AppUtils.getProfilePref(context, "PROFILE_DATA_KEY").split("\\.");
            byte[] a =  Base64.decode(data[1], Base64.NO_WRAP);
            JSONObject json = new JSONObject(new String(a));

            json = new JSONObject(json.getString("claims"));
            name = json.getString("name") + " " + json.getString("familyName");

        }
        catch (Exception ex)
        {
            AppLog.logException(ex, AppLog.message(""));
        }

        return name;
    }

    /**
     * The SDK value doubles as the user identifier for the registry call. A null return, produced
     * by any SDK exception, is read by updateNotificationToken as "no user session".
     */
    public static String getUserIdentifier(Context context)
    {
        try
        {
            return SdkFacade.getInstance(context).generateOtp();

        }catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
            return null;
        }
    }

    /**
     * Sends the push token to the registry service asynchronously. The method returns before any
     * response arrives and reports nothing back to its caller.
     */
    public static void updateNotificationToken(Context ctx, String notificationToken) {

        //if you do not have any user session
        final String userIdentifier = AppUtils.getUserIdentifier(ctx);
        if(userIdentifier == null)
            return;

        // The token is wrapped in an UpdateNotificationTokenReq, which becomes the body of a
        // JODRequest, and the user identifier goes into the call as a separate argument.
        JODRequest jodRequest = new JODRequest();

        UpdateNotificationTokenReq req = new UpdateNotificationTokenReq();

        req.setNotificationToken(notificationToken);

        jodRequest.setBody(req);

        RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(ctx);
        ServerConfig.getServerUrls();

        // Builds a Retrofit service for the fixed base URL with a Gson converter. enqueue runs the
        // request on Retrofit's background executor, and the callback is delivered later.
        retrofitFactory.createService(
                        "https://appregistry.service.example/",
                        IActionsAppRegistry.class,
                        GsonConverterFactory.create(), true)
                .doUpdateNotificationToken(userIdentifier, jodRequest)
                .enqueue(new Callback<BaseJODResponse>() {
            @Override
            public void onResponse(Call<BaseJODResponse> call, Response<BaseJODResponse> response) {
                int codeErr = response.code();

                if (codeErr == 200) {
                    getTag();

                } else
                    getTag();
            }

            @Override
            public void onFailure(Call<BaseJODResponse> call, Throwable t) {
                getTag();

            }
        });
    }

    /**
     * Shows a titled dialog with a single neutral Cancel button. The empty listener is enough
     * because a dialog button dismisses the dialog by default. A null activity shows nothing, and
     * any failure while showing is printed, not thrown.
     */
    public static void showErrorDialogWithCancel(final Activity activity) {
        if(activity != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.appDirconAlzateLiv2);
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setTitle(R.string.verifyIdentity);
                builder.create().show();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Same shape as the dialog above, but the message is a fixed literal and the title is the app
     * name.
     */
    public static void showCommunicationErrorDialog(final Activity activity) {
        if(activity != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Errore generico di comunicazione");
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setTitle(R.string.app_name);

                builder.create().show();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * The dialog cannot be cancelled (see setCancelable below), so the only way out is the Cancel
     * button, and that button ends the session and returns to login.
     */
    public static void showGenericErrorDialog(final Activity activity) {
        if(activity != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Errore generico");
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Cookies and the AppState session fields are cleared before LoginAct
                        // starts, so login opens with no leftover session, pending action or
                        // pending URL.
                        SharedCookieJar.getInstance().clear();

                        AppState.getInstance().trackingData = null;
                        AppState appState = AppState.getInstance();
                        appState.lastMessage = "";

                        appState.pendingAction = null;
                        appState.pendingUrl = null;

                        Intent newIntent = new Intent();

                        newIntent.setClass(activity.getApplicationContext(), LoginAct.class);

                        activity.startActivity(newIntent);

                        // Finishing the current activity keeps the user from navigating back into
                        // a screen whose session has just been cleared.
                        activity.finish();
                    }
                });
                builder.setTitle(R.string.app_name);
                // With cancelling off, Back and taps outside the dialog do not dismiss it, so the
                // button handler above always runs.
                builder.setCancelable(false);

                builder.create().show();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Opens WebViewAct with the page key for the FAQ. A null activity returns at once.
     */
    public static void openFaqPage(Activity activity)
    {
        if(activity == null) return;

        Intent myIntent = new Intent(activity, WebViewAct.class);
        myIntent.putExtra("PAGE", "POSTEID_FAQ_URL_KEY");

        activity.startActivity(myIntent);

        /* Send event for tracking */
        try
        {
            // Tracking runs after startActivity and inside its own try, so an analytics failure
            // cannot stop the page from opening.
            AppUtils.sendAnalyticsEvent(activity.getString(R.string.env_media_nocookie),
                    activity.getString(R.string.page_name_)
                    , activity.getString(R.string.action_name_testo_libero));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the stored enrollment flag, which is false when it was never written. Any failure,
     * including a null context, is rethrown wrapped in a checked Exception, so callers must handle
     * it.
     */
    public static boolean isSh3EnrollmentCompleted(Context context) throws Exception{

        try
        {
            SharedPreferences prefs = context.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);

            return prefs.getBoolean("SH3_ENROLLMENT_COMPLETED", false);
        }
        catch (Exception ex)
        {
            throw new Exception(ex);
        }
    }

    /**
     * Formats the stored last-login time as day, short month and two-digit year, then the
     * localized "at" string, then hours and minutes on a 24-hour clock. It returns "" if
     * formatting or resource lookup fails.
     */
    public static String getLastLoginText(Context context) {
        String lastLoginTxt = "";
        try
        {
            SharedPreferences last_login_prefs = context.getSharedPreferences("last_l_prefs", Context.MODE_PRIVATE);

            long lastLoginTime = last_login_prefs.getLong("LAST_LOGIN_KEY", 0);
            // A stored 0 means no login was ever saved, so the current time is shown instead of
            // the epoch.
            if(lastLoginTime == 0){
                lastLoginTime = System.currentTimeMillis();
            }

            lastLoginTxt =
                    DateUtils.formatEpochMillis(lastLoginTime, "dd MMM yy")
                            + " " + context.getResources().getString(R.string.at)
                            + " " + DateUtils.formatEpochMillis(lastLoginTime, "HH:mm");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return lastLoginTxt;
    }

    /**
     * Writes the current time under the key that getLastLoginText reads.
     */
    public static void saveLastLoginTime(Context context) {

        try
        {

            SharedPreferences last_login_prefs = context.getSharedPreferences("last_l_prefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = last_login_prefs.edit();
            editor.putLong("LAST_LOGIN_KEY", System.currentTimeMillis());
            // commit writes synchronously, so a getLastLoginText call made right after this one
            // sees the new time.
            editor.commit();

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getActiveNetwork exists only from API 23, so callers must check the version before calling.
     * With no active network the capabilities are null and the result is false. The INTERNET
     * capability says the network claims internet access, not that access was validated.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasInternetCapability(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

        return nc != null ? nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) : false;
    }


    /**
     * True only when the stored document type string equals the name of CIE_CART, CI or PE_CART. A
     * null context, a null type or any exception gives false, and calling equals on the constants
     * keeps a null type from throwing.
     */
    public static boolean isDocumentTypeSupported(final Context context) {
        boolean supported = false;
        if (context != null) {
            try {
                String docType = new PosteIDDataHelper(context).getDocType();

                if (MRTDConsts.TypeOfDocs.CIE_CART.toString().equals(docType) ||
                        MRTDConsts.TypeOfDocs.CI.toString().equals(docType) ||
                        MRTDConsts.TypeOfDocs.PE_CART.toString().equals(docType)) {

                    supported = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return supported;
    }

    /**
     * Checks the code against one anchored pattern. matches() requires the whole string to fit, so
     * extra leading or trailing characters fail. The pattern is compiled again on every call, and
     * a null argument makes matcher throw NullPointerException.
     */
    public static boolean isValidFiscalCode(String fiscalCode) {

        String REGEX = "^(?:(?:[B-DF-HJ-NP-TV-Z]|[AEIOU])[AEIOU][AEIOUX]|[B-DF-HJ-NP-TV-Z]{2}[A-Z]){2}[\\dLMNP-V]{2}(?:[A-EHLMPR-T](?:[04LQ][1-9MNP-V]|[1256LMRS][\\dLMNP-V])|[DHPS][37PT][0L]|[ACELMRT][37PT][01LM])(?:[A-MZ][1-9MNP-V][\\dLMNP-V]{2}|[A-M][0L](?:[1-9MNP-V][\\dLMNP-V]|[0L][1-9MNP-V]))[A-Z]$";

        Pattern p = Pattern.compile(REGEX);

        Matcher m =  p.matcher(fiscalCode);

        if (m.matches())
            return true;
        else
            return false;

    }


    /**
     * Returns null when the context or flags are null, when no quality flag is set, or when
     * building fails. Otherwise it returns the error sentence with each reported problem in bold.
     */
    public static RichText buildDocumentErrorText(Context context, ImageQualityChecker.QualityFlags flags){
        RichText richText = null;


        if (context != null && flags != null) {
            try {

                if(flags.isBlurred || flags.hasBadBrightness || flags.hasGlare) {
                    StringBuffer stringBuffer =
                            new StringBuffer(context.getString(R.string.document_text_error_init));

                    if(flags.isBlurred || flags.hasBadBrightness || flags.hasGlare){

                        // Problems are appended in a fixed order: blurred, then glare, then
                        // brightness. A ", " is added only when a later problem follows. For
                        // example, with only isBlurred and hasBadBrightness set, the text is the
                        // init text, then the blurred text, then ", ", then the brightness text,
                        // then ". " and the closing text.
                        if(flags.isBlurred) {
                            stringBuffer.append(context.getString(R.string.document_text_error_isBlurred));

                            if(flags.hasGlare || flags.hasBadBrightness) {
                                stringBuffer.append(", ");
                            }
                        }

                        if(flags.hasGlare) {

                            stringBuffer.append(context.getString(R.string.document_text_error_hasGlare));

                            if(flags.hasBadBrightness) {
                                stringBuffer.append(", ");
                            }
                        }

                        if(flags.hasBadBrightness) {
                            stringBuffer.append(context.getString(R.string.document_text_error_badBrightness));
                        }

                        stringBuffer.append(". "+context.getString(R.string.end_document_text_error_1));
                    }

                    richText = new RichText(stringBuffer.toString());

                    // lastIndexOf finds the last place each problem phrase occurs. The bold span
                    // starts there and runs a fixed 24 characters. The glare and brightness spans
                    // below use 21 and 33.
                    int startBoldIndex = stringBuffer.lastIndexOf(context.getString(R.string.document_text_error_isBlurred));
                    if (startBoldIndex != -1) {
                        BoldFormatter boldFormatter = new BoldFormatter(startBoldIndex, startBoldIndex + 24);
                        richText.addFormatter(boldFormatter);
                    }

                    startBoldIndex = stringBuffer.lastIndexOf(context.getString(R.string.document_text_error_hasGlare));
                    if (startBoldIndex != -1) {
                        BoldFormatter boldFormatter = new BoldFormatter(startBoldIndex, startBoldIndex + 21);
                        richText.addFormatter(boldFormatter);
                    }

                    startBoldIndex = stringBuffer.lastIndexOf(context.getString(R.string.document_text_error_badBrightness));
                    if (startBoldIndex != -1) {
                        BoldFormatter boldFormatter = new BoldFormatter(startBoldIndex, startBoldIndex + 33);
                        richText.addFormatter(boldFormatter);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return richText;
    }

    /**
     * Returns the given richText unchanged when the context or flags are null, when no flag is
     * set, or when building fails. Otherwise it returns a new warning text built the same way as
     * the error text, but with no ". " before the closing string.
     */
    public static RichText buildDocumentWarningText(Context context, RichText richText, ImageQualityChecker.QualityFlags flags){

        if (context != null && flags != null) {
            try {

                StringBuffer stringBuffer =
                        new StringBuffer(context.getString(R.string.document_text_warning_init));

                if(flags.isBlurred || flags.hasBadBrightness || flags.hasGlare) {

                    if(flags.isBlurred) {
                        stringBuffer.append(context.getString(R.string.document_text_warning_isBlurred));

                        if(flags.hasGlare || flags.hasBadBrightness){
                            stringBuffer.append(", ");
                        }
                    }

                    if(flags.hasGlare)  {

                        stringBuffer.append(context.getString(R.string.document_text_warning_hasGlare));

                        if(flags.hasBadBrightness){
                            stringBuffer.append(", ");
                        }
                    }

                    if(flags.hasBadBrightness){
                        stringBuffer.append(context.getString(R.string.document_text_warning_badBrightness));
                    }
                    stringBuffer.append(context.getString(R.string.end_document_text_warning_1));

                    RichText warningText = new RichText(stringBuffer.toString());

                    // The first 11 characters of the warning are always bold, whichever flags are
                    // set.
                    BoldFormatter optionalFormatter = new BoldFormatter(0, 11);
                    warningText.addFormatter(optionalFormatter);

                    // carry over the typeface of the previous text to the whole new text
                    if (richText != null) {
                        // Only a non-null typefacePath is carried over, and it is applied from
                        // index 0 to the end of the new text.
                        String fontName = richText.typefacePath;
                        if (fontName != null) {
                            warningText.addFormatter(new TypeFaceFormatter(fontName, 0, warningText.text.length()));
                        }
                    }

                    int startBoldIndex = stringBuffer.lastIndexOf(context.getString(R.string.document_text_warning_isBlurred));
                    if (startBoldIndex != -1) {
                        BoldFormatter boldFormatter = new BoldFormatter(startBoldIndex, startBoldIndex + 24);
                        warningText.addFormatter(boldFormatter);
                    }

                    startBoldIndex = stringBuffer.lastIndexOf(context.getString(R.string.document_text_warning_hasGlare));
                    if (startBoldIndex != -1) {
                        BoldFormatter boldFormatter = new BoldFormatter(startBoldIndex, startBoldIndex + 21);
                        warningText.addFormatter(boldFormatter);
                    }

                    startBoldIndex = stringBuffer.lastIndexOf(context.getString(R.string.document_text_warning_badBrightness));
                    if (startBoldIndex != -1) {
                        BoldFormatter boldFormatter = new BoldFormatter(startBoldIndex, startBoldIndex + 33);
                        warningText.addFormatter(boldFormatter);
                    }

                    // The caller's object is not changed. The new text replaces it only in the
                    // return value.
                    richText = warningText;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return richText;
    }

    public static boolean isInvalidNumericCode(String code){
        // Returns true for null, empty, or any code that is a run of consecutive digits, that is
        // one that appears inside "0123456789" or "9876543210", such as "3456", "6543" or a
        // single digit. Returns false for any other code.
        if (code == null || "".equals(code)
                || "0123456789".contains(code)
                || "9876543210".contains(code)) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the app's dynamic shortcuts with two that open WelcomeAct. It does nothing when the
     * context is null or the API level is below 25, where ShortcutManager does not exist.
     */
    public static void createAppShortcuts(Context ctx) {
        try {

            if (ctx == null)
                return;

            if (Build.VERSION.SDK_INT < 25)
                return;

            try {

                ShortcutManager shortcutManager = ctx.getSystemService(ShortcutManager.class);

                // Removing the old dynamic shortcuts first means repeated calls always leave
                // exactly these two, rather than adding to earlier ones.
                shortcutManager.removeAllDynamicShortcuts();

                Intent scanQrIntent = new Intent(ctx, WelcomeAct.class);
                // A shortcut intent must carry an action or ShortcutInfo.Builder rejects it, so
                // ACTION_VIEW is set even though the target is an explicit class.
                scanQrIntent.setAction(Intent.ACTION_VIEW);
                // WelcomeAct reads KEY_SHORTCUT_ACTION_REQUESTED to tell which shortcut launched
                // it. The scan shortcut and the code-generation shortcut below differ only in this
                // value, their ids, labels and icons.
                scanQrIntent.putExtra("KEY_SHORTCUT_ACTION_REQUESTED", "USER_NEED_TO_SCAN_QR_CODE_FROM_SHORTCUT");

                ShortcutInfo shortcutScan =
                        new ShortcutInfo.Builder(ctx, ctx.getResources().getString(R.string.shortcut_4_id))
                                .setShortLabel(ctx.getResources().getString(R.string.posteid_scanqr_to_signin_short_label))
                                .setLongLabel(ctx.getResources().getString(R.string.posteid_scanqr_to_signin_long_label))
                                .setIcon(Icon.createWithResource(ctx, R.drawable.scan_qr))
                                .setIntent(scanQrIntent)
                                .build();

                Intent getTOTPIntent = new Intent(ctx, WelcomeAct.class);
                getTOTPIntent.setAction(Intent.ACTION_VIEW);
                getTOTPIntent.putExtra("KEY_SHORTCUT_ACTION_REQUESTED", "USER_NEED_TO_GENERATE_TOTP_FROM_SHORTCUT");

                ShortcutInfo shortcutTOTP =
                        new ShortcutInfo.Builder(ctx, ctx.getResources().getString(R.string.shortcut_5_id))
                                .setShortLabel(ctx.getResources().getString(R.string.posteid_gettotp_shortcut_short_label))
                                .setLongLabel(ctx.getResources().getString(R.string.posteid_gettotp_shortcut_long_label))
                                .setIcon(Icon.createWithResource(ctx, R.drawable.generate_totp))
                                .setIntent(getTOTPIntent)
                                .build();

                shortcutManager.addDynamicShortcuts(Arrays.asList(shortcutScan, shortcutTOTP));

            } catch (Exception e) {
                String errMessage = "" + e.getLocalizedMessage();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a status code to its display label. An unknown status gives "", and a null status
     * throws NullPointerException because switch on a String calls hashCode.
     */
    public static String getV4StatusLabel(String status) {
        String tagResId = "";
        switch (status) {
            case "v4_pending":
                tagResId = "IN ATTESA";
                break;
            case "v4_signed":
                tagResId = "AUTORIZZATA";
                break;
            case "v4_rejected":
                tagResId = "NEGATA";
                break;
            case "v4_timeout":
                tagResId = "SCADUTA";
                break;
            case "v4_error":
                tagResId = "NON AUTORIZZATA";
                break;
        }
        return tagResId;
    }

    @SuppressWarnings("unchecked")
    public static String requestWithParams(Context context, String servicename, Map<String, ?> params) {
        try {

            return SdkFacade.getInstance(context).core.generateToken(servicename, (Map<String, Object>) params);

        }catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
            return null;
        }
    }

    public static String request(Context context, String servicename) {
        try
        {

            // Same as requestWithParams with an empty, mutable parameter map.
            return SdkFacade.getInstance(context).core.generateToken(servicename, new HashMap<String, Object>());

        }catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
            return null;
        }
    }

    /**
     * Uses the older NetworkInfo API. It is true while the network is still connecting, so it can
     * report true before traffic can flow. A null context throws.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns null when the string does not parse, has no host, or its host is not in the
     * allowed-hosts list. Otherwise first is the clusterID query value, which may be null, and
     * second is the tranId query value.
     */
    public static StringPair parseQrCode(String s) {
        try {

            StringPair qrCodeInfo;
            Uri uri = Uri.parse(s);
            String server = uri.getHost();

            String hostMessage = "QRcode host: " + server;

            if (!ServerConfig.getServerUrls().allowedHosts.contains(server)) {
                return null;
            }

            String clusterId = uri.getQueryParameter("clusterID");
            String tranId = uri.getQueryParameter("tranId");

            // Without a tranId parameter, the last path segment is used. A code whose path ends in
            // segment X and whose query holds only clusterID=7 yields the pair (7, X).
            if (tranId == null)
                tranId = uri.getLastPathSegment();

            qrCodeInfo = new StringPair();

            try
            {
                qrCodeInfo.first = clusterId;
                qrCodeInfo.second = tranId;
            }
            catch (Exception ex)
            {
                return qrCodeInfo;
            }

            return qrCodeInfo;

        } catch (Exception e) {
            return null;
        }
    }


    /**
     * A session is valid while creationTime in milliseconds plus expiresIn in seconds has not
     * passed. With expiresIn 300, it stays valid up to and including creationTime + 300000 ms.
     */
    public static boolean isSessionValid(final Activity activity) {
        boolean isValid = false;
        try {
            TrackingData trackingData = AppState.getInstance().trackingData;
            if(trackingData != null) {
                long deltaSecTimestamp = trackingData.expiresIn;
                long trackingTimestamp = trackingData.creationTime;

                isValid = (trackingTimestamp + deltaSecTimestamp * 1000) >= System.currentTimeMillis();
            }

            //USER NEED TO RELOGIN
            if (!isValid) {
                AppState.getInstance().trackingData = null;
                SharedCookieJar.getInstance().clear();
            }
        } catch (Exception e) {
            // On an unexpected error the result stays false and the activity, when given, is
            // closed.
            AppLog.logException(e, AppLog.message(""));
            if(activity != null) {
                //USER NEED TO RELOGIN
                activity.finish();
            }
        }
        return isValid;
    }

    public static void sendConversionEvent(String type, String name, String label) {
        try
        {
            // TrackedEvent takes label, type and name in that order, which differs from this
            // method's parameter order. Throwable is caught so analytics can never break the
            // calling flow.
            AnalyticsTracker.getInstance().trackWithType(
                    new AnalyticsTracker.TrackedEvent(label,
                            type,
                            name),
                    "ConversionEvent");

        } catch (Throwable th) {

            th.printStackTrace();
        }
    }

    public static void sendTrackingEvent(String type, String name, String label) {
        try
        {
            // Same argument reordering as sendConversionEvent, sent through track with no
            // event-type tag.
            AnalyticsTracker.getInstance().track(
                    new AnalyticsTracker.TrackedEvent(label,
                            type,
                            name));

        } catch (Throwable th) {

            th.printStackTrace();
        }
    }

    public static void sendAnalyticsEvent(String type, String name, String label) {
        try
        {

            // Same call as sendTrackingEvent. openFaqPage reaches the tracker through this method.
            AnalyticsTracker.getInstance().track(
                    new AnalyticsTracker.TrackedEvent(label,
                            type,
                            name));
        } catch (Throwable th) {

            th.printStackTrace();
        }
    }

    public static void sendTrackingEventWithValue(String type, String name, String label, String value) {
        try
        {
            // Passes the extra value to trackWithValue, with the same label, type and name order
            // as the other senders.
            AnalyticsTracker.getInstance().trackWithValue(
                    new AnalyticsTracker.TrackedEvent(label,
                            type,
                            name),
                    value);

        } catch (Throwable th) {

            th.printStackTrace();
        }
    }

    /**
     * Unlike the error dialogs above, there is no null check and no catch, so the caller must pass
     * a live activity. The OK button only dismisses the dialog.
     */
    public static void showRetryDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.verifyIdentity).setMessage(R.string.retryDialogMsg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    /**
     * Same shape as showRetryDialog with a different message, and the same need for a live
     * activity.
     */
    public static void showConfirmDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.verifyIdentity).setMessage(R.string.appDirconPosteIdRequest).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    /**
     * Turns each app entry into a hidden menu item of type 5. A null or empty list gives an empty
     * list. If an exception occurs partway, the items already converted are returned.
     */
    public static List<MenuItem2> convertAppsToItems(Context context, List<AppsPoste> appsPosteList){
        List<MenuItem2> menuItems = new LinkedList<>();
        try {

            if(appsPosteList != null && !appsPosteList.isEmpty()) {

                for (AppsPoste appPoste : appsPosteList) {

                    MenuItem2 menuItem = new MenuItem2();

                    menuItem.imageUrl = appPoste.getUrlIcona();
                    menuItem.title = appPoste.getTitolo();
                    menuItem.type = 5;
                    // The typeface is looked up once per item through TypefaceCache.
                    menuItem.typeface = TypefaceCache.loadTypeface(context.getString(R.string.mediumFont), context);
                    menuItem.visible = false;

                    //route of the menu item here has a different meaning - it's usedas packagename of application
                    //to install
                    menuItem.route = appPoste.getPackageName();
                    // The description field carries the store URL, alongside the package name kept
                    // in route.
                    menuItem.description = appPoste.getUrlStore();

                    menuItems.add(menuItem);

                }

                return menuItems;
            }
        } catch (Exception e) {
            AppLog.logException(e, AppLog.message("ERRORE DURANTE CONVERSIONE APP LIST : "));
        }

        return menuItems;
    }

    // ---- Members written for callers that had no twin above ----

    /**
     * Decrypts a server JWE (e.g. the X-RESULT header) to the JSON text of its payload. Returns
     * null on any failure.
     */
    public static String decodeResult(Context context, String jwe) {
        try {
            return SdkFacade.getInstance(context).extractPayload(jwe);
        } catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
            return null;
        }
    }

    /**
     * Called when a screen received no or incomplete data and is about to close: the fact is
     * logged.
     */
    public static void handleInvalidData(Activity activity) {
        // The class's simple name is logged, or "" when activity is null. The activity is not
        // finished here, so closing is left to the caller.
        String screen = activity != null ? activity.getClass().getSimpleName() : "";
        AppLog.logValue("invalid data, closing ", screen);
    }

    /** A device whose smallest width is at least 600dp. */
    public static boolean isTablet(Context context) {
        // A null context counts as not a tablet.
        return context != null
                && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Opens the settings screen, as the drawer's settings row does. */
    public static void openSettings(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent();
        // The target is named by a string, so renaming or moving that activity breaks this only at
        // run time, when startActivity fails to resolve it.
        intent.setClassName(activity, "sybevel.posteapp.appposteid.settings.SettingsSH3Act");
        activity.startActivity(intent);
    }

    /** Opens the credentials recovery page in WebViewAct. */
    public static void openRecoverCredentialsPage(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(activity, WebViewAct.class);
        // Same WebViewAct launch as openFaqPage, with a different page key and no tracking event.
        intent.putExtra("PAGE", "RECUPERO_CREDENZIALI_PAGE_KEY");
        activity.startActivity(intent);
    }

    /**
     * The stored SH certificate value (cert_preferences / CERT_USER_SH_KEY) as Base64 without line
     * breaks, or null when there is none.
     */
    public static String getEncodedCertificate(Context context) {
        try {
            SharedPreferences p = context.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
            String cert = p.getString("CERT_USER_SH_KEY", null);
            // Encodes the UTF-8 bytes of the stored string. For example, "ab" becomes "YWI=". Any
            // failure is logged and gives null.
            return cert == null ? null : Base64.encodeToString(cert.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
            return null;
        }
    }

    /** AppState.certificateReady = both certificate keys are stored in cert_preferences. */
    public static void updateCertificateState(Context context) {
        try {
            SharedPreferences p = context.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
            // certificateReady becomes true only when both keys hold non-null strings. On an
            // exception the previous value is kept.
            AppState.getInstance().certificateReady = p.getString("CERT_USERNAME_KEY", null) != null
                    && p.getString("CERT_USER_SH_KEY", null) != null;
        } catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
        }
    }

    /** A scan that returned no result: a scan started from the app shortcut closes the screen. */
    public static void handleScanFailure(Activity activity) {
        // The screen closes only when its launch intent carries an extra with exactly this name.
        // Any other failed scan leaves the activity open.
        if (activity != null && activity.getIntent() != null
                && activity.getIntent().hasExtra("USER_NEED_TO_SCAN_QR_CODE_FROM_SHORTCUT")) {
            activity.finish();
        }
    }

    /** A link or page could not be opened. */
    public static void showOpenError(final Activity activity) {
        if (activity != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.open_page_error);
                // A null listener is allowed. The button then only dismisses the dialog.
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** The function needs a newer Android version. */
    public static void showUnsupportedVersion(final Activity activity) {
        if (activity != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.app_name);
                // Same dialog shape as showOpenError with a different message. A null activity
                // shows nothing, and failures are printed.
                builder.setMessage(R.string.unsupported_android_version);
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
