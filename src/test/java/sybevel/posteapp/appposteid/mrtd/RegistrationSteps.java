package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.MessageFragment;

/** What the system does between two registration screens, beside StartRegistrationFlowTest's helpers. */
public final class RegistrationSteps {

    private RegistrationSteps() {
    }

    /** Hands the result that callee finished with back to caller, as the system does. */
    public static void returnResult(Activity caller, Activity callee) {
        assertTrue(callee.getClass().getSimpleName() + " is still open", callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        StartRegistrationFlowTest.idle();
    }

    public static DialogOptions options(MessageFragment fragment) {
        return (DialogOptions) fragment.getArguments().getSerializable("MULTI_EXTRA");
    }
}
