/*
 * Runs a step-by-step capture flow for a secondary document inside one activity, moving between
 * fragments, a dialog and child activities. A card choice stores a residency flag in
 * PosteIDDataHelper and leads either to a message whose primary button captures a residency photo
 * or to a document-type list. Picking a document type shows a message whose primary button starts
 * FrameShotActivity for the front image. Depending on the stored CF document type, that result
 * then leads to a barcode scan or to manual entry of the CF, and success ends the activity with
 * RESULT_OK. The field docType and PosteIDDataHelper carry state between steps, and request codes
 * route each child result back into the right step.
 */
package sybevel.posteapp.appposteid.mrtd.others;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.support.AppUtils;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;
import app.ui.documents.CardSelectionFragment;
import app.ui.otherdocs.BT2021StartOtherDocsListener;
import app.ui.otherdocs.OtherDocsSelectionFragment;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;

import java.io.File;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.barcode.BarcodeScannerActivity;
import sybevel.posteapp.appposteid.mrtd.barcode.InsertCodiceFiscaleActivity;
import sybevel.posteapp.appposteid.mrtd.models.Image;

import app.allavo.util.FileUtils;
import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TypeFaceFormatter;
import app.storage.richtext.TextColorSpan;

/**
 * Hosts every step in one container: card and document selection fragments call back here, and so
 * do the message fragments through onButtonClick. All fragments are added rather than replaced, so
 * they stack in the container.
 */
public class BT2021StartOtherDocsActivity extends NoMenuAct implements MessageFragment.ButtonListener, CardSelectionFragment.CardSelectionListener, OtherDocsSelectionFragment.OtherDocsSelectionListener {
    
    /**
     * Set by onActivityResult and kept across recreation through onSaveInstanceState and
     * onRestoreInstanceState, so a restart caused by a child activity result does not stack a
     * second CardSelectionFragment.
     */
    public boolean restartedFromActivityResult = false;
    public static final String TAG = BT2021StartOtherDocsActivity.class.getSimpleName();
    /**
     * Holds the name of a MRTDConsts.TypeOfCFDocs constant, or null. Every branch compares it with
     * name().equals, so null or an unknown value falls through to the default texts and images.
     */
    public String docType;
    
