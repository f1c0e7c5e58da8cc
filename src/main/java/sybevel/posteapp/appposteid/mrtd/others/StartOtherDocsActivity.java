/*
 * Runs the capture of a fiscal-code or health-card document, or of a residency document, as a
 * chain of screens. A card choice (onFirstCardSelected or onSecondCardSelected) stores the
 * residency and the document type in PosteIDDataHelper, then shows an options panel. That panel's
 * button action (9000 or 9001) comes back through onButtonClick. Each launched activity carries a
 * request code, and onActivityResult stores the returned image or value in the helper, then picks
 * the next step from that code and the docType field until CompleteRegistrationActivity is
 * launched. docType is reread from the helper by loadDocType, and restartedFromResult survives
 * recreation so that returning from a launched screen does not show the card choice again.
 */
package sybevel.posteapp.appposteid.mrtd.others;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import c.j.a.m;

import com.google.android.material.R;

import app.allavo.util.FileUtils;
import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.TypeFaceFormatter;

import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.MRTDConsts.TypeOfCFDocs;

import java.io.File;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;
import app.ui.documents.CardSelectionFragment;
import app.ui.documents.DocumentSelectionFragment;
import app.ui.otherdocs.StartOtherDocsListener;
import lib.app.core.tracking.TrackingUtils;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.mrtd.CompleteRegistrationActivity;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.RecuperoInfoTSAct;
import sybevel.posteapp.appposteid.mrtd.barcode.BarcodeScannerActivity;
import sybevel.posteapp.appposteid.mrtd.barcode.InsertCodiceFiscaleActivity;
import sybevel.posteapp.appposteid.mrtd.models.Image;

/***************************************************************************************************
 * StartOtherDocsActivity
 * Acquisizione documenti CF, TS, ...
 **************************************************************************************************/
