/*
 * Runs a chain of device checks when its view is created and turns the results of background tasks
 * into navigation on the host activity. checkConnection tests the network; with a connection it
 * moves on to checkRootAccess, which may first show a non-cancelable rooted-device warning, and
 * then to checkPlayServices. That method checks Google Play services, updates the security
 * provider and starts a TaskManager whose onResults callback posts a ResultRunnable to the UI
 * thread. Failure dialogs offer a retry that restarts the chain at checkConnection.
 */
package app.securitycheck;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import app.support.AppUtils;
import app.promo.MessageStore;
import app.task.ActivityHolder;
import app.task.ResultCallback;
import app.task.TaskManager;
import app.task.TaskResult;
import app.text.spans.BoldFormatter;
import app.text.spans.FormattedText;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import sybevel.posteapp.appposteid.R;

public class SecurityCheckFragment extends Fragment implements ResultCallback {

    /**
     * Assigned in onCreateView; checkPlayServices, onResume and ResultRunnable all use it, so none
     * of them may run before the view exists.
     */
    public ProgressBar progressBar;

    /**
     * True from dispatching the TaskManager until onResults arrives; onResume uses it to restore
     * the progress bar after the fragment returns.
     */
    public boolean checking = false;

    /**
     * Both are read from the fragment arguments in onCreate and used by ResultRunnable to choose
     * between a shortcut action and normal navigation.
     */
    public boolean comeFromShortcut = false;
    public String shortcutAction = "";

    public String tag = SecurityCheckFragment.class.getName();