    /**
     * Static entry point that forwards to startFrameShot on the given activity, so code holding
     * only the activity reference can start the front capture.
     */
    public static void launchFrameShot(BT2021StartOtherDocsActivity activity) {
        activity.startFrameShot();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // NoMenuAct shows no menu and keeps the drawer locked closed.
        super.onCreate(savedInstanceState);
    
        // docType is only assigned when the helper has a value, so on a fresh start with nothing
        // stored the field stays null until loadDocType runs.
        PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
        if (posteIDDataHelper.getCfDocType() != null) {
            docType = posteIDDataHelper.getCfDocType();
        }
        // The card selection is added on a first launch, or on recreation that was not caused by a
        // returning result. When the flag is saved as true, the fragments restored by the
        // framework are left as they are.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT")) {
            CardSelectionFragment fragment = new CardSelectionFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment);
            // Allowing state loss avoids an IllegalStateException if this runs after state has
            // been saved, at the cost of losing the transaction if the activity is then restored.
            transaction.commitAllowingStateLoss();
        }
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This callback only runs when a saved Bundle exists, so reading from it needs no null
        // check. It restores the flag that onSaveInstanceState wrote.
        restartedFromActivityResult = savedInstanceState.getBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        getToolbar().showBackButton(true);
        // menu and help buttons sit on the right
        getToolbar().hideRightItems();
        // The same title resource is used as the title of the identity document message in
        // showIdentityDocDialog.
        getToolbar().setTitleText(2131756052);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT", restartedFromActivityResult);
    }
    
    /**
     * Builds the message for the PE_CART case. Its primary action 9001 makes onButtonClick start a
     * FrameShot capture under request 999, which stores a residency image and then opens the
     * document-type list.
     */
    public void showPeCartMessage() {
        DialogOptions multiFragmentExtra = new DialogOptions();
        multiFragmentExtra.background = R.color.cardview_light_background;
        multiFragmentExtra.title = 2131756053;
        multiFragmentExtra.image = 2131231017;
        multiFragmentExtra.subtitle = 2131755596;
        multiFragmentExtra.primaryButtonText = 2131755816;
        multiFragmentExtra.secondaryButtonText = 2131755342;
        multiFragmentExtra.primaryButtonAction = 9001;
        
        // Pushed onto the back stack, so Back removes this message and shows the fragment beneath
        // it again.
        showMultiFragmentWithBackStack(multiFragmentExtra);
        // Sends one tracking event made of three string resources each time the message is shown.
        AppUtils.sendTrackingEvent(getString(2131755204),
                getString(2131755205),
                getString(2131755286));
        
    }
    
    @Override
    public void onFirstCardSelected() {
        PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
        // The first card marks the user as not having Italian residency. This flag is written
        // before the document type is read, whatever branch follows.
        posteIDDataHelper.setItalianResidency(false);
        String cardType = posteIDDataHelper.getDocType();
        // For PE_CART the tax-code document type is cleared before the message is shown (as in
        // Start2021OtherDocsActivity): the residence photo comes first, then the document choice.
        if (cardType != null && cardType.equals(MRTDConsts.TypeOfDocs.PE_CART.toString())) {
            posteIDDataHelper.setCfDocType(null);
            showPeCartMessage();
        } else {
            showDocSelectionFragment();
        }
    }
    
    @Override
    public void onSecondCardSelected() {
        // The second card marks Italian residency and goes straight to the document-type list,
        // with no residency photo step.
        new PosteIDDataHelper(this).setItalianResidency(true);
        showDocSelectionFragment();
    }
    
    /**
     * Wraps the options in a MessageFragment under the key MULTI_EXTRA and adds it to the back
     * stack. showMultiFragment differs only in skipping the back stack.
     */
    public void showMultiFragmentWithBackStack(DialogOptions extra) {
        MessageFragment multiFragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", extra);
        multiFragment.setArguments(args);
    
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, multiFragment, DualButtonFragment.className);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
    
    /**
     * Unlike onCreate, this copies the stored value even when it is null, clearing any earlier
     * docType.
     */
    public final void loadDocType(){
        PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
    
        docType = posteIDDataHelper.getCfDocType();
    }
    
    /**
     * Reads docType without reloading it, so callers must run loadDocType or buildMainText first.
     * startFrameShot and the 9001 branch call buildMainText just before this.
     */
    public final RichText buildPreviewText() {
        
        RichText sb = new RichText(getString(2131755832));
    
        sb.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, sb.text.length()));
        // Every text gets the same base styling across its full length: the font asset, a black
        // background with alpha 85 of 255 (about one third opaque), and white text.
        sb.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, sb.text.length()));
        sb.addFormatter(new TextColorSpan(Color.WHITE, 0, sb.text.length()));
        // The bold span covers character offsets 17 to 44 of the default string. It is fixed to
        // that text and must change if the string changes.
        sb.addFormatter(new BoldFormatter(17, 44));
    
        // For TESSERA_SANITARIA or CODICE_FISCALE_CARD the default text is discarded and replaced,
        // with bold at offsets 17 to 23 instead.
        if(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)||
                MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
            sb = new RichText(getString(2131755830));
    
            sb.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, sb.text.length()));
            sb.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, sb.text.length()));
            sb.addFormatter(new TextColorSpan(Color.WHITE, 0, sb.text.length()));
            sb.addFormatter(new BoldFormatter(17, 23));
        }else if(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType)||
                MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
            // For the provisional card or the paper CF, the replacement text gets only the base
            // styling and no bold span.
            sb = new RichText(getString(2131755608));
    
            sb.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, sb.text.length()));
            sb.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, sb.text.length()));
            sb.addFormatter(new TextColorSpan(Color.WHITE,0,sb.text.length()));
        }
        return sb;
    }
    
    /**
     * Reloads docType from the helper first, which also refreshes the field that buildPreviewText
     * and the later capture steps read.
     */
    public final RichText buildMainText() {
        loadDocType();
    
        RichText inputBuilder = new RichText(getString(2131755831));
    
        inputBuilder.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, inputBuilder.text.length()));
        inputBuilder.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, inputBuilder.text.length()));
        inputBuilder.addFormatter(new TextColorSpan(Color.WHITE,0,inputBuilder.text.length()));
        // For the default text, bold runs from offset 12 to the end of the string.
        inputBuilder.addFormatter(new BoldFormatter(12, inputBuilder.text.length()));
    
        // Any of the four CF document types swaps in one shared text with bold at offsets 12 to
        // 18. A null or other type keeps the default.
        if(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType) ||
                MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType) ||
                MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType) ||
                MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType)) {
            inputBuilder = new RichText(getString(2131755827));
    
            inputBuilder.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, inputBuilder.text.length()));
            inputBuilder.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, inputBuilder.text.length()));
            inputBuilder.addFormatter(new TextColorSpan(Color.WHITE, 0, inputBuilder.text.length()));
            inputBuilder.addFormatter(new BoldFormatter(12, 18));
        }
        return inputBuilder;
    }
    
    /**
     * Starts the front capture of the CF document under request code 0. It passes the styled
     * texts, the document type, a template image and the folder and file name where
     * FrameShotActivity saves the shot.
     */
    public final void startFrameShot() {
        RichText inputBuilder = buildMainText();
    
        RichText previewText = buildPreviewText();
    
        if(!"".equals(inputBuilder)) {
            Intent nCIEFrameShotIntent = new Intent(this, FrameShotActivity.class);
            nCIEFrameShotIntent.putExtra("DOC_TYPE_PARAM_NAME", this.docType);
            nCIEFrameShotIntent.putExtra("TEXT_TO_SHOW_PARAM_NAME", inputBuilder);
            nCIEFrameShotIntent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", previewText);
            // Stays 0 when docType matches none of the four types. The four checks cannot overlap
            // because each compares against a different constant name.
            int resourceId = 0;
            if(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
                resourceId = 2131231049;
            }
            if(MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
                resourceId = 2131231040;
            }
            if(MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
                resourceId = 2131231042;
            }
            if(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType)) {
                resourceId = 2131231050;
            }
            nCIEFrameShotIntent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", resourceId);
            // The folder is cache dir / one resource / another resource. The file name is prefix +
            // FileUtils.getDateStamp() + a suffix resource, so a retake on the same day replaces
            // the earlier file in that folder.
            String acquPath = this.getCacheDir() + File.separator + this.getResources().
                    getString(2131755675) + File.separator +
                    this.getResources().getString(2131755312);
            String acquFileName = this.getResources().getString(2131755313) +
                    FileUtils.getDateStamp() + this.getResources().getString(2131755544);
            nCIEFrameShotIntent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", acquPath);
            nCIEFrameShotIntent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", acquFileName);
            nCIEFrameShotIntent.putExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG", true);
            // Request code 0 brings the result back to the branch that stores the front image and
            // picks the next step.
            startActivityForResult(nCIEFrameShotIntent, 0);
        }else{
            finish();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result marks the activity as restarted from a result before dispatching. The flag
        // is saved in onSaveInstanceState, and onCreate reads it back to decide whether to add a
        // fresh CardSelectionFragment.
        restartedFromActivityResult = true;
        // Request codes 100 and 99 both come from BarcodeScannerActivity and end the flow the same
        // way. A non-OK result leaves the activity on its current screen.
        if(requestCode == 100) {    //  Barcode scan
            if (resultCode == Activity.RESULT_OK) {
                PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
                String result = new StringBuilder("CF [").append(posteIDDataHelper.getCf()).append("]").toString();
    
                // CF file
                String cfFile = posteIDDataHelper.getCfImages()[0].getFile();
                result += "\nCF File Path [" + cfFile + "]";
                // Reports success to whichever activity started this flow and closes it.
                this.setResult(Activity.RESULT_OK);
                this.finish();
            }
        } else if(requestCode == 99) {    //  Barcode scan
            if (resultCode == Activity.RESULT_OK) {
                PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
                String result = new StringBuilder("CF [").append(posteIDDataHelper.getCf()).append("]").toString();
    
                // CF file
                String cfFile = posteIDDataHelper.getCfImages()[0].getFile();
                result += "\nCF File Path [" + cfFile + "]";
                this.setResult(Activity.RESULT_OK);
                this.finish();
            }
        } else if(requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Expects data to carry IMG_CAPTURED_BITMAP on RESULT_OK. The same path is later
                // hashed with FileUtils.computeSha256.
                String cfFilePath = data.getStringExtra("IMG_CAPTURED_BITMAP");
                PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
    
                Image cfFrontImage = new Image();
                cfFrontImage.setFile(cfFilePath);
                cfFrontImage.setDescription(getResources().getString(2131755471));
                cfFrontImage.setHash(FileUtils.computeSha256(cfFilePath));
                // Stored before any next step starts, so the scan branches can read it back at
                // index 0.
                posteIDDataHelper.addCfImage(cfFrontImage);
    
                // CODICE_FISCALE_CARD goes to a barcode scan under request 100, the paper CF and
                // provisional card go to manual CF entry, and any other type, including null, goes
                // to a barcode scan under request 99.
                if(MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)){
                    RichText inputBuilder = new RichText(getString(2131755826));
    
                    inputBuilder.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, inputBuilder.text.length()));
                    inputBuilder.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, inputBuilder.text.length()));
                    inputBuilder.addFormatter(new TextColorSpan(Color.WHITE, 0, inputBuilder.text.length()));
                    inputBuilder.addFormatter(new BoldFormatter(12, 17));
                    // This text adds a second bold span from offset 26 to the end, on top of the
                    // span from 12 to 17.
                    inputBuilder.addFormatter(new BoldFormatter(26, inputBuilder.text.length()));
    
                    RichText previewText = new RichText(getString(2131755605));
    
                    previewText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, previewText.text.length()));
                    previewText.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, previewText.text.length()));
                    previewText.addFormatter(new TextColorSpan(Color.WHITE, 0, previewText.text.length()));
                    previewText.addFormatter(new BoldFormatter(17, 22));
    
                    String acquPath = this.getCacheDir() + File.separator + this.getResources().
                            getString(2131755675) + File.separator +
                            this.getResources().getString(2131755880);
                    String acquFileName = this.getResources().getString(2131755881) +
                            FileUtils.getDateStamp() + this.getResources().getString(2131755544);
    
                    Intent scanBarCodeIntent = new Intent();
                    scanBarCodeIntent.setClass(this, BarcodeScannerActivity.class);
                    scanBarCodeIntent.putExtra("TEXT_TO_SHOW_PARAM_NAME", inputBuilder);
                    scanBarCodeIntent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", previewText);
                    scanBarCodeIntent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", 2131231038);
                    scanBarCodeIntent.putExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG", true);
                    // Returns under request 100, which finishes the flow with RESULT_OK.
                    startActivityForResult(scanBarCodeIntent, 100);
                }else if(MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType) ||
                        MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType)){
                    
                    // These two types skip scanning and ask for the CF by hand under request 199.
                    startCodiceFiscaleInput();
                    
                } else {
                    
                    Intent scanBarCodeIntent = new Intent();
                    scanBarCodeIntent.setClass(this, BarcodeScannerActivity.class);
    
                    RichText inputBuilder = new RichText(getString(2131755826));
    
                    inputBuilder.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, inputBuilder.text.length()));
                    inputBuilder.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, inputBuilder.text.length()));
                    inputBuilder.addFormatter(new TextColorSpan(Color.WHITE, 0, inputBuilder.text.length()));
                    inputBuilder.addFormatter(new BoldFormatter(12, 17));
    
                    scanBarCodeIntent.putExtra("TEXT_TO_SHOW_PARAM_NAME", inputBuilder);
    
                    RichText previewText = new RichText(getString(2131755605));
    
                    previewText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, previewText.text.length()));
                    previewText.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, previewText.text.length()));
                    previewText.addFormatter(new TextColorSpan(Color.WHITE, 0, previewText.text.length()));
                    previewText.addFormatter(new BoldFormatter(17, 22));
    
                    scanBarCodeIntent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", previewText);
                    // The scan here uses a different template image from the CODICE_FISCALE_CARD
                    // scan, and the result returns under request 99.
                    scanBarCodeIntent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", 2131231048);
                    scanBarCodeIntent.putExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG", true);
                    startActivityForResult(scanBarCodeIntent, 99);
                    
                }
            }
        }else if(requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String cfFilePath = data.getStringExtra("IMG_CAPTURED_BITMAP");
                PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
    
                Image cfBackImage = new Image();
                cfBackImage.setFile(cfFilePath);
                cfBackImage.setDescription(getResources().getString(2131755470));
                cfBackImage.setHash(FileUtils.computeSha256(cfFilePath));
                posteIDDataHelper.addCfImage(cfBackImage);
    
                startFrameShot();
            }
        }else if(requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {
                String cfFilePath = data.getStringExtra("IMG_CAPTURED_BITMAP");
                PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
    
                Image cfBackImage = new Image();
                cfBackImage.setFile(cfFilePath);
                cfBackImage.setDescription(getResources().getString(2131755471));
                cfBackImage.setHash(FileUtils.computeSha256(cfFilePath));
                posteIDDataHelper.addResidencyImage(cfBackImage);
    
                // After the residency photo the user continues to the document-type list, as the
                // second card does directly.
                showDocSelectionFragment();
            }
        }else if(requestCode == 199) {  //  CODICE FISCALE INPUT
            if (resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    String cf = data.getStringExtra("CF");
                    PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
                    // The code is saved to the helper before the flow ends with RESULT_OK.
                    posteIDDataHelper.setCf(cf);
                    
                    this.setResult(Activity.RESULT_OK);
                    this.finish();
                }else{
                    // An OK result with no data relaunches manual entry instead of finishing.
                    startCodiceFiscaleInput();
                }
            } else {
                // Leaving manual entry without OK shows the identity document message again, so
                // the user can restart capture from there.
                showIdentityDocDialog();
            }
        }
        else {
            // Any other request code rebuilds the screen by adding a fresh card selection on top
            // of the container.
            CardSelectionFragment fragment = new CardSelectionFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment);
            transaction.commitAllowingStateLoss();
        }
    }
    
    @Override
    public void onButtonClick(int requestCode) {
        if(requestCode == 9000) {
            loadDocType();
            
            // Only TESSERA_SANITARIA shows an extra cancelable alert first. Its neutral button
            // gets a BT2021StartOtherDocsListener built with this activity, and cancelling just
            // dismisses the alert. Every other type captures at once.
            if(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)){
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setMessage(getString(2131755775));
                builder.setNeutralButton(2131755348,
                        new BT2021StartOtherDocsListener(this));
                builder.setTitle(2131756058);
                final AlertDialog alert = builder.create();
    
                alert.show();
            }else {
                startFrameShot();
            }
        }else if(requestCode == 9001) {
            RichText inputBuilder = buildMainText();
    
            RichText previewText = buildPreviewText();
    
            if(!"".equals(inputBuilder)) {
                Intent nCIEFrameShotIntent = new Intent(this, FrameShotActivity.class);
                nCIEFrameShotIntent.putExtra("DOC_TYPE_PARAM_NAME", this.docType);
                nCIEFrameShotIntent.putExtra("TEXT_TO_SHOW_PARAM_NAME", inputBuilder);
                nCIEFrameShotIntent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", previewText);
                String acquPath = this.getCacheDir() + File.separator + this.getResources().
                        getString(2131755675) + File.separator +
                        this.getResources().getString(2131755880);
                String acquFileName = this.getResources().getString(2131755879) +
                        FileUtils.getDateStamp() + this.getResources().getString(2131755544);
                nCIEFrameShotIntent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", acquPath);
                nCIEFrameShotIntent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", acquFileName);
                startActivityForResult(nCIEFrameShotIntent, 999);
            }else{
                finish();
            }
        }
    }
    
    /**
     * Shows the message that leads into the front capture. Its primary action 9000 is handled in
     * onButtonClick, and it sends one tracking event each time it is shown.
     */
    public void showIdentityDocDialog(){
        loadDocType();
    
        DialogOptions multiFragmentExtra = new DialogOptions();
        multiFragmentExtra.background = R.color.cardview_light_background;
        multiFragmentExtra.title = 2131756052;
        multiFragmentExtra.subtitle = 2131755547;
        multiFragmentExtra.primaryButtonText = 2131755815;
        // Picks the illustration by document type. A null or unknown type gets the same image as
        // TESSERA_SANITARIA.
        if(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)){
            multiFragmentExtra.image = 2131231054;
        }else if(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType)){
            multiFragmentExtra.image = 2131231055;
        }else if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
            multiFragmentExtra.image = 2131230841;
        }else if(MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)){
            multiFragmentExtra.image = 2131230843;
        }else{
            multiFragmentExtra.image = 2131231054;
        }
        
        multiFragmentExtra.secondaryButtonText = 2131755342;
        multiFragmentExtra.primaryButtonAction = 9000;
        
        // Added without the back stack, so Back does not remove this message by itself.
        showMultiFragment(multiFragmentExtra);
        
        AppUtils.sendTrackingEvent(getString(2131755211), getString(2131755212), getString(2131755286));
    }
    
    /**
     * Adds the document-type list on top of the container and on the back stack. Its selection
     * comes back through onOtherDocTypeSelected.
     */
    public void showDocSelectionFragment() {
        OtherDocsSelectionFragment fragment = new OtherDocsSelectionFragment();
        
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, null);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
    
    /**
     * Same as showMultiFragmentWithBackStack but without addToBackStack.
     */
    public void showMultiFragment( DialogOptions extra ) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", extra);
        fragment.setArguments(args);
        
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.container, fragment, DualButtonFragment.className);
        trans.commitAllowingStateLoss();
    }
    
    @Override
    public void onOtherDocTypeSelected() {
        loadDocType();
        showIdentityDocDialog();
    }
    
    /**
     * Result handling is in the request 199 branch of onActivityResult.
     */
    public void startCodiceFiscaleInput(){
        Intent startIntent = new Intent(this, InsertCodiceFiscaleActivity.class);
        startActivityForResult(startIntent, 199);
    }
}