public class StartOtherDocsActivity extends NoMenuAct
        implements MessageFragment.ButtonListener, CardSelectionFragment.CardSelectionListener, DocumentSelectionFragment.DocumentSelectionListener {

    public static final String TAG = StartOtherDocsActivity.class.getSimpleName();
    /**
     * Name of the selected TypeOfCFDocs value, copied from the helper by loadDocType or onCreate.
     * Every check is written as constant.equals(docType), so a null value never throws and simply
     * falls to the default branch.
     */
    public String docType;
    /**
     * Becomes true on every onActivityResult and is written in onSaveInstanceState, so onCreate
     * after a recreation skips showStartFragment.
     */
    public boolean restartedFromResult = false;

    /**
     * Records a non-Italian residency, then routes on the helper's main document type. PE clears
     * the fiscal-code type and opens the PE panel (action 9001); any other value, or null, opens
     * document selection.
     */
    @Override
    public void onFirstCardSelected() {
        PosteIDDataHelper helper = new PosteIDDataHelper(this);
        helper.setItalianResidency(false);

        // Controllo il tipo di documento selezionato
        String docType = helper.getDocType();
        if (docType != null && docType.equals(MRTDConsts.TypeOfDocs.PE.name())) {
            helper.setCfDocType(null);

            showPeOptions();
        } else {
            showDocumentFragment();
        }
    }

    /**
     * Fixes Italian residency and the health card as the fiscal-code type, then skips document
     * selection and goes straight to the capture panel, which rereads the type just stored.
     */
    @Override
    public void onSecondCardSelected() {
        PosteIDDataHelper helper = new PosteIDDataHelper(this);
        helper.setItalianResidency(true);
        helper.setCfDocType(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name());

        // Start the capture flow
        showCaptureOptions();
    }

    /**
     * Leaves choosing the type to the helper: showCaptureOptions picks up whatever was stored
     * through loadDocType.
     */
    @Override
    public void onDocumentTypeSelected() {
        // Start the capture flow
        showCaptureOptions();
    }

    /**
     * Shows DocumentSelectionFragment in R.id.container. It is reached from the first card for
     * non-PE types, and again after a residency image is stored under request 999.
     */
    public void showDocumentFragment() {
        DocumentSelectionFragment documentSelectionFragment = new DocumentSelectionFragment();

        m tsctt = getSupportFragmentManager().a();
        tsctt.a(R.id.container, documentSelectionFragment, null);
        tsctt.a((String)null);
        tsctt.b();
    }

    /**
     * loadDocType runs first so the checks below see the stored type. Defaults are set, then the
     * health card overrides the image and both primary button texts, the two fiscal-code cards
     * only swap the image, and null or unknown types keep the health-card image with the default
     * texts. linkAction 9000 matches the onButtonClick branch that starts fiscal-code capture.
     */
    public void showCaptureOptions() {
        loadDocType();

        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.backgroundRes = R.color.cardview_light_background;
        dialogOptions.showToolbar = true;
        dialogOptions.titleRes = 2131756052;
        dialogOptions.primaryButtonText = 2131755547;
        dialogOptions.primaryButtonDescription = 2131755815;

        if (TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
            dialogOptions.imageRes = 2131231054;
            dialogOptions.primaryButtonText = 2131755548;
            dialogOptions.primaryButtonDescription = 2131755817;
        } else if (TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
            dialogOptions.imageRes = 2131230841;
        } else if (TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
            dialogOptions.imageRes = 2131230843;
        } else {
            dialogOptions.imageRes = 2131231054;
        }

        dialogOptions.useGif = true;
        dialogOptions.toolbarColor = 2131099734;
        dialogOptions.secondaryButtonStyle = 3;
        dialogOptions.secondaryButtonText = 2131755342;
        dialogOptions.linkAction = 9000;
        dialogOptions.cancelable = true;

        // mostro il fragment
        showOptionsFragment(dialogOptions);

        // The tracking event is sent after the panel is requested, using three resource strings.
        TrackingUtils.trackEvent(getString(2131755210),
                getString(2131755213),
                getString(2131755292));
    }

    /**
     * Unlike showCaptureOptions, this panel does not read docType and always uses the same image
     * and texts. Its linkAction 9001 leads onButtonClick to the residency capture under request
     * 999.
     */
    public void showPeOptions() {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.backgroundRes = R.color.cardview_light_background;
        dialogOptions.showToolbar = true;
        dialogOptions.titleRes = 2131756053;
        dialogOptions.imageRes = 2131231017;
        dialogOptions.primaryButtonText = 2131755596;
        dialogOptions.primaryButtonDescription = 2131755816;
        dialogOptions.secondaryButtonStyle = 3;
        dialogOptions.secondaryButtonText = 2131755342;
        dialogOptions.linkAction = 9001;
        dialogOptions.cancelable = true;

        // mostro il fragment
        showOptionsFragment(dialogOptions);

        TrackingUtils.trackEvent(getString(2131755203),
                getString(2131755206),
                getString(2131755292));
    }

    /**
     * Shows CardSelectionFragment in R.id.container. It is used at a fresh start and as the
     * fallback whenever a result ends a branch with no further step.
     */
    public final void showStartFragment() {
        CardSelectionFragment cardSelectionFragment = new CardSelectionFragment();

        m tsctt = getSupportFragmentManager().a();
        tsctt.a(R.id.container, cardSelectionFragment);
        tsctt.b();
    }

    /**
     * Static forwarder to the instance method startFrameShot.
     */
    public static void launchFrameShotFor(StartOtherDocsActivity activity) {
        activity.startFrameShot();
    }

    /**
     * Request 199 brings the typed code back to onActivityResult, which reopens this screen when
     * OK arrives with no data.
     */
    public void openInsertCodiceFiscale()
    {
        Intent intent = new Intent(StartOtherDocsActivity.this,
                InsertCodiceFiscaleActivity.class);

        startActivityForResult(intent, 199);
    }

    /**
     * Copies the helper's fiscal-code type into the field. Callers run it before any docType check
     * because onSecondCardSelected and the selection screens can change the stored value after
     * onCreate.
     */
    public final void loadDocType() {
        PosteIDDataHelper helper = new PosteIDDataHelper(StartOtherDocsActivity.this);
        docType = helper.getCfDocType();
    }

    /**
     * Dispatches the panel button by action: 9000 starts fiscal-code capture, 9001 starts
     * residency capture, and any other value does nothing.
     */
    @Override
    public void onButtonClick(int paramAction){

        if (paramAction == 9000) {

            loadDocType();
            // For the health card, a confirmation dialog sits between the panel and the camera.
            // Its positive button is handed to a StartOtherDocsListener built with this activity;
            // other types go directly to startFrameShot.
            if (TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
                // Show a confirmation dialog before the capture
                AlertDialog.Builder builder = new AlertDialog.Builder(StartOtherDocsActivity.this);
                builder.a(true);
                builder.a(getString(2131755775));
                builder.b(2131755348, new StartOtherDocsListener(this));
                builder.b(2131756058);
                AlertDialog.Builder builder2 = builder;
                builder2.a().show();
            } else {
                startFrameShot();
            }

        }else if (paramAction == 9001) {

            // buildCaptureText also refreshes docType, so it must run before buildPreviewText,
            // which reads the field without reloading it.
            RichText richTextCapture = buildCaptureText();
            RichText richTextPreview = buildPreviewText();

            // Start the process ONLY if there are texts to show
            if (!"".equals(richTextCapture)) {

                // inserisco i dati
                Intent intent = new Intent(StartOtherDocsActivity.this, FrameShotActivity.class);
                intent.putExtra("DOC_TYPE_PARAM_NAME", docType);
                intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", richTextCapture);
                intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", richTextPreview);

                // The target directory is the cache dir plus two resource-named segments. The file
                // name is a resource prefix, the FileUtils date stamp and a resource suffix.
                String base_path = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator;
                String path = base_path + getResources().getString(2131755880);
                String name = getResources().getString(2131755879) + FileUtils.getDateStamp() + getResources().getString(2131755544);

                // The back capture in onActivityResult uses the same directory resource but a
                // different name prefix.
                intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", path);
                intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", name);

                // No template image extra is added on this path, unlike startFrameShot. Request
                // 999 sends the returned image to addResidencyImage instead of the fiscal-code
                // images.
                startActivityForResult(intent, 999);
            } else {
                // Just exit if there is nothing to do
                finish();
            }

        }
    }

    /**
     * Continues the flow by request code: 0 front capture, 1 back capture, 99 barcode scan, 999
     * residency capture, 199 manual fiscal code, 299 health-card info. Any other code returns to
     * the card choice. For codes 0, 1, 99 and 999, a result other than OK does nothing beyond
     * setting the flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before any branch, so a recreation while the next launched screen is open restores
        // without re-adding the card choice.
        restartedFromResult = true;

        if (requestCode == 99) {

            if (resultCode == RESULT_OK) {
                PosteIDDataHelper helper = new PosteIDDataHelper(StartOtherDocsActivity.this);

                new StringBuilder("CF [").append(helper.getCf()).append("]").toString();

                // Index 0 needs at least one stored fiscal-code image. On this path the front
                // image was added in the request 0 branch before the scanner was launched.
                final Image imgDocFront = helper.getCfImages()[0];
                String imgDocFrontPath = imgDocFront.getFile();

                new StringBuilder("\nCF File Path [").append(imgDocFrontPath).append("]").toString();

                // The health card continues to info retrieval under request 299. Other types open
                // CompleteRegistrationActivity, and this activity is not finished on this branch.
                if (TypeOfCFDocs.TESSERA_SANITARIA.toString().equals(docType)) {
                    Intent intent = new Intent(StartOtherDocsActivity.this, RecuperoInfoTSAct.class);
                    startActivityForResult(intent, 299);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, CompleteRegistrationActivity.class);
                    startActivity(intent);
                }
            }

        }  else if (requestCode == 0) { //Start frame shot front

            // Front capture result. Any non-OK result leaves the user on the current screen.
            if (resultCode == RESULT_OK) {
                // data is read without a null check, so an OK result must carry the
                // IMG_CAPTURED_BITMAP extra.
                final String base64Image = data.getStringExtra("IMG_CAPTURED_BITMAP");
                final PosteIDDataHelper helper = new PosteIDDataHelper(this);
                Image image = new Image();
                image.setFile(base64Image);
                image.setDescription(getResources().getString(2131755471));
                // The hash kept with the image is the SHA-256 that FileUtils computes over the
                // same string that is stored as the file.
                image.setHash(FileUtils.computeSha256(base64Image));
                helper.addCfImage(image);

                // CODICE_FISCALE_CARD also needs its back (request 1), CODICE_FISCALE_CARTACEO
                // goes to manual entry (199), and every other value, including the health card and
                // null, goes to the barcode scanner (99).
                if (TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
                    RichText richText = new RichText(getString(2131755819));
                    richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
                    // Color.argb(0x55, 0, 0, 0) is black at alpha 85 of 255, about one third
                    // opaque, behind white text.
                    richText.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richText.text.length()));
                    richText.addFormatter(new TextColorSpan(Color.WHITE, 0, richText.text.length()));
                    // Bold ranges are character offsets into the resource string, so (12, 17)
                    // makes five characters bold starting at index 12; rewording the string moves
                    // what they cover.
                    richText.addFormatter(new BoldFormatter(12, 17));
                    richText.addFormatter(new BoldFormatter(26, richText.text.length()));

                    RichText richTextPreview = new RichText(getString(2131755820));
                    richTextPreview.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richTextPreview.text.length()));
                    richTextPreview.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richTextPreview.text.length()));
                    richTextPreview.addFormatter(new TextColorSpan(Color.WHITE, 0, richTextPreview.text.length()));
                    richTextPreview.addFormatter(new BoldFormatter(17, 22));
                    richTextPreview.addFormatter(new BoldFormatter(29, 45));

                    Intent intent = new Intent(StartOtherDocsActivity.this, FrameShotActivity.class);
                    intent.putExtra("DOC_TYPE_PARAM_NAME", docType);
                    intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", richText);
                    intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", richTextPreview);
                    intent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", 2131231039);

                    String base_path = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator;
                    String path = base_path + getResources().getString(2131755880);
                    // Same directory as the residency capture in onButtonClick, but with its own
                    // name prefix.
                    String name = getResources().getString(2131755881) + FileUtils.getDateStamp() + getResources().getString(2131755544);

                    intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", path);
                    intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", name);

                    // Request 1 returns the back image to the branch below.
                    startActivityForResult(intent, 1);

                } else if (TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
                    openInsertCodiceFiscale();
                }
                else {
                    final PosteIDDataHelper helper2 = new PosteIDDataHelper(StartOtherDocsActivity.this);
                    Intent intent = new Intent();
                    intent.setClass(this, BarcodeScannerActivity.class);
                    // The scanner captions follow the same formatter pattern as the capture
                    // captions, each with its own fixed bold offsets.
                    RichText textToUse = new RichText(getString(2131755834));
                    textToUse.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToUse.text.length()));
                    textToUse.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, textToUse.text.length()));
                    textToUse.addFormatter(new TextColorSpan(Color.WHITE, 0, textToUse.text.length()));
                    textToUse.addFormatter(new BoldFormatter(12, 17));
                    textToUse.addFormatter(new BoldFormatter(27, 45));
                    intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", textToUse);

                    RichText textToUseOnPreview = new RichText(getString(2131755836));
                    textToUseOnPreview.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToUseOnPreview.text.length()));
                    textToUseOnPreview.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, textToUseOnPreview.text.length()));
                    textToUseOnPreview.addFormatter(new TextColorSpan(Color.WHITE, 0, textToUseOnPreview.text.length()));
                    textToUseOnPreview.addFormatter(new BoldFormatter(17, 22));
                    textToUseOnPreview.addFormatter(new BoldFormatter(31, 50));
                    intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", textToUseOnPreview);

                    intent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", 2131231048);

                    // Request 99 returns to the first branch of this method, which reads the first
                    // stored fiscal-code image.
                    startActivityForResult(intent, 99);
                }
            }

        } else if (requestCode == 1) {//start frame shot retro

            // Back capture result, reached only after a front image has been stored.
            if (resultCode == RESULT_OK) {
                final String base64Image = data.getStringExtra("IMG_CAPTURED_BITMAP");
                final PosteIDDataHelper helper = new PosteIDDataHelper(StartOtherDocsActivity.this);
                Image image = new Image();
                image.setFile(base64Image);
                image.setDescription(getResources().getString(2131755470));
                image.setHash(FileUtils.computeSha256(base64Image));
                // Stored with a different description resource than the front, in the same
                // fiscal-code image list.
                helper.addCfImage(image);

                // After the back, CODICE_FISCALE_CARD moves to manual entry; any other type
                // restarts front capture under request 0.
                if (TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
                    openInsertCodiceFiscale();
                } else {
                    startFrameShot();
                }
            }

        } else if (requestCode == 999) {

            // Residency capture result from the PE path.
            if (resultCode == RESULT_OK) {
                String base64Image = data.getStringExtra("IMG_CAPTURED_BITMAP");
                final PosteIDDataHelper helper = new PosteIDDataHelper(StartOtherDocsActivity.this);
                final Image image = new Image();
                image.setFile(base64Image);
                image.setDescription(getResources().getString(2131755471));
                image.setHash(FileUtils.computeSha256(base64Image));
                // Residency images go to their own list in the helper. Document selection then
                // follows, whose callback leads back to showCaptureOptions.
                helper.addResidencyImage(image);

                showDocumentFragment();
            }

        } else if (requestCode == 199)//CF inserito a mano
        {
            // OK with data stores the typed fiscal code, OK without data reopens manual entry, and
            // any other result returns to the card choice.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String cf = data.getStringExtra("CF");

                    PosteIDDataHelper helper2 = new PosteIDDataHelper(this);
                    helper2.setCf(cf);

                    // Unlike the barcode branch, the non-health-card case here also finishes this
                    // activity after launching CompleteRegistrationActivity.
                    if (TypeOfCFDocs.TESSERA_SANITARIA.toString().equals(docType)) {
                        Intent intent = new Intent(StartOtherDocsActivity.this, RecuperoInfoTSAct.class);
                        startActivityForResult(intent, 299);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(this, CompleteRegistrationActivity.class);
                        startActivity(intent);
                        finish();
                    }

                } else {
                    openInsertCodiceFiscale();
                }

            } else {
                showStartFragment();
            }
        }
        else if (requestCode == 299)//Recupero Info TS completato
        {
            // Only OK with data saves the card number and expiry date and finishes. OK without
            // data leaves the screen unchanged, and any other result closes the panel and returns
            // to the card choice.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String ts_number = data.getStringExtra("ts_number");
                    String ts_exp_date = data.getStringExtra("ts_exp_date");

                    PosteIDDataHelper helper2 = new PosteIDDataHelper(this);
                    helper2.setCardNumber(ts_number);
                    helper2.setCardExpirationDate(ts_exp_date);

                    Intent intent = new Intent();
                    intent.setClass(this, CompleteRegistrationActivity.class);
                    startActivity(intent);
                    finish();

                }
            } else {

                // Close the options dialog if it is open
                Fragment fragment = getSupportFragmentManager().a(DualButtonFragment.className);
                // showOptionsFragment added the panel with the tag DualButtonFragment.className,
                // which is how it is found here. The isAdded check skips a fragment that is no
                // longer attached.
                if (fragment != null && fragment.isAdded()) {
                    m transaction = getSupportFragmentManager().a();
                    transaction.c(fragment);
                    transaction.b();
                }

                showStartFragment();
            }
        } else {
            // Any unrecognised request code falls back to the card choice.
            showStartFragment();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both flags are assigned before super.onCreate, so any use the parent makes of them
        // during its own onCreate sees these values.
        hideMenu = true;
        hideToolbar = true;
        super.onCreate(savedInstanceState);

        PosteIDDataHelper helper = new PosteIDDataHelper(this);
        // docType is overwritten only when the helper holds a value, so it stays null on a fresh
        // start with no stored type.
        if (helper.getCfDocType() != null) {
            docType = helper.getCfDocType();
        }

        // The flag is the one written by onSaveInstanceState. When it is true, no new card choice
        // is added on recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT")) {
            // don't show the selection modal if we are returning from onActivityResult
        } else {
            showStartFragment();

        }
    }

    /**
     * Restoring the flag as well keeps it true through later saves, across repeated recreations.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restartedFromResult = savedInstanceState.getBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume: back button shown, right icon hidden, and the same title
        // resource the capture panel uses.
        getToolbar().showBackButton(true);
        getToolbar().hideRightIcon();
        getToolbar().showTitle();
        getToolbar().setTitleText(2131756052);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the key that onCreate and onRestoreInstanceState read.
        outState.putBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT", restartedFromResult);
    }

    /**
     * Launches the front capture under request 0 with the caption and preview texts for the
     * current type, a template image and a cache file target.
     */
    public final void startFrameShot() {
        RichText richTextCapture = buildCaptureText();
        RichText richTextPreview = buildPreviewText();

        // Start the process ONLY if there are texts to show
        if (!"".equals(richTextCapture)) {

            // inserisco i dati
            Intent intent = new Intent(StartOtherDocsActivity.this, FrameShotActivity.class);
            intent.putExtra("DOC_TYPE_PARAM_NAME", docType);
            intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", richTextCapture);
            intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", richTextPreview);

            // The three checks below are exclusive because docType can equal at most one name. The
            // id stays 0 when docType matches none of them, for example when it is null.
            int templateImage = 0;

            // Scelgo la foto da associare alla cattura
            if (TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
                templateImage = 2131231049;
            }
            if (TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
                templateImage = 2131231041;
            }
            if (TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
                templateImage = 2131231042;
            }

            intent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", templateImage);

            // The front capture has its own directory and name resources, separate from the back
            // and residency captures.
            String base_path = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator;
            String path = base_path + getResources().getString(2131755312);
            String name = getResources().getString(2131755313) + FileUtils.getDateStamp() + getResources().getString(2131755544);

            intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", path);
            intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", name);

            startActivityForResult(intent, 0);
        } else {
            // Just exit if there is nothing to do
            finish();
        }
    }

    /**
     * Starts from a default caption and replaces it whole when docType matches one of the three
     * types, so at most one replacement happens. Because it calls loadDocType first, this is the
     * method that refreshes docType before buildPreviewText reads it.
     */
    public final RichText buildCaptureText() {
        loadDocType();

        // Each bold offset below is a fixed number tied to the wording of its string resource.
        RichText richText = new RichText(getString(2131755831));
        richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
        richText.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richText.text.length()));
        richText.addFormatter(new TextColorSpan(Color.WHITE, 0, richText.text.length()));
        // The default caption is bold from offset 12 up to text.length(); for a 40-character text
        // the span runs from 12 to 40.
        richText.addFormatter(new BoldFormatter(12, richText.text.length()));

        if (TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
            richText = new RichText(getString(2131755837));
            richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
            richText.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richText.text.length()));
            richText.addFormatter(new TextColorSpan(Color.WHITE, 0, richText.text.length()));
            richText.addFormatter(new BoldFormatter(12, 18));
            richText.addFormatter(new BoldFormatter(28, richText.text.length()));
        }

        if (TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
            richText = new RichText(getString(2131755821));
            richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
            richText.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richText.text.length()));
            richText.addFormatter(new TextColorSpan(Color.WHITE, 0, richText.text.length()));
            richText.addFormatter(new BoldFormatter(12, 18));
            richText.addFormatter(new BoldFormatter(27, richText.text.length()));
        }

        if (TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
            richText = new RichText(getString(2131755823));
            richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
            richText.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richText.text.length()));
            richText.addFormatter(new TextColorSpan(Color.WHITE, 0, richText.text.length()));
            richText.addFormatter(new BoldFormatter(12, 18));
            richText.addFormatter(new BoldFormatter(27, richText.text.length()));
        }

        return richText;
    }

    /**
     * Same replace-by-type pattern as buildCaptureText, but it never calls loadDocType and relies
     * on docType being current. Both callers build the capture text first.
     */
    public final RichText buildPreviewText() {
        RichText richText = new RichText(getString(2131755832));
        richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
        richText.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richText.text.length()));
        richText.addFormatter(new TextColorSpan(Color.WHITE, 0, richText.text.length()));
        // Unlike the capture captions, every preview bold range has a fixed end as well as a fixed
        // start, here 17 to 44.
        richText.addFormatter(new BoldFormatter(17, 44));

        if (TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
            richText = new RichText(getString(2131755839));
            richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
            richText.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richText.text.length()));
            richText.addFormatter(new TextColorSpan(Color.WHITE, 0, richText.text.length()));
            richText.addFormatter(new BoldFormatter(17, 23));
            richText.addFormatter(new BoldFormatter(34, 51));
        }

        if (TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
            richText = new RichText(getString(2131755822));
            richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
            richText.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richText.text.length()));
            richText.addFormatter(new TextColorSpan(Color.WHITE, 0, richText.text.length()));
            richText.addFormatter(new BoldFormatter(17, 23));
            richText.addFormatter(new BoldFormatter(32, 46));
        }

        if (TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
            richText = new RichText(getString(2131755824));
            richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
            richText.addFormatter(new BackgroundColorFormatter(Color.argb(0x55, 0x00, 0x00, 0x00), 0, richText.text.length()));
            richText.addFormatter(new TextColorSpan(Color.WHITE, 0, richText.text.length()));
            richText.addFormatter(new BoldFormatter(17, 23));
            richText.addFormatter(new BoldFormatter(32, 55));
        }

        return richText;
    }

    /**
     * Places the options in a MessageFragment, passed as a serializable argument under
     * MULTI_EXTRA, inside R.id.container with the tag DualButtonFragment.className. The request
     * 299 branch looks up that tag to remove the panel when the health-card info is not returned
     * as OK.
     */
    public void showOptionsFragment(DialogOptions dialogOptions) {
        Fragment fragment = new MessageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("MULTI_EXTRA", dialogOptions);
        fragment.setArguments(bundle);

        m transaction = getSupportFragmentManager().a();
        transaction.a(R.id.container, fragment, DualButtonFragment.className);
        transaction.a((String)null);
        transaction.b();
    }
}
