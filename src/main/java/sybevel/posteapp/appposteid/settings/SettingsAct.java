/*
 * Runs the settings screen inside the drawer menu. On create it shows a settings fragment chosen
 * by platform level, and on each resume it marks the settings page as current in AppState and
 * resets the toolbar. Host callbacks from the fragments open the unlock, deactivation or
 * customer-service screens. handleAction maps numeric button ids from MultiUseFragment to dialing,
 * navigation or logout. Entering a passcode starts FetchPidTask, whose successful reply feeds
 * QuaterenLoginTask; the pid field carries the passcode across both tasks so the rebuilt settings
 * fragment receives it in its arguments.
 */
package sybevel.posteapp.appposteid.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.util.Random;

import org.syroto.mobile.android.secureholder.d.m;
import org.syroto.mobile.android.secureholder.e.o;

import sybevel.posteapp.appposteid.MenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.multiuse.MultiUseConfig;
import sybevel.posteapp.appposteid.multiuse.MultiUseFragment;
import sybevel.posteapp.appposteid.restclient.ServerConfig;
import sybevel.posteapp.appposteid.restclient.SessionManager;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;
import sybevel.posteapp.appposteid.utils.AppState;

/**
 * Settings host screen. It routes MultiUseFragment button ids through handleAction and runs the
 * two-step PID check (FetchPidTask, then QuaterenLoginTask) started by onPidEntered.
 */
public class SettingsAct extends MenuAct implements MultiUseFragment.MultiUseActionListener, SettingsHost
{
    /**
     * Holds the passcode from onPidEntered until QuaterenLoginTask succeeds. It is then handed to the
     * rebuilt settings fragment under PID_KEY.
     */
    char[]pid;

