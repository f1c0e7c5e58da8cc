/*
 * Shows the settings screen that SettingsAct builds on releases below API 23. On each resume it
 * sets up the host toolbar and calls fetchChallenge, which runs a ChallengeTask and sends the
 * returned challenge as the signature of a favourite-device request. The reply fills in the device
 * name and either the push-active state or a text naming both devices. Tapping associaDispoTV runs
 * a second ChallengeTask whose challenge goes into an update-device request, and success calls
 * fetchChallenge again to refresh the screen. The running task and calls are kept in fields so
 * onPause can cancel them, and the other rows forward to SettingsHost.
 */
package sybevel.posteapp.appposteid.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import java.util.Random;

import org.syroto.mobile.android.secureholder.d.o;
import org.syroto.mobile.android.secureholder.e.l;

import sybevel.posteapp.appposteid.ActivityProgressHost;
import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.BaseJODResponse;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.settings.GetFavouriteDevice;
import sybevel.posteapp.appposteid.models.settings.GetFavouriteDeviceBody;
import sybevel.posteapp.appposteid.models.settings.GetFavouriteDeviceRes;
import sybevel.posteapp.appposteid.models.settings.UpdateDeviceBody;
import sybevel.posteapp.appposteid.restclient.ApiCallback;
import sybevel.posteapp.appposteid.restclient.IActionsPosteID;
import sybevel.posteapp.appposteid.restclient.RetrofitFactory;
import sybevel.posteapp.appposteid.restclient.ServerConfig;
import sybevel.posteapp.appposteid.tasks.ChallengeCallback;
import sybevel.posteapp.appposteid.tasks.ChallengeTask;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public
class SettingsFragment extends Fragment
{

    @BindView(R.id.imageCheckDispoAssociato)
    ImageView imageCheckDispoAssociato;

    @BindView(R.id.dispoAssociatoTV)
    CustomTextView dispoAssociatoTV;

    @BindView(R.id.linearLayoutSbloccaPID)
    LinearLayout linearLayoutSbloccaPID;

    @BindView(R.id.linearLayoutAreaPhone)
    LinearLayout linearLayoutAreaPhone;

    @BindView(R.id.linearLayoutDisattivaPID)
    LinearLayout linearLayoutDisattivaPID;

    @BindView(R.id.appVersionTV)
    CustomTextView appVersionTV;

    @BindView(R.id.associaDispoTV)
    CustomTextView associaDispoTV;

    @BindView(R.id.textViewDeviceName)
    CustomTextView textViewDeviceName;

    @BindView(R.id.unlock_disable_separator_v)
    View unlockDisableSeparatorV;

    @BindView(R.id.unlock_disable_blank_separator_v)
    View unlockDisableBlankSeparatorV;

    @BindView(R.id.setTitlePushTV)
    CustomTextView setTitlePushTV;

    /**
     * Holds the latest Retrofit calls so onPause can cancel them; each new request overwrites its
     * field.
     */
    Call getFavouriteCall;
    Call updateDeviceCall;
    /**
     * Holds whichever ChallengeTask started last, the association one or fetchChallenge's, so
     * onPause can cancel only that one.
     */
    ChallengeTask challengeTask;
    /**
     * Placeholder shown as the device name and in the accessibility text until a reply arrives;
     * set to "..." in onCreateView.
     */
    String loadingText;
    String tag = SettingsFragment.class.getName();
    protected
    Unbinder unbinder;
    protected View rootView;

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Views bound here are released in onDestroyView through unbinder.
        unbinder = ButterKnife.bind(this, rootView);

        //imposto versione app
        PackageManager manager = getContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        // Shows "v " followed by the package's versionName, for example "v 3.2".
        appVersionTV.setText("v " + info.versionName);

        loadingText = "...";

        associaDispoTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {

                // Same key lookup as fetchChallenge; an empty string is used when nothing is
                // stored.
                String shKid = getActivity().getSharedPreferences("cert_preferences", 0).getString("CERT_USER_SH_KEY", "");

                // The challenge request gets the stored key, the base URL plus
                // "jod-secure-holder", and "main-" followed by a random int.
                org.syroto.mobile.android.secureholder.d.o challRequest = new o();
                challRequest.b(shKid);
                challRequest.c(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
                challRequest.d("main-" + new Random().nextInt());
                challengeTask = (ChallengeTask) new ChallengeTask(getContext(), new ChallengeCallback() {

                    @Override
                    public
                    void onResult(org.syroto.mobile.android.secureholder.e.b_2 esito, Object obj) {
                        // The reply is cast to l, and its f() value becomes the signature for the
                        // update request.
                        l challResponse = (l) esito;
                        String challenge = challResponse.f();
                        JODRequest request = new JODRequest();
                        UpdateDeviceBody body = new UpdateDeviceBody();
                        try {
                            // The fragment may be detached by the time the challenge returns; then
                            // nothing is sent and the tap has no effect.
                            if (getActivity() != null) {
                                ((BaseAct) getActivity()).showProgress(true);
                                body.setKuName("quaterenTransaction");
                                body.setShSignature(challenge);
                                request.setBody(body);
                                // RetrofitFactory.init is called with the activity before each
                                // create.
                                RetrofitFactory.init(getActivity());
                                updateDeviceCall = RetrofitFactory.create(ServerConfig.getInstance().getBaseUrl(),
                                        IActionsPosteID.class, GsonConverterFactory.create(), true)
                                        .doUpdateFavouriteDevice(AnalyticsTracker.buildHeaders(getActivity()),request);
                                updateDeviceCall
                                        .enqueue(new ApiCallback<BaseJODResponse>((ActivityProgressHost) getActivity()) {
                                            @Override
                                            public
                                            void onSuccess(Response<BaseJODResponse> response) {
                                                // Success reloads the device state through
                                                // fetchChallenge, which shows progress again and
                                                // turns it off when it finishes, so the screen
                                                // reflects the new association.
                                                fetchChallenge();
                                            }

                                            @Override
                                            public
                                            void onFailure(Throwable error) {
                                                if (getActivity() != null)
                                                    ((BaseAct) getActivity()).showProgress(false);
                                            }
                                        });
                            }

                        } catch (Exception e) {
                            // Any exception while building or sending the request turns progress
                            // off, and nothing else happens.
                            if (getActivity() != null)
                                ((BaseAct) getActivity()).showProgress(false);
                        }
                    }

                    @Override
                    public
                    void onError(String errMsg) {

                    }
                }).execute(challRequest);

            }
        });

        /**
         * DISATTIVA POSTEID
         */
        linearLayoutDisattivaPID.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View view) {
                ((SettingsHost) getActivity()).openDeactivate();
            }
        });

        return rootView;
    }

    @Override
    public
    void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tracked once per view creation, not on every resume.
        AnalyticsTracker.trackPage(getString(R.string.IMP01), getString(R.string.IMP01v));
        AnalyticsTracker.trackAdobePage(getString(R.string.IMP01), getString(R.string.IMP01v),
                getString(R.string.adobe_group_impostazioni));
    }

    @Override
    public
    void onResume() {
        super.onResume();

        ((BaseAct) getActivity()).toolbar.setShown(true);
        ((BaseAct) getActivity()).toolbar.setBackgroundColor(android.R.color.white);
        ((BaseAct) getActivity()).toolbar.setTitleText(getString(R.string.menu_user_settings));
        ((BaseAct) getActivity()).toolbar.setLeftIcon(R.drawable.ic_menu, new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                final DrawerLayout drawer = (DrawerLayout) getActivity()
                                                                                       .findViewById(R.id.drawer_layout);
                if (drawer.c()) drawer.b();
                else drawer.a();
            }
        }, R.string.content_description_menu);

        ((BaseAct) getActivity()).toolbar.refresh();
        ((BaseAct) getActivity()).toolbar.setTitleText(R.string.menu_user_settings);

        // Until the reply arrives, the name shows "..." and the accessibility text is the
        // push-active prefix followed by "...".
        textViewDeviceName.setText(loadingText);
        setTitlePushTV.setContentDescription(buildPushDescription(loadingText));
        // Runs on every resume, so coming back from the unlock or deactivation screens reloads the
        // device state.
        fetchChallenge();

    }

    @Override
    public
    void onPause() {
        super.onPause();
        // Cancels the task and both calls on pause; callbacks that still arrive check
        // getActivity() before touching the host.
        if (challengeTask != null && challengeTask.getStatus().equals(AsyncTask.Status.RUNNING)) challengeTask.cancel(true);
        if (getFavouriteCall != null && !getFavouriteCall.isCanceled()) getFavouriteCall.cancel();
        if (updateDeviceCall != null && !updateDeviceCall.isCanceled()) updateDeviceCall.cancel();
    }

    /**
     * Does nothing when detached. Otherwise progress goes on here and is turned off in each
     * outcome: challenge error, call failure or reply.
     */
    void fetchChallenge() {
        if (getActivity() != null) {
            ((BaseAct) getActivity()).showProgress(true);
            String shKid = getActivity().getSharedPreferences("cert_preferences", 0).getString("CERT_USER_SH_KEY", "");

            o challRequest = new o();
            challRequest.b(shKid);
            challRequest.c(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
            challRequest.d("main-" + new Random().nextInt());
            challengeTask = (ChallengeTask) new ChallengeTask(getContext(), new ChallengeCallback() {

                @Override
                public
                void onResult(org.syroto.mobile.android.secureholder.e.b_2 esito, Object obj) {
                    // Same cast and signature step as the association flow, but the body is a
                    // GetFavouriteDeviceBody sent through doGetFavouriteDevice.
                    l challResponse = (l) esito;
                    JODRequest request = new JODRequest();
                    GetFavouriteDeviceBody body = new GetFavouriteDeviceBody();
                    body.setKuName("quaterenTransaction");
                    String challenge = challResponse.f();
                    body.setShSignature(challenge);
                    request.setBody(body);
                    RetrofitFactory.init(getActivity());
                    getFavouriteCall = RetrofitFactory.create(ServerConfig.getInstance().getBaseUrl(),
                            IActionsPosteID.class, GsonConverterFactory.create(), true).doGetFavouriteDevice(AnalyticsTracker.buildHeaders(getActivity()), request);
                    getFavouriteCall.enqueue(new ApiCallback<GetFavouriteDeviceRes>((ActivityProgressHost) getActivity()) {
                        @Override
                        public
                        void onSuccess(Response<GetFavouriteDeviceRes> response) {
                            String deviceRegistered = "";
                            String deviceToRegister;
                            boolean isFavorite = false;

                            if (getActivity() != null) {
                                ((BaseAct) getActivity()).showProgress(false);
                            }
                            // A null response or body skips every view update, so the name keeps
                            // showing "...".
                            if (response != null && response.body() != null) {
                                GetFavouriteDevice device = response.body().getBody();
                                if(device != null) {
                                    // The favourite flag selects between the two display states
                                    // below; the current and favourite device names fill the $2
                                    // and $1 slots of the template.
                                    isFavorite =
                                            device.isFavourite();
                                    deviceRegistered = device.getCurrentDeviceName();
                                    deviceToRegister =
                                            device.getFavoriteDeviceName();
                                }
                                else{
                                    // With no device in the body, the favourite name is null and
                                    // the current name stays "", so the non-favourite branch is
                                    // taken.
                                    deviceToRegister = null;
                                }


                                try {
                                    if (getActivity() !=
                                            null) {
                                        ((BaseAct) getActivity()).showProgress(false);
                                    }
                                    // The favourite device name is shown in both states.
                                    textViewDeviceName.setText(deviceToRegister);
                                    // Favourite: push-active message, check icon shown,
                                    // association link hidden, and accessibility text made of the
                                    // prefix plus the device name.
                                    if (isFavorite) {
                                        dispoAssociatoTV.setText(R.string.set_msg_push_attive);
                                        setTitlePushTV.setContentDescription(buildPushDescription(deviceToRegister));
                                        imageCheckDispoAssociato.setVisibility(View.VISIBLE);
                                        associaDispoTV.setVisibility(View.GONE);
                                    } else {
                                        String dispoAssociatoPlaceHolder = getString(R.string.set_msg_dispo_da_associare);
                                        // The template gets $1 replaced by the favourite device
                                        // name and $2 by the current device name, e.g. "Phone A"
                                        // and "Tablet B". A missing name is replaced by an empty
                                        // string.
                                        String dispoAssociatoText = dispoAssociatoPlaceHolder.replace("$1", deviceToRegister != null ? deviceToRegister : "");
                                        dispoAssociatoText = dispoAssociatoText.replace("$2", deviceRegistered != null ? deviceRegistered : "");
                                        dispoAssociatoTV.setText(dispoAssociatoText);
                                        setTitlePushTV.setContentDescription(dispoAssociatoText);
                                        // Not favourite: check icon hidden and the association
                                        // link shown, so a tap runs the update flow in
                                        // onCreateView.
                                        imageCheckDispoAssociato.setVisibility(View.GONE);
                                        associaDispoTV.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                }

                            }
                        }

                        @Override
                        public
                        void onFailure(Throwable error) {
                            // On failure only progress is turned off; the name keeps the
                            // placeholder.
                            if (getActivity() != null)
                                ((BaseAct) getActivity()).showProgress(false);
                        }
                    });
                }

                @Override
                public
                void onError(String errMsg) {
                    // A challenge error only turns progress off; no request is sent.
                    if (getActivity() != null)
                        ((BaseAct) getActivity()).showProgress(false);

                }
            }).execute(challRequest);
        }
    }

    /**
     * Bound by ButterKnife in onCreateView; forwards to the host, which in SettingsAct starts
     * UnlockWithPukAct.
     */
    @OnClick(R.id.linearLayoutSbloccaPID)
    public
    void onClickUnlockPosteIDCode(LinearLayout linearLayoutSbloccaPassword) {
        ((SettingsHost)getActivity()).openUnlockWithPuk();
    }



    private String buildPushDescription(String s){
        // Joins the prefix and s with no separator; Java string concatenation turns a null s into
        // the text "null".
        return getActivity().getResources().getString(R.string.set_msg_push_attive_acc) + s;
    }

    @Override
    public
    void onDestroyView() {
        super.onDestroyView();
        // Unbinding after super.onDestroyView clears the bound view fields, so a late reply that
        // touches them ends in the catch block of onSuccess.
        unbinder.unbind();
    }
}
