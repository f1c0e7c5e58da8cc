/*
 * Drives the secure holder's credential store first through plain content-resolver calls and then
 * through SecureProxy, in one ordered sequence. A raw insert on the store path is made, and ping
 * answers KO until storeActive names an active user. SecureProxy then reads the record and removes
 * it, after which ping is KO again. The second test builds the token activity from an explicit
 * intent, clicks the second child of its content view and reads the result it set before
 * finishing. The two tests share only AUTHORITY and the assertPing helper.
 */
package org.syroto.mobile.android.secureholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.syroto.mobile.android.secureholder.activity.SecurizationTokenActivity;
import org.syroto.mobile.android.secureholder.holder.CredentialRecord;
import org.syroto.mobile.android.secureholder.holder.SecureProxy;

/**
 * What the secure holder offers the maker's other apps: its credential store through the
 * exported PosteContentProvider (found by the library's SecureProxy with a ping), and the
 * securization token screen that they open for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureHolderForOtherAppsTest {

    static final String AUTHORITY = "sybevel.posteapp.appposteid.provider.PosteContentProvider";

    @Test
    public void anotherAppStoresAndReadsACredential() {
        Application app = RuntimeEnvironment.getApplication();
        // Other apps can reach only an exported provider. resolveContentProvider returns null for
        // an unknown authority, so a missing manifest entry fails here with a
        // NullPointerException.
        assertTrue(app.getPackageManager().resolveContentProvider(AUTHORITY, 0).exported);
        // The installed app is signed; SecureProxy talks only to providers of apps signed the same way.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122")};
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("username", "mario.rossi");
        values.put("cert", "CERT");
        values.put("pk2", "PK2");
        values.put("sosp", false);
        Uri store = Uri.parse("content://" + AUTHORITY + "/store");
        // Inserting on the store path returns the very URI it was given, and the assert compares
        // it exactly.
        assertEquals(store, resolver.insert(store, values));
        // A stored credential alone does not make ping answer OK, because no active user has been
        // set yet.
        assertPing(resolver, "KO");

        ContentValues user = new ContentValues();
        user.put("username", "mario.rossi");
        // Only the username is sent to mark the stored record active; the returned URI is not
        // checked.
        resolver.insert(Uri.parse("content://" + AUTHORITY + "/storeActive"), user);
        // With a stored record and an active user, ping now answers OK.
        assertPing(resolver, "OK");

        // SecureProxy locates the provider on its own and must see the signatures set above. The
        // record it returns carries the cert and pk2 values from the first insert.
        CredentialRecord record = new SecureProxy(app).getCredential("mario.rossi");
        assertEquals("CERT", record.cert);
        assertEquals("PK2", record.pk2);
        // removeCredential returns the count of rows removed, which is exactly one for the single
        // stored user. Ping then falls back to KO.
        assertEquals(1, new SecureProxy(app).removeCredential("mario.rossi"));
        assertPing(resolver, "KO");
    }

    /**
     * Queries the ping path with no projection, selection or sort and compares the first column of
     * the first row. Try-with-resources closes the cursor even when an assertion throws.
     */
    static void assertPing(ContentResolver resolver, String expected) {
        try (Cursor c = resolver.query(Uri.parse("content://" + AUTHORITY + "/ping"), null, null, null, null)) {
            // moveToFirst is false on an empty cursor, so an empty answer fails here rather than
            // inside getString.
            assertTrue(c.moveToFirst());
            assertEquals(expected, c.getString(0));
        }
    }

    @Test
    public void theTokenScreenReturnsItsToken() {
        // The intent names the activity class explicitly, as another app would, and carries no
        // extras.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), SecurizationTokenActivity.class.getName());
        Activity activity = Robolectric.buildActivity(SecurizationTokenActivity.class, intent).setup().get();
        // The first child of android.R.id.content is the activity's own layout. Its child at index
        // 1 is taken as the continue button, so reordering that layout breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View prosegui = root.getChildAt(1);
        // performClick returns true only when a click listener was attached and ran.
        assertTrue(prosegui.performClick());
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Only the presence of a TOKEN string extra is checked, not its value.
        assertNotNull(shadow.getResultIntent().getStringExtra("TOKEN"));
    }
}
