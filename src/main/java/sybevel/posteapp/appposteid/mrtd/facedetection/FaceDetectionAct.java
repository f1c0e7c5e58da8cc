/*
 * Shows a face-capture intro screen, stores the captured selfie and moves on to the
 * other-documents step. onCreate builds DialogOptions through buildFaceDetectionConfig and adds a
 * MessageFragment2 with them on first creation. The fragment's primary action value is the one
 * onButtonClicked answers with an info dialog. startFaceDetection clears earlier image matches and
 * starts FaceDetectionActivity for a result. A successful result is saved as an ImageMatch with
 * its SHA-256 hash, then Start2021OtherDocsActivity is started.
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
import app.ui.documents.FaceDetectionDialogListener;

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
import sybevel.posteapp.appposteid.mrtd.others.Start2021OtherDocsActivity;

public class FaceDetectionAct extends NoMenuAct implements MessageFragment2.ButtonListener {
    public static final String TAG = FaceDetectionAct.class.getName();

    /**
     * Action id given to the fragment as primaryTarget and matched in onButtonClicked; distinct
     * from request code 5312.
     */
    private static final int RESULT_FACE_DETECTED_QUALITY_INFO_ON_DIALOG = 5311;
    /**
     * Static helper that just calls startFaceDetection on the given instance.
     */
    public static void launchFaceDetection(FaceDetectionAct act) {
        act.startFaceDetection();
    }

    /**
     * {@link app.ui.dialog.MessageFragment2.ButtonListener}
     *
     * @param action the action to be realize on button click.
     */
    @Override
    public void onButtonClicked(int action) {
        switch (action) {
            case RESULT_FACE_DETECTED_QUALITY_INFO_ON_DIALOG:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.face_detection_dialog_title));
                // The neutral button is the dialog's only button and passes clicks to
                // FaceDetectionDialogListener with this activity.
                builder.setNeutralButton(R.string.face_detection_dialog_how_it_works_action, new FaceDetectionDialogListener(this));
                builder.setTitle(R.string.common_dialog_title);
                builder.create().show();

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled captures and other request codes store nothing and keep this screen showing.
        if(requestCode == 5312 && resultCode == RESULT_OK)
        {
            String faceDetectedImgPath  = data.getStringExtra("FACEDETECTED_FILE");

            MRTDDataHelper helper = new MRTDDataHelper(this);
            ImageMatch imageMatch = new ImageMatch();
            imageMatch.setType(MRTDDataHelper.ResourceType.LOCAL.name() /*TODO: verificare che sia corretto*/);
            imageMatch.setFile(faceDetectedImgPath);
            // The digest is taken from the file at the returned path, linking the saved record to
            // that file's bytes.
            imageMatch.setHash(FileUtils.computeSha256(faceDetectedImgPath));
            imageMatch.setDescription(getResources().getString(R.string.face_detection_act_face_detected_description));

            helper.addImageMatch(imageMatch);

            // Unlike the finishing variant, this starts the next step and does not call finish, so
            // this activity stays on the back stack.
            Intent i = new Intent();
            i.setClass(this, Start2021OtherDocsActivity.class);
            startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the base class's onCreate already sees both flags as
        // true.
        this.sessionExpired = true;
        this.welcomeDismissed = true;
        super.onCreate(savedInstanceState);

        /** Show fragment with message + button */
        DialogOptions dialogOptions = buildFaceDetectionConfig();
        // The config, and with it the tracking event, is built on every creation including
        // recreation, but the fragment is added only on first creation because the fragment
        // manager restores it afterwards.
        if (savedInstanceState == null) {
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
        // Only a stored type equal to CIE's enum name swaps in the CIE illustration; null or any
        // other type keeps the plain selfie.
        if(helper.getDocType() != null && MRTDConsts.TypeOfDocs.CIE.name().equals(helper.getDocType())){
            dialogOptions.imageRes = R.drawable.ic_selfie_with_cie;
        }
        RichText richText1 = new RichText(
                this.getString(R.string.alto_text_face_detection_choice_message));
        richText1.addFormatter(new TextSizeFormatter(24, 0, richText1.text.length()));
        richText1.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText1.text.length()));
        dialogOptions.titleText = richText1;
        RichText richText2 = new RichText(
                this.getString(R.string.alt_text_face_detection_instruction)
        );
        // Bold starts at the fixed index 53 and runs to the end of the instruction string; the
        // font formatter then covers the whole string, 0 to its length.
        richText2.addFormatter(new BoldFormatter(53, richText2.text.length()));
        richText2.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText2.text.length()));
        dialogOptions.subtitleRichText = richText2;
        dialogOptions.primaryText = R.string.how_to_videoid_title;
        dialogOptions.primaryTarget = RESULT_FACE_DETECTED_QUALITY_INFO_ON_DIALOG;
        AppUtils.sendTrackingEvent(getString(R.string.eid_lab_analitics_section_face_detection),
                getString(R.string.eid_lab_analitics_group_face_detection),
                getString(R.string.eid_lab_analitics_button_event1));
        return dialogOptions;
    }

    public final void startFaceDetection() {

        //reset solution
        MRTDDataHelper helper = new MRTDDataHelper(this);
        // Dropping earlier matches first keeps the record saved in onActivityResult from sitting
        // beside older ones in the helper.
        helper.clearImageMatches();

        Intent intent = new Intent(this, FaceDetectionActivity.class);
        String labelTextEnd = getResources().getString(R.string.face_detection_act_no_automatic_photos_answer);
        RichText richDescriptionText=new RichText(labelTextEnd);
        // Color.argb(85, 0, 0, 0) gives black at alpha 85 of 255, about one third opaque, behind
        // the full answer text.
        richDescriptionText.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, labelTextEnd.length()));
        intent.putExtra("FACEDETECTED_RICH_TEXT", richDescriptionText);
        intent.putExtra("FACEDETECTED_QUALITY_INFO_ON_DIALOG", true);
        // onActivityResult acts only on this request code 5312.
        startActivityForResult(intent, 5312);
    }

    public void showFragment(DialogOptions options) {
        Fragment MessageFragment2Result = new MessageFragment2();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", options);
        MessageFragment2Result.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, MessageFragment2Result, null);
        // commitAllowingStateLoss permits the add after state saving, accepting that the fragment
        // may be lost if the activity is restored.
        ft.commitAllowingStateLoss();

    }
}
