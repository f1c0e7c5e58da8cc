/*
 * Drives a document-capture flow that stores images and a codice fiscale through
 * PosteIDDataHelper, then finishes with RESULT_OK. A card chooser leads to one of two paths: a
 * photo dialog that starts FrameShotActivity for the selected codice fiscale document type, or a
 * PE_CART dialog that captures a document cover. Each child activity is started with its own
 * request code, and onActivityResult routes on that code to the next step: a second capture, a
 * barcode scan, manual entry, or the document list. The docType field is shared by every step and
 * is reloaded from the helper before texts are built, so the capture texts, templates and branches
 * always follow the stored type.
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
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;
import app.ui.documents.CardSelectionFragment;
import app.ui.documents.DocumentSelectionFragment;
import app.ui.common.screens.otherdocs.StartFrameShotClickListener;
import app.ui.common.util.TrackingUtils;

import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;

import java.io.File;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.barcode.BarcodeScannerActivity;
import sybevel.posteapp.appposteid.mrtd.barcode.InsertCodiceFiscaleActivity;
import sybevel.posteapp.appposteid.mrtd.models.Image;

public class BTStartOtherDocsActivity extends NoMenuAct implements MessageFragment.ButtonListener, 
                                                                   CardSelectionFragment.CardSelectionListener,
                                                                   DocumentSelectionFragment.DocumentSelectionListener
{
    public static final String TAG = BTStartOtherDocsActivity.class.getSimpleName();
    /**
     * Set to true on the first onActivityResult and saved in onSaveInstanceState, so a recreated
     * activity that is about to receive a result does not add a second chooser over the restored
     * screens.
     */
    public boolean restartedFromActivityResult = false;
    /**
     * Holds the name of a MRTDConsts.TypeOfCFDocs constant, or null when none is stored; each
     * branch compares it with name(), so a null value takes the default branches.
     */
    public String  docType                     = null;

    /**
     * Starts the frame shot for the given activity.
     *
     * @param activity (BTStartOtherDocsActivity) the activity that starts the capture
     */

    public static void launchFrameShot(BTStartOtherDocsActivity activity)
    {
        // Static entry point that just delegates, for callers that hold only a reference to this
        // activity.
        activity.startFrameShot();
    }

    /**
     * Called when the activity is starting.
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Both flags are set before super.onCreate so they are already in place when the
        // superclass's creation code runs.
        noMenu = true;
        noDrawer = true;
        super.onCreate(savedInstanceState);
        
        PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
        // The field is left null when no type is stored; because it starts as null, this is
        // equivalent to the unconditional assignment in loadDocType.
        if (posteIDDataHelper.getCfDocType() != null) {
            docType = posteIDDataHelper.getCfDocType();
        }

        // Fresh start: the bundle is null, so the chooser is shown. Recreated before any result:
        // the saved flag is false, so the chooser is added again. Recreated after a result: the
        // flag is true, so nothing is added and the restored screens stay as they are.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT")) {
            showChooserFragment();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getHeaderBar().setBackVisible(true);
        getHeaderBar().hideMenuButton();
        getHeaderBar().hideHelpButton();
        // This is the same title resource that showPhotoOptions uses for its dialog.
        getHeaderBar().setTitleText(2131756052);
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
     * (the Bundle populated by this method will be passed to both).
     *
     * @param outState (Bundle) Bundle in which to place your saved state
     */

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The superclass is called first so its own saved state is written before this activity
        // adds its flag.
        super.onSaveInstanceState(outState);

        // save the state
        outState.putBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT", restartedFromActivityResult);
    }

    /**
     * This method is called after onStart() when the activity is being re-initialized
     * from a previously saved state, given here in savedInstanceState.
     *
     * @param savedInstanceState (Bundle) Bundle in which to place your saved state
     */

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // restore the state
        restartedFromActivityResult = savedInstanceState.getBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT");
    }

    /**
     * Handles the results of the capture, scan and input activities.
     *
     * @param requestCode (int) The integer request code originally supplied to startActivityForResult()
     * @param resultCode (int) The integer result code returned by the child activity through its setResult()
     * @param data (Intent) An Intent, which can return result data to the caller (various data can be attached to Intent "extras")
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Set before any branch runs, so even an ignored or cancelled result marks the instance as
        // resumed from a result.
        restartedFromActivityResult = true;

        // document image captured
        if (requestCode == 0) {
            // -1 is Activity.RESULT_OK. A cancelled capture on this code does nothing, so the
            // screen underneath stays visible.
            if (resultCode == -1) {
                // The child returns the stored file path, not the bitmap; the hash is computed
                // from that file so the Image records both the path and the content.
                String imagePath = data.getStringExtra("IMG_CAPTURED_BITMAP");
                PosteIDDataHelper helper = new PosteIDDataHelper(this);
                Image image = new Image();
                image.setFile(imagePath);
                image.setDescription(getResources().getString(2131755471));
                image.setHash(FileUtils.computeHash(imagePath));
                // The first side is always saved as a cf image here, before the branch decides
                // what to do next.
                helper.addCfImage(image);

                // Continue with selected "Documento"
                if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
                    // capture the second side of the card

                    RichText captureCoverText = new RichText(getString(2131755819));
                    captureCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, captureCoverText.text.length()));
                    captureCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, captureCoverText.text.length()));
                    captureCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, captureCoverText.text.length()));
                    // Bold ranges are fixed character offsets into the localized string, for
                    // example 12 to 17. They need the string to be at least 26 characters long,
                    // and any change of wording moves the bold span.
                    captureCoverText.addFormat(new BoldFormatter(12, 17));
                    captureCoverText.addFormat(new BoldFormatter(26, captureCoverText.text.length()));

                    RichText infoCoverText = new RichText(getString(2131755820));
                    infoCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, infoCoverText.text.length()));
                    infoCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, infoCoverText.text.length()));
                    infoCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, infoCoverText.text.length()));
                    infoCoverText.addFormat(new BoldFormatter(17, 22));
                    infoCoverText.addFormat(new BoldFormatter(29, 45));

                    Intent intent = new Intent(this, FrameShotActivity.class);
                    intent.putExtra("DOC_TYPE_PARAM_NAME", docType);
                    intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", captureCoverText);
                    intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", infoCoverText);
                    intent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", 2131231039);
                    String filepath           = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator
                                                + getResources().getString(2131755880);
                    // The filename is built from a prefix, a generated id and a suffix, so each
                    // capture gets its own file inside the shared cache subfolder built on the
                    // line above.
                    String filename           = getResources().getString(2131755881) + FileUtils.generateFileId() + getResources().getString(2131755544);
                    intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", filepath);
                    intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", filename);
                    startActivityForResult(intent, 1);
                    
                } else if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
                    // Paper type: no second side is captured, and the flow goes straight to manual
                    // entry (code 199).
                    openInsertCodiceFiscale();
                } else {
                    // 3. Scan di un codice fiscale
                    PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);

                    Intent intent = new Intent();
                    intent.setClass(this, BarcodeScannerActivity.class);
                    RichText tokenRichText = new RichText(getString(2131755834));
                    tokenRichText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, tokenRichText.text.length()));
                    tokenRichText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, tokenRichText.text.length()));
                    tokenRichText.addFormat(new TextColorSpan(Color.WHITE, 0, tokenRichText.text.length()));
                    tokenRichText.addFormat(new BoldFormatter(12, 17));
                    tokenRichText.addFormat(new BoldFormatter(27, 45));
                    intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", tokenRichText);
                    RichText tokenUnderRichText = new RichText(getString(2131755836));
                    tokenUnderRichText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, tokenUnderRichText.text.length()));
                    tokenUnderRichText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, tokenUnderRichText.text.length()));
                    tokenUnderRichText.addFormat(new TextColorSpan(Color.WHITE, 0, tokenUnderRichText.text.length()));
                    tokenUnderRichText.addFormat(new BoldFormatter(17, 22));
                    // As above, these offsets assume a text of at least 50 characters.
                    tokenUnderRichText.addFormat(new BoldFormatter(31, 50));
                    intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", tokenUnderRichText);
                    intent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", 2131231048);
                    startActivityForResult(intent, 99);
                }
            }
        }
        // second side of the "Codice Fiscale" card captured
        else if (requestCode == 1) {
            if (resultCode == -1) {
                String imagePath = data.getStringExtra("IMG_CAPTURED_BITMAP");
                PosteIDDataHelper helper = new PosteIDDataHelper(this);
                Image image = new Image();
                image.setFile(imagePath);
                // The second side uses a different description resource from the first, so the two
                // cf images can be told apart.
                image.setDescription(getResources().getString(2131755470));
                image.setHash(FileUtils.computeHash(imagePath));
                helper.addCfImage(image);
                // Only the card type reaches code 1 from the flow shown here. For any other value,
                // capture restarts through startFrameShot under code 0.
                if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
                    // Inserire Codice Fiscale digitalmente
                    openInsertCodiceFiscale();
                } else {
                    startFrameShot();
                }
            }
        }
        
        // Scan codice fiscale barcode
        else if (requestCode == 99) {
            if (resultCode == -1) {
                PosteIDDataHelper helper = new PosteIDDataHelper(this);
                // The codice fiscale is read from the helper rather than from the result intent,
                // so the scanner is expected to store it there itself.
                String CF                = helper.getCodiceFiscale();
                // Index 0 needs at least one stored cf image; the code-0 branch stored one before
                // starting the scan.
                String CFFilePath        = helper.getCfImages()[0].getFile();
                StringBuilder sb         = new StringBuilder();
                sb.append("CF [").append(CF).append("]");
                sb.append("\nCF File Path [").append(CFFilePath).append("]");
                // A successful scan ends this activity with RESULT_OK, handing control back to
                // whichever activity started it.
                setResult(RESULT_OK);
                finish();
            }
        }

        // Codice Fiscale typed in
        else if (requestCode == 199) {
            if (resultCode == -1) {
                // An OK result that carries no intent reopens the entry screen instead of
                // finishing without a value.
                if(data != null) {
                    String CF = data.getStringExtra("CF");
                    // The typed value is saved in the helper before finishing, so the caller reads
                    // it from there.
                    new PosteIDDataHelper(this).setCodiceFiscale(CF);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    openInsertCodiceFiscale();
                }
            } else {
                // close or other
                showChooserFragment();
            }
        }

        // document cover captured
        else if (requestCode == 999) {

            if (resultCode == -1) {
                String imagePath = data.getStringExtra("IMG_CAPTURED_BITMAP");
                PosteIDDataHelper helper = new PosteIDDataHelper(this);
                Image image = new Image();
                image.setFile(imagePath);
                image.setDescription(getResources().getString(2131755471));
                image.setHash(FileUtils.computeHash(imagePath));
                // Unlike codes 0 and 1, the cover is stored with addDocImage, and the user goes on
                // to document selection instead of finishing.
                helper.addDocImage(image);
                showOtherDocsFragment();
            }
        }

        // any other request: back to the chooser
        else {
            // Any unknown request code, whatever its result, shows the chooser again.
            showChooserFragment();
        }
    }

    /**
     * Opens the screen to type in the codice fiscale.
     */

    public void openInsertCodiceFiscale()
    {
        // Launch Activity to Insert CODICE FISCALE
        Intent codiceFiscaleIntent = new Intent(this, InsertCodiceFiscaleActivity.class);
        // 199 is the code that onActivityResult checks for manual codice fiscale entry.
        this.startActivityForResult(codiceFiscaleIntent, 199);
    }

    /**
     * FirstCard/Second Card/Document Type methods implementations
     */

    @Override
    public void onFirstCardSelected()
    {
        // First card: the other-document flag is cleared; the choice then depends on the general
        // document type, not on the cf type.
        PosteIDDataHelper helper = new PosteIDDataHelper(this);
        helper.setOtherDocument(false);
        // This local shadows the field. It reads getDocType, a different stored value from
        // getCfDocType, and leaves the field unchanged.
        String docType = helper.getDocType();

        if (docType != null && docType.equals(MRTDConsts.TypeOfDocs.PE_CART.toString())) {
            // For PE_CART the cf type is cleared, so buildMainText and buildPreviewText later fall
            // back to their default texts and startFrameShot would use template 0.
            helper.setCfDocType(null);
            showPeCartOptions();
        } else {
            showOtherDocsFragment();
        }
    }

    /**
     * Second card: the cf type is fixed to TESSERA_SANITARIA before the dialog is built, so
     * showPhotoOptions picks that type's image and info text.
     */
    @Override
    public void onSecondCardSelected()
    {
        PosteIDDataHelper helper = new PosteIDDataHelper(this);
        helper.setOtherDocument(true);
        helper.setCfDocType(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name());
        showPhotoOptions();
    }

    @Override
    public void onDocumentTypeSelected()
    {
        // Document selection is expected to have stored the cf type already; showPhotoOptions
        // reloads it through loadDocType.
        showPhotoOptions();
    }
    
    /**
     * Show card selection fragment                    
     */

    public final void showChooserFragment()
    {
        // A new CardSelectionFragment is created on every call, so repeated calls (cancelled
        // entry, unknown codes) each add a fresh instance.
        CardSelectionFragment detailFragment = new CardSelectionFragment();
        m ft             = getSupportFragmentManager().a();
        ft.a(R.id.container, detailFragment);
        ft.b();
    }

    /**
     * Shows the document selection fragment.
     */

    public void showOtherDocsFragment()
    {
        // Called both from the first-card choice and after a cover capture (code 999), each time
        // with a new fragment.
        DocumentSelectionFragment stepFragment = new DocumentSelectionFragment();
        c.j.a.a_2 fragmentTransaction  = (c.j.a.a_2) getSupportFragmentManager().a();
        fragmentTransaction.a(R.id.container, stepFragment, null);
        fragmentTransaction.a((String) null);
        fragmentTransaction.b();
    }

    /**
     * Show the "Take photo" dialog.
     */

    public void showPhotoOptions()
    {
        // Reloaded first because the selection callbacks write the type to the helper and not to
        // the field.
        loadDocType();

        DialogOptions options = new DialogOptions();
        options.backgroundColorRes = R.color.cardview_light_background;
        options.showTitle     = true;
        // Defaults for every type; only TESSERA_SANITARIA replaces the info button and text below.
        options.titleRes      = 2131756052;
        options.infoButtonRes = 2131755547;
        options.infoTextRes   = 2131755815;

        // special case: info about "Tessera Sanitaria"
        if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
            options.imageRes = 2131231054;
            options.infoButtonRes = 2131755548;
            options.infoTextRes = 2131755817;
        } else if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
            options.imageRes = 2131230841;
        } else if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
            options.imageRes = 2131230843;
        }
        else {
            // The fallback, used for null or an unknown type, reuses the TESSERA_SANITARIA image
            // id but keeps the default info resources.
            options.imageRes = 2131231054;
        }

        options.largeImage = true;
        options.buttonColorRes = 2131099734;
        options.layoutType = 3;
        options.secondButtonRes = 2131755342;
        // 9000 is the code that onButtonClick checks to continue the photo flow.
        options.requestCode = 9000;
        options.dismissible = true;
        showOptionsFragment(options);

        // Tracking event with three string resources; it runs after the dialog is requested.
        TrackingUtils.trackEvent(getString(2131755211), getString(2131755212), getString(2131755286));
    }

    /**
     * Shows the options dialog for the PE_CART document type.
     */

    public void showPeCartOptions()
    {
        DialogOptions options = new DialogOptions();
        options.backgroundColorRes = R.color.cardview_light_background;
        options.showTitle     = true;
        options.titleRes      = 2131756053;
        options.imageRes      = 2131231017;
        options.infoButtonRes = 2131755596;
        options.infoTextRes   = 2131755816;
        options.layoutType = 3;
        options.secondButtonRes = 2131755342;
        // 9001 is the code that onButtonClick checks to start the cover capture.
        options.requestCode = 9001;
        options.dismissible = true;
        showOptionsFragment(options);

        TrackingUtils.trackEvent(getString(2131755204), getString(2131755205), getString(2131755286));

    }

    /**
     * MessageFragment.ButtonListener implementation
     * Dialog button handler
     */

    @Override
    public void onButtonClick(int someCode)
    {
        // someCode is compared with the requestCode values set in showPhotoOptions (9000) and
        // showPeCartOptions (9001).
        if (someCode == 9000) {
            // Reloaded so the TESSERA_SANITARIA check below sees the latest stored type.
            loadDocType();

            // Special case: Tessera Sanitaria, show info
            if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.a(getString(2131755775));
                // For TESSERA_SANITARIA an alert is shown first, with a
                // StartFrameShotClickListener bound to this activity, instead of starting the
                // capture directly.
                builder.b(2131755348, new StartFrameShotClickListener(this));
                builder.b(2131756058);
                builder.a().show();
            // Open the document capture
            } else {
                startFrameShot();
            }
        }
        // capture the document cover
        else if (someCode == 9001) {

            // buildMainText runs first because it reloads docType, and both buildPreviewText and
            // the DOC_TYPE extra below rely on that value.
            RichText captureCoverText = buildMainText();
            RichText infoCoverText    = buildPreviewText();
            
            if (!"".equals(captureCoverText)) {
                Intent intent = new Intent(this, FrameShotActivity.class);
                intent.putExtra("DOC_TYPE_PARAM_NAME", docType);
                intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", captureCoverText);
                intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", infoCoverText);
                String filepath           = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator
                                            + getResources().getString(2131755880);
                // The prefix here differs from startFrameShot's, so the cover file and the cf
                // capture files get different names in the same cache folder.
                String filename           = getResources().getString(2131755879) + FileUtils.generateFileId() + getResources().getString(2131755544);
                intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", filepath);
                intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", filename);

                // The result is handled under 999, which saves the image as a document image.
                startActivityForResult(intent, 999);

            } else {
                finish();
            }
        }
    }

    /**
     * Starts FrameShotActivity to capture the selected document.
     */

    public final void startFrameShot()
    {
        // The order matters: buildMainText refreshes docType from the helper, and both
        // buildPreviewText and the DOC_TYPE extra read that field afterwards.
        RichText captureCoverText = buildMainText();
        RichText infoCoverText    = buildPreviewText();

        if (!"".equals(captureCoverText)) {

            Intent intent = new Intent(this, FrameShotActivity.class);
            intent.putExtra("DOC_TYPE_PARAM_NAME", docType);
            intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", captureCoverText);
            intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", infoCoverText);
            
            // It stays 0 when docType is null or matches none of the three types below. The checks
            // are independent, but a single value can equal only one name.
            int frameTemplate = 0;

            // different template for "Tessera Sanitaria"
            if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
                frameTemplate = 2131231049;
            }

            // different template for "Codice Fiscale" card
            if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
                frameTemplate = 2131231041;
            }

            // different template for paper "Codice Fiscale"
            if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
                frameTemplate = 2131231042;
            }
            
            intent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", frameTemplate);

            String filepath           = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator
                                        + getResources().getString(2131755312);
            // The folder and prefix resources differ from the second-side and cover captures, so
            // each step writes its own files under the cache directory.
            String filename           = getResources().getString(2131755313) + FileUtils.generateFileId() + getResources().getString(2131755544);
            intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", filepath);
            intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", filename);
            // Code 0 brings the result back to the first-capture branch of onActivityResult.
            startActivityForResult(intent, 0);
            
        } else {
            finish();
        }
    }

    /**
     * Builds the text shown while capturing.
     *
     * @return (RichText) capture text
     */

    public final RichText buildMainText()
    {
        // This is the only builder that reloads docType, so it must be called before
        // buildPreviewText.
        loadDocType();
        RichText captureCoverText = new RichText(getString(2131755831));
        captureCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, captureCoverText.text.length()));
        captureCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, captureCoverText.text.length()));
        captureCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, captureCoverText.text.length()));
        // Default text for null or unknown types, bold from offset 12 to the end. Each branch
        // below replaces the whole object instead of adding formats to it.
        captureCoverText.addFormat(new BoldFormatter(12, captureCoverText.text.length()));

        // special case: "Tessera Sanitaria"
        if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
            captureCoverText = new RichText(getString(2131755837));
            captureCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, captureCoverText.text.length()));
            captureCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, captureCoverText.text.length()));
            captureCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, captureCoverText.text.length()));
            // Fixed offsets 12 to 18 and 28 to the end assume the localized string is longer than
            // 28 characters.
            captureCoverText.addFormat(new BoldFormatter(12, 18));
            captureCoverText.addFormat(new BoldFormatter(28, captureCoverText.text.length()));
        }

        // special case: "Codice Fiscale" card
        if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
            captureCoverText = new RichText(getString(2131755821));
            captureCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, captureCoverText.text.length()));
            captureCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, captureCoverText.text.length()));
            captureCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, captureCoverText.text.length()));
            captureCoverText.addFormat(new BoldFormatter(12, 18));
            captureCoverText.addFormat(new BoldFormatter(27, captureCoverText.text.length()));
        }

        // special case: paper "Codice Fiscale"
        if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
            captureCoverText = new RichText(getString(2131755823));
            captureCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, captureCoverText.text.length()));
            captureCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, captureCoverText.text.length()));
            captureCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, captureCoverText.text.length()));
            captureCoverText.addFormat(new BoldFormatter(12, 18));
            captureCoverText.addFormat(new BoldFormatter(27, captureCoverText.text.length()));
        }

        return captureCoverText;
    }

    /**
     * Builds the text shown on the preview.
     *
     * @return (RichText) preview text
     */

    public final RichText buildPreviewText()
    {
            // Reads the docType field without reloading it, so it depends on buildMainText having
            // run just before, as it does in startFrameShot and onButtonClick.
            RichText infoCoverText = new RichText(getString(2131755832));
            infoCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, infoCoverText.text.length()));
            infoCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, infoCoverText.text.length()));
            infoCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, infoCoverText.text.length()));
            // Default preview text: a single bold span from 17 to 44, so the string must be at
            // least 44 characters long.
            infoCoverText.addFormat(new BoldFormatter(17, 44));

            // special case: Tessera Sanitaria
            if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
                infoCoverText = new RichText(getString(2131755839));
                infoCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, infoCoverText.text.length()));
                infoCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, infoCoverText.text.length()));
                infoCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, infoCoverText.text.length()));
                infoCoverText.addFormat(new BoldFormatter(17, 23));
                infoCoverText.addFormat(new BoldFormatter(34, 51));
            }

            // special case: "Codice Fiscale" card
            if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
                infoCoverText = new RichText(getString(2131755822));
                infoCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, infoCoverText.text.length()));
                infoCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, infoCoverText.text.length()));
                infoCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, infoCoverText.text.length()));
                infoCoverText.addFormat(new BoldFormatter(17, 23));
                infoCoverText.addFormat(new BoldFormatter(32, 46));
            }

            // special case: paper "Codice Fiscale"
            if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
                infoCoverText = new RichText(getString(2131755824));
                infoCoverText.addFormat(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, infoCoverText.text.length()));
                infoCoverText.addFormat(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, infoCoverText.text.length()));
                infoCoverText.addFormat(new TextColorSpan(Color.WHITE, 0, infoCoverText.text.length()));
                infoCoverText.addFormat(new BoldFormatter(17, 23));
                // The end offsets differ by type (51, 46, 55), each tied to the length of its own
                // localized string.
                infoCoverText.addFormat(new BoldFormatter(32, 55));
            }

        return infoCoverText;
    }

    /**
     * Loads the selected document type.
     */

    public final void loadDocType()
    {
        PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(this);
        // Unlike onCreate, this also writes null when no type is stored, which sends later checks
        // to their default branches.
        docType = posteIDDataHelper.getCfDocType();
    }
    
    /**
     * Dialog show method
     *
     * @param options (DialogOptions) dialog configuration
     */

    public void showOptionsFragment(DialogOptions options)
    {
        Fragment newFragment = new MessageFragment();
        Bundle args          = new Bundle();
        // DialogOptions travels in the arguments Bundle under "MULTI_EXTRA", so it must stay
        // Serializable, and the fragment reads it back from there.
        args.putSerializable("MULTI_EXTRA", options);
        newFragment.setArguments(args);
        m transaction        = getSupportFragmentManager().a();
        transaction.a(R.id.container, newFragment, DualButtonFragment.className);
        transaction.a((String) null);
        transaction.b();

    }
}
