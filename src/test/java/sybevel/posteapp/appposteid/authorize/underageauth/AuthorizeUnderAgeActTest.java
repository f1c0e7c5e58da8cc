/*
 * Each test starts like the level-2 tests: device booted, backend started, state cleared,
 * activation and login. minorsRequest builds a level-3 request with a name, a service and three
 * consents. Approval runs through ExpiryDateFragment, then ChallengeFragment with the consents,
 * then the shared AuthorizeV4Fragment for the app code, ending on the result screen read by
 * AuthorizeActV4Test.shown. chooseExpiry drives the first two of those steps. Requests arrive
 * through AuthorizeActV4Test.pushed with the type "parent-authz", or as a home card added by
 * auth.showInHome.
 */
package sybevel.posteapp.appposteid.authorize.underageauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import app.ui.dialog.DialogOptions;
import app.underage.ui.ChallengeFragment;
import app.underage.ui.ExpiryDateFragment;
import backend.standin.AuthStandIn;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.authorize.AuthorizeActV4Test;
import sybevel.posteapp.appposteid.authorize.AuthorizeV4Fragment;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.multiuse.MultiuseAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * A minor's access request ("parent-authz") reaches the parent by push or as a home card; the
 * parent picks how long the access lasts, reads the consents, types the app code and the app signs
 * the server's signature with the secret it registered (az); or denies it, there or from the home
 * card. A failed approval sends the error signal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class AuthorizeUnderAgeActTest {

    BackendStandIn backend;
    AuthStandIn auth;
    HomeAct home;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        auth = backend.auth;
        WelcomeActTest.clearAppState();
        home = AppDriver.activateAndLogIn(backend);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    AuthStandIn.Request minorsRequest() {
        // Level "3", and the name shown in the expiry screen's title.
        AuthStandIn.Request r = auth.newRequest("3");
        r.name = "Luca";
        r.service = "Servizio per ragazzi";
        // The consent list shows these in the same order, so index 2 is the third entry.
        r.consents = new String[] {"Nome", "Cognome", "Data di nascita"};
        return r;
    }

    /** The expiry screen: the picker set to the day, the expiry confirmed; the consents screen. */
    static ChallengeFragment chooseExpiry(AuthorizeUnderAgeAct act, Calendar day) throws Exception {
        ExpiryDateFragment expiry = AppDriver.waitForFragment(act, ExpiryDateFragment.class);
        // Confirm stays disabled until a date has been chosen in the picker.
        assertFalse(expiry.confirmButton.isEnabled());
        AppDriver.tap(expiry.expiryDateText);
        DatePickerDialog picker = expiry.datePickerDialog;
        // Calendar.MONTH is zero-based, the same base updateDate expects, so the value passes
        // through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        AppDriver.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(expiry.confirmButton.isEnabled());
        AppDriver.tap(expiry.confirmButton);
        return AppDriver.waitForFragment(act, ChallengeFragment.class);
    }

    @Test
    public void parentApprovesMinorsAccess() throws Exception {
        AuthStandIn.Request r = minorsRequest();
        AuthorizeUnderAgeAct act = AppDriver.start(AuthorizeActV4Test.pushed(r, "parent-authz"));
        ExpiryDateFragment expiry = AppDriver.waitForFragment(act, ExpiryDateFragment.class);
        assertEquals(r.service, expiry.providerText.getText().toString());
        assertTrue(expiry.titleText.getText().toString().contains("Luca"));

        Calendar day = Calendar.getInstance();
        // Thirty days ahead. The check below compares only the day of the year, which both values
        // take from this same date.
        day.add(Calendar.DAY_OF_YEAR, 30);
        ChallengeFragment consents = chooseExpiry(act, day);
        ListView list = consents.consentList;
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Data di nascita", list.getAdapter().getItem(2));
        AppDriver.tap(consents.acceptButton);

        AuthorizeV4Fragment code = AppDriver.waitForFragment(act, AuthorizeV4Fragment.class);
        assertEquals(r.service, code.authCardContentTV.getText().toString());
        code.pinEntry.setText(AppDriver.APP_CODE);
        assertEquals(R.string.msg_auth_success, AuthorizeActV4Test.shown(act).titleRes);
        assertEquals("signed", r.state);
        Calendar expires = Calendar.getInstance();
        expires.setTimeInMillis(r.expiration);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), expires.get(Calendar.DAY_OF_YEAR));
        // The expiration the server received falls in the 23rd hour of the chosen day, not at the
        // moment the date was picked.
        assertEquals(23, expires.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void parentDeniesFromTheHomeCard() throws Exception {
        AuthStandIn.Request r = minorsRequest();
        auth.showInHome(r, "parent-authz");
        home = AppDriver.start(new Intent(home, HomeAct.class));
        AppDriver.tap(AuthorizeActV4Test.cardButton(home, r.service, R.id.cardAuthAuthorizeBT));
        AuthorizeUnderAgeAct act = AppDriver.start(AppDriver.nextActivity(home));
        // Denying is possible on the expiry screen before any date is chosen.
        AppDriver.tap(AppDriver.waitForFragment(act, ExpiryDateFragment.class).denyButton);
        assertEquals(R.string.msg_auth_denied, AuthorizeActV4Test.shown(act).titleRes);
        assertEquals("rejected", r.state);
    }

    @Test
    public void homeCardDenyRejectsTheMinorsRequest() throws Exception {
        AuthStandIn.Request r = minorsRequest();
        auth.showInHome(r, "parent-authz");
        home = AppDriver.start(new Intent(home, HomeAct.class));
        // The card's deny button rejects the request without opening AuthorizeUnderAgeAct;
        // MultiuseAct opens directly with the denied title.
        AppDriver.tap(AuthorizeActV4Test.cardButton(home, r.service, R.id.cardAuthDenyBT));
        Intent denied = AppDriver.nextActivity(home);
        assertEquals(MultiuseAct.class.getName(), denied.getComponent().getClassName());
        assertEquals(R.string.msg_auth_denied, ((DialogOptions) denied.getSerializableExtra("MULTI_EXTRA")).title);
        assertEquals("rejected", r.state);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        AuthStandIn.Request r = minorsRequest();
        AuthorizeUnderAgeAct act = AppDriver.start(AuthorizeActV4Test.pushed(r, "parent-authz"));
        // Today's date is accepted by the expiry screen.
        AppDriver.tap(chooseExpiry(act, Calendar.getInstance()).acceptButton);
        AppDriver.waitForFragment(act, AuthorizeV4Fragment.class).pinEntry.setText("zz99zz");
        assertEquals(R.string.msg_auth_unsuccessful, AuthorizeActV4Test.shown(act).titleRes);
        assertEquals("pending", r.state);
        // One wrong code is counted at the server and leaves the request pending.
        assertEquals(1, r.wrongPins);
    }

    @Test
    public void failedApprovalSendsTheErrorSignal() throws Exception {
        AuthStandIn.Request r = minorsRequest();
        AuthorizeUnderAgeAct act = AppDriver.start(AuthorizeActV4Test.pushed(r, "parent-authz"));
        AppDriver.tap(chooseExpiry(act, Calendar.getInstance()).acceptButton);
        // The failure is set after the consents, so only the later az call answers 500. The error
        // signalled is be_response_not_valid, not the be_response of the card deny.
        backend.failNext("parental-control/v1/az", 500);
        AppDriver.waitForFragment(act, AuthorizeV4Fragment.class).pinEntry.setText(AppDriver.APP_CODE);
        assertEquals(R.string.msg_auth_unsuccessful, AuthorizeActV4Test.shown(act).titleRes);
        AppDriver.waitFor("the error signal", () -> "error".equals(r.state));
        assertEquals("be_response_not_valid", r.lastError);
    }
}
