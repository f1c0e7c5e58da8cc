/*
 * Captures the machine-readable zone or a picture of an identity document with the camera, lets
 * the user approve the shot, records it as an image, and then hands off to the NFC reading step.
 * onCreate reads the document type and file locations from the intent, and shows MrzScanFragment
 * once the camera permission is held. The scan fragment returns either MRZ text with a bitmap or a
 * bitmap alone; both are checked for quality and shown in a preview chosen by document type.
 * Accepting saves and records the image. CIE and PE documents then move to NFCReaderAct, asking
 * EditNFCAuthDataAct for access data when no MRZ text exists, while other types first go through
 * FrameShotActivity for another shot.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import app.ui.capture.MrzScanFragment;
import app.ui.capture.PreviewFragment;
import app.ui.capture.TemplatePreviewFragment;

import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.TypeFaceFormatter;

import app.allavo.util.FileUtils;
import app.allavo.util.ImageException;
import app.allavo.util.ImageUtils;

import app.allavo.util.DisplayUtils;
import app.util.AppUtils;

import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.models.ImageMatch;
import it.sybevel.mobile.mrtd.utils.ImageQualityChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor.EditNFCAuthDataAct;

public class OCRScanMRZActivity extends AppCompatActivity implements MrzScanFragment.MrzScanFragmentListener, TemplatePreviewFragment.TemplatePreviewListener, PreviewFragment.PreviewActionListener {
    public static final String TAG = OCRScanMRZActivity.class.getSimpleName();
    /**
     * Name of an MRTDConsts.TypeOfDocs constant: CIE and PE select template previews and the
     * direct NFC path, and any other value selects the generic preview and FrameShotActivity. It
     * must be non-null once a capture arrives, because both capture callbacks call equals on it.
     */
    public String docType;
    /**
     * Access data returned by EditNFCAuthDataAct; openNfcReader sends it only when no MRZ text was
     * read.
     */
    public ArrayList<String> mrzAuthData;
    /**
     * MRZ text from onTextCaptured; when non-empty it takes priority over mrzAuthData in
     * openNfcReader.
     */
    public String mrzInput;
    /**
     * Optional target file for the accepted image; when the name or path is null or empty,
     * onAccept2 creates a cache file instead.
     */
    public String iddocFileName = null;
    public String iddocFilePath = null;
    /**
     * Same rule for the shot taken in FrameShotActivity, applied by openFrameShotActivity.
     */
    public String iddocSide2FileName = null;
    public String iddocSide2FilePath = null;
    /**
     * Caption handed on to MrzScanFragment and FrameShotActivity, and kept in saved state.
     */
    public RichText textToShow = null;
    /**
     * Latest captured bitmap, written to disk by onAccept2 when the user accepts.
     */
    public Bitmap capturedBitmap = null;

    /**
     * Both retry callbacks lead to the same action, and so do both accept callbacks below.
     */
    @Override
    public void onRetry() {
        onRetry2();
    }

    @Override
    public void onAccept() {
        onAccept2();
    }

    /**
     * Keeps the MRZ text and bitmap for onAccept2, then builds the preview. CIE and PE get a
     * TemplatePreviewFragment that pairs the shot with a document template image and a separate
     * quality message. Other types get a PreviewFragment whose caption has the quality feedback
     * appended. The chosen fragment replaces the scan fragment in the container.
     */
    @Override
    public void onTextCaptured(String text, Bitmap bmp) {
        this.mrzInput = text;
        this.capturedBitmap = bmp;
        Fragment fragment;
        RichText shownText;
        RichText richText = new RichText(getString(2131755599));
        TypeFaceFormatter regularTypeFaceFormatter = new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length());
        richText.addFormatter(regularTypeFaceFormatter);
        // If the checker throws, qualityFlag stays null and is passed on as null to the feedback
        // builders.
        ImageQualityChecker.QualityFlags qualityFlag = null;
        try {
            ImageQualityChecker qualityChecker = new ImageQualityChecker(getApplicationContext());
            qualityFlag = qualityChecker.checkImageQuality(bmp);
            String msg = "Immagine sfocata --> " + qualityFlag.isBlurred + "\n presenti riflessi ---> " + qualityFlag.hasGlare + "\n luminosità fuori dal range ---> " + qualityFlag.hasBadBrightness;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays PreviewFragment.TAG unless a template branch replaces it, so the tag matches the
        // class of the fragment added.
        String fragmentTag = PreviewFragment.TAG;
        if (this.docType.equals(MRTDConsts.TypeOfDocs.CIE.name())) {
            shownText = new RichText(getString(2131755601));
            TypeFaceFormatter regularTypeFaceFormatter2 = new TypeFaceFormatter("fonts/Texta-Book.otf", 0, shownText.text.length());
            shownText.addFormatter(regularTypeFaceFormatter2);
            BoldFormatter boldFormatter = new BoldFormatter(17, 22);
            shownText.addFormatter(boldFormatter);
            RichText messageToShow = AppUtils.buildQualityFeedback(this, qualityFlag);
            Bitmap bmTemplate = BitmapFactory.decodeResource(getResources(), 2131231046);
            fragment = TemplatePreviewFragment.newInstance(bmp, bmTemplate, shownText, messageToShow);
            fragmentTag = TemplatePreviewFragment.TAG;
        } else if (this.docType.equals(MRTDConsts.TypeOfDocs.PE.name())) {
            shownText = new RichText(getString(2131755607));
            TypeFaceFormatter regularTypeFaceFormatter3 = new TypeFaceFormatter("fonts/Texta-Book.otf", 0, shownText.text.length());
            shownText.addFormatter(regularTypeFaceFormatter3);
            RichText messageToShow2 = AppUtils.buildQualityFeedback(this, qualityFlag);
            Bitmap bmTemplate2 = BitmapFactory.decodeResource(getResources(), 2131231047);
            fragment = TemplatePreviewFragment.newInstance(bmp, bmTemplate2, shownText, messageToShow2);
            fragmentTag = TemplatePreviewFragment.TAG;
        } else {
            shownText = AppUtils.appendQualityFeedback(this, richText, qualityFlag);
            fragment = PreviewFragment.newInstance(bmp, shownText);
        }
        // 255 / 3 is 85 by integer division, so the caption gets black shading at about a third of
        // full opacity across its whole length.
        BackgroundColorFormatter bgColorFormatter = new BackgroundColorFormatter(Color.argb(255 / 3, 0, 0, 0), 0, shownText.text.length());
        shownText.addFormatter(bgColorFormatter);
        TextColorSpan colorSpan = new TextColorSpan(-1, 0, shownText.text.length());
        shownText.addFormatter(colorSpan);
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.container, fragment, fragmentTag);
        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        tr.commit();
    }

    /**
     * Same flow as onTextCaptured without MRZ text, so mrzInput keeps any earlier value. Here the
     * shading and text colour go on the generic caption before branching, so the CIE and PE
     * captions carry only their typeface, plus bold for CIE.
     */
    @Override
    public void onImageCaptured(Bitmap bmp) {
        this.capturedBitmap = bmp;
        RichText richText = new RichText(getString(2131755599));
        richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
        richText.addFormatter(new BackgroundColorFormatter(Color.argb(255 / 3, 0, 0, 0), 0, richText.text.length()));
        richText.addFormatter(new TextColorSpan(-1, 0, richText.text.length()));
        String fragmentTag = PreviewFragment.TAG;
        ImageQualityChecker.QualityFlags qualityFlag = null;
        try {
            ImageQualityChecker qualityChecker = new ImageQualityChecker(getApplicationContext());
            qualityFlag = qualityChecker.checkImageQuality(bmp);
            String msg = "Immagine sfocata --> " + qualityFlag.isBlurred + "\n presenti riflessi ---> " + qualityFlag.hasGlare + "\n luminosità fuori dal range ---> " + qualityFlag.hasBadBrightness;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Fragment fragment;
        if (this.docType.equals(MRTDConsts.TypeOfDocs.CIE.name())) {
            RichText cieText = new RichText(getString(2131755601));
            cieText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, cieText.text.length()));
            cieText.addFormatter(new BoldFormatter(17, 22));
            RichText messageToShow = AppUtils.buildQualityFeedback(this, qualityFlag);
            fragment = TemplatePreviewFragment.newInstance(bmp, BitmapFactory.decodeResource(getResources(), 2131231046), cieText, messageToShow);
            fragmentTag = TemplatePreviewFragment.TAG;
        } else if (this.docType.equals(MRTDConsts.TypeOfDocs.PE.name())) {
            RichText peText = new RichText(getString(2131755607));
            peText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, peText.text.length()));
            RichText messageToShow = AppUtils.buildQualityFeedback(this, qualityFlag);
            fragment = TemplatePreviewFragment.newInstance(bmp, BitmapFactory.decodeResource(getResources(), 2131231047), peText, messageToShow);
            fragmentTag = TemplatePreviewFragment.TAG;
        } else {
            fragment = PreviewFragment.newInstance(bmp, AppUtils.appendQualityFeedback(this, richText, qualityFlag));
        }
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.container, fragment, fragmentTag);
        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        tr.commit();
    }

    @Override
    public void onRetry2() {
        showScanFragment();
    }

    /**
     * Queues one back-stack pop per entry, then writes capturedBitmap to the supplied file or to a
     * new cache file. The saved file is recorded through MRTDDataHelper as a local ImageMatch with
     * its hash and a description.
     */
    @Override
    public void onAccept2() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
            String iddocImagePath;
            String iddocImageName;
            // Name and path are used only when both are non-null and non-empty; otherwise
            // createCacheFile supplies the directory and the name.
            if (this.iddocFileName != null && !"".equals(this.iddocFileName) && this.iddocFilePath != null && !"".equals(this.iddocFilePath)) {
                iddocImagePath = this.iddocFilePath;
                iddocImageName = this.iddocFileName;
            } else {
                File iddocImage = FileUtils.createCacheFile(this, getResources().getString(2131755878), getResources().getString(2131755544), getResources().getString(2131755880));
                iddocImagePath = iddocImage.getParent();
                iddocImageName = iddocImage.getName();
            }
            ImageUtils.saveBitmap(this.capturedBitmap, iddocImagePath, iddocImageName);
            MRTDDataHelper mrtdDataHelper = new MRTDDataHelper(this);
            ImageMatch imageMatch = new ImageMatch();
            imageMatch.setType(MRTDDataHelper.ResourceType.LOCAL.name());
            imageMatch.setFile(iddocImagePath + File.separator + iddocImageName);
            imageMatch.setHash(FileUtils.computeSha256(iddocImagePath + File.separator + iddocImageName));
            imageMatch.setDescription(getResources().getString(2131755470));
            mrtdDataHelper.addImage(imageMatch);
        } catch (IOException | ImageException ex) {
            // saving the document image is best-effort; the flow continues without it
        }
        // For CIE and PE, the editor opens only when mrzInput is null or empty and mrzAuthData is
        // null; this activity stays open for the 31269 result. Otherwise the NFC reader opens at
        // once.
        if (MRTDConsts.TypeOfDocs.PE.name().equals(this.docType) || MRTDConsts.TypeOfDocs.CIE.name().equals(this.docType)) {
            if (this.mrzInput == null || "".equals(this.mrzInput)) {
                if (this.mrzAuthData == null || "".equals(this.mrzAuthData)) {
                    startActivityForResult(new Intent(this, EditNFCAuthDataAct.class), 31269);
                    return;
                }
            }
            openNfcReader();
            finish();
            return;
        }
        // Other document types take a second shot in FrameShotActivity, and its result leads on to
        // the NFC step.
        openFrameShotActivity();
    }

    /**
     * Request 667 is the FrameShotActivity shot and 31269 is the access-data editor; other codes
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 667:
                // On -1 with data, the returned path is recorded like the first image. The NFC
                // reader then opens if MRZ text or access data exists; otherwise the editor is
                // asked for access data. On -1 without data the activity just finishes, and any
                // other result opens FrameShotActivity again.
                if (resultCode == -1) {
                    if (data != null) {
                        String docImagePath = data.getStringExtra("IMG_CAPTURED_BITMAP");
                        MRTDDataHelper mrtdDataHelper = new MRTDDataHelper(getApplicationContext());
                        ImageMatch imageMatch = new ImageMatch();
                        imageMatch.setType(MRTDDataHelper.ResourceType.LOCAL.name());
                        imageMatch.setFile(docImagePath);
                        imageMatch.setHash(FileUtils.computeSha256(docImagePath));
                        imageMatch.setDescription(getResources().getString(2131755470));
                        mrtdDataHelper.addImage(imageMatch);
                        if (this.mrzInput != null && !"".equals(this.mrzInput)) {
                            openNfcReader();
                        } else {
                            if (this.mrzAuthData != null && !"".equals(this.mrzAuthData)) {
                                openNfcReader();
                            } else {
                                startActivityForResult(new Intent(this, EditNFCAuthDataAct.class), 31269);
                                // Stays open for the 31269 result, which then opens the NFC reader.
                                return;
                            }
                        }
                    }
                    finish();
                    return;
                }
                openFrameShotActivity();
                return;
            case 31269:
                // data is read without a null check, so a -1 result must carry the
                // "EXTRA_MRZ_AUTH_DATA" list. Any other result returns the user to the scan
                // fragment.
                if (resultCode == -1) {
                    this.mrzAuthData = data.getStringArrayListExtra("EXTRA_MRZ_AUTH_DATA");
                    openNfcReader();
                    return;
                }
                showScanFragment();
                return;
            default:
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 12345 matches the request made in onCreate. The first grant result is compared with the
        // same 0 that checkSelfPermission is tested against there, and a refusal or an empty
        // result closes the activity.
        if (requestCode == 12345) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                showScanFragment();
            } else {
                finish();
            }
        }
    }

    /**
     * The layout must provide R.id.container, which hosts every fragment swap and the touch
     * listener. Extras are read only when an intent exists. The scan fragment appears at once if
     * camera permission is already held, and otherwise after onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492905);
        if (getIntent() != null) {
            this.docType = getIntent().getStringExtra("PARAM_DOC_TYPE");
            this.textToShow = (RichText) getIntent().getSerializableExtra("TEXT_TO_SHOW_PARAM_NAME");
            this.iddocFileName = getIntent().getExtras().getString("IMG_CAPTURED_IDDOC_FILE_NAME");
            this.iddocFilePath = getIntent().getExtras().getString("IMG_CAPTURED_IDDOC_FILE_PATH");
            this.iddocSide2FileName = getIntent().getExtras().getString("IMG_CAPTURED_IDDOC_SIDE2_FILE_NAME");
            this.iddocSide2FilePath = getIntent().getExtras().getString("IMG_CAPTURED_IDDOC_SIDE2_FILE_PATH");
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 12345);
        } else {
            showScanFragment();
        }
        // System UI is hidden here, on every touch of the container and whenever the window
        // regains focus; the listener returns false so touches still reach the fragments.
        DisplayUtils.hideSystemUi(this);
        View container = findViewById(R.id.container);
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                DisplayUtils.hideSystemUi(OCRScanMRZActivity.this);
                return false;
            }
        });
    }

    /**
     * Restores the keys that onSaveInstanceState writes; any absent key gives null.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.mrzAuthData = savedInstanceState.getStringArrayList("EXTRA_MRZ_AUTH_DATA_BUNDLE");
        this.docType = savedInstanceState.getString("PARAM_DOC_TYPE");
        this.textToShow = (RichText) savedInstanceState.getSerializable("TEXT_TO_SHOW_PARAM_NAME");
        this.iddocFileName = savedInstanceState.getString("IMG_CAPTURED_IDDOC_FILE_NAME");
        this.iddocFilePath = savedInstanceState.getString("IMG_CAPTURED_IDDOC_FILE_PATH");
        this.iddocSide2FileName = savedInstanceState.getString("IMG_CAPTURED_IDDOC_SIDE2_FILE_NAME");
        this.iddocSide2FilePath = savedInstanceState.getString("IMG_CAPTURED_IDDOC_SIDE2_FILE_PATH");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The access data uses a key only for saved state, separate from the "EXTRA_MRZ_AUTH_DATA"
        // extra returned by the editor.
        outState.putStringArrayList("EXTRA_MRZ_AUTH_DATA_BUNDLE", this.mrzAuthData);
        outState.putString("PARAM_DOC_TYPE", this.docType);
        outState.putSerializable("TEXT_TO_SHOW_PARAM_NAME", this.textToShow);
        outState.putString("IMG_CAPTURED_IDDOC_FILE_NAME", this.iddocFileName);
        outState.putString("IMG_CAPTURED_IDDOC_FILE_PATH", this.iddocFilePath);
        outState.putString("IMG_CAPTURED_IDDOC_SIDE2_FILE_NAME", this.iddocSide2FileName);
        outState.putString("IMG_CAPTURED_IDDOC_SIDE2_FILE_PATH", this.iddocSide2FilePath);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DisplayUtils.hideSystemUi(this);
        }
    }

    /**
     * Sends the MRZ text as "BUNDLE_MRZ_INPUT" when it is non-empty, and otherwise sends the
     * access data list, possibly null, as "BUNDLE_MRZ_AUTH_INPUT". It then finishes this activity.
     */
    public final void openNfcReader() {
        Intent myIntent = new Intent(this, (Class<?>) NFCReaderAct.class);
        if (this.mrzInput != null && !"".equals(this.mrzInput)) {
            myIntent.putExtra("BUNDLE_MRZ_INPUT", this.mrzInput);
        } else {
            myIntent.putExtra("BUNDLE_MRZ_AUTH_INPUT", this.mrzAuthData);
        }
        startActivity(myIntent);
        finish();
    }

    /**
     * Passes the type, the caption and a destination for the new shot. The default destination is
     * a date-stamped name in a cache subdirectory. The side-2 name and path from the intent
     * replace it when both are non-empty; otherwise a newly created cache file replaces it, and
     * the default stays only if creating that file throws. The result arrives as request 667.
     */
    public final void openFrameShotActivity() {
        Intent myIntent = new Intent(this, (Class<?>) FrameShotActivity.class);
        myIntent.putExtra("DOC_TYPE_PARAM_NAME", this.docType);
        myIntent.putExtra("TEXT_TO_SHOW_PARAM_NAME", this.textToShow);
        String bitmapCroppedCacheDirName = FileUtils.getDateStamp();
        String bitmapCroppedImagePath = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator + getResources().getString(2131755880);
        String bitmapCroppedImageName = getResources().getString(2131755882) + bitmapCroppedCacheDirName + getResources().getString(2131755544);
        if (this.iddocSide2FileName != null && !"".equals(this.iddocSide2FileName) && this.iddocSide2FilePath != null && !"".equals(this.iddocSide2FilePath)) {
            bitmapCroppedImageName = this.iddocSide2FileName;
            bitmapCroppedImagePath = this.iddocSide2FilePath;
        } else {
            try {
                File bitmapCroppedCacheFile = FileUtils.createCacheFile(this, getResources().getString(2131755879), getResources().getString(2131755544), getResources().getString(2131755880));
                bitmapCroppedImagePath = bitmapCroppedCacheFile.getParent();
                bitmapCroppedImageName = bitmapCroppedCacheFile.getName();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        myIntent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", bitmapCroppedImagePath);
        myIntent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", bitmapCroppedImageName);
        startActivityForResult(myIntent, 667);
    }

    /**
     * Builds a fresh MrzScanFragment with docType and the caption as arguments, and replaces
     * whatever the container holds. commitAllowingStateLoss lets this run from result and
     * permission callbacks even after state was saved, though the change can then be lost on
     * recreation.
     */
    public void showScanFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fr = new MrzScanFragment();
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("docType", this.docType);
        fragmentArgs.putSerializable("TEXT_TO_SHOW", this.textToShow);
        fr.setArguments(fragmentArgs);
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.container, fr, MrzScanFragment.TAG);
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        t.commitAllowingStateLoss();
    }
}
