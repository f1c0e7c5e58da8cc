/*
 * Robolectric tests of the parent's minors screens, reached through the home drawer, against a
 * test backend whose auth part holds the children and their requests. setUp builds one child with
 * a single request whose status the tests read back after each change; a test adds the child to
 * the backend before opening the screen, or leaves it out to get the empty case. row lays the
 * RecyclerView out by hand so view holders exist, and changeStatus chains the taps from the minors
 * list through the status dialog to the confirmation.
 */
package sybevel.posteapp.appposteid.underage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.StatusDialog;
import app.ui.dialog.MessageFragment2;
import app.underage.ui2.NavigationDrawerFragment;
import app.underage.ui2.RequestsAdapter;
import app.underage.ui2.RequestsListFragment;
import app.underage.ui2.UnderageListAdapter;
import app.underage.ui2.UnderageListFragment;
import backend.standin.AuthStandIn;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * From the drawer of the home screen the parent opens the minors' accesses (UnderageAct): the
 * list of minors from the server, one minor's services, and for each a suspend or reactivate and a
 * revoke that the server records; a failed change shows the error and leads back to the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class UnderageActTest {

    BackendStandIn backend;
    // Child built in setUp; its requests map ties a request id to a status code that the backend
    // changes.
    AuthStandIn.Child luca;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        luca = new AuthStandIn.Child();
        // One request, req-1, with status 101: suspending turns it into 102 and reactivating back
        // into 101, as the tests check.
        luca.requests.put("req-1", "101");
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /** The home screen's drawer entry for the minors' accesses. */
    UnderageAct openFromDrawer() throws Exception {
        HomeAct home = AppDriver.activateAndLogIn(backend);
        // Finds the drawer entry by its title text rather than a fixed position, then clicks it
        // passing that index as both position and id.
        int entry = home.getNavMenuBuilder().indexOfTitle(home.getString(R.string.ageselection));
        home.navListView.performItemClick(null, entry, entry);
        Intent next = AppDriver.nextActivity(home);
        assertEquals(UnderageAct.class.getName(), next.getComponent().getClassName());
        return AppDriver.start(next);
    }

    /** The row at this position, once the list shows that many rows. */
    static RecyclerView.ViewHolder row(final RecyclerView list, final int position) throws Exception {
        AppDriver.waitFor("row " + position, () -> {
            // Measures and lays out the list at a fixed 1080 by 1920 on each poll so it binds
            // holders; the wait ends once the holder for the position exists.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Opens the minor's only service and taps the status dialog's button; the confirmation's yes. */
    static void changeStatus(UnderageAct act, boolean revoke) throws Exception {
        UnderageListFragment minors = AppDriver.waitForFragment(act, UnderageListFragment.class);
        AppDriver.tap(((UnderageListAdapter.UnderageViewHolder) row(minors.recyclerView, 0)).actionArea);
        RequestsListFragment services = AppDriver.waitForFragment(act, RequestsListFragment.class);
        AppDriver.tap(((RequestsAdapter.RequestViewHolder) row(services.recyclerView, 0)).actionArea);
        // The status dialog and then the confirmation are read as the latest dialogs, so each one
        // is taken right after the tap that opens it.
        StatusDialog status = (StatusDialog) ShadowDialog.getLatestDialog();
        // revoke selects the revoke button; otherwise actionButton suspends or reactivates,
        // depending on the current status.
        AppDriver.tap(revoke ? status.revokeButton : status.actionButton);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void parentSuspendsAndReactivatesAnAccess() throws Exception {
        backend.auth.children.put("child-1", luca);
        UnderageAct act = openFromDrawer();
        UnderageListFragment minors = AppDriver.waitForFragment(act, UnderageListFragment.class);
        UnderageListAdapter.UnderageViewHolder minor = (UnderageListAdapter.UnderageViewHolder) row(minors.recyclerView, 0);
        assertEquals("Luca Rossi", minor.nameText.getText().toString());
        assertEquals(act.getString(R.string.underage_status_active), minor.statusText.getText().toString());

        changeStatus(act, false);
        MessageFragment2 done = AppDriver.waitForFragment(act, MessageFragment2.class);
        // The server recorded the suspension as status 102.
        assertEquals("102", luca.requests.get("req-1"));

        // the info screen leads back to the list, read again: the service is now suspended
        AppDriver.tap(done.primaryButton);
        // The list was read again, so the same helper now reactivates the suspended request.
        changeStatus(act, false);
        AppDriver.waitForFragment(act, MessageFragment2.class);
        assertEquals("101", luca.requests.get("req-1"));
    }

    @Test
    public void parentRevokesAnAccess() throws Exception {
        backend.auth.children.put("child-1", luca);
        UnderageAct act = openFromDrawer();
        changeStatus(act, true);
        AppDriver.waitForFragment(act, MessageFragment2.class);
        assertFalse(luca.requests.containsKey("req-1"));
    }

    @Test
    public void failedChangeShowsTheErrorAndTheList() throws Exception {
        backend.auth.children.put("child-1", luca);
        UnderageAct act = openFromDrawer();
        // The next /status request fails with 500, so the change is refused.
        backend.failNext("/status", 500);
        changeStatus(act, false);
        AppDriver.waitFor("the error", () -> act.getString(R.string.underage_error_message).equals(AppDriver.dialogMessage()));
        // The request keeps its original status after the failure.
        assertEquals("101", luca.requests.get("req-1"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppDriver.waitForFragment(act, UnderageListFragment.class).isVisible());
    }

    @Test
    public void noMinorsShowsTheEmptyScreen() throws Exception {
        // No child is added here, so the backend has no minors and the empty screen appears.
        UnderageAct act = openFromDrawer();
        assertNotNull(AppDriver.waitForFragment(act, NavigationDrawerFragment.class));
    }
}
