/*
 * Shows a face-capture intro screen and stores the captured selfie. onCreate adds a
 * MessageFragment2 built from the DialogOptions that buildFaceDetectionConfig fills in. The
 * fragment's primary action value is the one onButtonClicked answers with an info dialog.
 * startFaceDetection clears earlier image matches and starts FaceDetectionActivity for a result.
 * On success, onActivityResult saves the returned file as an ImageMatch through MRTDDataHelper,
 * passes RESULT_OK back and finishes.
 */
package sybevel.posteapp.appposteid.mrtd.facedetection;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.MessageFragment2;
import app.support.AppUtils;
import app.ui.documents.BTFaceDetectionDialogListener;

import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.facedetection.FaceDetectionActivity;
import it.sybevel.mobile.mrtd.models.ImageMatch;

import app.allavo.util.FileUtils;
import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.BoldFormatter;
import app.storage.richtext.TextSizeFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TypeFaceFormatter;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;

public class BTFaceDetectionAct extends NoMenuAct implements MessageFragment2.ButtonListener {
    public static final String TAG = BTFaceDetectionAct.class.getName();

    /**
     * Action id put into primaryTarget by buildFaceDetectionConfig and matched in onButtonClicked;
     * it is separate from the request code 5312 used for the capture activity.
     */
    private static final int RESULT_FACE_DETECTED_QUALITY_INFO_ON_DIALOG = 5311;
    /**
     * Static entry point that only delegates to startFaceDetection on the given instance.
     */
    public static void launchFaceDetection(BTFaceDetectionAct act) {
        act.startFaceDetection();
    }

    /**
     * {@link app.ui.dialog.MessageFragment2.ButtonListener}
     *
     * @param action the action to be realize on button click.
     */
    @Override
    public void onButtonClicked(int action) {
        // Any action other than the info-dialog id falls through the switch and does nothing.
        switch (action) {
            case RESULT_FACE_DETECTED_QUALITY_INFO_ON_DIALOG:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.face_detection_dialog_title));
                // The only button is the neutral one, whose click goes to
                // BTFaceDetectionDialogListener with this activity; being cancelable, the dialog
                // can also be dismissed with back or an outside tap.
                builder.setNeutralButton(R.string.face_detection_dialog_how_it_works_action, new BTFaceDetectionDialogListener(this));
                builder.setTitle(R.string.common_dialog_title);
                builder.create().show();

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the capture started in startFaceDetection is handled; a
        // cancelled capture or any other request code stores nothing and leaves this screen open.
        if(requestCode == 5312 && resultCode == RESULT_OK)
        {
            String faceDetectedImgPath  = data.getStringExtra("FACEDETECTED_FILE");

            MRTDDataHelper helper = new MRTDDataHelper(this);
            ImageMatch imageMatch = new ImageMatch();
            imageMatch.setType(MRTDDataHelper.ResourceType.LOCAL.name() /*TODO: verificare che sia corretto*/);
            imageMatch.setFile(faceDetectedImgPath);
            // The SHA-256 digest is computed from the file at the returned path and saved with the
            // record, tying the match to that file's contents.
            imageMatch.setHash(FileUtils.computeSha256(faceDetectedImgPath));
            imageMatch.setDescription(getResources().getString(R.string.face_detection_act_face_detected_description));
            helper.addImageMatch(imageMatch);
            // The result goes back to the caller without a data intent; the image reaches later
            // steps through the record added via MRTDDataHelper, not through extras.
            setResult(resultCode);
            finish();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both flags are set before super.onCreate, so anything the base class reads during its
        // own onCreate already sees them as true.
        this.sessionExpired = true;
        this.welcomeDismissed = true;
        super.onCreate(savedInstanceState);

        /** Show fragment with message + button */
        if (savedInstanceState == null) {
            DialogOptions dialogOptions = buildFaceDetectionConfig();
            showFragment(dialogOptions);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        getToolbar().setToolbarVisible(true);
        getToolbar().setTitleText(getResources().getString(R.string.face_detection_act_title));

    }

    public DialogOptions buildFaceDetectionConfig(){
        final DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.hasToolbar = true;
        dialogOptions.backgroundRes = R.color.cardview_light_background;
        dialogOptions.toolbarColor = R.color.colorTransparent;
        dialogOptions.titleRes = R.string.face_detection_act_title;
        dialogOptions.imageRes = R.drawable.ic_selfie;
        MRTDDataHelper helper = new MRTDDataHelper(this);
        // Chooses the picture from the stored document type: CIE_CART is compared through toString
        // and CI through name. A null or other type keeps the plain selfie image.
        if(helper.getDocType() != null && MRTDConsts.TypeOfDocs.CIE_CART.toString().equals(helper.getDocType())){
            dialogOptions.imageRes = R.drawable.ic_selfie_with_cie;
        }
        if(helper.getDocType() != null && MRTDConsts.TypeOfDocs.CI.name().equals(helper.getDocType())){
            dialogOptions.imageRes = R.drawable.ic_selfie_with_id;
        }


        RichText richText1 = new RichText(
                this.getString(R.string.alto_text_face_detection_choice_message));
        // Formatters take a start and end index, so 0 to the text length applies the size and font
        // to the whole title.
        richText1.addFormatter(new TextSizeFormatter(24, 0, richText1.text.length()));
        richText1.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText1.text.length()));
        dialogOptions.titleText = richText1;


