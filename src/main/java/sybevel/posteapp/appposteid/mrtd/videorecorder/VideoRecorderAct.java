/*
 * Runs the spoken-phrase video step of the flow that continues to FaceDetectionAct. Each creation
 * builds the phrase from the name in the intent and shows a MessageFragment whose primary button
 * starts the recorder through onButtonClick. A successful recording goes to VideoPlayerActivity
 * for review. A confirmed video is hashed and stored in PosteIDDataHelper, and then this activity
 * hands over to face detection and finishes; a rejected one is deleted and recorded again.
 * videoFilePath survives recreation through the saved state, so the confirm and delete steps still
 * find the file.
 */
package sybevel.posteapp.appposteid.mrtd.videorecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.allavo.util.FileUtils;
import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;

import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.models.Liveness;
import it.sybevel.mobile.mrtd.models.UserInteraction;
import it.sybevel.mobile.mrtd.models.VideoMatch;
import it.sybevel.mobile.mrtd.videorecorder.VideoRecorderActivity;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.MessageFragment;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.facedetection.FaceDetectionAct;

public class VideoRecorderAct extends NoMenuAct implements MessageFragment.ButtonListener {
    
    /**
     * Request codes for the recorder and review screens, plus the action code that buildSettings
     * gives the dialog's primary button and that onButtonClick matches.
     */
    private static final int ACTIVITY_VIDEO_RECORDER = 5314;
    private static final int ACTIVITY_VIDEO_CONFIRM = 5315;
    private static final int FRAGMENT_ACTION_RECORD_VIDEO = 5313;

    public String userName = null;
    /**
     * The phrase the user must say, quotes included, with no number in this flow; the template
     * stays when the intent has no non-blank name.
     */
    public String balloonText = "\"Mi chiamo <Nome Cognome> e voglio SPID di Acme\"";
    public String videoFilePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate() so it already holds its value while the base
        // class's onCreate runs.
        fullScreen = true;
        super.onCreate(savedInstanceState);
        // Restores the path saved in onSaveInstanceState, so a result that arrives after
        // recreation still hashes or deletes the right file.
        if (savedInstanceState != null) {
            videoFilePath = savedInstanceState.getString("VIDEO_FILE");
        }
        String name = getIntent().getStringExtra("VIDEO_RECORDER_NAME_SURNAME");
        // With name A B the phrase becomes "Mi chiamo A B e voglio SPID di Acme", wrapped in
        // quotes; a blank or missing name keeps the template.
        if (name != null && !"".equals(name.trim()) ) {
            userName = name;
            balloonText = "\"Mi chiamo " + userName + " e voglio SPID di Acme\"";
        }

