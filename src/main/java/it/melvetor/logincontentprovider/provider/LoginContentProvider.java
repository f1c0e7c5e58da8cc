/*
 * Keeps a JSON login-state string in a file in the app's files directory and serves it through a
 * content provider. insert replaces the file's content with the string from the single column.
 * query returns one row per file whose name ends with the state file name, optionally filtered by
 * a name prefix given as selection. The static block picks URI_LOGIN_STATE from AUTHORITY and
 * registers the one matched path. Helper writes and reads through the ContentResolver, with Gson
 * converting LoginState.
 */
package it.melvetor.logincontentprovider.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;

import it.melvetor.logincontentprovider.model.LoginState;
import it.melvetor.logincontentprovider.utils.LogHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

/**
 * Content provider da utilizzare per l'accesso al file che contiene il login state
 *
 */
public class LoginContentProvider extends ContentProvider {

    /**
     * Used both as the URI path segment and as the file-name suffix that query and insert look
     * for.
     */
    public static final String LOGIN_STATE_FILE = "login_state.json";

    /**
     * The only cursor column: insert reads its value from ContentValues, and query puts each
     * file's text in it.
     */
    public static final String[] COLUMN_NAMES = {"file_content"};

    public static final String TAG = "LoginContentProvider";

    /**
     * Holds the same string as AUTHORITY_ID, so the static switch selects URI_LOGIN_STATE_ID and
     * the matcher accepts only that authority.
     */
    public static final String AUTHORITY = "sybevel.posteapp.appposteid.login.provider";
    public static final String AUTHORITY_BP = "sybevel.posteapp.appbpol.login.provider";
    public static final String AUTHORITY_PP = "sybevel.posteapp.apppostepay.login.provider";
    public static final String AUTHORITY_UP = "com.sybevel.spim.login.provider";
    public static final String AUTHORITY_ID = "sybevel.posteapp.appposteid.login.provider";

    public static final int LOGIN_STATE_CODE = 1;

    public static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static final Uri URI_LOGIN_STATE_BP = Uri.parse("content://" + AUTHORITY_BP + "/" + LOGIN_STATE_FILE);
    public static final Uri URI_LOGIN_STATE_PP = Uri.parse("content://" + AUTHORITY_PP + "/" + LOGIN_STATE_FILE);
    public static final Uri URI_LOGIN_STATE_UP = Uri.parse("content://" + AUTHORITY_UP + "/" + LOGIN_STATE_FILE);
    public static final Uri URI_LOGIN_STATE_ID = Uri.parse("content://" + AUTHORITY_ID + "/" + LOGIN_STATE_FILE);
    
    public Gson gson;

    /**
     * Listed in the same order as URIS.
     */
    public static final String[] AUTHORITIES = {AUTHORITY_BP, AUTHORITY_PP, AUTHORITY_UP, AUTHORITY_ID};

    /**
     * isSCAUser queries each of these in turn.
     */
    public static final Uri[] URIS = {URI_LOGIN_STATE_BP, URI_LOGIN_STATE_PP, URI_LOGIN_STATE_UP, URI_LOGIN_STATE_ID};

    /**
     * Assigned by the static block; it stays null if AUTHORITY equals none of the four case
     * constants.
     */
    public static Uri URI_LOGIN_STATE = null;

