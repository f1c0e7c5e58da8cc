/*
 * Applies the result of the background checks to the screen and is posted to the UI thread from
 * SecurityCheckFragment.onResults. It hides the progress bar, then shows the error-loading message
 * if the map holds an ERROR entry. Otherwise it walks an ordered chain of pending states kept in
 * AppState and triggers at most one action on the host activity: a pending error, activation, a
 * pending info URL, an urgent-update dialog, or normal navigation.
 */
package app.securitycheck;

import android.text.SpannableString;
import android.view.View;

import app.support.AppState;
import app.task.TaskManager;
import app.task.TaskResult;
import app.task.step.RegisterCheckTask;
import app.task.step.TriState;

import java.util.List;
import java.util.Map;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;

public class ResultRunnable implements Runnable {

    /**
     * Keyed by TaskManager.ResultStatus with a List of TaskResult as each value; the map is
     * raw-typed, so the WARN lookup below needs an unchecked cast.
     */
    public final Map results;
    public final SecurityCheckFragment fragment;

    public ResultRunnable(SecurityCheckFragment fragment, Map results) {
        this.fragment = fragment;
        this.results = results;
    }

    @Override
    public void run() {

        fragment.progressBar.setVisibility(View.INVISIBLE);

            if(results != null ) {
                results.toString();
            }
            if(results.containsKey(TaskManager.ResultStatus.ERROR)) {

                if(fragment.getActivity() != null) {
                    fragment.showMessage(
                            fragment.getString(R.string.promo_title_alert),
                            new SpannableString(fragment.getString(R.string.error_loading)));
                }


            } else {

                // Set on every non-error result, whichever branch below is then taken.
                AppState.getInstance().paused = true;
                boolean aggMandatory=false;
                String pendingAction = AppState.getInstance().pendingAction;
                String pendingUrl = AppState.getInstance().pendingUrl;

                List<TaskResult> resultLit = (List<TaskResult>) results.get(TaskManager.ResultStatus.WARN);


                // a 403 from the registration check marks the update as mandatory
                if (resultLit != null) for(TaskResult taskResult:resultLit ){


                    if( taskResult.detail != null && taskResult.detail.equals(RegisterCheckTask.TAG)
                            && taskResult.extra != null && "403".equals(taskResult.extra)){
                        aggMandatory=true;
                    }
                }
                // Only the first matching branch runs, so a pending action wins over activation,
                // which wins over a pending URL, the forced update and normal navigation.
                if(pendingAction != null && !"".equals(pendingAction)) {
                    // The activity is cast to BaseAct here and to SecurityCheckHost in later
                    // branches, so the hosting activity must be both or a ClassCastException is
                    // thrown.
                    if(fragment.getActivity() != null) {
                        ((BaseAct)fragment.getActivity()).showErrorDialog(pendingAction);
                        // Cleared only when an activity was there to show it, so with no activity
                        // the action stays pending for a later run.
                        AppState.getInstance().pendingAction = null;
                    }
                } else if(AppState.getInstance().mode.equals(TriState.FALSE)) {
                    // Reset to NOT_SET before navigating, so the next result does not take the
                    // activation branch again.
                    AppState.getInstance().mode = TriState.NOT_SET;
                    if(fragment.getActivity() != null) {
                        ((SecurityCheckHost) fragment.getActivity()).openActivation();
                    }

                } else if(pendingUrl != null && !"".equals(pendingUrl)) {
                    if(fragment.getActivity() != null) {
                        ((BaseAct)fragment.getActivity()).showInfoDialog(pendingUrl);
                        AppState.getInstance().pendingUrl = null;
                    }
                } else if(AppState.getInstance().forceUpdate&&aggMandatory){
                    if(fragment.getActivity() != null) {
                        ((BaseAct)fragment.getActivity()).showErrorDialog(fragment.getResources().getString(R.string.urgent_update_message));
                    }
                }else {
                    if(fragment.getActivity() != null) {
                        // A shortcut launch goes to QR scanning or TOTP generation depending on
                        // shortcutAction, and any other action value calls nothing;
                        // onConnectionVerified runs only for normal launches.
                        if(fragment.comeFromShortcut) {
                            if("USER_NEED_TO_SCAN_QR_CODE_FROM_SHORTCUT".equals(fragment.shortcutAction)) {
                                ((SecurityCheckHost) fragment.getActivity()).scanQrCode();
                            } if("USER_NEED_TO_GENERATE_TOTP_FROM_SHORTCUT".equals(fragment.shortcutAction)) {
                                ((SecurityCheckHost) fragment.getActivity()).generateTotp();
                            }
                        } else {
                            ((SecurityCheckHost) fragment.getActivity()).onConnectionVerified();
                        }
                    }
                }

            }

    }
}
