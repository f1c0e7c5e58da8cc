/*
 * Lets the user scan a barcode with ScanFragment, review the shot in a preview, and store it
 * together with a codice fiscale through PosteIDDataHelper. onCreate reads the intent extras and
 * the camera permission, then showInstructionFragment puts a ScanFragment in the container.
 * ScanFragment reports back through onScanSucceeded, which gives a code and an image, or
 * onScanFailed, which gives only an image, and both swap in a preview fragment. Accept leads to
 * saveCapturedImage, and retry clears state and goes back to scanning. The codiceFiscale and
 * capturedImage fields carry state between these callbacks, and when the code is missing
 * InsertCodiceFiscaleActivity supplies it through request 777.
 */
package sybevel.posteapp.appposteid.mrtd.barcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.allavo.scan.ScanFragment;
import app.allavo.util.DisplayUtils;
import app.util.AppUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import it.sybevel.mobile.mrtd.utils.ImageQualityChecker;

import java.io.File;
import java.io.IOException;

import app.ui.capture.PreviewFragment;
import app.ui.capture.TemplatePreviewFragment;
import app.allavo.util.FileUtils;
import app.allavo.util.ImageException;
import app.allavo.util.ImageUtils;
import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.TypeFaceFormatter;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.models.Image;

/**
 * This {@link Activity} handles the capturing of a barcode scan with the ability
 * to preview the contents of the scan before closing.
 **/
public class BarcodeScannerActivity extends NoMenuAct implements PreviewFragment.PreviewActionListener, TemplatePreviewFragment.TemplatePreviewListener, ScanFragment.ScanListener {
    /**
     * Instruction text handed to ScanFragment under "TEXT_TO_SHOW"; stays null unless the intent
     * carries it.
     */
    public RichText infoText;
    /**
     * Caption for the preview; onCreate builds a default, and an intent extra replaces it.
     */
    public RichText previewText;
    /**
     * Only "portrait" changes the requested orientation; null or empty gives landscape, and any
     * other value leaves the activity's default.
     */
    public String orientation;
    /**
     * Drawable id of a template overlay; 0, the default, selects the plain PreviewFragment.
     */
    public int templateImageRes;
    /**
     * Must be non-empty, together with a non-null capturedImage, before saveCapturedImage stores
     * anything.
     */
    public String codiceFiscale;
    public Bitmap capturedImage;
    /**
     * When false, qualityInfo stays null and the preview gets no quality feedback.
     */
    public boolean showQualityInfo;
    public String TAG = BarcodeScannerActivity.class.getName();

    public void openCodiceFiscaleInput(){
        Intent intent = new Intent(this, InsertCodiceFiscaleActivity.class);
        // Request code 777 is the one onActivityResult handles.
        startActivityForResult(intent, 777);
    }

