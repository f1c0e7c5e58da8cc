/*
 * Guides the user through choosing and capturing a secondary document of one of the
 * MRTDConsts.TypeOfCFDocs kinds, and ends on CompleteRegistrationActivity. A card-selection
 * fragment, then a document-type fragment, then a message dialog lead to a camera capture, then a
 * barcode scan, manual code entry or extra card-data entry. Each step is started for a result, and
 * onActivityResult switches on the request code (0, 1, 99, 100, 199, 299, 999) to store what came
 * back through the data helper and launch the next step. The chosen document type is persisted in
 * the data helper and copied into docType by loadDocType, which the text builders and result
 * branches read. Fragments share one container and are committed with commitAllowingStateLoss, and
 * a saved-state flag stops onCreate from adding the first fragment twice when the activity is
 * recreated while returning from a result.
 */
package sybevel.posteapp.appposteid.mrtd.others;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import app.allavo.util.FileUtils;

import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.TypeFaceFormatter;

import app.support.AppUtils;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;

import app.ui.documents.CardSelectionFragment;

import app.ui.otherdocs.OtherDocsSelectionFragment;
import app.ui.otherdocs.Start2021OtherDocsListener;

import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;

import java.io.File;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.mrtd.CompleteRegistrationActivity;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.RecuperoInfoTSAct;
import sybevel.posteapp.appposteid.mrtd.barcode.BarcodeScannerActivity;
import sybevel.posteapp.appposteid.mrtd.barcode.InsertCodiceFiscaleActivity;
import sybevel.posteapp.appposteid.mrtd.models.Image;

/**
 * Implements the three callback interfaces so that MessageFragment buttons, CardSelectionFragment
 * and OtherDocsSelectionFragment all report back to this activity.
 */
public class Start2021OtherDocsActivity extends NoMenuAct implements MessageFragment.ButtonListener, CardSelectionFragment.CardSelectionListener, OtherDocsSelectionFragment.OtherDocsSelectionListener {

	/**
	 * Static forwarder so code that only holds a reference to the activity can start the capture
	 * step.
	 */
	public static void startCaptureFor(Start2021OtherDocsActivity activity) {
		activity.startCapture();
	}

	/**
	 * Name of a TypeOfCFDocs constant, or null; every comparison uses
	 * constant.name().equals(docType), so null matches no branch and falls through to the default
	 * case.
	 */
	public String docType;
	/**
	 * Set only when RecuperoInfoTSAct returns without RESULT_OK; onPostResume consumes it and
	 * resets it.
	 */
	public boolean popBackStackOnResume;
	/**
	 * Becomes true on any activity result and is saved in the instance state, so a recreated
	 * activity knows not to add the card-selection fragment again.
	 */
	public boolean restartedFromActivityResult = false;