    final String tag = SettingsAct.class.getName();

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        // Set before calling super.onCreate; moving it after would leave the flag unset for the
        // whole of the base class's onCreate.
        showDrawerMenu = true;
        super.onCreate(savedInstanceState);
        // Runs on every create, including re-creation after a configuration change, so the screen
        // always starts from a freshly built settings fragment.
        showSettingsFragment();
    }

    @Override
    protected
    void onResume() {
        super.onResume();
        // The page is looked up by the text of the settings menu label, so the lookup key is the
        // localized string, not a fixed id.
        AppState.getInstance().currentPage = AppState.getInstance().navigation.pageFor(getString(R.string.menu_user_settings));
        toolbar.setShown(true);
        toolbar.setBackgroundColor(android.R.color.white);
        // The menu icon's handler looks up the drawer by id on each click and picks one of two
        // drawer calls depending on what drawer.c() returns.
        toolbar.setLeftIcon(R.drawable.ic_menu, new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.c()) drawer.b();
                else drawer.a();
            }
        }, R.string.content_description_menu);

        toolbar.refresh();
        toolbar.setTitleText(R.string.menu_user_settings);
    }

    @Override
    public
    void showSettingsFragment() {
        getSupportFragmentManager().d();
        Fragment f;
        // The choice depends only on SDK level: API 23 (M) and later get
        // SettingsMarshMallowFragment, older releases get SettingsFragment; QuaterenLoginTask
        // repeats the same choice.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            f = new SettingsMarshMallowFragment();
        else
            f = new SettingsFragment();
        getSupportFragmentManager().a()
                                   .a(f)
                                   .b();
    }


    @Override
    public
    void showCustomerServiceDialog() {
        // The first button carries action 88 and the second action 90; both come back through
        // handleAction, where 88 opens the dialer and 90 leaves the screen.
        MultiUseConfig config = new MultiUseConfig();
        config.setHeaderVisible(true);
        config.setSubtitle(R.string.set_subtitle_disattiva_posteid);
        config.setForegroundColor(android.R.color.white);
        config.setBackgroundColor(R.color.cardview_light_background);
        config.setImage(R.drawable.illu_chiama_servizio_clienti);
        config.setTitle(R.string.msg_title_call_customer_service);
        config.setDescription(R.string.msg_desc_call_customer_service);
        config.showFirstButton();
        config.setFirstButtonLabel(R.string.btn_label_call_customer_service);
        config.setFirstButtonAction(88);
        config.setSecondButtonStyle(5);
        config.setSecondButtonLabel(R.string.chiudi);
        config.setSecondButtonAction(90);
        Fragment fragment = new MultiUseFragment();
        Bundle bundle = new Bundle();
        // The config travels as a Serializable argument under "MULTI_EXTRA", so MultiUseConfig has
        // to stay serializable for this to compile and work.
        bundle.putSerializable("MULTI_EXTRA", config);
        fragment.setArguments(bundle);
        getSupportFragmentManager().a()
                                   .a(fragment)
                                   .a(MultiUseFragment.BACK_STACK_TAG)
                                   .a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                   .c();

        // Both trackers get the same DIS04 name pair; the Adobe call also gets the settings group
        // name.
        AnalyticsTracker.trackPage(getString(R.string.DIS04), getString(R.string.DIS04v));
        AnalyticsTracker.trackAdobePage(getString(R.string.DIS04), getString(R.string.DIS04v),
                getString(R.string.adobe_group_impostazioni));
    }

    @Override
    public
    void showInsertPidFragment(InsertPidRequest crp){


        // The new fragment gets the activity's launch intent extras as its arguments;
        // Intent.getExtras returns null when the activity was started without extras.
        InsertPIDFragment fragment = new InsertPIDFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().a()
                                   .a(fragment)
                                   .a("InsertPIDFragment")
                                   .a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                   .b();


    }

    @Override
    public
    void openUnlockWithPuk() {
        // Same target as handleAction's case 92, which calls this method.
        Intent i = new Intent(SettingsAct.this, UnlockWithPukAct.class);
        startActivity(i);
    }

    @Override
    public
    void openDeactivate() {
        Intent intent = new Intent(this, DeactivateAct.class);
        startActivity(intent);
    }

    @Override
    public
    void openDeactivateSh3() {
        Intent intent = new Intent(this, DeactivateSH3Act.class);
        startActivity(intent);
    }

    @Override
    public
    void onPidEntered(char[] passcode) {
        // Progress goes on here and stays on through FetchPidTask into QuaterenLoginTask; every
        // ending branch of the two tasks turns it off again.
        showProgress(true);
        // The caller's array is kept by reference; it has to stay intact until QuaterenLoginTask
        // hands it to the new fragment under PID_KEY.
        this.pid = passcode;

        org.syroto.mobile.android.secureholder.c.b_2 sh = AnalyticsTracker.getSecureHolderConfig((Context)this);

        // An empty string is used when nothing is stored under CERT_USER_SH_KEY in
        // cert_preferences; the request is still sent in that case.
        String shKid =  getSharedPreferences("cert_preferences", 0).getString("CERT_USER_SH_KEY","");

        org.syroto.mobile.android.secureholder.d.m fetchPidRequest = new m();
        // The request gets the base URL plus "jod-secure-holder", an id of "main-" and a random
        // int (possibly negative, for example "main--42"), the stored key, the name
        // "quaterenLogin" and the passcode as a String.
        fetchPidRequest.c(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
        fetchPidRequest.d("main-" + new Random().nextInt());
        fetchPidRequest.b(shKid);
        fetchPidRequest.a("quaterenLogin");
        fetchPidRequest.e(new String(this.pid));
        fetchPidRequest.a(sh);

        // The reply is handled in FetchPidTask.onPostExecute on the UI thread.
        new FetchPidTask().execute(fetchPidRequest);
    }



    /**
     * Second step of the PID check: it sends the value FetchPidTask got back. When b() is "0" it
     * rebuilds the settings fragment with the passcode, when c() is "QUATEREN-4" it marks the PID
     * blocked and opens the unlock screen, and otherwise it shows a generic error.
     */
    class QuaterenLoginTask extends AsyncTask<m, Void, o>
    {

        @Override
        protected o doInBackground(m... m)
        {
            o result = null;
            try
            {
                // Any exception from these two calls leaves result null, and onPostExecute treats
                // null like a failure reply.
                org.syroto.mobile.android.secureholder.a_2 poste = org.syroto.mobile.android.secureholder.a_2.a(SettingsAct.this);
                result = poste.b(m[0]);
            }catch (Exception e){}

            return result;
        }

        protected void onPostExecute(o esito)
        {
            super.onPostExecute(esito);
            // Progress is turned off first in every outcome, ending the spinner that onPidEntered
            // started.
            showProgress(false);
            if(esito!=null)
            {
                if("0".equals(esito.b()))
                {
                    getSupportFragmentManager().d();
                    Fragment f;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        f = new SettingsMarshMallowFragment();
                    else
                        f = new SettingsFragment();
                    Bundle b = new Bundle();
                    // The passcode reaches the new fragment only through this argument; the
                    // fragment built by showSettingsFragment has no PID_KEY.
                    b.putCharArray("PID_KEY", pid);
                    f.setArguments(b);
                    getSupportFragmentManager().a()
                            .a(f)
                            .b();

                }
                else
                {
                    // Only "QUATEREN-4" leads to the unlock screen; any other non-"0" code falls
                    // through to the generic error dialog.
                    if(esito.c().equals("QUATEREN-4"))
                    {
                        // pidBlocked stays set in AppState; afterwards handleAction's case 93
                        // sends the user to login instead of home.
                        AppState.getInstance().pidBlocked = true;
                        Intent intent = new Intent(SettingsAct.this, UnlockWithPukAct.class);
                        intent.putExtra("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY", true);
                        startActivity(intent);
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAct.this);
                        builder.b(R.string.msg_alert_fingerprint_generic_error)
                                .c(R.string.btn_label_close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // THIS WILL CANCEL OUR DIALOG
                                    }
                                });

                        builder.a(R.string.title_avviso);
                        android.support.v7.app.AlertDialog dialog = builder.a();
                        dialog.show();

                    }
                }

            }
            else
            {
                // A null result, which is what an exception in doInBackground produces, shows the
                // same generic error as a failure code.
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAct.this);
                builder.b(R.string.msg_alert_fingerprint_generic_error)
                        .c(R.string.btn_label_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // THIS WILL CANCEL OUR DIALOG
                            }
                        });

                builder.a(R.string.title_avviso);
                android.support.v7.app.AlertDialog dialog = builder.a();
                dialog.show();
            }
        }
    }

    /**
     * First step of the PID check. It sends the entered passcode and, on code "0", feeds the value
     * it gets back into an QuaterenLoginTask.
     */
    class FetchPidTask extends AsyncTask<org.syroto.mobile.android.secureholder.d.m, Void, org.syroto.mobile.android.secureholder.e.j>
    {

        @Override
        protected org.syroto.mobile.android.secureholder.e.j doInBackground(org.syroto.mobile.android.secureholder.d.m... m)
        {
            org.syroto.mobile.android.secureholder.e.j result = null;
            try
            {
                org.syroto.mobile.android.secureholder.a_2 poste = org.syroto.mobile.android.secureholder.a_2.a(SettingsAct.this);
                // As in QuaterenLoginTask, a thrown exception becomes a null result.
                result = poste.a(m[0]);
            }catch (Exception e){}

            return result;
        }

        protected void onPostExecute(org.syroto.mobile.android.secureholder.e.j esito)
        {
            super.onPostExecute(esito);
            if(esito!=null)
            {
                if("0".equals(esito.b()))
                {
                    // The value returned through e() replaces the passcode in the second request;
                    // this local String shadows the activity's char[] pid field, which keeps the
                    // passcode.
                    String pid = esito.e();
                    String shKid =  getSharedPreferences("cert_preferences", 0).getString("CERT_USER_SH_KEY","");
                    org.syroto.mobile.android.secureholder.d.m unlockRequest = new org.syroto.mobile.android.secureholder.d.m();
                    unlockRequest.c(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
                    unlockRequest.d("main-" + new Random().nextInt());
                    unlockRequest.b(shKid);
                    // The second request repeats the URL, key and "quaterenLogin" name with a
                    // fresh random id, but carries the fetched value through f() instead of e().
                    unlockRequest.a("quaterenLogin");
                    unlockRequest.f(pid);
                    // Progress stays on here; QuaterenLoginTask turns it off when it finishes.
                    new QuaterenLoginTask().execute(unlockRequest);
                }
                else
                {
                    // The chain ends here, so this task must turn progress off itself.
                    showProgress(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAct.this);
                    builder.b(R.string.msg_alert_fingerprint_generic_error)
                            .c(R.string.btn_label_close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // THIS WILL CANCEL OUR DIALOG
                                }
                            });

                    builder.a(R.string.title_avviso);
                    android.support.v7.app.AlertDialog dialog = builder.a();
                    dialog.show();
                }
            }
            else
            {    showProgress(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAct.this);
                builder.b(R.string.msg_alert_fingerprint_generic_error)
                        .c(R.string.btn_label_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // THIS WILL CANCEL OUR DIALOG
                            }
                        });

                builder.a(R.string.title_avviso);
                android.support.v7.app.AlertDialog dialog = builder.a();
                dialog.show();
            }
        }
    }


    @Override
    public
    void handleAction(int actionId) {
        // Ids not listed here are ignored; 88 and 90 are the ids showCustomerServiceDialog
        // assigns.
        switch(actionId){
            case 86:
                showCustomerServiceDialog();
                break;
            case 87:
                showInsertPidFragment(null);
                break;
            case 88:
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                dialIntent.setData(Uri.parse("tel:" + getResources().getString(R.string.customer_service_number)));
                startActivity(dialIntent);
                AnalyticsTracker.trackPage(getString(R.string.DIS03), getString(R.string.DIS03v));
                AnalyticsTracker.trackAdobePage(getString(R.string.DIS03), getString(R.string.DIS03v),
                        getString(R.string.adobe_group_impostazioni));

                break;
            case 90:
            {
                // Closing goes home only when the user is both logged in and enrolled; otherwise
                // the session is cleared and login opens.
                AppState st = AppState.getInstance();
                if(st.loggedIn && st.enrolled)
                    goHome();
                else
                    goToLogin();
            }
            break;
            case 92:
                openUnlockWithPuk();
                break;
            case 93:
                // Reads the flag QuaterenLoginTask sets on "QUATEREN-4"; a blocked PID forces a
                // fresh login.
                if(!AppState.getInstance().pidBlocked)
                    goHome();
                else
                    goToLogin();
                break;
        }
    }

    /**
     * Finishes this activity after starting HomeAct, so Back from home does not return to
     * settings.
     */
    private
    void goHome() {
        Intent i = new Intent(SettingsAct.this, HomeAct.class);
        startActivity(i);
        finish();
    }

    private
    void goToLogin(){
        // The session is cleared before LoginAct starts, and this activity is finished.
        SessionManager.getInstance().clear();
        Intent i = new Intent(SettingsAct.this, LoginAct.class);
        startActivity(i);
        finish();
    }
}