        RichText richText2 = new RichText(
                 this.getString(R.string.alt_text_bt_face_detection_instruction)
        );

            richText2.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText2.text.length()));

        // Bold begins at the fixed index 53 and runs to the end of the instruction string, so
        // rewording that string shifts which words come out bold.
        richText2.addFormatter(new BoldFormatter(53, richText2.text.length()));
            dialogOptions.subtitleRichText = richText2;

        dialogOptions.primaryText = R.string.how_to_videoid_title;
        dialogOptions.primaryTarget = RESULT_FACE_DETECTED_QUALITY_INFO_ON_DIALOG;

        // Fires each time the config is built, which means once per first creation of the activity.
        AppUtils.sendTrackingEvent(getString(R.string.eid_lab_analitics_section_bt_face_detection),
                getString(R.string.eid_lab_analitics_group_bt_face_detection),
                getString(R.string.eid_lab_analitics_button_event_bt));

        return dialogOptions;
    }

    public final void startFaceDetection() {

        //reset solution
        MRTDDataHelper helper = new MRTDDataHelper(this);
        // Earlier matches are dropped before a new capture, so the record saved in
        // onActivityResult is not mixed with older ones held by the helper.
        helper.clearImageMatches();

        Intent intent = new Intent(this, FaceDetectionActivity.class);
        String labelTextEnd = getResources().getString(R.string.bt_face_detection_act_no_automatic_photos_answer);
        RichText richDescriptionText=new RichText(labelTextEnd);
        // Color.argb(85, 0, 0, 0) is black at alpha 85 of 255, about one third opaque, set behind
        // the whole answer text.
        richDescriptionText.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, labelTextEnd.length()));
        intent.putExtra("FACEDETECTED_RICH_TEXT", richDescriptionText);
        intent.putExtra("FACEDETECTED_QUALITY_INFO_ON_DIALOG", true);
        // 5312 is the request code onActivityResult checks before saving the image.
        startActivityForResult(intent, 5312);
    }

    public void showFragment(DialogOptions options) {
        Fragment MessageFragment2Result = new MessageFragment2();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", options);
        MessageFragment2Result.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, MessageFragment2Result, null);
        // commitAllowingStateLoss lets the add run even after state was saved, at the cost that
        // the fragment may be missing if the activity is then restored.
        ft.commitAllowingStateLoss();

    }
}
