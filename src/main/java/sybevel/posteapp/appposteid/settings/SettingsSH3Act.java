/*
 * Hosts the settings screen: it keeps a settings fragment in R.id.container, choosing the
 * fingerprint variant on API 23 and later, and styles the toolbar and drawer button. Enabling
 * fingerprint runs through here. onFingerprintAction stacks a PIN screen and onPinConfirmed
 * fetches a challenge. sendNativeAuthorization then signs it with the SCA library and posts the
 * signature, and on success showSettingsWithPid recreates the settings fragment holding the PIN so
 * it can enroll. Dialog buttons report integer codes to onButtonClick, which maps them to logout,
 * home, deactivation, PIN entry or a phone call.
 */
package sybevel.posteapp.appposteid.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.network.AuthCallback;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.ui.settings.FingerprintAction;
import app.ui.settings.FingerprintListener;
import app.support.AppState;
import app.support.AppUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import sybevel.posteapp.appposteid.MenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.models.login.NativeAzV4Res;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

import sca.client.ScaLibrary;
import sca.client.request.SignRequest;
import app.auth.device.ExtendedDeviceInfo;

public class SettingsSH3Act extends MenuAct implements FingerprintListener, DualButtonFragment.ButtonListener {

    public final String logTag = SettingsSH3Act.class.getName();

