/*
 * Hosts the underage-management screens in one container: a list fragment at start, a requests
 * fragment stacked on top when an entry is selected, and message or error overlays above them.
 * Fragments call back into the activity through the listener interfaces it implements. onConfirm
 * sends the chosen status for a request to the server and, on HTTP 200, shows an info screen whose
 * button carries action 100, which onButtonClicked turns into a reset to the list. Network
 * failures and listener errors open an alert whose dismissal also returns to the list. Fragment
 * transactions here use commitAllowingStateLoss, so they do not throw when run from network
 * callbacks after the activity state is saved.
 */
package sybevel.posteapp.appposteid.underage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import sybevel.posteapp.appposteid.R;

import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.TextSizeFormatter;
import app.storage.richtext.TypeFaceFormatter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.MessageFragment2;
import app.underage.ui2.NavigationDrawerFragment;
import app.underage.ui2.RequestsListFragment;
import app.underage.ui2.UnderageListFragment;
import app.underage.ui2.UnderageListener;
import app.network.AuthCallback;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.sdk.core.SdkFacade;
import app.support.AppState;

import sybevel.posteapp.appposteid.MenuAct;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.models.underage.Underage;
import sybevel.posteapp.appposteid.restclient.IActionsUnderage;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class UnderageAct extends MenuAct implements UnderageListener, MessageFragment2.ButtonListener, RequestsListFragment.ActionConfirmListener {

    public final String logTag = UnderageAct.class.getSimpleName();

    /**
     * Resets the screen to the list: pops every back-stack entry, then replaces the container
     * content with a new UnderageListFragment. Called from onCreate, from button action 100 and
     * from the error paths.
     */
    public final void showStartFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // popBackStack is asynchronous, so the count does not drop while the loop runs; with 2
        // entries, i takes 0 and 1 and two pops are queued, clearing the stack.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        UnderageListFragment fragment = new UnderageListFragment();
        // Wires the list to this activity, whose UnderageListener methods handle its selection,
        // empty-list and error callbacks.
        fragment.listener = this;
        // replace removes every fragment currently in the container, including overlays that were
        // added with add, before the list appears.
        transaction.replace(R.id.container, fragment, UnderageListFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds the success message shown after a confirmed request. Each title formatter spans index
     * 0 to the full text length, so size, bold, typeface and colour apply to the whole title.
     */
    public final void showInfoScreen(){
        DialogOptions options = new DialogOptions();
        options.backgroundRes = 2131099734;
        options.imageRes = 2131231034;
        RichText rt = new RichText(getString(2131755794));
        rt.addFormatter(new TextSizeFormatter(24, 0, rt.text.length()));
        rt.addFormatter(new BoldFormatter(0, rt.text.length()));
        rt.addFormatter(new TypeFaceFormatter("fonts/Texta-Bold.otf", 0, rt.text.length()));
        rt.addFormatter(new TextColorSpan(getResources().getColor(2131099736), 0,
                rt.text.length()));
        options.titleText = rt;
        options.primaryStyle = 5;
        options.primaryText = 2131755328;
        // the button brings the user back to the start screen
        options.primaryTarget = 100;

        showMultiFragment(options);
    }

    @Override
    public void onEmptyList() {
        // Added on top of the list without a back-stack entry, so the Back key does not remove it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        NavigationDrawerFragment fragment = new NavigationDrawerFragment();
        transaction.add(R.id.container, fragment, NavigationDrawerFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onButtonClicked(int action) {
        // Maps MessageFragment2 button actions: 100 resets to the list, 90 leaves for the home
        // screen, and any other value is ignored.
        switch (action) {
            case 100:
                showStartFragment();
                break;
            case 90:
                returnToHome();
                break;
        }
    }

    public void returnToHome() {
        Intent intent = new Intent(this, HomeAct.class);
        startActivity(intent);
        // Finishing keeps this activity from staying underneath the home screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // sessionExpired is an inherited field, reset before the superclass setup runs.
        sessionExpired = false;
        super.onCreate(savedInstanceState);
        // The list is installed on every creation, including recreation from a saved state.
        showStartFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        //inizializzo l'interfaccia grafica del menu orizzontale
        AppState as = AppState.getInstance();
        // Stores in the shared AppState the index that the navigation menu reports for this
        // screen's title string, refreshed on each resume.
        as.sessionCount = getNavMenuBuilder().indexOfTitle(getString(2131755665));
    }


    /**
     * Overlays a MessageFragment2 built from the serialized options and records it on the back
     * stack, so Back removes only the overlay and leaves the content beneath it.
     */
    public void showMultiFragment(DialogOptions options) {

        Fragment messageFragment = new MessageFragment2();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", options);
        messageFragment.setArguments(args);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        trans.add(R.id.container, messageFragment, null);
        trans.addToBackStack(MessageFragment2.TAG);
        // fragment open transition
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.commitAllowingStateLoss();
    }

    /**
     * Shows a generic error alert. returnHome selects the button target: false resets to the list,
     * true opens HomeAct. Dismissal by other means, such as Back, resets to the list. Any
     * exception while building or showing the dialog is printed and otherwise ignored.
     */
    public void showErrorDialog(final boolean returnHome) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(2131755852)
                    .setNegativeButton(2131755328, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ((AlertDialog) dialog).setOnDismissListener(null);
                            if(!returnHome){
                                navigateToStart(UnderageAct.this);
                            }else {
                                returnToHome();
                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    navigateToStart(UnderageAct.this);
                }
            });
            builder.setTitle(2131756055);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUnderageSelected(Underage underage) {
        // Pushes the chosen underage's requests on top of the list with a back-stack entry, so
        // Back returns to the list; this activity receives the confirm actions.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        RequestsListFragment fragment = new RequestsListFragment();
        fragment.underage = underage;
        fragment.actionHandler = this;
        transaction.add(R.id.container, fragment, RequestsListFragment.TAG);
        transaction.addToBackStack((String) null);
        transaction.commitAllowingStateLoss();
    }

    public static void navigateToStart(UnderageAct activity) {
        activity.showStartFragment();
    }

    @Override
    public void onError(String errorCode, String errorDescription, boolean fatal) {
        // A fatal error sends the user home; a non-fatal one resets to the list.
        showErrorDialog(fatal);
    }

    @Override
    public void onConfirm(String requestId, int status) {

        // Every outcome below, success, failure or exception, hides this progress indicator again.
        showProgress(true);

        try {
            SdkFacade sdkf = SdkFacade.getInstance(this);

            // A missing trackingData throws here and is handled by the catch at the end like a
            // network failure.
            String token = "Bearer " + AppState.getInstance().trackingData.accessToken;
            MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/plain");
            // The status is embedded as a quoted string, so status 3 yields {"code": "3"}.
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_MARKDOWN, "{\"code\": \"" + status + "\"}");

            RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(this);
            ServerConfig.getServerUrls();
            IActionsUnderage iActionsUnderage = retrofitFactory.createService("https://id.provider.example", IActionsUnderage.class, GsonConverterFactory.create(), true);
            // The call carries the request id, a freshly generated OTP, the bearer token and the
            // body, and runs asynchronously; results arrive in the callbacks below.
            iActionsUnderage.updateRequest(requestId, sdkf.generateOtp(), token, requestBody).enqueue(new AuthCallback<Void>(this) {
                @Override
                public void handleResponse(Call<Void> call, Response<Void> response) {
                    showProgress(false);
                    boolean isConfirmed = false;
                    // Only HTTP 200 counts as confirmed; a null response or any other code, such
                    // as 204 or 400, shows the error alert with a reset to the list.
                    if (response != null) {
                        if (response.code() == 200) {
                            isConfirmed = true;
                            showInfoScreen();
                        }

                    }
                    if (!isConfirmed) {
                        showErrorDialog(false);
                    }

                }

                @Override
                public void handleFailure(Call<Void> call, Throwable t) {
                    showProgress(false);
                    showErrorDialog(false);
                }
            });
        } catch (Exception ex) {
            // Exceptions raised while building the request get the same handling as a network
            // failure.
            ex.printStackTrace();
            showProgress(false);
            showErrorDialog(false);
        }
    }
}
