package sybevel.posteapp.appposteid.mrtd.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;

/** J34: other documents, from the card choice to the photo of the health card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Start2021OtherDocsActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void healthCardLeadsToTheDocumentPhoto() {
        Start2021OtherDocsActivity activity = Robolectric.buildActivity(Start2021OtherDocsActivity.class).setup().get();
        idle();

        View firstCard = activity.findViewById(R.id.common_id);
        assertNotNull("card selection shown", firstCard);
        firstCard.performClick();
        idle();

        View healthCard = activity.findViewById(R.id.fragment_document_selection_health_card);
        assertNotNull("document types shown", healthCard);
        healthCard.performClick();
        idle();
        assertEquals(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name(), new PosteIDDataHelper(activity).getCfDocType());

        // the card message: its primary button confirms (code 9000)
        View confirm = activity.findViewById(R.id.button);
        assertNotNull("card message shown", confirm);
        confirm.performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("health card alert shown", dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FrameShotActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name(), next.getStringExtra("DOC_TYPE_PARAM_NAME"));
        assertTrue(next.getIntExtra("TEMPLATE_IMAGE_PARAM_NAME", 0) != 0);
        assertNotNull(next.getSerializableExtra("TEXT_TO_SHOW_PARAM_NAME"));
    }
}
