/*
 * Runs a step-by-step identity flow whose position is kept in flowStep: 1 and 2 are document
 * photos, 3 is name entry, 4 is a video recording, 5 is other documents, 6 is health card data and
 * 10 is completion. showCurrentStep opens the screen for the current step. Activity screens report
 * back to onActivityResult through request codes 89 to 92, and name entry reports back through
 * onNameAndSurnameEntered. Each handler stores what it received in MRTDDataHelper or
 * PosteIDDataHelper, then calls advanceFlowStep followed by showCurrentStep. The next step depends
 * on the stored document type and fiscal-code document type. flowStep is saved in the instance
 * state so a recreated activity keeps its position.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import sybevel.posteapp.appposteid.R;

import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.TypeFaceFormatter;

import common.util.text.log.AppLog;

import app.allavo.util.FileUtils;

import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.models.ImageMatch;

import java.io.File;
import java.security.SecureRandom;

import app.ui.dialog.MessageFragment;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.mrtd.others.BT2021StartOtherDocsActivity;
import sybevel.posteapp.appposteid.mrtd.videorecorder.BTVideoRecorderAct;

/**
 * Flusso di identificazione gestito per step (flowStep):
 * - 1: foto del fronte del documento
 * - 2: seconda foto del documento (saltata per PE_CART)
 * - 3: inserimento di nome e cognome
 * - 4: registrazione video
 * - 5: documenti aggiuntivi
 * - 6: dati della tessera sanitaria (solo se scelta come documento per il codice fiscale)
 * - 10: completamento della registrazione
 */
public class BankTransferFlowActivity extends NoMenuAct implements MessageFragment.ButtonListener, InsertNomeCognomeFragment.InsertNomeCognomeListener {

    /**
     * Current step number; the code uses 1 to 6 and 10. It is changed only by advanceFlowStep,
     * stepBackFlow, onCreate and state restore, and is read by showCurrentStep, openFrameShot and
     * onActivityResult.
     */
    public int flowStep = 1;

    //region Back logic

    /**
     * Moves the flow one step back.
     */
    public void stepBackFlow() {
        // The document type is read again on every call so the PE_CART check matches the value
        // stored earlier in the flow.
        MRTDDataHelper dataHelper = new MRTDDataHelper(this);
        String docType = dataHelper.getDocType();
        // Mirrors advanceFlowStep in reverse; for example, step 3 with PE_CART returns to 1
        // because the forward move from 1 skipped 2. Steps 1 and 10 and unknown values are left
        // unchanged, and no screen is shown here, so callers must follow with showCurrentStep.
        switch (flowStep) {
            case 2: {
                flowStep = 1;
                break;
            }
            case 3: {
                boolean isPeCart = MRTDConsts.TypeOfDocs.PE_CART.toString().equals(docType);
                /* per PE_CART non c'è la seconda foto, si torna alla prima */
                if (isPeCart) {
                    flowStep = 1;
                } else {
                    flowStep = 2;
                }
                break;
            }
            case 4: {
                flowStep = 3;
                break;
            }
            case 5: {
                flowStep = 4;
                break;
            }
            case 6: {
                flowStep = 5;
                break;
            }
            default: {
                break;
            }
        }
    }

    //endregion

    @Override
    public void onNameAndSurnameEntered(String nome, String cognome) {

        // The names must be stored before advancing because step 4 in showCurrentStep reads them
        // back to build the caption for the video recorder.
        MRTDDataHelper dataHelper = new MRTDDataHelper(this);
        dataHelper.setNome(nome);
        dataHelper.setCognome(cognome);

        // Advancing must come before showing, since showCurrentStep dispatches on the updated
        // flowStep.
        advanceFlowStep();
        showCurrentStep();
    }

    @Override
    public void onButtonClick(int messageBoxId) {
        // Only message box id 88 moves the flow forward; every other button id is ignored.
        switch (messageBoxId) {
            case 88:
                advanceFlowStep();
                showCurrentStep();
                break;
            default:
                break;
        }
    }

