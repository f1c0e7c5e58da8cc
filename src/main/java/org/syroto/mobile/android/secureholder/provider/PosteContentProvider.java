/*
 * Exposes this app's SecureHolder store to other apps through content URIs under the package name
 * plus ".provider.PosteContentProvider". Each call rebuilds the URI table, fetches the store and
 * switches on the matched path code. Query serves user data, the active user, the status flag and
 * a ping; insert saves records, changes the active user and sets the status; delete removes a
 * record. A failed store lookup gives 0 or null, and a path that the operation does not handle
 * throws IllegalArgumentException.
 */
package org.syroto.mobile.android.secureholder.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.syroto.mobile.android.secureholder.holder.CredentialRecord;
import org.syroto.mobile.android.secureholder.holder.SecureHolder;
import org.syroto.mobile.android.secureholder.holder.SecureStore;

public class PosteContentProvider extends ContentProvider {

	private static String baseAuthority = "";
	UriMatcher uriMatcher;

	/**
	 * A URI whose path is registered but used with the wrong operation, such as rm with query,
	 * matches a code that operation's switch does not handle and so throws.
	 */
	private void initUriMatcher() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(getContext().getPackageName()
				+ ".provider.PosteContentProvider", "ping", 99);
		uriMatcher.addURI(getContext().getPackageName()
				+ ".provider.PosteContentProvider", "activeUser", 4);
		uriMatcher.addURI(getContext().getPackageName()
				+ ".provider.PosteContentProvider", "uData", 2);
		uriMatcher.addURI(getContext().getPackageName()
				+ ".provider.PosteContentProvider", "store", 5);
		uriMatcher.addURI(getContext().getPackageName()
				+ ".provider.PosteContentProvider", "rm", 3);
		uriMatcher.addURI(getContext().getPackageName()
				+ ".provider.PosteContentProvider", "storeActive", 6);
		uriMatcher.addURI(getContext().getPackageName()
				+ ".provider.PosteContentProvider", "storeNoneActive", 7);
		uriMatcher.addURI(getContext().getPackageName()
				+ ".provider.PosteContentProvider", "setHStatus", 80);
		uriMatcher.addURI(getContext().getPackageName()
				+ ".provider.PosteContentProvider", "getHStatus", 81);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		initUriMatcher();

		SecureStore store;
		try {
			store = SecureHolder.getInstance(this.getContext()).getStore();
		} catch (Exception e) {
			return 0;
		}

		int ret = 0;
		switch (uriMatcher.match(uri)) {
		case 3:
			// Needs non-null selectionArgs with the username first, and returns 1 only when the
			// store removed it.
			if (store.removeCredential(selectionArgs[0])) {
				ret = 1;
			}

			break;
		case 90:

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		initUriMatcher();

		SecureStore store;
		try {
			store = SecureHolder.getInstance(this.getContext()).getStore();
		} catch (Exception e) {
			return null;
		}
		Uri ret = null;
		CredentialRecord cert;
		switch (uriMatcher.match(uri)) {
		case 5:
			cert = new CredentialRecord();
			cert.username = values.getAsString("username");
			cert.cert = values.getAsString("cert");
			cert.pk2 = values.getAsString("pk2");
			cert.sosp = values.getAsBoolean("sosp");
			if (store.saveCredential(cert)) {
				ret = uri;
			}
			break;
		case 6:
			if (store.activateUser(values.getAsString("username"))) {
				ret = uri;
			}
			break;
		case 7:
			if (store.deactivateAll()) {
				ret = uri;
			}
			break;
		case 80:
			// The status value must be present; a missing one makes getAsBoolean return null, and
			// the unboxing then throws.
			if (store.setHStatus(values.getAsBoolean("status").booleanValue())) {
				ret = uri;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Returning the request URI signals success; null means the store refused the change.
		return ret;
	}

	@Override
	public boolean onCreate() {

		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		initUriMatcher();

		SecureStore store;
		try {
			store = SecureHolder.getInstance(this.getContext()).getStore();
		} catch (Exception e) {
			return null;
		}
		MatrixCursor data = null;
		CredentialRecord userData;
		String act;
		switch (uriMatcher.match(uri)) {
		case 1:
			break;
		case 2:
			// An unknown user yields the three-column cursor with no rows, which callers read as
			// no record; sosp is sent as its text form, such as "true".
			userData = store.getCredential(selectionArgs[0]);
			data = new MatrixCursor(new String[] { "data1", "data2", "data3" });
			if (userData != null) {
				data.addRow(new String[] { userData.cert,
						userData.pk2, "" + userData.sosp });
			}
			break;
		case 4:
			// Whatever getActiveUser returns, null included, becomes the single row.
			act = store.getActiveUser();
			data = new MatrixCursor(new String[] { "act" });
			data.addRow(new String[] { act });
			break;
		case 81:
			boolean hstat = store.getHStatus();
			data = new MatrixCursor(new String[] { "data" });
			// The flag travels as "1" or "0".
			data.addRow(new String[] { hstat ? "1" : "0" });
			break;
		case 99:
			// A ping without a user (as SecureProxy sends it) asks about the active user.
			userData = store.getCredential(selectionArgs != null ? selectionArgs[0] : store.getActiveUser());
			data = new MatrixCursor(new String[] { "ping" });
			// The answer is OK only when the record exists and has a non-empty pk2; anything else
			// answers KO, so SecureProxy skips this provider.
			if (userData != null) {
				if (userData.pk2 != null
						&& !"".equals(userData.pk2)) {
					data.addRow(new String[] { "OK" });
				} else {
					data.addRow(new String[] { "KO" });
				}
			} else {
				data.addRow(new String[] { "KO" });
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return data;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException("Not implemented");
	}

}
