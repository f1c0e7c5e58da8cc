/*
 * Dialog button listener that passes the FaceDetectionAct given at construction to
 * FaceDetectionAct.launchFaceDetection whenever any button is pressed.
 */
package app.ui.documents;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.mrtd.facedetection.FaceDetectionAct;

public class FaceDetectionDialogListener implements DialogInterface.OnClickListener {

    public final FaceDetectionAct activity;

    public FaceDetectionDialogListener(FaceDetectionAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FaceDetectionAct.launchFaceDetection(activity);
    }
}
