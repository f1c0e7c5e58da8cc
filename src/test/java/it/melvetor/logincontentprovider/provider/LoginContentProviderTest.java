/*
 * One Robolectric test of the exported login-state provider: it checks the export, writes and
 * reads through the ContentResolver, and checks that Helper.isSCAUser follows the stored status
 * whether written as raw JSON or through Helper.insertLoginState.
 */
package it.melvetor.logincontentprovider.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app of the maker writes and reads the shared login state through the provider that
 * the manifest exports under its authority.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginContentProviderTest {

    @Test
    public void anotherAppStoresAndReadsTheLoginState() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager().resolveContentProvider("sybevel.posteapp.appposteid.login.provider", 0).exported);
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://sybevel.posteapp.appposteid.login.provider/login_state.json");
        // Reads false before anything is stored.
        assertFalse(LoginContentProvider.Helper.isSCAUser(app));

        ContentValues values = new ContentValues();
        values.put("file_content", "{\"newPosteIdStatus\":true}");
        // insert answers with the file's URI with "1" appended.
        assertEquals(Uri.withAppendedPath(uri, "1"), resolver.insert(uri, values));
        // The first column holds the stored JSON unchanged; try-with-resources closes the cursor.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("{\"newPosteIdStatus\":true}", cursor.getString(0));
        }
        assertTrue(LoginContentProvider.Helper.isSCAUser(app));

        // Writing false through the Helper replaces the earlier true.
        LoginContentProvider.Helper.insertLoginState(app, false);
        assertFalse(LoginContentProvider.Helper.isSCAUser(app));
    }
}
