package sybevel.posteapp.appposteid.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.promo.MessageStore;
import app.support.AppState;
import backend.standin.AuthStandIn;
import backend.standin.BackendStandIn;
import backend.standin.CoreStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import host.playstore.ShadowReviewManagerFactory;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.multiuse.MultiuseAct;
import sybevel.posteapp.appposteid.promomessages.PromoMessagesFragmentDialog;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * After the app-code login, the home screen loads the info messages and the list of requests and
 * shows the pending requests and the messages as cards, the past ones in the history list and the
 * count on the drawer; pulling the list down loads it again. A card that was handled leaves the
 * list, and then the app asks for a review through the Play review library, at most once in the
 * interval. A message card opens its pages; "don't show again" hides it for good. Without
 * a valid session the app asks to log in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class,
        ShadowReviewManagerFactory.class})
public class HomeFlowTest {

    BackendStandIn backend;
    CoreStandIn core;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        core = backend.core;
        WelcomeActTest.clearAppState();
        MessageStore.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /** From the launcher through activation and the app-code login to the home screen, kept running. */
    public static ActivityController<HomeAct> logIn(BackendStandIn backend) throws Exception {
        Intent enroll = AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD);
        LoginAct login = AppDriver.activate(enroll, backend, AppDriver.USER, AppDriver.APP_CODE);
        AppDriver.openAppCodeLogin(login).codeLoginPosteIDCodePET.setText(AppDriver.APP_CODE);
        return Robolectric.buildActivity(HomeAct.class, AppDriver.nextActivity(login)).setup();
    }

    static HomeFragment home(HomeAct act) {
        return (HomeFragment) act.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
    }

    /** Runs the main looper, its clock moving on (the display's frames and animations), until done. */
    public static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the home shows this many cards (pending requests, then messages). */
    public static HomeFragment waitForCards(HomeAct act, final int cards) throws Exception {
        final HomeFragment home = home(act);
        waitFor(cards + " cards", () -> home.pagerAdapter != null && home.pagerAdapter.getCount() == cards
                && home.viewPager.getChildCount() == cards);
        return home;
    }

    /** The card of the pager whose view holds this id. */
    static View card(HomeFragment home, int id) {
        for (int i = 0; i < home.viewPager.getChildCount(); i++) {
            View button = home.viewPager.getChildAt(i).findViewById(id);
            if (button != null) return button;
        }
        throw new AssertionError("no card with " + id);
    }

    /** A finger pulls the list down from its top and lets go. */
    static void pullDown(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the display's draw pass ends the spinner's move with the view's own end call, which
        // Robolectric's animation runner leaves out
        java.lang.reflect.Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        circle.setAccessible(true);
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(circle.get(layout));
    }

    @Test
    public void homeShowsRequestsMessageAndHistoryAndPullingReloads() throws Exception {
        core.addPending("Servizio di prova");
        core.addHistory("Servizio passato", "signed");
        core.addMessage("Novità");

        HomeAct act = logIn(backend).get();
        HomeFragment home = waitForCards(act, 2);
        assertTrue(backend.called(CoreStandIn.MESSAGES));
        assertEquals("Servizio di prova", ((TextView) card(home, R.id.authCardContentTV)).getText().toString());
        assertEquals("Novità", ((TextView) card(home, R.id.cardMsgTitleTV)).getText().toString());
        // the header spans the screen: the card a user taps shows with a size
        assertTrue(card(home, R.id.cardAuthDenyBT).getGlobalVisibleRect(new Rect()));
        assertEquals("Ciao Mario", home.homeFragTitleTV.getText().toString());
        AuthorizationHistoryV4Adapter.ViewHolder past = (AuthorizationHistoryV4Adapter.ViewHolder)
                home.homeFragHistoryListRV.findViewHolderForAdapterPosition(0);
        assertEquals("Servizio passato", past.homeListItemTitleTV.getText().toString());
        assertEquals("AUTORIZZATA", past.homeListItemResultTV.getText().toString());
        assertEquals(1, act.getNavMenuBuilder().getItemCode(1));

        core.addPending("Nuovo servizio");
        pullDown(home.homeFragRefreshSWL);
        waitForCards(act, 3);
        assertEquals(2, act.getNavMenuBuilder().getItemCode(1));
    }

    @Test
    public void deniedCardLeavesTheListAndTheAppAsksForAReviewOnce() throws Exception {
        AuthStandIn.Request first = core.addPending("Primo servizio");
        core.addPending("Secondo servizio");
        ActivityController<HomeAct> controller = logIn(backend);
        HomeAct act = controller.get();

        for (int left = 1; left >= 0; left--) {
            HomeFragment home = waitForCards(act, left + 1);
            AppDriver.tap(card(home, R.id.cardAuthDenyBT));
            Intent done = AppDriver.nextActivity(act);
            assertEquals(MultiuseAct.class.getName(), done.getComponent().getClassName());
            // back from the success screen while the list can't be loaded: the denied card leaves anyway
            backend.failNext(CoreStandIn.LIST, 500);
            controller.pause().resume();
            waitForCards(act, left);
            // a review at the first handled card only: the gate keeps it for 180 days
            assertEquals(1, ShadowReviewManagerFactory.launched);
        }
        assertEquals("rejected", first.state);
        assertTrue(act.getSharedPreferences("general_preferences", Context.MODE_PRIVATE).getLong("APP_RATE_TO_SHOW_KEY", 0) > 0);
    }

    @Test
    public void messageShowsItsPagesAndDontShowAgainHidesItForGood() throws Exception {
        net.minidev.json.JSONObject message = core.addMessage("Novità");
        net.minidev.json.JSONObject page = new net.minidev.json.JSONObject();
        page.put("page_id", 2);
        page.put("page_content", "Seconda pagina");
        ((net.minidev.json.JSONArray) message.get("pages")).add(page);
        core.addMessage("Altro messaggio");

        HomeAct act = logIn(backend).get();
        HomeFragment home = waitForCards(act, 2);
        AppDriver.tap(card(home, R.id.cardMsgMoreBtn));
        PromoMessagesFragmentDialog dialog = (PromoMessagesFragmentDialog) act.getFragmentManager()
                .findFragmentByTag(PromoMessagesFragmentDialog.TAG);
        assertEquals("Novità", dialog.messageDetailTitleTV.getText().toString());
        assertEquals(2, dialog.viewPager.getAdapter().getCount());

        AppDriver.tap(dialog.messageDetailDontShowMeAgainTV);
        assertFalse(dialog.isAdded());
        waitForCards(act, 1);
        assertEquals("Altro messaggio", ((TextView) card(home, R.id.cardMsgTitleTV)).getText().toString());

        // the app starts again: the hidden message stays hidden
        WelcomeActTest.clearAppState();
        MessageStore.instance = null;
        HomeAct again = AppDriver.loginWithAppCode(AppDriver.startToLogin(), AppDriver.APP_CODE);
        assertEquals("Altro messaggio", ((TextView) card(waitForCards(again, 1), R.id.cardMsgTitleTV)).getText().toString());
    }

    @Test
    public void listThatCannotBeLoadedShowsTheConnectionError() throws Exception {
        core.addPending("Servizio di prova");
        backend.failAlways(CoreStandIn.MESSAGES, 500);
        HomeAct act = logIn(backend).get();
        // no messages: the list still loads
        waitForCards(act, 1);

        backend.route(CoreStandIn.LIST, r -> new okhttp3.mockwebserver.MockResponse()
                .setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AT_START));
        pullDown(home(act).homeFragEmptyRefreshSWL);
        AppDriver.waitFor("the connection error", () -> AppDriver.dialogMessage() != null);
        assertEquals("Errore generico di comunicazione", AppDriver.dialogMessage());
        assertEquals(1, home(act).pagerAdapter.getCount());
    }

    @Test
    public void expiredSessionGoesBackToLogin() throws Exception {
        core.addPending("Servizio di prova");
        ActivityController<HomeAct> controller = logIn(backend);
        waitForCards(controller.get(), 1);
        // the server ends the session; the next load gets 401
        backend.auth.tokens.clear();
        ShadowDialog.reset();
        controller.pause().resume();
        HomeAct act = controller.get();
        AppDriver.waitFor("the session-expired prompt", () -> AppState.getInstance().trackingData == null
                && ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
    }
}
