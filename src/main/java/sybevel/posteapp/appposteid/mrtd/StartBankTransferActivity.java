/*
 * Guides the start of a bank-transfer enrollment through stacked message screens: an intro text,
 * then a menu of three document types, then a confirmation that opens BankTransferFlowActivity.
 * The action codes 87 and 88, put into DialogOptions, come back through onButtonClick and choose
 * the next step. Choosing a document type first wipes all stored document data and cached files,
 * then records the type in both data helpers, and the confirmation screen picks its image from
 * that stored type.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.MRTDDataHelper;

import java.io.File;

import app.eid.enrollment.ServiceMenuFragment;
import app.allavo.util.FileUtils;
import app.support.AppState;
import app.support.AppUtils;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.models.appregistry.appconfig.MoreServiceInfo;

public class StartBankTransferActivity extends NoMenuAct implements MessageFragment.ButtonListener,
        ServiceMenuFragment.ServiceMenuListener {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        String title = getString(2131755751);
        AppState appState = AppState.getInstance();
        String message = null;
		MoreServiceInfo moreServiceInfo = appState.moreServiceInfo;
		// Uses the enabled text when the service is enabled and its text is non-empty, the
		// disabled text when it is disabled and that text is non-empty, and otherwise the fallback
		// resource string; the title and a blank line always come first.
		if (moreServiceInfo != null && moreServiceInfo.isEnabled() &&
        		appState.moreServiceInfo.getCosaDeviFareBonico() != null && !"".equals(appState.moreServiceInfo.getCosaDeviFareBonico())) {			
        	message = title + "\n\n" + appState.moreServiceInfo.getCosaDeviFareBonico(); 
        } else if (moreServiceInfo != null && !moreServiceInfo.isEnabled() &&
        		appState.moreServiceInfo.getCosaDeviFareBonicoDisabled() != null && !"".equals(appState.moreServiceInfo.getCosaDeviFareBonicoDisabled())) {
        	message = title + "\n\n" + appState.moreServiceInfo.getCosaDeviFareBonicoDisabled();
        } else {
        	message = title + "\n\n" + getString(2131755753);
        }
        DialogOptions options = new DialogOptions();
        options.background = R.color.cardview_light_background;
        
        options.showToolbar = true;
        options.toolbarTitle = 2131756069;
        options.image = 2131230869;
        options.title = 2131755647;
        options.subtitleText = message;
        options.primaryButtonStyle = 3;
        options.primaryButtonText = 2131755342;
        // Code 87 comes back through onButtonClick and opens the document menu.
        options.primaryButtonAction = 87;
        options.animatedImage = true;
        options.alignTextStart = true;
        // After recreation the fragment manager restores the screen, so it is added only on first
        // creation; the tracking event below still fires on every onCreate.
        if (savedInstanceState == null) {
            showFragment(options);
        }
        
        AppUtils.sendTrackingEvent(getString(2131755181), 
        		getString(2131755182), getString(2131755286));
    }

	public void showFragment(DialogOptions options) {
		Fragment fragment = new MessageFragment();

		Bundle args = new Bundle();
		// MessageFragment receives its options serialized under "MULTI_EXTRA".
		args.putSerializable("MULTI_EXTRA", options);
		fragment.setArguments(args);

		FragmentTransaction record = getSupportFragmentManager().beginTransaction();
		// Both message screens use DualButtonFragment.className as their tag, and the hide and
		// show lookups in this class depend on that tag.
		String tag = DualButtonFragment.className;
		record.add(R.id.container, fragment, tag);
		record.addToBackStack(null);
		// Commits even after the state is saved, at the cost of possibly losing this transaction
		// if the activity is restored.
		record.commitAllowingStateLoss();
	}
	
	@Override
    public void onBackPressed() {
		// With at most the first screen on the back stack, back closes the activity instead of
		// popping.
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			finish();
			return;
		} else {
			// Shows again the message hidden when the menu opened, before the menu is popped.
			Fragment frag = getSupportFragmentManager().findFragmentByTag(DualButtonFragment.className);
		    if (frag != null) {
				FragmentTransaction record = getSupportFragmentManager().beginTransaction();
				record.show(frag);
				record.commitAllowingStateLoss();
		    }
		    super.onBackPressed();
		}
	}
	
	@Override
	public void onButtonClick(int btnId) {
		// Code 87 hides the message screen and pushes the document menu, with this activity as its
		// listener, onto the back stack.
		if (btnId == 87) {
			Fragment frag = getSupportFragmentManager().findFragmentByTag(DualButtonFragment.className);
		    if (frag != null) {
				FragmentTransaction record = getSupportFragmentManager().beginTransaction();
				record.hide(frag);
				record.commitAllowingStateLoss();
		    }
		    
		    ServiceMenuFragment loadFileFragment = new ServiceMenuFragment();
		    loadFileFragment.listener = this;

			FragmentTransaction record = getSupportFragmentManager().beginTransaction();
			String tag = ServiceMenuFragment.TAG;
			record.add(R.id.container, loadFileFragment, tag);
			record.addToBackStack(null);
			record.commitAllowingStateLoss();
		    
		} else {
			// Code 88 starts the transfer flow; any code other than 87 then finishes this
			// activity.
			if (btnId == 88) {
				Intent intent = new Intent(this, BankTransferFlowActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	public void onFirstClicked() {
		// The reset runs first, so the new document type is written after the wipe.
		resetDocumentData();
		// The type goes into both helpers; showDocTypeSelection reads it back from MRTDDataHelper.
		new PosteIDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.PE_CART.toString());
		new MRTDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.PE_CART.toString());
		showDocTypeSelection();
	}

	@Override
	public void onSecondClicked() {
		resetDocumentData();
		new PosteIDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.CIE_CART.toString());
		new MRTDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.CIE_CART.toString());
		showDocTypeSelection();
	}

	@Override
	public void onThirdClicked() {
		resetDocumentData();
		new PosteIDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.CI.toString());
		new MRTDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.CI.toString());
		showDocTypeSelection();
	}
	
	// Clears all stored document data and the cached files
	public final void resetDocumentData() {
    	new MRTDDataHelper(this).clearAll();
    	PosteIDDataHelper helper = new PosteIDDataHelper(this);
    	helper.clearPreferences();
    	helper.clearCfImages();
    	helper.clearResidencyImages();
    	helper.clearVideos();
    	// Deletes the cache subdirectory where the data archive and its encrypted file are
    	// written.
    	FileUtils.clearDirectory(getCacheDir() + File.separator + getResources().getString(2131755675));
    }
	
	public final void showDocTypeSelection() {
		DialogOptions options = new DialogOptions();
		options.background = R.color.cardview_light_background;
		options.showToolbar = true;
		// The default image is used for PE_CART; CIE_CART and CI replace it below.
		options.image = 2131231007;
		String docType = new MRTDDataHelper(this).getDocType();
		if (MRTDConsts.TypeOfDocs.CIE_CART.toString().equals(docType))
			options.image = 2131230848;
		else if (MRTDConsts.TypeOfDocs.CI.toString().equals(docType))
			options.image = 2131230847;
		options.toolbarTitle = 2131756069;
		options.title = 2131756075;
		options.subtitle = 2131756074;
		options.primaryButtonStyle = 3;
		options.primaryButtonText = 2131755342;
		// Code 88 comes back through onButtonClick and starts the transfer flow.
		options.primaryButtonAction = 88;
		options.animatedImage = true;
		showFragment(options);
		
		AppUtils.sendTrackingEvent(getString(2131755176), 
				getString(2131755177), getString(2131755286));
	}
}