    public final void checkConnection() {
        try {
            // true when the device has a usable network connection
            boolean state;


            // From API 23 on, the connection is judged by network capabilities; older versions use
            // plain network availability.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                state = AppUtils.hasInternetCapability(getContext());
            }
            else {
                state = AppUtils.isNetworkAvailable(getContext());
            }

            // No dialog can be built without an activity, so the chain stops silently here.
            if(getActivity() == null){
                return;
            }
            if(state)
                checkRootAccess();
            else {
                checkNetworkAccess();
            }

        } catch (Exception e) {
            new StringBuilder("check connection error ").append(e.getLocalizedMessage()).toString();
            // An exception while testing the network counts as a working connection, so the chain
            // still moves on to the root check.
            checkRootAccess();
        }
    }

    public final void checkRootAccess() {

        // the device counts as rooted when built with test-keys or when a su binary is present
        boolean rooted = false;
        if(Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            rooted = true;
        } else {
            String[] paths = new String[] { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su" };

            // Paths are probed in order and the loop breaks on the first one that exists.
            for(String path : paths) {
                if((new File(path)).exists()) {
                    rooted = true;
                    break;
                }
            }
        }
        // A rooted device is warned, not blocked: the dialog cannot be dismissed except through
        // OK, which continues to checkPlayServices just as the unrooted path does.
        if(rooted) {
            AlertDialog.Builder dialogBuilder;
            if(getActivity()== null){
                return;
            }
                dialogBuilder = new AlertDialog.Builder(getActivity());


            dialogBuilder.setTitle(R.string.device_rooted_title);
            dialogBuilder.setMessage(R.string.device_rooted_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            checkPlayServices();
                        }
                    });

            dialogBuilder.setCancelable(false);
            dialogBuilder.create().show();
        } else {
            checkPlayServices();
        }
    }

    public final void checkNetworkAccess() {
        final FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }

        try {
            // When AppUtils.isSh3EnrollmentCompleted is true, the dialog gains a continue action
            // and the extra enable-connection line; otherwise only retry is offered, and the same
            // retry-only dialog is used if that check throws.
            if (AppUtils.isSh3EnrollmentCompleted(activity.getBaseContext())) {

                String content = getString(R.string.no_connection_with_actions);

                content += "\n";
                content += getString(R.string.abilita_connessione);

                this.showErrorDialogWithActions(getString(R.string.error_dialog_title), new SpannableString(content));

            } else {
                this.showErrorDialog(getString(R.string.error_dialog_title), new SpannableString(getString(R.string.no_connection)));
            }
        } catch (Exception ex) {
            this.showErrorDialog(getString(R.string.error_dialog_title), new SpannableString(getString(R.string.no_connection)));
        }

    }

    public void checkPlayServices() {

        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        // Any status other than SUCCESS ends the chain with a message dialog, and no tasks are
        // dispatched.
        int ret = gApi.isGooglePlayServicesAvailable(activity);
        if(ret != ConnectionResult.SUCCESS) {

            Activity act = getActivity();
            if(act != null) {
                // the last 20 characters of the message are shown in bold
                FormattedText text = new FormattedText(getString(R.string.no_play_services));
                // For example, with a 50-character message the formatter receives 29 and 49.
                text.addFormatter(new BoldFormatter(text.text.length() - 21, text.text.length() - 1));
                this.showMessage(getString(R.string.promo_title_alert), text.buildSpannableString(act.getBaseContext()));
            }



        } else {

            try {
                // Updates the security provider before any network task runs; both exceptions are
                // caught, so the tasks are dispatched even when the update fails.
                ProviderInstaller.installIfNeeded(getContext());
            } catch (GooglePlayServicesRepairableException e) {
                // Thrown when Google Play Services is not installed, up-to-date, or enabled
                // Show dialog to allow users to install, update, or otherwise enable Google Play services.
                FragmentActivity act = getActivity();
                if(act != null) {
                    // getErrorDialog can return null, hence the check before show.
                    Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(act, e.getConnectionStatusCode(), 0);
                    if(errorDialog != null) {
                        errorDialog.show();
                    }
                }
            } catch (GooglePlayServicesNotAvailableException e) {
            }

            checking = true;
            progressBar.setVisibility(View.VISIBLE);
            ActivityHolder ah = new ActivityHolder();
            ah.activity = getActivity();
            // The fragment is the ResultCallback, so results come back through onResults, which
            // posts a ResultRunnable with runOnUiThread instead of touching views itself.
            TaskManager tm = new TaskManager(ah, this);
            tm.dispatch();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Expired stored messages are removed only on first creation, not when the fragment is
        // rebuilt from saved state.
        if(savedInstanceState == null) {
            MessageStore.getInstance().removeExpired(getContext());
        }

        // Only the key's presence sets comeFromShortcut; without an action key shortcutAction
        // stays empty, which matches neither action ResultRunnable looks for.
        if(getArguments() != null && getArguments().containsKey("KEY_COME_FROM_SHORTCUT")) {
            this.comeFromShortcut = true;
        }

        if(getArguments() != null && getArguments().containsKey("KEY_SHORTCUT_ACTION_REQUESTED")) {
            this.shortcutAction = getArguments().getString("KEY_SHORTCUT_ACTION_REQUESTED");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_security_check, container, false);
        progressBar = ret.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        Date dd = new Date();
        long res = dd.getTime();
        // The chain starts every time the view is created, so a recreated view runs all checks
        // again.
        this.checkConnection();
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the progress bar's visibility is restored; the check itself is not restarted on
        // resume.
        if(checking) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Static entry point used by the retry buttons of both error dialogs.
     */
    public static void retryCheck(SecurityCheckFragment fragment) {
        fragment.checkConnection();
    }


    public final void showErrorDialog(String title, SpannableString message) {
        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // A null or empty title falls back to the generic error title.
        if(title != null && !"".equals(title)) {
            dialogBuilder.setTitle(title);
        } else dialogBuilder.setTitle(R.string.error_dialog_title);

        dialogBuilder.setMessage(message).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SecurityCheckFragment.retryCheck(SecurityCheckFragment.this);
            }
        });

        // Not cancelable, so the user must press retry; the dialog is shown only while the
        // activity exists and is not finishing.
        dialogBuilder.setCancelable(false);

        AlertDialog alertDialog = dialogBuilder.create();
        if(getActivity() != null && !getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    public final void showErrorDialogWithActions(String title, SpannableString message) {
        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(activity);
        if(title != null && !"".equals(title)) {
            dialogBuilder.setTitle(title);
        } else dialogBuilder.setTitle(R.string.error_dialog_title);

        dialogBuilder.setMessage(message)
                .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SecurityCheckFragment.retryCheck(SecurityCheckFragment.this);
                    }
                })
                .setPositiveButton(R.string.continue_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(getActivity() != null && getActivity() instanceof SecurityCheckHost) {
                            ((SecurityCheckHost) getActivity()).continueWithoutCheck();
                        }
                    }
                });
        dialogBuilder.setCancelable(false);

        AlertDialog alertDialog = dialogBuilder.create();
        if(getActivity() != null && !getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    @Override
    public void onResults(Map<TaskManager.ResultStatus, List<TaskResult>> results) {

        // Cleared before the activity check, so a later onResume hides the progress bar even when
        // the results are dropped because the fragment is detached.
        checking = false;

        try {
            if(getActivity() != null && !isDetached()) {
                // The map is handed to ResultRunnable unchanged; anything thrown while posting it
                // is printed and not rethrown.
                getActivity().runOnUiThread(new ResultRunnable(this, results));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public final void showMessage(String title, SpannableString msg) {
        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        try {


            // When true, the message gets a blank line and the enable-connection text and is shown
            // with retry and continue; otherwise only retry. If the check throws, the caller's
            // message is replaced by the generic no-connection text.
            if (AppUtils.isSh3EnrollmentCompleted(activity.getBaseContext())) {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(msg);
                ssb.append("\n\n" + getString(R.string.abilita_connessione));

                this.showErrorDialogWithActions(title, SpannableString.valueOf(ssb));

            } else {
                this.showErrorDialog(title, msg);
            }
        } catch (Exception ex) {
            this.showErrorDialog(title, new SpannableString(getString(R.string.no_connection)));
        }

    }

}