    static {
        switch (AUTHORITY) {
            case AUTHORITY_BP:
                URI_LOGIN_STATE = URI_LOGIN_STATE_BP;
                break;
            case AUTHORITY_PP:
                URI_LOGIN_STATE = URI_LOGIN_STATE_PP;
                break;
            case AUTHORITY_UP:
                URI_LOGIN_STATE = URI_LOGIN_STATE_UP;
                break;
            case AUTHORITY_ID:
                URI_LOGIN_STATE = URI_LOGIN_STATE_ID;
                break;
            default:
                break;
        }
        // Any URI other than AUTHORITY plus LOGIN_STATE_FILE yields NO_MATCH, which makes insert
        // throw IllegalArgumentException.
        MATCHER.addURI(AUTHORITY, LOGIN_STATE_FILE, LOGIN_STATE_CODE);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = MATCHER.match(uri);
        switch (uriType) {
            case LOGIN_STATE_CODE:
                // Without the column there is nothing to store, so null is returned and no file is
                // touched.
                if (!values.containsKey(COLUMN_NAMES[0])) {
                    return null;
                }
                try {
                    String content = values.getAsString(COLUMN_NAMES[0]);
                    // The old file is deleted and recreated before writing, so the new string
                    // fully replaces the previous state.
                    File loginFile = new File(getContext().getFilesDir(), LOGIN_STATE_FILE);
                    if (loginFile.exists()) {
                        loginFile.delete();
                    }
                    loginFile.createNewFile();
                    Writer writer = new BufferedWriter(new FileWriter(loginFile));
                    writer.write(content);
                    writer.flush();
                    writer.close();
                    // Tells observers registered on this URI that the content changed.
                    getContext().getContentResolver().notifyChange(uri, null);
                    // Counts every file whose name ends with LOGIN_STATE_FILE, including the one
                    // just written, so the count is at least 1. For example, login_state.json plus
                    // BPlogin_state.json gives an appended id of 2.
                    int count = 0;
                    for (File file : getContext().getFilesDir().listFiles()) {
                        if (file.isFile() && file.getName().endsWith(LOGIN_STATE_FILE)) {
                            count++;
                        }
                    }
                    return ContentUris.withAppendedId(uri, count);
                } catch (Exception ex) {
                    ex.getMessage();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        gson = new Gson();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The URI, projection, selection arguments and sort order are not consulted; only
        // selection filters.
        MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES);
        for (File file : getContext().getFilesDir().listFiles()) {
            if (file.isFile() && file.getName().endsWith(LOGIN_STATE_FILE)) {
                LogHelper.d(TAG, file.getPath());
                // A null or empty selection accepts every state file. Otherwise the name must
                // equal selection plus the suffix, ignoring case; for example, selection bp
                // matches BPlogin_state.json.
                if (selection == null || TextUtils.isEmpty(selection) || file.getName().equalsIgnoreCase(selection + LOGIN_STATE_FILE)) {
                    // Lines are joined without separators, and a row is added only after the whole
                    // file is read. A read error logs and skips that file.
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        String line;
                        StringBuilder result = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        MatrixCursor.RowBuilder builder = cursor.newRow();
                        builder.add(result.toString());
                        String logMessage = file.getName() + " letto correttamente con contenuto: " + result.toString();
                    } catch (Exception ex) {
                        LogHelper.e(TAG, "Impossibile leggere " + file.getName(), ex);
                    }
                } else {
                    LogHelper.d(TAG, "No match con: " + selection + LOGIN_STATE_FILE);
                }
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Changes nothing and reports zero affected rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] strings) {
        // Removes nothing and reports zero deleted rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Helper class per effettuare l'accesso al content provider.
     * Le chiamate accederanno in modo sincrono al content provider, per cui va chiamato da un background thread
     */
    public static class Helper {

        /**
         * Recupera lo stato di login dal content provider.
         * @param context Il context
         * @param uri L'uri del content provider da interrogare
         * @return Collection A collection che può essere vuota
         */
        public static List<LoginState> getLoginState(Context context, Uri uri) {
            // Passes a null selection, so every state file served at that URI is considered.
            return getLoginState(context, uri, null);
        }

        /**
         * Salva lo stato del login all'interno del content provider
         * @param context Il Context
         */
        public static void insertLoginState(Context context, boolean loginState) {
            // Serializes a fresh LoginState to JSON and inserts it at URI_LOGIN_STATE. The
            // resolver routes it to whichever provider is registered for that authority.
            ContentValues values = new ContentValues();
            Gson gson = new Gson();
            LoginState state = new LoginState();
            state.setNewPosteIdStatus(loginState);
            String content = gson.toJson(state);
            values.put(COLUMN_NAMES[0], content);
            context.getContentResolver().insert(URI_LOGIN_STATE, values);
        }

        public static boolean isSCAUser(Context context) {
            List<LoginState> loginStates = new LinkedList<>();
            // Queries all four URIs, so states from each provider that answers are gathered into
            // one list.
            for (Uri uri : URIS) {
                List<LoginState> states = getLoginState(context, uri);
                if (states != null && states.size() > 0) {
                    loginStates.addAll(getLoginState(context, uri));
                }
            }
            boolean isUserSCA = false;
            // The result is true if at least one non-null state has its flag set; null entries are
            // skipped.
            for (LoginState state : loginStates) {
                if (state != null && state.isNewPosteIdStatus()) {
                    isUserSCA = true;
                }
            }
            return isUserSCA;
        }

        /**
         * Recupera lo stato di login dal content provider.
         * @param context Il context
         * @param uri L'uri del content provider da interrogare
         * @param selection Filtro opzionale da applicare.
         * Corrisponde al prefisso del nome del file di stato
         * @return Lista di LoginState che può essere vuota
         */
        public static List<LoginState> getLoginState(Context context, Uri uri, String selection) {
            // Selection is passed through as the file-name prefix that query compares against.
            Cursor cursor = context.getContentResolver().query(uri, null,
                    selection, null, null);
            List<LoginState> statusList = new LinkedList<>();
            if (cursor != null && cursor.getCount() > 0) {
                LogHelper.d(TAG, "Resolver restituisce più righe");
                // Only the first row is parsed, so the list holds at most one state even when
                // several files match. For example, a cursor with two rows still yields a list of
                // one.
                cursor.moveToFirst();
                String stringState = null;
                try {
                    stringState = cursor.getString(0);
                    Gson g = new Gson();
                    LoginState loginState = g.fromJson(stringState, LoginState.class);
                    statusList.add(loginState);
                    LogHelper.d(TAG, "Stato login: " + stringState);
                } catch (Exception ex) {
                    LogHelper.e(TAG, "Impossibile leggere stato login", ex);
                }
            } else {
                LogHelper.d(TAG, "Resolver restituisce 0 righe");
            }
            if (cursor != null) {
                cursor.close();
            }
            // The returned list is never null; it is empty when there are no rows or parsing
            // failed.
            return statusList;
        }

    }
}