	/**
	 * Reads docType without reloading it; startCapture and the 9001 branch call buildTitleText
	 * first, which reloads it, so the two texts agree.
	 */
	public final RichText buildPreviewText() {
		// Text on preview
		RichText textToShow = new RichText(getString(2131755832));
		// Same styling for the whole string: the bundled font, a black background at alpha 85 of
		// 255 (about one third opaque) and white text.
		textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
		BackgroundColorFormatter backgroundColorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShow.text.length());
		textToShow.addFormatter(backgroundColorFormatter);
		TextColorSpan textColorSpan = new TextColorSpan(Color.WHITE, 0, textToShow.text.length());
		textToShow.addFormatter(textColorSpan);
		// Bold span uses fixed character offsets into the localized string, so they must be kept
		// in step with that resource's text.
		textToShow.addFormatter(new BoldFormatter(17, 44));
		// A new RichText replaces the default one, so every formatter is added again rather than
		// carried over.
		if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType) || MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
			textToShow = new RichText(getString(2131755830));
			textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
			backgroundColorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShow.text.length());
			textToShow.addFormatter(backgroundColorFormatter);
			textColorSpan = new TextColorSpan(Color.WHITE, 0, textToShow.text.length());
			textToShow.addFormatter(textColorSpan);
			textToShow.addFormatter(new BoldFormatter(17, 23));
		} else if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType) || MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
			textToShow = new RichText(getString(2131755608));
			textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
			backgroundColorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShow.text.length());
			textToShow.addFormatter(backgroundColorFormatter);
			textColorSpan = new TextColorSpan(Color.WHITE, 0, textToShow.text.length());
			textToShow.addFormatter(textColorSpan);
		}
		return textToShow;
	}

	/**
	 * Its primary button carries action 9001, which onButtonClick turns into a capture whose
	 * result arrives as request 999 and is stored as a residency image.
	 */
	public void showPosteIdDialog() {
		int dialogPosteIdID = 9001;

		DialogOptions dialogPosteIdOpts = new DialogOptions();
		dialogPosteIdOpts.background = R.color.cardview_light_background;
		dialogPosteIdOpts.title = 2131756053;
		dialogPosteIdOpts.image = 2131231017;
		dialogPosteIdOpts.subtitle = 2131755596;
		dialogPosteIdOpts.primaryButtonText = 2131755816;
		dialogPosteIdOpts.secondaryButtonText = 2131755342;
		dialogPosteIdOpts.primaryButtonAction = dialogPosteIdID;

		showDialogFragment(dialogPosteIdOpts);

		// Tracking event is sent with three string-resource values once the dialog transaction is
		// queued.
		AppUtils.sendTrackingEvent(getString(2131755203), getString(2131755206), getString(2131755292));
	}

	/**
	 * Adds the document-type list on top of the container and records it on the back stack, so
	 * Back removes it; allowing state loss lets this run from onActivityResult after state has
	 * been saved.
	 */
	public void showStartFragment() {
		OtherDocsSelectionFragment fragment = new OtherDocsSelectionFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, fragment, null);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Reloads docType first, since the type may just have been picked in the selection fragment.
	 */
	public void showCardDialog() {
		this.loadDocType();
		int dialogCardID = 9000;

		DialogOptions dialogCardOpts = new DialogOptions();
		dialogCardOpts.background = R.color.cardview_light_background;
		dialogCardOpts.title = 2131756052;
		dialogCardOpts.subtitle = 2131755547;
		dialogCardOpts.primaryButtonText = 2131755815;
		// Picks the dialog image by document type; null or any unrecognised value falls back to
		// the same image as TESSERA_SANITARIA.
		if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
			dialogCardOpts.image = 2131231054;
		} else if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType)) {
			dialogCardOpts.image = 2131231055;
		} else if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
			dialogCardOpts.image = 2131230841;
		} else if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType)) {
			dialogCardOpts.image = 2131230843;
		} else {
			dialogCardOpts.image = 2131231054;
		}
		dialogCardOpts.secondaryButtonText = 2131755342;
		// Action 9000 is the id onButtonClick checks to go on to capture.
		dialogCardOpts.primaryButtonAction = dialogCardID;

		showDialogFragment(dialogCardOpts);

		AppUtils.sendTrackingEvent(getString(2131755210), getString(2131755213), getString(2131755292));
	}

	/**
	 * Result comes back as request 199 and is handled in onActivityResult.
	 */
	public void openCodiceFiscaleInput() {
		Intent intent = new Intent(this, InsertCodiceFiscaleActivity.class);
		startActivityForResult(intent, 199);
	}

	/**
	 * Creates a fresh data helper on each call and overwrites docType even with null, unlike
	 * onCreate, which skips a null value.
	 */
	public final void loadDocType() {
    	final PosteIDDataHelper dataHelper = new PosteIDDataHelper(this);
		docType = dataHelper.getCfDocType();
	}

	/**
	 * Records non-Italian residency; when the main document type is PE, the CF document type is
	 * cleared and the dialog leading to request 999 is shown, otherwise the document-type list
	 * opens.
	 */
	@Override
	public void onFirstCardSelected() {
		PosteIDDataHelper helper = new PosteIDDataHelper(this);
		helper.setItalianResidency(false);
		String docTypeCard = helper.getDocType();
		if (docTypeCard != null && docTypeCard.equals(MRTDConsts.TypeOfDocs.PE.name())) {
			// With the CF type null, the next loadDocType sets docType to null, so buildTitleText
			// and buildPreviewText both return their default texts for that capture.
			helper.setCfDocType(null);
			showPosteIdDialog();
		} else
			showStartFragment();
	}

	/**
	 * Receives the primaryButtonAction ids set by showCardDialog (9000) and showPosteIdDialog
	 * (9001).
	 */
	@Override
	public void onButtonClick(int id) {
		if (id == 9000) { // dialogCardID
			this.loadDocType();
			// TESSERA_SANITARIA first shows an alert whose neutral button is handled by
			// Start2021OtherDocsListener with this activity; every other type starts capture
			// immediately.
			if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType)) {
				AlertDialog.Builder dia = new AlertDialog.Builder(this);
				dia.setCancelable(true);
				dia.setMessage(getString(2131755775));
				dia.setNeutralButton(2131755348, new Start2021OtherDocsListener(this));
				dia.setTitle(2131756058);
				dia.create().show();
			} else
				startCapture();
		} else if (id == 9001) { // dialogPosteIdID
            RichText textToShow = buildTitleText();
            RichText textToShowOnPreview = buildPreviewText();
            if (!"".equals(textToShow)) {
                Intent intent = new Intent(this, FrameShotActivity.class);
                intent.putExtra("DOC_TYPE_PARAM_NAME", docType);
                intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", textToShow);
                intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", textToShowOnPreview);
                // Path is cache dir / resource folder / resource subfolder, and the name is prefix
                // + FileUtils.getDateStamp() + suffix, so captures with different stamps get
                // distinct files.
                String pathToStoreImgFile = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator + getResources().getString(2131755880);
                String nameOfStoredImgFile = getResources().getString(2131755879) + FileUtils.getDateStamp() + getResources().getString(2131755544);
                intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", pathToStoreImgFile);
                intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", nameOfStoredImgFile);
                startActivityForResult(intent, 999);
            } else {
                finish();
            }
		}
	}

	@Override
	public void onOtherDocTypeSelected() {
		this.loadDocType();
		showCardDialog();
	}

	@Override
	public void onSecondCardSelected() {
		(new PosteIDDataHelper(this)).setItalianResidency(true);
		showStartFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set before dispatch, for every request code and result, so the next onSaveInstanceState
		// records it.
		restartedFromActivityResult = true;
		// Barcode scan launched from the CODICE_FISCALE_CARD branch; on success registration
		// completes, and this activity is not finished, so it stays underneath.
		if (requestCode == 100) { // BarcodeScannerActivity
			if (resultCode == Activity.RESULT_OK) {
				final PosteIDDataHelper dataHelper = new PosteIDDataHelper(this);
				new StringBuilder("CF [").append(dataHelper.getCf()).append("]").toString();
				String logText =
						  "\nCF File Path ["
						+ dataHelper.getCfImages()[0].getFile()
						+ "]";
				Intent intent = new Intent();
				intent.setClass(this, CompleteRegistrationActivity.class);
				startActivity(intent);
			}
		} else if (requestCode == 99) { // BarcodeScannerActivity
			if (resultCode == Activity.RESULT_OK) {
				final PosteIDDataHelper dataHelper = new PosteIDDataHelper(this);
				new StringBuilder("CF [").append(dataHelper.getCf()).append("]").toString();
				String logText =
						  "\nCF File Path ["
						+ dataHelper.getCfImages()[0].getFile()
						+ "]";
				if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.toString().equals(docType) || MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.toString().equals(docType)) {
					startActivityForResult(new Intent(this, RecuperoInfoTSAct.class), 299);
				} else {
					Intent intent = new Intent();
					intent.setClass(this, CompleteRegistrationActivity.class);
					startActivity(intent);
				}
			}
		} else if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				String imageCF = data.getStringExtra("IMG_CAPTURED_BITMAP");
				final PosteIDDataHelper dataHelper = new PosteIDDataHelper(this);
				Image cfImage = new Image();
				cfImage.setFile(imageCF);
				cfImage.setDescription(getResources().getString(2131755471));
				// Image is stored with its path, a description resource and the hash
				// FileUtils.computeSha256 returns for that path, before the next step starts.
				cfImage.setHash(FileUtils.computeSha256(imageCF));
				dataHelper.addCfImage(cfImage);

                // Card type: title has two bold spans, 12–17 and 26 to the end, and scanning
                // returns as request 100 with its own template image.
                if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType)) {
					RichText textToShow = new RichText(getString(2131755826));
					textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
					BackgroundColorFormatter backgroundColorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShow.text.length());
					textToShow.addFormatter(backgroundColorFormatter);
					TextColorSpan textColorSpan = new TextColorSpan(Color.WHITE, 0, textToShow.text.length());
					textToShow.addFormatter(textColorSpan);
					textToShow.addFormatter(new BoldFormatter(12, 17));
					textToShow.addFormatter(new BoldFormatter(26, textToShow.text.length()));

					RichText textToShowOnPreview = new RichText(getString(2131755605));
					textToShowOnPreview.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShowOnPreview.text.length()));
					backgroundColorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShowOnPreview.text.length());
					textToShowOnPreview.addFormatter(backgroundColorFormatter);
					textColorSpan = new TextColorSpan(Color.WHITE, 0, textToShowOnPreview.text.length());
					textToShowOnPreview.addFormatter(textColorSpan);
					textToShowOnPreview.addFormatter(new BoldFormatter(17, 22));

					String pathNamePreview = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator + getResources().getString(2131755880);
					String fileCardName = getResources().getString(2131755881) + FileUtils.getDateStamp() + getResources().getString(2131755544);

					//Barcode Dialog
					Intent barcodeDialog = new Intent();
					barcodeDialog.setClass(this, BarcodeScannerActivity.class);
					barcodeDialog.putExtra("TEXT_TO_SHOW_PARAM_NAME", textToShow);
					barcodeDialog.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", textToShowOnPreview);
					barcodeDialog.putExtra("TEMPLATE_IMAGE_PARAM_NAME", 2131231038);
					barcodeDialog.putExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG", true);
					startActivityForResult(barcodeDialog, 100);
				}
				else if (MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType) || MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType)) {
					// openCodiceFiscaleInput per Codice Fiscale Cartaceo o Tessera Sanitaria Provvisoria.
					openCodiceFiscaleInput();
				} else {
					final PosteIDDataHelper helper = new PosteIDDataHelper(this);

					Intent barcodeDialog = new Intent();
					barcodeDialog.setClass(this, BarcodeScannerActivity.class);
					RichText textToShow = new RichText(getString(2131755826));
					textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
					BackgroundColorFormatter backgroundColorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShow.text.length());
					textToShow.addFormatter(backgroundColorFormatter);
					TextColorSpan textColorSpan = new TextColorSpan(Color.WHITE, 0, textToShow.text.length());
					textToShow.addFormatter(textColorSpan);
					textToShow.addFormatter(new BoldFormatter(12, 17));
					barcodeDialog.putExtra("TEXT_TO_SHOW_PARAM_NAME", textToShow);

					RichText textToShowOnPreview = new RichText(getString(2131755605));
					textToShowOnPreview.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShowOnPreview.text.length()));
					backgroundColorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShowOnPreview.text.length());
					textToShowOnPreview.addFormatter(backgroundColorFormatter);
					textColorSpan = new TextColorSpan(Color.WHITE, 0, textToShowOnPreview.text.length());
					textToShowOnPreview.addFormatter(textColorSpan);
					textToShowOnPreview.addFormatter(new BoldFormatter(17, 22));
					barcodeDialog.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", textToShowOnPreview);

					barcodeDialog.putExtra("TEMPLATE_IMAGE_PARAM_NAME", 2131231048);
					barcodeDialog.putExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG", true);
					startActivityForResult(barcodeDialog, 99);
				}
			}
		} else if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				String imageRes = data.getStringExtra("IMG_CAPTURED_BITMAP");
				final PosteIDDataHelper dataHelper = new PosteIDDataHelper(this);
				Image resImage = new Image();
				resImage.setFile(imageRes);
				resImage.setDescription(getResources().getString(2131755470));
				resImage.setHash(FileUtils.computeSha256(imageRes));
				dataHelper.addCfImage(resImage);
				startCapture();
			}
		} else if (requestCode == 999) {
			if (resultCode == Activity.RESULT_OK) {
				String residencyCertificatePath = data.getStringExtra("IMG_CAPTURED_BITMAP");
				final PosteIDDataHelper resCertHelper = new PosteIDDataHelper(this);

				Image resCert = new Image();
				resCert.setFile(residencyCertificatePath);
				resCert.setDescription(getResources().getString(2131755471));
				resCert.setHash(FileUtils.computeSha256(residencyCertificatePath));
				resCertHelper.addResidencyImage(resCert);

                showStartFragment();
			}
		}
		else if (requestCode == 199) { // InsertCodiceFiscaleActivity
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String cf = data.getStringExtra("CF");
					PosteIDDataHelper dataHelper = new PosteIDDataHelper(this);
					dataHelper.setCf(cf);
					final String checkedCfDocType = MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.toString();
					final String checkedCfDocTypeProv = MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.toString();
					if (checkedCfDocType.equals(docType) || checkedCfDocTypeProv.equals(docType)) {
						Intent myIntent = new Intent(this, RecuperoInfoTSAct.class);
						startActivityForResult(myIntent, 299);
					} else {
						Intent intent = new Intent();
						intent.setClass(this, CompleteRegistrationActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					openCodiceFiscaleInput();
				}
			} else {
				showCardDialog();
			}
		}
		else if (requestCode == 299) { // RecuperoInfoTSAct
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					PosteIDDataHelper dataHelper = new PosteIDDataHelper(this);
					dataHelper.setCardNumber(data.getStringExtra("ts_number"));
					dataHelper.setCardExpirationDate(data.getStringExtra("ts_exp_date"));

                    Intent testI = new Intent();
                    testI.setClass(this, CompleteRegistrationActivity.class);
                    startActivity(testI);
				    finish();
				}
			} else {
				// Flag makes the next onPostResume unwind the back stack.
				popBackStackOnResume = true;
				showStartFragment();
			}
		} else {
			CardSelectionFragment fragment = new CardSelectionFragment();
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, fragment);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		noActionBar = false;
		super.onCreate(savedInstanceState);

		final PosteIDDataHelper dataHelper = new PosteIDDataHelper(this);
		// Only a non-null stored type overwrites the field.
		if (dataHelper.getCfDocType() != null) {
			docType = dataHelper.getCfDocType();
		}

		// Only if not restarted from an activity result
		if (savedInstanceState == null ||
				!savedInstanceState.getBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT"))
		{
			// First fragment is not put on the back stack, so it stays as the base that later
			// fragments stack onto.
			CardSelectionFragment fragment = new CardSelectionFragment();
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, fragment);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		if (popBackStackOnResume) {
			for (Fragment frag : getSupportFragmentManager().getFragments()) {
				getSupportFragmentManager().popBackStack();
			}
		}
		popBackStackOnResume = false;
	}

	/**
	 * Restores the flag into the field so a later save keeps it; onCreate reads the same key
	 * straight from the bundle.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.restartedFromActivityResult =
				savedInstanceState.getBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT");
	}

	@Override
	public void onResume() {
		super.onResume();
		getToolbar().showBackButton(true);
		// the toolbar has no logo; the menu sits on the right
		getToolbar().hideRightItems();
		// Title resource is the same one showCardDialog uses for its dialog title.
		getToolbar().setTitleText(2131756052);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Key must match the one onCreate and onRestoreInstanceState read.
		outState.putBoolean("RESTARTED_FROM_ON_ACTIVITY_RESULT", restartedFromActivityResult);
	}

	public final void startCapture() {
		// buildTitleText runs first because it reloads docType, which buildPreviewText and the
		// template choice then use.
		RichText textToShow = buildTitleText();
		RichText textToShowOnPreview = buildPreviewText();
		if (!"".equals(textToShow)) {
			Intent intent = new Intent(this, FrameShotActivity.class);
			intent.putExtra("DOC_TYPE_PARAM_NAME", docType);
			intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", textToShow);
			intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", textToShowOnPreview);
			int res = 0;
			// Chain where the last matching line wins; e.g. docType "CODICE_FISCALE_CARD" matches
			// only the second line and gives 2131231040, while null or an unknown type leaves 0.
			res = MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType) ? 2131231049 : res;
			res = MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType) ? 2131231040 : res;
			res = MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType) ? 2131231042 : res;
			res = MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType) ? 2131231050 : res;
			intent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", res);

			// Same path pattern as the 9001 branch, but with different folder and file-name
			// resources.
			String patternImageTSNameForStorage = getCacheDir() + File.separator + getResources().getString(2131755675) + File.separator + getResources().getString(2131755312);
			String nameOfImageForTsForStorage = getResources().getString(2131755313) + FileUtils.getDateStamp() + getResources().getString(2131755544);

			intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH", patternImageTSNameForStorage);
			intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", nameOfImageForTsForStorage);
			intent.putExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG", true);

			// Result arrives as request 0, where the image is stored and the type decides between
			// barcode scan and manual entry.
			startActivityForResult(intent, 0);
		} else {
            finish();
		}
	}

	/**
	 * Side effect: reloads docType from the data helper. Default text bolds from 12 to the end;
	 * any of the four known types swaps in another text bolded 12–18.
	 */
	public final RichText buildTitleText() {
		loadDocType();
		RichText textToShow = new RichText(getString(2131755831));
		textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
		BackgroundColorFormatter backgroundColorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShow.text.length());
		textToShow.addFormatter(backgroundColorFormatter);
		TextColorSpan textColorSpan = new TextColorSpan(Color.WHITE, 0, textToShow.text.length());
		textToShow.addFormatter(textColorSpan);
		textToShow.addFormatter(new BoldFormatter(12, textToShow.text.length()));

		if (MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name().equals(docType) || MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name().equals(docType) || MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name().equals(docType) || MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA_PROVVISORIA.name().equals(docType)) {
			textToShow = new RichText(getString(2131755827));
			textToShow.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, textToShow.text.length()));
			backgroundColorFormatter = new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, textToShow.text.length());
			textToShow.addFormatter(backgroundColorFormatter);
			textColorSpan = new TextColorSpan(Color.WHITE, 0, textToShow.text.length());
			textToShow.addFormatter(textColorSpan);
			textToShow.addFormatter(new BoldFormatter(12, 18));
		}
		return textToShow;
	}

	/**
	 * Options are serialized under "MULTI_EXTRA" and the fragment is tagged with
	 * DualButtonFragment.className; the back-stack entry lets Back close the dialog.
	 */
	public void showDialogFragment(DialogOptions options) {
		Fragment dialogFragment = new MessageFragment();

		Bundle args = new Bundle();
		args.putSerializable("MULTI_EXTRA", options);

		dialogFragment.setArguments(args);

		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, dialogFragment, DualButtonFragment.className);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	public static final String TAG = Start2021OtherDocsActivity.class.getSimpleName();

}
