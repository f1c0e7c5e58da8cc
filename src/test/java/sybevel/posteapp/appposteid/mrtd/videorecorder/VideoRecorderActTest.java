package sybevel.posteapp.appposteid.mrtd.videorecorder;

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

import it.sybevel.mobile.mrtd.facedetection.FaceDetectionActivity;
import it.sybevel.mobile.mrtd.videorecorder.VideoRecorderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.facedetection.FaceDetectionAct;

/** J32 and J33: the message screens in front of the video recorder and of the selfie. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoRecorderActTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void continueStartsTheRecorderWithThePhrase() {
        Intent start = new Intent().putExtra("VIDEO_RECORDER_NAME_SURNAME", "Mario Rossi");
        VideoRecorderAct activity = Robolectric.buildActivity(VideoRecorderAct.class, start).setup().get();
        idle();

        View cont = activity.findViewById(R.id.button);
        assertNotNull("message with the Continue button", cont);
        cont.performClick();
        idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(VideoRecorderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("VIDEO_BALOON_TEXT").contains("Mario Rossi"));
    }

    @Test
    public void howItWorksLeadsToTheSelfie() {
        FaceDetectionAct activity = Robolectric.buildActivity(FaceDetectionAct.class).setup().get();
        idle();

        View how = activity.findViewById(R.id.button);
        assertNotNull("selfie message with its button", how);
        how.performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FaceDetectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FACEDETECTED_QUALITY_INFO_ON_DIALOG", false));
    }
}
