/*
 * Dialog button listener that calls BTFaceDetectionAct.launchFaceDetection with the activity given
 * to its constructor on every click, whatever button was pressed.
 */
package app.ui.documents;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.mrtd.facedetection.BTFaceDetectionAct;

public class BTFaceDetectionDialogListener implements DialogInterface.OnClickListener {

    public final BTFaceDetectionAct activity;

    public BTFaceDetectionDialogListener(BTFaceDetectionAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BTFaceDetectionAct.launchFaceDetection(activity);
    }
}