    /**
     * The OK handler is empty, so the button only dismisses the dialog. The failure paths of the
     * challenge and authorization requests end here.
     */
    public void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.te)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setTitle(R.string.updating_device_name_err);

        AlertDialog myIamForgottenDialog = builder.create();

        myIamForgottenDialog.show();
    }



    public void returnHome() {
        goHome();
    }

    @Override
    public void onFingerprintAction(FingerprintAction fingerprintAction) {
        AppUtils.sendAnalyticsEvent(getString(R.string.event_category_fingerprint), getString(R.string.sblabauth), getString(R.string.popup_name_noaction));

        InsertPIDFragment fragment = new InsertPIDFragment();
        Bundle b = new Bundle();
        b.putSerializable(FingerprintAction.class.getSimpleName(), fingerprintAction);
        fragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, null);
        transaction.addToBackStack(InsertPIDFragment.class.getSimpleName());

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    @Override
    public void showProgress() {
        startActivity(new Intent(this, DeactivateSH3Act.class));
    }

    /**
     * Builds the deactivation dialog, also reached through code 86. Its support button sends 88
     * and its home action sends 90 back to onButtonClick.
     */
    @Override
    public void hideProgress() {
        // These options reach DualButtonFragment through showMultiFragment, which stacks it over
        // the settings fragment.
        DialogOptions opts = new DialogOptions();
        opts.showToolbar = true;
        opts.toolbarTitle = R.string.deactivate_label;
        opts.background = android.R.color.white;
        opts.toolbarColor = R.color.cardview_light_background;
        opts.image = R.drawable.rename_ok;
        opts.primaryButtonText = R.string.confirm_btn;
        opts.primaryButtonDescription = R.string.close_btn;
        opts.primaryButtonStyle = 3;
        opts.secondaryButtonDescription = R.string.close;

        // action codes are handled in onButtonClick
        opts.secondaryButtonAction = 88;
        opts.secondaryButtonStyle = 5;
        opts.secondaryButtonText = R.string.lbl_contatta_assistenza;
        opts.primaryButtonAction = 90;

        showMultiFragment(opts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs the first settings fragment; popBackStackImmediate inside onBackPressed2 does
        // nothing on an empty back stack. The replace also runs when the activity is recreated, so
        // a restored fragment is swapped for a fresh one without a PIN.
        super.onCreate(savedInstanceState);
        onBackPressed2();

    }

    @Override
    public void onResume() {
        super.onResume();

        AppState.getInstance().sessionCount = getNavMenuBuilder().indexOfTitle(getString(R.string.section_settings));

        getToolbar().setToolbarVisible(true);
        getToolbar().setBackgroundColor(android.R.color.white);
        getToolbar().setLeftIconWithDescription(R.drawable.ic_hamburger, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawerLayout);
                if (dl.isDrawerOpen(GravityCompat.START)) {
                    dl.closeDrawer(GravityCompat.START);
                } else {
                    dl.openDrawer(GravityCompat.START);
                }
            }
        }, R.string.open_menu_cont_desc);

        getToolbar().invalidate();
        getToolbar().setTitleText(R.string.section_settings);


    }


    @Override
    public void onBackPressed2() {
        getSupportFragmentManager().popBackStackImmediate();


        SettingsSH3Fragment fragment;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment = new SettingsMarshMallowSH3Fragment();
        } else {
            fragment = new SettingsSH3Fragment();
        }


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, null);
        transaction.commit();

    }


    public void logoutAndGoLogin() {
        // Clearing the shared cookie jar drops the session cookies before the login screen opens;
        // finish ends this activity so that back does not return to it.
        SharedCookieJar.getInstance().clear();
        startActivity(new Intent(this, LoginAct.class));
        finish();
    }


    @Override
    public void onButtonClick(int action) {
        // Codes come from dual-button dialog actions (hideProgress sets 88 and 90); unknown codes
        // are ignored.
        switch (action) {


            case 90:
                // 90 logs out when AppState.dialogShown is false and otherwise only returns home.
                if (!AppState.getInstance().dialogShown) {
                    logoutAndGoLogin();
                } else {
                    goHome();
                }

                break;

            case 93:
                returnHome();
                break;


            case 86:
                hideProgress();
                break;

            case 87:

                // A null action is not ENABLE_FINGERPRINT, so if the PIN screen confirms through
                // onPinConfirmed, no challenge starts.
                onFingerprintAction(null);
                break;

            case 88:

                // ACTION_DIAL only opens the dialer with the support number filled in; the user
                // still places the call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getResources().getString(R.string.customer_numbtvct)));
                startActivity(intent);
                AppUtils.sendAnalyticsEvent(getString(R.string.event_category_support), getString(R.string.assistenza_telefonica), getString(R.string.popup_name_noaction));
                break;

            default:
                break;
        }
    }

    @Override
    public void onPinConfirmed(char[] challenge, FingerprintAction action) {

        if (action == FingerprintAction.ENABLE_FINGERPRINT) {
            startNativeChallenge(challenge);
        }

    }

    /**
     * First of two chained requests: it posts a "login" request with no parameters of its own. On
     * a v4_success status it hands the challenge and PIN to sendNativeAuthorization with progress
     * still showing. A null body, another status, an exception in the handler or a transport
     * failure hides progress and shows the error dialog.
     */
    public void startNativeChallenge(final char[] pid) {
        showProgress(true);

        HashMap<String, Object> params = new HashMap<>();
        String content = AppUtils.requestWithParams(getApplicationContext(), "login", params);


        RetrofitFactory factory = RetrofitFactory.getInstance(getApplicationContext());
        ServerConfig.getServerUrls();
        factory.createService("https://login.example", IActionsLogin.class, GsonConverterFactory.create(), false).getNativeChallenge(RequestBody.create(MediaType.parse("text/plain"), content)).enqueue(new AuthCallback<ChallengeV4Res>(this) {
            @Override
            public void handleResponse(Call<ChallengeV4Res> call, Response<ChallengeV4Res> response) {
                try {
                    if (response != null && response.body() != null && "v4_success".equals(response.body().getStatus())) {
                        sendNativeAuthorization(response.body(), pid);
                    } else {

                        SettingsSH3Act.this.showProgress(false);
                        SettingsSH3Act.this.showErrorDialog();

                    }
                } catch (Exception e) {

                    SettingsSH3Act.this.showProgress(false);
                    SettingsSH3Act.this.showErrorDialog();
                }

            }

            @Override
            public void handleFailure(Call<ChallengeV4Res> call, Throwable t) {
                SettingsSH3Act.this.showProgress(false);
                SettingsSH3Act.this.showErrorDialog();
            }
        });
    }


    /**
     * Second request: signs the server challenge with the PIN and posts the signature. Any
     * exception while building it, signing included, hides progress and shows the error dialog.
     */
    public void sendNativeAuthorization(ChallengeV4Res response, final char[] pid) {
        try {

            String sPid = new String(pid);


            final String clusterID = response.getClusterID();


            ScaLibrary mscaLibrary = ScaLibrary.getInstance(getApplicationContext());
            SignRequest mSignRequest = new SignRequest();
            // The sign request combines the PIN, the challenge's randK and the transaction
            // challenge; the model field of the result is what goes out as the signature.
            mSignRequest.firstPart = sPid;
            mSignRequest.secondPart = response.getRandK();
            mSignRequest.data = response.getTransactionChallenge();


            ExtendedDeviceInfo edi = mscaLibrary.signData(mSignRequest);

            JSONObject signatureStructure = new JSONObject();
            // The JSON carries the challenge's jti, the signed value and the PIN itself, and
            // travels as one string parameter.
            signatureStructure.put("jti", response.getJti());
            signatureStructure.put("signature", edi.model);
            signatureStructure.put("userpin", sPid);


            Map<String, Object> params = new HashMap<>();
            params.put("signature", signatureStructure.toString());

            //retrieve app register id
            params.put("appRegisterID", "" + ScaLibrary.getInstance(getApplicationContext()).loadUserData().deviceId);

            String content = AppUtils.requestWithParams(getApplicationContext(), "login", params);
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), content);


            RetrofitFactory rf = RetrofitFactory.getInstance(getApplicationContext());

            // The challenge's cluster id goes into the shared server config before the service for
            // this second call is created.
            ServerConfig.getServerUrls().setClusterId(clusterID);

            IActionsLogin service = rf.createService("https://login.example", IActionsLogin.class, GsonConverterFactory.create(), false);


            Call<NativeAzV4Res> call = service.nativeAz(body);

            call.enqueue(new AuthCallback<NativeAzV4Res>(this) {
                @Override
                public void handleResponse(Call<NativeAzV4Res> call, Response<NativeAzV4Res> response) {
                    // Success recreates the settings fragment holding the PIN. In either branch,
                    // progress is hidden afterwards.
                    if (response == null || response.body() == null || !("v4_success".equals(response.body().getStatus()))) {
                        showErrorDialog();
                    } else {
                        showSettingsWithPid(pid);

                    }

                    SettingsSH3Act.this.showProgress(false);
                }

                @Override
                public void handleFailure(Call<NativeAzV4Res> call, Throwable t) {
                    SettingsSH3Act.this.showProgress(false);
                    showErrorDialog();
                }
            });


        } catch (Exception e) {
            showProgress(false);
            showErrorDialog();
        }
    }

    /**
     * Pops the PIN screen and replaces the container with a settings fragment carrying the PIN
     * under "PID_KEY". Below API 23 the plain fragment never reads that key, so no enrollment
     * follows.
     */
    public void showSettingsWithPid(char[] pid) {
        getSupportFragmentManager().popBackStackImmediate();


        SettingsSH3Fragment settingsFragment;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsFragment = new SettingsMarshMallowSH3Fragment();
        } else {
            settingsFragment = new SettingsSH3Fragment();
        }


        Bundle b = new Bundle();
        b.putCharArray("PID_KEY", pid);

        settingsFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, settingsFragment, null);
        transaction.commit();
    }

    /**
     * Adds the dialog on top with a back stack entry so onBackPressed2 pops it.
     * commitAllowingStateLoss avoids the exception a plain commit throws after state is saved, but
     * the transaction may then be lost on restore.
     */
    public void showMultiFragment(DialogOptions opts) {

        DualButtonFragment multiDialog = new DualButtonFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("MULTI_EXTRA", opts);
        multiDialog.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, multiDialog, null);
        transaction.addToBackStack(DualButtonFragment.className);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
    }

    public void goHome() {
        startActivity(new Intent(this, HomeAct.class));
        finish();
    }

}