    @Override
    public void onScanSucceeded(String codiceFiscale, Bitmap image) {
        // Both values are kept so that an accept from the preview can save them without going back
        // to ScanFragment.
        this.codiceFiscale = codiceFiscale;
        this.capturedImage = image;
        Fragment previewFragment = null;

        RichText qualityInfo = null;
        RichText displayText = previewText;
        try {
            // Any failure in the quality check is only printed; the preview still opens, with
            // qualityInfo left null.
            ImageQualityChecker imageQualityChecker = new ImageQualityChecker(getApplicationContext());
            ImageQualityChecker.QualityFlags qualityFlags = imageQualityChecker.checkImageQuality(image);
            String text =  "Immagine sfocata --> " + qualityFlags.isBlurred + "\n presenti riflessi ---> " + qualityFlags.hasGlare + "\n luminosità fuori dal range ---> " + qualityFlags.hasBadBrightness;
            if (showQualityInfo) {
                qualityInfo = AppUtils.buildQualityFeedback(this, qualityFlags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The template preview needs a decodable resource; if decoding or building it throws, the
        // plain preview without quality info is used instead.
        if(templateImageRes > 0) {
            try {
                previewFragment = TemplatePreviewFragment.newInstance(image, BitmapFactory.decodeResource(getResources(), templateImageRes), displayText, qualityInfo);
            }catch (Exception e){
                e.printStackTrace();
                previewFragment = PreviewFragment.newInstance(image, displayText);
            }
        } else
            previewFragment = PreviewFragment.newInstance(image, displayText);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Both preview kinds are stored under PreviewFragment.TAG, replacing the ScanFragment in
        // the container.
        transaction.replace(R.id.container, previewFragment, PreviewFragment.TAG);
        // fade transition
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Plain commit() throws if it runs after the activity has saved its state, unlike the
        // commitAllowingStateLoss used for the scan screen.
        transaction.commit();
    }

    @Override
    public void onScanFailed(Bitmap image) {
        this.capturedImage = image;
        Fragment previewFragment = null;
        RichText qualityInfo = null;
        RichText displayText = previewText;
        try {
            ImageQualityChecker imageQualityChecker = new ImageQualityChecker(getApplicationContext());
            ImageQualityChecker.QualityFlags qualityFlags = imageQualityChecker.checkImageQuality(image);
            String text =  "Immagine sfocata --> " + qualityFlags.isBlurred + "\n presenti riflessi ---> " + qualityFlags.hasGlare + "\n luminosità fuori dal range ---> " + qualityFlags.hasBadBrightness;
            if (showQualityInfo) {
                qualityInfo = AppUtils.buildQualityFeedback(this, qualityFlags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(templateImageRes > 0) {
            try {
                previewFragment = TemplatePreviewFragment.newInstance(image, BitmapFactory.decodeResource(getResources(), templateImageRes), displayText, qualityInfo);
            }catch (Exception e){
                e.printStackTrace();
                previewFragment = PreviewFragment.newInstance(image, displayText);
            }
        } else
            previewFragment = PreviewFragment.newInstance(image, displayText);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, previewFragment, PreviewFragment.TAG);
        // fade transition
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    @Override
    public void onAccept() {
        onAccept2();
    }

    @Override
    public void onAccept2() {
        // Accept from either preview kind ends in the same save path.
        saveCapturedImage();
    }

    /**
     * Retry on the template preview behaves like retry on the plain preview: both stored values
     * are cleared and the scan screen comes back.
     */
    @Override
    public void onRetry() {
        onRetry2();
    }

    @Override
    public void onRetry2() {
        // Both values are cleared so that a later save cannot pair a stale code or image with the
        // new scan.
        codiceFiscale = null;
        capturedImage = null;
        showInstructionFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        // Outcomes for request 777: OK with data reads "CF" and tries the save again, OK without
        // data reopens the input, cancel closes the scanner, and any other code reopens the input.
        if (requestCode == 777) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    codiceFiscale = data.getStringExtra("CF");
                    // An empty "CF" sends saveCapturedImage back to openCodiceFiscaleInput, so the
                    // input repeats until a non-empty code arrives or the user cancels.
                    saveCapturedImage();
                } else
                    openCodiceFiscaleInput();
            } else {
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else
                    openCodiceFiscaleInput();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        fullScreen = true;
        super.onCreate(savedInstanceState);
        setContentView(2131492905);

        // Default caption: the whole string gets the Texta-Book font, a black background at alpha
        // 85 of 255 (about one third), and white text.
        previewText = new RichText(this.getString(2131755600));
        previewText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, previewText.text.length()));
        previewText.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, previewText.text.length()));
        previewText.addFormatter(new TextColorSpan(Color.WHITE, 0, previewText.text.length()));

        // Each extra overrides a field only when its key is present; absent keys leave the
        // defaults set above.
        if(getIntent() != null) {
            Intent intent = getIntent();
            if(intent.hasExtra("TEXT_TO_SHOW_PARAM_NAME"))
                infoText = (RichText) getIntent().getSerializableExtra("TEXT_TO_SHOW_PARAM_NAME");
            if(intent.hasExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME"))
                previewText = (RichText) getIntent().getSerializableExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME");
            if(intent.hasExtra("BARCODE_SCAN_ORIENTATION"))
                orientation = getIntent().getStringExtra("BARCODE_SCAN_ORIENTATION");
            if(intent.hasExtra("TEMPLATE_IMAGE_PARAM_NAME"))
                templateImageRes = intent.getExtras().getInt("TEMPLATE_IMAGE_PARAM_NAME");
        }

        if(orientation == null || "".equals(orientation)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else{
            if (orientation.equals("portrait"))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A missing key means no quality feedback on either preview.
        if(getIntent().hasExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG")) {
            Bundle bundle = getIntent().getExtras();
            boolean showQualityInfoText = bundle.getBoolean("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG");
            showQualityInfo = showQualityInfoText;
        } else {
            showQualityInfo = false;
        }

        codiceFiscale = null;
        capturedImage = null;
        // Without camera permission the scan screen waits for onRequestPermissionsResult;
        // otherwise it is shown at once.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 12345);
        }
        else
            showInstructionFragment();

        DisplayUtils.hideSystemUi(this);
        // Touches re-hide the system bars; returning false leaves the event unconsumed for the
        // fragments.
        findViewById(R.id.container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                DisplayUtils.hideSystemUi(BarcodeScannerActivity.this);
                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The scan screen is shown once request 12345 completes, whatever grantResults holds.
        if(requestCode == 12345)
            showInstructionFragment();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus){
            DisplayUtils.hideSystemUi(this);
        }
    }


    public final void saveCapturedImage(){

        // All three conditions must hold: a non-null, non-empty code and a captured image.
        if (this.codiceFiscale != null && !"".equals(this.codiceFiscale) && capturedImage != null) {
            PosteIDDataHelper helper = new PosteIDDataHelper(BarcodeScannerActivity.this);
            // The code is stored before the bitmap is written, so it stays stored even if writing
            // the file fails.
            helper.setCf(this.codiceFiscale);

            String filePathName = getResources().getString(2131755675);
            // Target directory is the cache dir plus two string-resource subfolders; the file name
            // is a resource prefix, a date stamp and a resource suffix.
            String path = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator + getResources().getString(2131755312);
            String fileName = getResources().getString(2131755311) + FileUtils.getDateStamp() + getResources().getString(2131755544);
            try {
                ImageUtils.saveBitmap(capturedImage, path, fileName);
                String file = path + java.io.File.separator + fileName;

                Image image = new Image();
                image.setFile(file);
                image.setDescription(getResources().getString(2131755470));
                // The SHA-256 is read from the written file, so it must come after saveBitmap
                // succeeds.
                image.setHash(FileUtils.computeSha256(file));
                helper.addCfImage(image);
                setResult(RESULT_OK);
            } catch (IOException | ImageException e) {
                // the image is not stored; the activity closes without a result
                e.printStackTrace();
            }
            // The activity closes whether or not the image was stored; only success sets
            // RESULT_OK.
            finish();
        } else {
            // A missing code is handled first, even when the image is missing too; only with a
            // code present does a null image return to scanning.
            if (this.codiceFiscale == null || "".equals(this.codiceFiscale)) {
                openCodiceFiscaleInput();
            }
            else {
                if (capturedImage == null) {
                    showInstructionFragment();
                }
            }
        }
    }

    /**
     * Builds a new ScanFragment each time; infoText may be null when the intent gave none.
     * commitAllowingStateLoss lets this run from callbacks that may arrive after the state is
     * saved.
     */
    public void showInstructionFragment(){
        RichText infoText = this.infoText;
        Fragment instructionFragment = new ScanFragment();
        Bundle args = new Bundle();
        args.putSerializable("TEXT_TO_SHOW", infoText);
        instructionFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, instructionFragment, ScanFragment.TAG);
        // fade transition
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
    }

}