        // buildSettings reads userName, so it must run after the intent is read above.
        DialogOptions dialogOptions = buildSettings();
        showFragment(dialogOptions);
    }

    /**
     * Passes the options to the fragment under MULTI_EXTRA and adds it to the container view;
     * commitAllowingStateLoss lets the add go through after state has been saved, at the cost of
     * losing it if the activity is then restored.
     */
    public void showFragment(DialogOptions dialogOptions) {
        Fragment msgFragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", dialogOptions);
        msgFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(com.google.android.material.R.id.container, msgFragment, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Called back by MessageFragment; only the record action is handled, and other codes do
     * nothing.
     */
    @Override
    public void onButtonClick(int action) {
        // Each new recording starts by deleting the previous file and clearing the helper's stored
        // videos.
        if (action == FRAGMENT_ACTION_RECORD_VIDEO) {
            deleteRecordedVideo();
            Intent nextScreen = new Intent(this, VideoRecorderActivity.class);
            RichText richMessage = new RichText(getResources().getString(R.string.videoregistrator_permessage));
            // The background, at alpha 85 out of 255, spans the full instruction text; unlike
            // BTVideoRecorderAct, no VIDEO_ELAPSING_TIME extra is passed.
            BackgroundColorFormatter colorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, getResources().getString(R.string.videoregistrator_permessage).length());
            richMessage.addFormatter(colorFormatter);
            nextScreen.putExtra("VIDEO_RICH_TEXT", richMessage);
            nextScreen.putExtra("VIDEO_BALOON_TEXT", balloonText);
            this.startActivityForResult(nextScreen, ACTIVITY_VIDEO_RECORDER);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_VIDEO_RECORDER) {
            // A cancelled recording does nothing here, so the intro dialog stays on screen.
            if (Activity.RESULT_OK == resultCode) {
                // Stored in the field, and so in saved state, because the confirm branch hashes
                // and registers this same file.
                videoFilePath = data.getStringExtra("VIDEO_FILE");
                Intent nextScreen = new Intent();
                nextScreen.putExtra("VIDEO_FILE", videoFilePath);
                RichText richMessage;
                BackgroundColorFormatter colorFormatter;
                String st = "Invia questo video se hai pronunciato la frase: " + balloonText + " o fai un'altra registrazione";
                // For a 40-character phrase the bold span below runs from 48 to 88, covering the
                // quoted phrase up to where " o fai" begins.
                colorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, st.length());
                // the phrase starts right after the 48-character prefix
                BoldFormatter boldFontFormatter = new BoldFormatter(48, 48 + balloonText.length());
                richMessage = new RichText(st);
                richMessage.addFormatter(colorFormatter);
                richMessage.addFormatter(boldFontFormatter);
                nextScreen.putExtra("VIDEO_PREV_RICH_TEXT", richMessage);

                // The bold range below starts at 112, so it matches the appended phrase only when
                // rec_error_runtime_msg_area is exactly 112 characters long.
                st = getString(R.string.rec_error_runtime_msg_area) + balloonText;
                RichText richAlertMessage = new RichText(st);
                // the phrase is appended after the alert message
                BoldFormatter boldAlertMessage = new BoldFormatter(112, 112 + balloonText.length());
                richAlertMessage.addFormatter(boldAlertMessage);
                nextScreen.putExtra("VIDEO_ALERT_RICH_TEXT", richAlertMessage);

                // The player returns RESULT_OK only after playback was started and confirm was
                // tapped; any other result goes to the else branch below.
                nextScreen.setClass(this, VideoPlayerActivity.class);
                this.startActivityForResult(nextScreen, ACTIVITY_VIDEO_CONFIRM);
            }
        } else if (requestCode == ACTIVITY_VIDEO_CONFIRM) {
            if (Activity.RESULT_OK == resultCode) {
                // The stored video is a local resource with the SHA-256 of the file and one TEXT
                // liveness entry, whose text and only required sequence item are both the spoken
                // phrase.
                PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
                VideoMatch videoMatch = new VideoMatch();
                videoMatch.setType(MRTDDataHelper.ResourceType.LOCAL.name());
                videoMatch.setFile(videoFilePath);
                videoMatch.setHash(FileUtils.computeSha256(videoFilePath));
                videoMatch.setDescription(getResources().getString(R.string.cedi002_videoMatchDescription));
                Liveness liveness = new Liveness();
                liveness.setType(MRTDDataHelper.LivenessType.TEXT.name());
                UserInteraction userInteraction = new UserInteraction();
                userInteraction.setText(balloonText);
                List<String> sequence = new ArrayList<String>();
                sequence.add(balloonText);
                userInteraction.setSequenceRequired(sequence);
                liveness.setUserInteraction(userInteraction);
                ArrayList<Liveness> livenessList = new ArrayList<Liveness>();
                livenessList.add(liveness);
                videoMatch.setLiveness(livenessList);
                posteIDDataHelper.addVideo(videoMatch);
                // Face detection is started without a result and this activity finishes, so going
                // back from face detection does not return here.
                Intent nextPage = new Intent(this,FaceDetectionAct.class);
                startActivity(nextPage);
                finish();
            }else{
                // A rejected video is deleted and the recorder reopens at once with the same
                // extras as onButtonClick.
                deleteRecordedVideo();
                Intent nextScreen = new Intent(this, VideoRecorderActivity.class);
                RichText richMessage = new RichText(getResources().getString(R.string.videoregistrator_permessage));
                BackgroundColorFormatter colorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, getResources().getString(R.string.videoregistrator_permessage).length());
                richMessage.addFormatter(colorFormatter);
                nextScreen.putExtra("VIDEO_RICH_TEXT", richMessage);
                nextScreen.putExtra("VIDEO_BALOON_TEXT", balloonText);
                this.startActivityForResult(nextScreen, ACTIVITY_VIDEO_RECORDER);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore it after recreation.
        outState.putString("VIDEO_FILE", videoFilePath);
    }

    @Override
    public void onResume() {
        super.onResume();
        getToolbar().showBackButton(true);
        getToolbar().setTitleText(getResources().getString(R.string.title_liveness_detection));
    }

    /**
     * Clears the helper's stored videos even when no video path is set yet. The file is removed
     * only if the path names an existing regular file.
     */
    public final void deleteRecordedVideo(){
        // The field keeps the old path after deletion until the next recording result overwrites
        // it.
        PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
        posteIDDataHelper.clearVideos();
        if(videoFilePath != null) {
            File file = new File(videoFilePath);
            if(file.exists() && file.isFile())
                file.delete();
        }
    }

    /**
     * Builds the intro dialog; the subtitle resource is formatted with the name as argument 0, or
     * an empty string when no usable name came in, and the primary action is the code
     * onButtonClick matches.
     */
    public DialogOptions buildSettings() {
        DialogOptions dialogOptions = new DialogOptions();
        // Sfondo dell'Attività
        dialogOptions.background = com.google.android.material.R.color.cardview_light_background;
        // Visibilità della Toolbar
        dialogOptions.showToolbar = true;
        // Titolo
        dialogOptions.title = R.string.app_id_biodetect_title;
        // Immagine
        dialogOptions.image = R.drawable.bg_fake_image;
        // Label pulsante IN PRIMO PIANO
        dialogOptions.primaryButtonText = R.string.String_Continue;
        // Sottotitolo
        dialogOptions.subtitleText = MessageFormat.format(getResources().getString(R.string.cedi002_dialog_fragment_text), userName != null ? userName : "");
        // Azione SOTTOMESSO sotto il LINK
        dialogOptions.secondaryButtonText = 3;
        dialogOptions.secondaryButtonDescription = R.string.app_id_button_link_text_retry;
        // Azione del pulsante IN PRIMO PIANO
        dialogOptions.primaryButtonAction = FRAGMENT_ACTION_RECORD_VIDEO;

        return dialogOptions;
    }
}