    //region Frame shots richtext
    /**
     * Prepara i testi e il template in base al tipo di documento e allo step corrente,
     * poi avvia l'activity per lo scatto della foto del documento.
     */
    public final void openFrameShot(String prefixDocumentName) {
        // Builds a single intent carrying the document type, the guide text, the preview
        // confirmation text, the template drawable and an optional output path; the result comes
        // back in onActivityResult under request code 89.
        Intent intent = new Intent(this, FrameShotActivity.class);

        String docType = new MRTDDataHelper(this).getDocType();
        intent.putExtra("DOC_TYPE_PARAM_NAME", docType);

        // Step 1 selects the front variants; any other step, in practice 2, selects the back
        // variants.
        int docFlowStep = flowStep;

        // This unformatted text remains when the document type is not PE_CART, CIE_CART or CI.
        RichText bodyRichText = new RichText(getString(R.string.frame_shot_desc_shared_other));

        /*---------------------------------------------------------------------------------------*/
        /* scrive il corpo del messaggio */
        if (MRTDConsts.TypeOfDocs.PE_CART.toString().equals(docType)) {
            // Every branch follows the same pattern: replace the text, apply the font and a
            // translucent black background over its full length, then pass a white text span to
            // AppLog.format with two fixed numbers specific to each string.
            bodyRichText = new RichText(getString(R.string.frame_shot_desc_1_doc));
            bodyRichText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, bodyRichText.text.length()));
            bodyRichText.addFormatter(new BackgroundColorFormatter(Color.argb(85,0,0,0), 0, bodyRichText.text.length()));
            AppLog.format(bodyRichText, new TextColorSpan(Color.WHITE,0,bodyRichText.text.length()),26,30);
        } else if (MRTDConsts.TypeOfDocs.CIE_CART.toString().equals(docType)) {
            if (docFlowStep == 1) {
                bodyRichText = new RichText(getString(R.string.frame_shot_desc_1_doc_cie));
                bodyRichText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, bodyRichText.text.length()));
                bodyRichText.addFormatter(new BackgroundColorFormatter(Color.argb(85,0,0,0), 0, bodyRichText.text.length()));
                AppLog.format(bodyRichText,new TextColorSpan(Color.WHITE,0,bodyRichText.text.length()),12,18);
            } else {
                bodyRichText = new RichText(getString(R.string.frame_shot_desc_shared_cie_1));
                bodyRichText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, bodyRichText.text.length()));
                bodyRichText.addFormatter(new BackgroundColorFormatter(Color.argb(85,0,0,0), 0, bodyRichText.text.length()));
                AppLog.format(bodyRichText,new TextColorSpan(Color.WHITE,0,bodyRichText.text.length()),12,17);
            }
        } else if (MRTDConsts.TypeOfDocs.CI.toString().equals(docType)) {
            if (docFlowStep == 1) {
                bodyRichText = new RichText(getString(R.string.frame_shot_desc_1_doc_ci));
                bodyRichText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, bodyRichText.text.length()));
                bodyRichText.addFormatter(new BackgroundColorFormatter(Color.argb(85,0,0,0), 0, bodyRichText.text.length()));
                AppLog.format(bodyRichText,new TextColorSpan(Color.WHITE,0,bodyRichText.text.length()),50,54);
            } else {
                bodyRichText = new RichText(getString(R.string.frame_shot_desc_shared_cie_1));
                bodyRichText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, bodyRichText.text.length()));
                bodyRichText.addFormatter(new BackgroundColorFormatter(Color.argb(85,0,0,0), 0, bodyRichText.text.length()));
                AppLog.format(bodyRichText,new TextColorSpan(Color.WHITE,0,bodyRichText.text.length()),12,17);
            }
        }

        /*---------------------------------------------------------------------------------------*/
        /* scrive il corpo del messaggio nel caso di scatto e conferma del documento */
        int flowStepLocal = flowStep;
        // This default confirmation text is used, without formatting, for document types other
        // than PE_CART, CIE_CART and CI.
        RichText confirmBodyRichText = new RichText(getString(R.string.frame_shot_desc_2_doc_confirm));
        if (MRTDConsts.TypeOfDocs.PE_CART.toString().equals(docType)) {
            confirmBodyRichText = new RichText(getString(R.string.frame_shot_desc_2_doc_confirm));
            confirmBodyRichText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, confirmBodyRichText.text.length()));
            confirmBodyRichText.addFormatter(new BackgroundColorFormatter(Color.argb(85,0,0,0), 0, confirmBodyRichText.text.length()));
            // For PE_CART the white span is added directly over the whole text instead of going
            // through AppLog.format.
            confirmBodyRichText.addFormatter(new TextColorSpan(Color.WHITE,0,confirmBodyRichText.text.length()));
        }
        else if (MRTDConsts.TypeOfDocs.CIE_CART.toString().equals(docType) || MRTDConsts.TypeOfDocs.CI.toString().equals(docType)) {
            // CIE_CART and CI share the same front and back confirmation strings and differ only
            // in the numbers passed to AppLog.format.
            if (flowStepLocal == 1) {
                confirmBodyRichText = new RichText(getString(R.string.frame_shot_desc_2_doc_confirm_cie_front));
                confirmBodyRichText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, confirmBodyRichText.text.length()));
                confirmBodyRichText.addFormatter(new BackgroundColorFormatter(Color.argb(85,0,0,0), 0, confirmBodyRichText.text.length()));
                AppLog.format(confirmBodyRichText,new TextColorSpan(Color.WHITE,0,confirmBodyRichText.text.length()),17,23);
            } else {
                confirmBodyRichText = new RichText(getString(R.string.frame_shot_desc_2_doc_confirm_cie_back));
                confirmBodyRichText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, confirmBodyRichText.text.length()));
                confirmBodyRichText.addFormatter(new BackgroundColorFormatter(Color.argb(85,0,0,0), 0, confirmBodyRichText.text.length()));
                AppLog.format(confirmBodyRichText,new TextColorSpan(Color.WHITE,0,confirmBodyRichText.text.length()),17,22);
            }
        }

        /*---------------------------------------------------------------------------------------*/
        /* imposta percorso e nome del file della foto scattata */
        if (prefixDocumentName != null && !"".equals(prefixDocumentName)) {
            // The directory is the cache dir, then the images folder name, then the
            // additional-documents folder name, joined with the platform separator.
            String appCacheDirPath = getCacheDir() + File.separator + getResources().getString(R.string.images_folder_name) +
                    File.separator + getResources().getString(R.string.additional_documents_folder_name);

            // The file name is the prefix, then the date stamp from FileUtils, then the jpeg
            // extension string.
            String imageFileName = AppLog.buildMessage(prefixDocumentName).append(FileUtils.getDateStamp()).
                    append(getResources().getString(R.string.jpeg_extension)).toString();

            intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", appCacheDirPath);
            intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", imageFileName);
        }

        /*---------------------------------------------------------------------------------------*/
        intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", bodyRichText);
        intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", confirmBodyRichText);
        int docFlowStepLocal = flowStep;
        // For an unknown document type this stays 0, so the template extra is 0.
        int result = 0;
        if (MRTDConsts.TypeOfDocs.PE_CART.toString().equals(docType)) {
            // PE_CART has a single template because its flow takes only one photo.
            result = R.drawable.dets_pe;
        } else if (MRTDConsts.TypeOfDocs.CIE_CART.toString().equals(docType)) {
            if (docFlowStepLocal == 1) {
                result = R.drawable.dets_cie_front;
            } else {
                result = R.drawable.dets_cie_back;
            }
        } else if (MRTDConsts.TypeOfDocs.CI.toString().equals(docType)) {
            if (docFlowStepLocal == 1) {
                result = R.drawable.dets_ci_front;
            } else {
                result = R.drawable.dets_ci_back;
            }
        }

        intent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", result);
        intent.putExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG", true);

        /*---------------------------------------------------------------------------------------*/
        startActivityForResult(intent, 89);
    }
    //endregion

    //region Activities results

    /**
     * Stops the flow if the result is not RESULT_OK, except for the health card step,
     * which goes back one step.
     *
     * @param requestCode origin request
     * @param resultCode  result code showed by the result
     * @param data        data carried by the result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception thrown while handling a result lands in the catch below, which finishes
        // the activity.
        try {
            if (requestCode == 89) {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The returned file path becomes an ImageMatch carrying a step-specific
                        // description, the file's SHA-256 hash and the LOCAL resource type, and is
                        // appended to the images in MRTDDataHelper.
                        String imagePath = data.getStringExtra("IMG_CAPTURED_BITMAP");
                        ImageMatch imageMatch = new ImageMatch();
                        imageMatch.setFile(imagePath);

                        // flowStep still holds the step that launched the camera, because
                        // advancing happens only after the image is stored.
                        if (flowStep == 1)
                            imageMatch.setDescription(getResources().getString(R.string.identity_doc_first_shot_desc));
                        else
                            imageMatch.setDescription(getResources().getString(R.string.identity_doc_second_shot_desc));

                        imageMatch.setHash(FileUtils.computeSha256(imagePath));
                        imageMatch.setType(MRTDDataHelper.ResourceType.LOCAL.name());

                        MRTDDataHelper dataHelper = new MRTDDataHelper(this);
                        dataHelper.addImage(imageMatch);

                        advanceFlowStep();
                        showCurrentStep();
                    } else {
                        // An OK result with no data shows the same step again, which relaunches
                        // the camera for the same shot.
                        showCurrentStep();
                    }
                }
                else {
                    this.finish();
                }
            } else if (requestCode == 90) {
                if (resultCode == RESULT_OK) {
                    advanceFlowStep();
                    showCurrentStep();
                } else {
                    finish();
                }
            } else if (requestCode == 91) {
                if (resultCode == RESULT_OK) {
                    // After the other-documents screen, the fiscal code held in PosteIDDataHelper
                    // is copied into MRTDDataHelper.
                    PosteIDDataHelper idDataHelper = new PosteIDDataHelper(this);
                    String codiceFiscale = idDataHelper.getCf();
                    new MRTDDataHelper(this).setCodFiscale(codiceFiscale);
                    advanceFlowStep();
                    showCurrentStep();
                } else {
                    this.finish();
                }
            } else if (requestCode == 92) {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        PosteIDDataHelper idDataHelper = new PosteIDDataHelper(this);
                        idDataHelper.setCardNumber(data.getStringExtra("ts_number"));
                        idDataHelper.setCardExpirationDate(data.getStringExtra("ts_exp_date"));
                        advanceFlowStep();
                        showCurrentStep();
                    }
                } else {
                    // ripeti andando agli step precedenti.
                    stepBackFlow();
                    showCurrentStep();
                }
            } else {
                // Request codes that this flow did not issue are passed to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            // Any failure ends the flow instead of leaving it on a half-updated step.
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Forward transitions are 1 to 2 (or to 3 for PE_CART), 2 to 3, 3 to 4, 4 to 5, 5 to 6 or 10,
     * and 6 to 10; 10 and unknown values stay put. For example, a CI whose fiscal-code document is
     * not a health card goes 1, 2, 3, 4, 5, 10. This method only changes the step; callers must
     * call showCurrentStep afterwards.
     */
    public void advanceFlowStep() {

        MRTDDataHelper dataHelper = new MRTDDataHelper(this);
        PosteIDDataHelper idDataHelper = new PosteIDDataHelper(this);

        String docType = dataHelper.getDocType();
        // The fiscal-code document type is read from PosteIDDataHelper and matters only in case 5.
        String cfDocType = idDataHelper.getCfDocType();

        switch (flowStep) {
            case 1: {
                /* per PE_CART si salta la seconda foto */
                boolean isPeCart = MRTDConsts.TypeOfDocs.PE_CART.toString().equals(docType);
                if(isPeCart){
                    flowStep = 3;
                }
                else
                    flowStep = 2;
                break;
            }
            case 2: {
                flowStep = 3;
                break;
            }
            case 3: {
                flowStep = 4;
                break;
            }
            case 4: {
                flowStep = 5;
                break;
            }
            case 5: {
                 /* se il documento scelto per il codice fiscale è la tessera sanitaria (anche provvisoria)
                    si chiede la scansione della tessera sanitaria
                 */
                if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.toString().equals(cfDocType) || MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.toString().equals(cfDocType))
                    flowStep = 6;
                else
                    flowStep = 10; // completed step
                break;
            }
            case 6: {
                flowStep = 10;
                break;
            }
            default: {
                break;
            }
        }
    }
    //endregion

    //region State save and restore
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this only when there is saved state, and it runs after onCreate has
        // already read the same key.
        super.onRestoreInstanceState(savedInstanceState);
        // restore state here
        flowStep = savedInstanceState.getInt(BT_FLOW_STATE_KEY);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the step lets a recreated activity resume at the same step instead of restarting
        // at 1.
        super.onSaveInstanceState(outState);
        // save state change here
        outState.putInt(BT_FLOW_STATE_KEY, flowStep);
    }

    /**
     * The same key is used by onSaveInstanceState, onRestoreInstanceState and onCreate.
     */
    private static final String BT_FLOW_STATE_KEY = "BT_FLOW_STATE_KEY";
    //endregion

    //region Activity lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        sessionExpired = true;
        welcomeDismissed = true;
        super.onCreate(savedInstanceState);
        // A new flow starts at the front photo of the document. A recreated activity keeps its
        // saved step and waits for the result of the screen already launched.
        if (savedInstanceState == null) {
            this.flowStep = 1;
            this.showCurrentStep();
        } else {
            // Falls back to step 1 if the bundle has no saved step.
            this.flowStep = savedInstanceState.getInt(BT_FLOW_STATE_KEY, 1);
        }
    }
    //endregion

    /**
     * Mostra la schermata dello step corrente.
     */
    public final void showCurrentStep() {
        new MRTDDataHelper(this).getDocType();
        // Each case either starts an activity for a result or adds a fragment; results come back
        // through onActivityResult or onNameAndSurnameEntered.
        switch (flowStep) {
            case 1:
                // frontale del documento
                openFrameShot(null);
                break;
            // The second shot passes a prefix so its file is written under the
            // additional-documents cache folder.
            case 2:
                // retro del documento
                openFrameShot("IdDocSecondShot");
                break;
            case 3:
                // inserimento nome e cognome
                InsertNomeCognomeFragment insertNomeCognomeFragment = new InsertNomeCognomeFragment();

                FragmentTransaction transactionRecord = getSupportFragmentManager().beginTransaction();
                String fragmentTag = InsertNomeCognomeFragment.TAG;
                // The fragment is added into R.id.container and placed on the back stack;
                // commitAllowingStateLoss lets the commit go through even when the activity state
                // has already been saved, for example while handling a result.
                transactionRecord.add(R.id.container, insertNomeCognomeFragment, fragmentTag);
                transactionRecord.addToBackStack(InsertNomeCognomeFragment.TAG);
                transactionRecord.commitAllowingStateLoss();

                break;
            case 4:
                try {
                    MRTDDataHelper mrtdDataHelper = new MRTDDataHelper(this);

                    // Combines the name and surname stored at step 3, joined with a single space.
                    String nameSurname = mrtdDataHelper.getNome() + " " + mrtdDataHelper.getCognome();

                    // 1000 + nextInt(9000) always gives a four-digit value from 1000 to 9999; for
                    // example, a draw of 0 gives 1000 and a draw of 8999 gives 9999. The value is
                    // stored in PosteIDDataHelper and sent to the recorder as a string.
                    SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
                    int pin = 1000 + rand.nextInt(9000);

                    PosteIDDataHelper idDataHelper = new PosteIDDataHelper(this);
                    idDataHelper.setFourDigitNumber(pin + "");

                    Intent intent = new Intent(this, BTVideoRecorderAct.class);

                    intent.putExtra("VIDEO_RECORDER_NAME_SURNAME", nameSurname);
                    intent.putExtra("VIDEO_RECORDER_FOUR_DIGIT_NUMBER", pin + "");

                    startActivityForResult(intent, 90);
                } catch (Exception e) {
                    // A failure here, such as NoSuchAlgorithmException from SHA1PRNG, is only
                    // printed, so no recorder starts and the flow remains at step 4.
                    e.printStackTrace();
                }
                break;
            case 5:
                Intent intent = new Intent();
                intent.setClass(this, BT2021StartOtherDocsActivity.class);
                startActivityForResult(intent, 91);
                break;
            case 6:
                startActivityForResult(new Intent(this, RecuperoInfoTSAct.class), 92);
                break;
            // Fine del flow, si va alla schermata di completamento
            case 10:
                // Started without a request code, so this activity gets no result back from the
                // completion screen.
                Intent activationIntent = new Intent(this, CompleteRegistrationActivity.class);
                startActivity(activationIntent);
                break;
            default:
                break;
        }
    }
}
