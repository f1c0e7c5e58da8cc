/*
 * This screen captures an identity document with the camera. It first asks for camera permission,
 * then shows MrzScanFragment. After a capture it runs an image quality check and swaps in a
 * preview fragment chosen by document type: template previews for CIE and PE, and a plain preview
 * for any other type. Retry brings the scan fragment back. Accept writes the captured bitmap to a
 * file, adds an ImageMatch with its path and SHA-256 hash to MRTDDataHelper, and finishes with
 * RESULT_OK or RESULT_CANCELED. Intent extras and saved state fill the same fields, and the system
 * UI is hidden again on focus and on touch.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import app.allavo.util.FileUtils;
import app.allavo.util.ImageException;
import app.allavo.util.ImageUtils;
import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.TypeFaceFormatter;
import app.allavo.util.DisplayUtils;
import app.util.AppUtils;
import app.ui.capture.MrzScanFragment;
import app.ui.capture.MrzScanFragment.MrzScanFragmentListener;
import app.ui.capture.PreviewFragment;
import app.ui.capture.PreviewFragment.PreviewActionListener;
import app.ui.capture.TemplatePreviewFragment;
import app.ui.capture.TemplatePreviewFragment.TemplatePreviewListener;

import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.models.ImageMatch;
import it.sybevel.mobile.mrtd.utils.ImageQualityChecker;
import it.sybevel.mobile.mrtd.utils.ImageQualityChecker.QualityFlags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BTOCRScanMRZActivity extends AppCompatActivity implements MrzScanFragmentListener,
        TemplatePreviewListener, PreviewActionListener {

    public static final String TAG = BTOCRScanMRZActivity.class.getSimpleName();

    public ArrayList<String> mrzAuthData;
    public String docType;
    /**
     * Prompt passed to MrzScanFragment; the capture callbacks build their own local text and leave
     * this field unchanged.
     */
    public RichText textToShow;
    /**
     * When both this and idFilePath are non-empty, onAccept2 saves the capture there; otherwise it
     * creates a cache file.
     */
    public String idFileName;
    public String idFilePath;
    public String idSide2FileName;
    public String idSide2FilePath;
    /**
     * Set by either capture callback and read by onAccept2; it is not written to the saved state.
     */
    public Bitmap capturedBitmap;

    @Override
    public void onAccept() {
        onAccept2();
    }

    /**
     * Pops the preview off the back stack, saves the bitmap, and records it as a local image
     * resource before finishing.
     */
    @Override
    public void onAccept2() {
        try {
            // popBackStack is asynchronous, so the entry count does not drop inside the loop: with
            // 2 entries it queues exactly 2 pops.
            int i = 0;
            FragmentManager fragmentManager = getSupportFragmentManager();
            while (i < fragmentManager.getBackStackEntryCount()) {
                fragmentManager.popBackStack();
                i++;
            }

            String pathFile = "";
            String nameFile = "";
            // Both name and path must be non-null and non-empty; a name with a null path, for
            // example, falls back to a new cache file.
            if (idFileName != null && !"".equals(idFileName) && idFilePath != null && !"".equals(idFilePath)) {
                pathFile = idFilePath;
                nameFile = idFileName;
            } else {
                // Splitting the new file into parent directory and name lets both branches call
                // saveBitmap the same way.
                File fileWrited = FileUtils.createCacheFile(this, getResources().getString(2131755878),
                        getResources().getString(2131755544), getResources().getString(2131755880));
                pathFile = fileWrited.getParent();
                nameFile = fileWrited.getName();
            }

            ImageUtils.saveBitmap(capturedBitmap, pathFile, nameFile);

            MRTDDataHelper mrtdDataHelper = new MRTDDataHelper(this);

            ImageMatch imageMatchIdFace = new ImageMatch();
            imageMatchIdFace.setType(MRTDDataHelper.ResourceType.LOCAL.name());
            imageMatchIdFace.setFile(pathFile + File.separator + nameFile);
            // The hash is computed after saveBitmap, so it covers the bytes actually written;
            // swapping these steps would hash a missing or stale file.
            imageMatchIdFace.setHash(FileUtils.computeSha256(pathFile + File.separator + nameFile));
            imageMatchIdFace.setDescription(getResources().getString(2131755470));
            mrtdDataHelper.addImage(imageMatchIdFace);
            // Reached only when every step above succeeded; an IOException or ImageException from
            // any of them gives RESULT_CANCELED instead, and finish runs in both cases.
            setResult(RESULT_OK);
        } catch (IOException | ImageException e) {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Builds the preview for a capture that comes with recognized text; the text argument itself
     * is not used.
     */
    @Override
    public void onTextCaptured(String s, Bitmap bitmap) {
        capturedBitmap = bitmap;
        // This local shadows the textToShow field, so the field keeps the prompt from the intent.
        RichText textToShow = new RichText(getString(2131755599));
        textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));

        // Stays null if the checker throws; that null is then passed to appendQualityFeedback.
        QualityFlags imageHasIssues = null;
        try {
            ImageQualityChecker imageQualityChecker = new ImageQualityChecker(getApplicationContext());
            imageHasIssues = imageQualityChecker.checkImageQuality(bitmap);

            String message = "Immagine sfocata --> " + imageHasIssues.isBlurred + "\n";
            message += " presenti riflessi ---> " + imageHasIssues.hasGlare + "\n";
            message += " luminosità fuori dal range ---> " + imageHasIssues.hasBadBrightness;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Fragment fragment = null;
        String TAG = PreviewFragment.TAG;

        // docType must be non-null here; it is compared with enum names, so "CIE" selects the
        // first branch.
        if (docType.equals(MRTDConsts.TypeOfDocs.CIE.name())) {
            textToShow = new RichText(getString(2131755601));
            textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
            // The bold span covers a fixed character range, so it depends on the wording of that
            // string resource.
            textToShow.addFormatter(new BoldFormatter(17, 22));

            textToShow = AppUtils.appendQualityFeedback(this, textToShow, imageHasIssues);

            // TemplatePreviewFragment gets the capture together with a reference image decoded
            // from resources for this document type.
            fragment = TemplatePreviewFragment.newInstance(bitmap,
                    BitmapFactory.decodeResource(getResources(), 2131231046), textToShow);
            TAG = TemplatePreviewFragment.TAG;
        } else if (docType.equals(MRTDConsts.TypeOfDocs.PE.name())) {
            textToShow = new RichText(getString(2131755607));
            textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));

            textToShow = AppUtils.appendQualityFeedback(this, textToShow, imageHasIssues);

            fragment = TemplatePreviewFragment.newInstance(bitmap,
                    BitmapFactory.decodeResource(getResources(), 2131231047), textToShow);
            TAG = TemplatePreviewFragment.TAG;
        } else {
            textToShow = AppUtils.appendQualityFeedback(this, textToShow, imageHasIssues);
            fragment = PreviewFragment.newInstance(bitmap, textToShow);
        }

        // Applied after the branch, so background and white text span the final text, appended
        // quality feedback included.
        textToShow.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShow.text.length()));
        textToShow.addFormatter(new TextColorSpan(Color.WHITE, 0, textToShow.text.length()));

        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.replace(R.id.container, fragment, TAG);
        fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // A plain commit throws if it runs after the state has been saved, unlike the
        // commitAllowingStateLoss in showDocumentFragment.
        fTransaction.commit();
    }

    @Override
    public void onRetry() {
        onRetry2();
    }

    /**
     * Same flow as onTextCaptured, but the colour formatters are added before the document type is
     * checked.
     */
    @Override
    public void onImageCaptured(Bitmap bitmap) {
        capturedBitmap = bitmap;
        RichText textToShow = new RichText(
                getString(2131755599));
        textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
        // Background and white text go only on this initial text; the CIE and PE branches replace
        // it with new text that gets neither.
        textToShow.addFormatter(
                new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShow.text.length()));
        textToShow.addFormatter(new TextColorSpan(Color.WHITE, 0, textToShow.text.length()));

        Fragment fragment = null;
        String TAG = PreviewFragment.TAG;

        QualityFlags imageHasIssues = null;
        try {
            ImageQualityChecker imageQualityChecker = new ImageQualityChecker(getApplicationContext());
            imageHasIssues = imageQualityChecker.checkImageQuality(bitmap);

            String message = "Immagine sfocata --> " + imageHasIssues.isBlurred + "\n";
            message += " presenti riflessi ---> " + imageHasIssues.hasGlare + "\n";
            message += " luminosità fuori dal range ---> " + imageHasIssues.hasBadBrightness;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (docType.equals(MRTDConsts.TypeOfDocs.CIE.name())) {
            textToShow = new RichText(getString(2131755601));
            textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
            BoldFormatter boldFormatter = new BoldFormatter(17, 22);
            textToShow.addFormatter(boldFormatter);
            RichText finalTextToShow = AppUtils.appendQualityFeedback(this, textToShow, imageHasIssues);

            fragment = TemplatePreviewFragment.newInstance(bitmap,
                    BitmapFactory.decodeResource(getResources(), 2131231046), finalTextToShow);
            TAG = TemplatePreviewFragment.TAG;

        } else if (docType.equals(MRTDConsts.TypeOfDocs.PE.name())) {
            textToShow = new RichText(getString(2131755607));
            textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
            RichText finalTextToShow = AppUtils.appendQualityFeedback(this, textToShow, imageHasIssues);

            fragment = TemplatePreviewFragment.newInstance(bitmap,
                    BitmapFactory.decodeResource(getResources(), 2131231047),
                    finalTextToShow);
            TAG = TemplatePreviewFragment.TAG;

        } else {
            textToShow = AppUtils.appendQualityFeedback(this, textToShow, imageHasIssues);
            fragment = PreviewFragment.newInstance(bitmap, textToShow);
        }

        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.replace(R.id.container, fragment, TAG);
        fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fTransaction.commit();
    }

    /**
     * Replaces the preview with a fresh scan fragment so the user can capture again.
     */
    @Override
    public void onRetry2() {
        showDocumentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492905);

        // Missing extras leave the matching fields null, which later breaks the docType
        // comparisons in the capture callbacks.
        if (getIntent() != null) {
            docType = getIntent().getStringExtra("PARAM_DOC_TYPE");
            textToShow = (RichText) getIntent().getSerializableExtra("TEXT_TO_SHOW_PARAM_NAME");

            idFileName = getIntent().getExtras().getString("IMG_CAPTURED_IDDOC_FILE_NAME");
            idFilePath = getIntent().getExtras().getString("IMG_CAPTURED_IDDOC_FILE_PATH");

            idSide2FileName = getIntent().getExtras().getString("IMG_CAPTURED_IDDOC_SIDE2_FILE_NAME");
            idSide2FilePath = getIntent().getExtras().getString("IMG_CAPTURED_IDDOC_SIDE2_FILE_PATH");
        }

        // Request code 12345 must match the check in onRequestPermissionsResult, which shows the
        // scan fragment once access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    12345);
        } else {
            showDocumentFragment();
        }

        DisplayUtils.hideSystemUi(this);

        // The listener returns false, so it re-hides the system UI without consuming the touch.
        findViewById(R.id.container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DisplayUtils.hideSystemUi(BTOCRScanMRZActivity.this);
                return false;
            }
        });
    }

    /**
     * Only the first result is checked because only the camera was requested; an empty array, such
     * as from a cancelled request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 12345) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDocumentFragment();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Runs after onCreate, so these values replace those read from the intent; the keys must match
     * onSaveInstanceState.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mrzAuthData = savedInstanceState.getStringArrayList("EXTRA_MRZ_AUTH_DATA_BUNDLE");
        docType = savedInstanceState.getString("PARAM_DOC_TYPE");
        textToShow = (RichText) savedInstanceState.getSerializable("TEXT_TO_SHOW_PARAM_NAME");

        idFileName = savedInstanceState.getString("IMG_CAPTURED_IDDOC_FILE_NAME");
        idFilePath = savedInstanceState.getString("IMG_CAPTURED_IDDOC_FILE_PATH");

        idSide2FileName = savedInstanceState.getString("IMG_CAPTURED_IDDOC_SIDE2_FILE_NAME");
        idSide2FilePath = savedInstanceState.getString("IMG_CAPTURED_IDDOC_SIDE2_FILE_PATH");
    }

    /**
     * Stores every field except capturedBitmap under the same keys that onRestoreInstanceState
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArrayList("EXTRA_MRZ_AUTH_DATA_BUNDLE", mrzAuthData);
        outState.putString("PARAM_DOC_TYPE", docType);
        outState.putSerializable("TEXT_TO_SHOW_PARAM_NAME", textToShow);

        outState.putString("IMG_CAPTURED_IDDOC_FILE_NAME", idFileName);
        outState.putString("IMG_CAPTURED_IDDOC_FILE_PATH", idFilePath);

        outState.putString("IMG_CAPTURED_IDDOC_SIDE2_FILE_NAME", idSide2FileName);
        outState.putString("IMG_CAPTURED_IDDOC_SIDE2_FILE_PATH", idSide2FilePath);
    }

    /**
     * The system UI can reappear when focus is lost, so it is hidden again each time focus
     * returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DisplayUtils.hideSystemUi(this);
        }
    }

    /**
     * Passes the current document type and prompt to a new MrzScanFragment as arguments, replacing
     * whatever fragment is in the container.
     */
    public void showDocumentFragment() {
        String docType = this.docType;
        RichText textToShow = this.textToShow;

        Fragment fragment = new MrzScanFragment();
        Bundle arguments = new Bundle();
        arguments.putString("docType", docType);
        arguments.putSerializable("TEXT_TO_SHOW", textToShow);
        fragment.setArguments(arguments);

        FragmentTransaction fTransaction =
                getSupportFragmentManager().beginTransaction();
        fTransaction.replace(R.id.container, fragment, MrzScanFragment.TAG);
        fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fTransaction.commitAllowingStateLoss();
    }
}
