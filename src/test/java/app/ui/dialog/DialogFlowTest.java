/*
 * Robolectric tests that pass a DialogOptions extra under MULTI_EXTRA to MultiuseAct and check
 * which fragment class lands in its container. The options each test sets lead to a different
 * fragment: toolbar with two buttons gives DualButtonFragment, isMessage1 gives MessageFragment
 * and isMessage2 gives MessageFragment2. Each test reads views by id, clicks a button and reads
 * the activity's result code from its Robolectric shadow, so the action number set on the options
 * is what must come back.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.storage.richtext.RichText;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.multiuse.MultiuseAct;

/**
 * A screen builds DialogOptions, the dialog fragment shows the screen's title and buttons,
 * and the pressed button's code comes back to the screen (MultiuseAct returns it as the result
 * code to the screen that started it).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogFlowTest {

    /**
     * setup() runs the activity up to resume; idling the main looper afterwards lets pending
     * fragment transactions commit, so the container holds the fragment when the test looks it up.
     */
    private MultiuseAct launch(DialogOptions options) {
        Intent intent = new Intent();
        intent.putExtra("MULTI_EXTRA", options);
        ActivityController<MultiuseAct> c = Robolectric.buildActivity(MultiuseAct.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /**
     * Casts the found view to TextView; a missing id or a view that is not a text view fails the
     * test with an exception rather than an assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dualButtonDialogShowsTitleAndButtonsAndReturnsPressedCode() {
        DialogOptions options = new DialogOptions();
        options.showToolbar = true;
        options.toolbarTitle = R.string.activation_title;
        options.title = R.string.activation_title;
        options.primaryButtonText = R.string.ok;
        // 501 and 502 are distinct values, so the result code shows which button was pressed.
        options.primaryButtonAction = 501;
        options.secondaryButtonText = R.string.cancel;
        options.secondaryButtonAction = 502;

        MultiuseAct act = launch(options);
        // The lookup by container id also checks where the fragment was placed.
        Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.multiuseFragmentContainer);
        assertTrue(f instanceof DualButtonFragment);
        View root = f.getView();
        assertNotNull(root);

        assertEquals(act.getString(R.string.activation_title), text(root, R.id.titleTextView));
        Button primary = root.findViewById(R.id.button);
        Button secondary = root.findViewById(R.id.button2);
        assertEquals(View.VISIBLE, primary.getVisibility());
        assertEquals(View.VISIBLE, secondary.getVisibility());
        assertEquals(act.getString(R.string.ok), primary.getText().toString());
        assertEquals(act.getString(R.string.cancel), secondary.getText().toString());

        // Pressing the secondary button sets result code 502 and finishes the activity, which
        // hands the code back to the screen that started it.
        secondary.performClick();
        ShadowActivity shadow = Shadows.shadowOf(act);
        assertEquals(502, shadow.getResultCode());
        assertTrue(act.isFinishing());
    }

    @Test
    public void messageFragmentClickReachesMultiuseAct() {
        DialogOptions options = new DialogOptions();
        // Only a primary button is configured, with action 7, and the subtitle is a plain String.
        options.isMessage1 = true;
        options.title = R.string.activation_title;
        options.subtitleText = "Testo";
        options.primaryButtonText = R.string.ok;
        options.primaryButtonAction = 7;

        MultiuseAct act = launch(options);
        Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.multiuseFragmentContainer);
        assertTrue(f instanceof MessageFragment);
        // The String subtitle appears unchanged in subTitleTextView.
        assertEquals("Testo", text(f.getView(), R.id.subTitleTextView));

        f.getView().findViewById(R.id.button).performClick();
        assertEquals(7, Shadows.shadowOf(act).getResultCode());
    }

    @Test
    public void messageFragment2ShowsRichTextAndReturnsCode() {
        DialogOptions options = new DialogOptions();
        // This variant takes RichText for its title and subtitle and uses primaryText and
        // primaryTarget instead of the primaryButton fields; 33 is the code expected back.
        options.isMessage2 = true;
        options.titleText = new RichText("Titolo");
        options.subtitleRichText = new RichText("Sottotitolo");
        options.primaryText = R.string.ok;
        options.primaryTarget = 33;

        MultiuseAct act = launch(options);
        Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.multiuseFragmentContainer);
        assertTrue(f instanceof MessageFragment2);
        assertEquals("Titolo", text(f.getView(), R.id.titleTextView));
        assertEquals("Sottotitolo", text(f.getView(), R.id.subTitleTextView));

        f.getView().findViewById(R.id.button).performClick();
        assertEquals(33, Shadows.shadowOf(act).getResultCode());
    }
}
