/*
 * Plays back the video at the VIDEO_FILE path and returns the user's verdict: RESULT_OK from the
 * confirm button once playback has been started, or RESULT_CANCELED from the cancel button. Until
 * playback is started, confirm only shows an alert. The alert and preview texts come from the
 * intent's rich-text extras when present. The VideoView is built and attached in onResume and
 * stopped and detached in onPause, so the play handler checks it for null.
 */
package sybevel.posteapp.appposteid.mrtd.videorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.RichText;

import sybevel.posteapp.appposteid.R;

public class VideoPlayerActivity extends Activity {

    public RelativeLayout rootLayout;
    public FrameLayout videoContainer;
    public ImageView playButton;
    public VideoView videoView;
    public ImageView confirmButton;
    public ImageView cancelButton;
    public TextView previewText;
    public String videoPath;
    /**
     * Set when playback is started, not when it ends; the confirm button checks it.
     */
    public boolean videoWatched;
    public SpannableString alertText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoPath = getIntent().getStringExtra("VIDEO_FILE");

        setContentView(R.layout.activity_video_player);

        rootLayout = (RelativeLayout) findViewById(R.id.rootlayout);
        rootLayout.setVisibility(View.VISIBLE);

        videoWatched = false;
        boolean okToContinue = false;
        if (savedInstanceState != null) {
            okToContinue = savedInstanceState.getBoolean("IS_OK_TO_GO_ON", false);
        }

        playButton = (ImageView)this.findViewById(R.id.video_play_started);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // videoView is only created in onResume, so it is null before the first resume.
                if(videoView != null) {
                    // Starting playback counts as watched, so stopping early still lets the user
                    // confirm.
                    videoWatched = true;
                    playButton.setVisibility(View.INVISIBLE);
                    videoView.start();
                }
            }
        });

        videoContainer = (FrameLayout) findViewById(R.id.video_container);

        // Fallback alert text, replaced whenever the caller passes VIDEO_ALERT_RICH_TEXT.
        alertText = new SpannableString("Per poter procedere devi visualizzare il video almeno una volta");
        if (getIntent().hasExtra("VIDEO_ALERT_RICH_TEXT")) {
            RichText richText = (RichText) getIntent().getSerializableExtra("VIDEO_ALERT_RICH_TEXT");
            alertText = richText.toSpannableString(this);
        }

        confirmButton = (ImageView)this.findViewById(R.id.scr009_ok_button);
        // Kept so the anonymous listener can give the activity to the dialog as its context, since
        // this inside the listener refers to the listener itself.
        VideoPlayerActivity host = this;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoWatched) {
                    finishWithResult(Activity.RESULT_OK);
                }else{
                    AlertDialog.Builder builder=new AlertDialog.Builder(host, R.style.AlertDialogTheme);
                    // The dialog cannot be closed by back or an outside tap; only its neutral
                    // button dismisses it, and the user stays on this screen.
                    builder.setTitle(R.string.app_name_alert_title).setMessage(alertText).setCancelable(false)
                            .setNeutralButton(R.string.app_name_alert_ok,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    builder.show();
                }
            }
        });

        cancelButton = (ImageView)this.findViewById(R.id.scr009_ko_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoWatched = false;
                // RESULT_CANCELED is what the recorder activities treat as a request to delete
                // this file and record again.
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });

        previewText = (TextView)findViewById(R.id.preview_text);
        // Preview text precedence: the default message with a full-length background, then a plain
        // VIDEO_PREV_TEXT, then VIDEO_PREV_RICH_TEXT, which wins when both extras are present.
        String textToDisplay = getResources().getString(R.string.preview_message);
        RichText richMessage = new RichText(textToDisplay);
        BackgroundColorFormatter colorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0,0), 0, textToDisplay.length());
        richMessage.addFormatter(colorFormatter);
        SpannableString baloonText = richMessage.toSpannableString(this);
        if (getIntent().hasExtra("VIDEO_PREV_TEXT")) {
            String bt = getIntent().getStringExtra("VIDEO_PREV_TEXT");
            baloonText = new SpannableString(bt);
        }
        if (getIntent().hasExtra("VIDEO_PREV_RICH_TEXT")) {
            RichText richText = (RichText) getIntent().getSerializableExtra("VIDEO_PREV_RICH_TEXT");
            baloonText = richText.toSpannableString(this);
        }
        if (baloonText != null) {
            previewText.setText(baloonText);
        }
    }

    /**
     * The result intent carries no extras; callers read only the result code.
     */
    public final void finishWithResult(int result) {
        Intent resultIntent = new Intent();
        setResult(result,resultIntent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops and the container is emptied so onResume can attach a fresh VideoView
        // without stacking a second one; the play button is shown again for the next start.
        if (videoView != null) videoView.stopPlayback();
        playButton.setVisibility(View.VISIBLE);
        videoContainer.removeAllViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new VideoView on every resume, because onPause removed the previous one from the
        // layout.
        videoView = new VideoView(this);
        videoView.setVideoPath(videoPath);
        // Positions the video at 1000 ms, one second in, before playback is started.
        videoView.seekTo(1000);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Shows the play button again when the clip ends, so the video can be replayed.
                playButton.setVisibility(View.VISIBLE);
            }
        });

        // VideoViewContainer fills the container and lays out its child at 3:4, scaled to cover
        // the whole area and centred, so edges may be cropped.
        VideoViewContainer videoViewContainer = new VideoViewContainer(this,null);
        videoViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams videoLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(videoLayoutParam);
        videoViewContainer.addView(videoView);
        FrameLayout.LayoutParams containerParam = (FrameLayout.LayoutParams)videoContainer.getLayoutParams();
        containerParam.gravity = Gravity.CENTER;
        videoContainer.addView(videoViewContainer, containerParam);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under IS_OK_TO_GO_ON; onCreate reads this key back into okToContinue.
        outState.putBoolean("IS_OK_TO_GO_ON", videoWatched);
    }
}
