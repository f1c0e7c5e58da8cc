/*
 * Runs the first step of document registration: it shows a services menu, records the chosen
 * document type in both data helpers, asks the server whether registration is available, and then
 * shows either a document-specific info dialog or a limit-reached dialog. Dialogs are
 * MessageFragment instances whose button action codes come back through onButtonClick, which
 * starts the MRZ scan directly or first runs a card frame-shot capture whose result arrives in
 * onActivityResult. The shared viewState field records which screen is on top. It drives onResume,
 * back handling and restore after recreation. The pending availability call is cancelled in
 * onPause.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import common.util.text.log.AppLog;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;
import app.eid.enrollment.CieInfoFragment;
import app.eid.enrollment.MoreServiceFragment;
import app.eid.enrollment.ServicesMenuFragment;
import app.network.HttpClientOptions;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AppState;
import app.support.AppUtils;
import app.allavo.util.FileUtils;
import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.TypeFaceFormatter;
import app.sdk.core.SdkFacade;

import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.models.ImageMatch;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.models.appregistry.appconfig.MoreServiceInfo;
import sybevel.posteapp.appposteid.mrtd.chipandpin.ChipAndPinAct;
import sybevel.posteapp.appposteid.restclient.IActionsEidPosteID;
import sybevel.posteapp.appposteid.restclient.JsonResponseParserFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as listener for the menu, info, more-service and message fragments, so every user choice on
 * this screen comes back as a callback here.
 */
public class StartRegistrationMainActivity extends NoMenuAct implements CieInfoFragment.CieInfoListener, ServicesMenuFragment.ServicesListener, MoreServiceFragment.MoreServiceListener, MessageFragment.ButtonListener {

    public static final String TAG = StartRegistrationActivity.class.getSimpleName();
    /**
     * Saved under "VIEW_STATE" in onSaveInstanceState and read back in onCreate; onResume and
     * onBackPressed branch on it, so every method that shows a new screen sets it first.
     */
    public StartRegistrationMainActivity.ViewState viewState;
    
    /**
     * Holds only the latest availability request; each checkAvailability call replaces it.
     */
    public Call pendingCall;
    /**
     * Set by onHelpRequested and cleared on every resume; while true, a positive availability
     * result opens the bank transfer screen, and the limit dialog uses its alternate subtitle.
     */
    public boolean fromBankTransfer = false;

    /**
     * CARDS_OPENED is the menu, PRE_INFO_VIEW the first dialog after availability, INFO_VIEW the
     * dialog stacked on it, and LIMIT_REACHED_VIEW the unavailable dialog.
     */
    public enum ViewState {
        CARDS_OPENED,
        PRE_INFO_VIEW,
        INFO_VIEW,
        LIMIT_REACHED_VIEW
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is added
        // before super.onCreate so the window has it from the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    	
        super.onCreate(savedInstanceState);

        // A first launch, a missing saved value or an empty-string value all start on the menu;
        // otherwise the saved step is restored.
        if (savedInstanceState == null || savedInstanceState.getSerializable("VIEW_STATE") == null || "".equals(savedInstanceState.get("VIEW_STATE")))
            viewState = StartRegistrationMainActivity.ViewState.CARDS_OPENED;
        else
            viewState = (StartRegistrationMainActivity.ViewState) savedInstanceState.getSerializable("VIEW_STATE");

        AppUtils.sendTrackingEvent(getString(2131755166), getString(2131755171), getString(2131755292));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // popBackStack only queues a pop, so the count stays fixed during the loop; with three
        // entries it queues three pops and empties the stack.
        viewState = StartRegistrationMainActivity.ViewState.CARDS_OPENED;
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i)
            fm.popBackStack();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops the availability answer from arriving after the screen is gone.
        // Retrofit still reports a cancelled enqueued call through onFailure, which then only
        // hides the progress.
        if (pendingCall!=null && !pendingCall.isCanceled())
            pendingCall.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        getToolbar().showBackButton(true);
        getToolbar().hideRightItems();
        getToolbar().setTitleText(2131756051);
        // Resetting here means returning from another screen never carries the help path into the
        // next choice.
        fromBankTransfer = false;
        // Only the menu step adds a fragment here; in other steps the fragments already held by
        // the manager stay on screen.
        if (viewState.equals(StartRegistrationMainActivity.ViewState.CARDS_OPENED))
            showCardsFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("VIEW_STATE", viewState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onButtonClick(int clickType) {
        // Code 1001 comes from the PE pre-info dialog; it stacks an info dialog whose button sends
        // 1100.
        if (clickType == 1001) {
            DialogOptions dualButtonOptions = new DialogOptions();
            dualButtonOptions.background = R.color.cardview_light_background;
            dualButtonOptions.showToolbar = true;
            dualButtonOptions.toolbarTitle = 2131756072;
            dualButtonOptions.image = 2131231007;
            dualButtonOptions.title = 2131755617;
            dualButtonOptions.subtitle = 2131755818;
            dualButtonOptions.primaryButtonStyle = 3;
            dualButtonOptions.primaryButtonText = 2131755342;
            dualButtonOptions.primaryButtonAction = 1100;
            dualButtonOptions.animatedImage = true;
            // INFO_VIEW makes a back press return to PRE_INFO_VIEW instead of leaving the flow.
            viewState = StartRegistrationMainActivity.ViewState.INFO_VIEW;
            showDialogFragment(dualButtonOptions);
            AppUtils.sendTrackingEvent(getString(2131755175), getString(2131755180), getString(2131755292));
        }
        // Code 1010 comes from the CIE pre-info dialog; it stacks an info dialog whose button
        // sends 1101.
        if (clickType == 1010) {
            DialogOptions dualButtonOptions = new DialogOptions();
            dualButtonOptions.background = R.color.cardview_light_background;
            dualButtonOptions.showToolbar = true;
            dualButtonOptions.toolbarTitle = 2131756070;
            dualButtonOptions.image = 2131230848;
            dualButtonOptions.title = 2131755616;
            dualButtonOptions.subtitle = 2131755814;
            dualButtonOptions.primaryButtonStyle = 3;
            dualButtonOptions.primaryButtonText = 2131755342;
            dualButtonOptions.primaryButtonAction = 1101;
            dualButtonOptions.animatedImage = true;
            viewState = StartRegistrationMainActivity.ViewState.INFO_VIEW;
            showDialogFragment(dualButtonOptions);
            AppUtils.sendTrackingEvent(getString(2131755175), getString(2131755180), getString(2131755292));
        }
        // Code 1100 clears the dialogs and old images, then starts the MRZ scan for a PE document.
        if (clickType == 1100) {
            FragmentManager fm = getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); ++i)
                fm.popBackStack();

            // Unlike clearData, this leaves the preferences and other helper data alone, so the
            // document type chosen earlier survives for the scan.
            clearImages2();

            Intent intent = new Intent(this, OCRScanMRZActivity.class);
            intent.putExtra("PARAM_DOC_TYPE", MRTDConsts.TypeOfDocs.PE.name());
            RichText text = new RichText(getString(2131755833));
            // Alpha 85 of 255 gives the overlay a roughly one-third black background behind white
            // text over the whole string.
            text.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, text.text.length()));
            text.addFormatter(new TextColorSpan(Color.WHITE, 0, text.text.length()));
            intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", text);
            startActivity(intent);
        }
        // Code 1101 first captures a frame of the CIE card; the scan starts only after the result
        // arrives under request code 1011.
        if (clickType == 1101) {
            FragmentManager fm = getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); ++i)
                fm.popBackStack();

            clearImages2();

            Intent intent = new Intent(this, FrameShotActivity.class);
            intent.putExtra("DOC_TYPE_PARAM_NAME", MRTDConsts.TypeOfDocs.CIE.name());

            RichText text_1 = new RichText(getString(2131755827));
            text_1.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, text_1.text.length()));
            text_1.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, text_1.text.length()));
            // The fixed pair of numbers is tied to the wording of that string resource, so editing
            // the text may require changing them.
            AppLog.addRangedFormatter(text_1, new TextColorSpan(Color.WHITE, 0, text_1.text.length()), 12, 19);
            intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", text_1);

            RichText richText = new RichText(getString(2131755603));
            richText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, richText.text.length()));
            richText.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, richText.text.length()));
            AppLog.addRangedFormatter(richText, new TextColorSpan(Color.WHITE, 0, richText.text.length()), 17, 23);
            intent.putExtra("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME", richText);

            intent.putExtra("TEMPLATE_IMAGE_PARAM_NAME", 2131231045);
            intent.putExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG",true);

            // The capture folder sits inside the cache folder that clearData and clearImages2
            // empty, so the saved frame is removed with them.
            String path = getCacheDir() + File.separator + getResources().getString(2131755675)+File.separator+getResources().getString(2131755880);
            // The date stamp between prefix and suffix gives repeated captures different names,
            // down to the stamp's resolution.
            String filename = getResources().getString(2131755879)+ FileUtils.getDateStamp()+getResources().getString(2131755544);
            intent.putExtra("IMG_CAPTURED_BITMAP_FILE_PATH",path);
            intent.putExtra("IMG_CAPTURED_BITMAP_FILE_NAME", filename);
            startActivityForResult(intent, 1011);
        }
        // Code 1111 comes from the limit dialog: in that step the menu is added again, otherwise
        // only the top dialog is popped.
        if (clickType == 1111) {
            if (viewState.equals(StartRegistrationMainActivity.ViewState.LIMIT_REACHED_VIEW))
                showCardsFragment();
            else
                getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onHelpRequested() {
        // The flag must be set before the call, because checkDocumentState reads it when the
        // answer arrives.
        fromBankTransfer = true;
        checkAvailability(false);
    }

    @Override
    public void onMoreServiceClicked() {
        // Clearing first keeps data from an earlier attempt out of the help path.
        clearData();
        onHelpRequested();
    }

    @Override
    public void onPeRequested() {
        // Despite the callback's name, it stores the CIE type and skips the server call, passing
        // true with afterInfo false, so checkDocumentState shows the CIE info fragment.
        clearData();
        new MRTDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.CIE.name());
        new PosteIDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.CIE.name());
        checkDocumentState(true, false);
    }

    @Override
    public void onCieClicked() {
        // No clearData here, so the CIE type stored by onPeRequested is kept; afterInfo true leads
        // to the CIE pre-info dialog when available.
        checkAvailability(true);
    }

    @Override
    public void onNfcReadingRequested() {
        clearData();
        // Stores PE in both helpers, so a positive answer leads to the PE pre-info dialog.
        new MRTDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.PE.name());
        new PosteIDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.PE.name());
        checkAvailability(false);
    }

    @Override
    public void onLoginRequested() {
        // The fragment is added over the container without a back stack entry, so a back press
        // here is decided by viewState alone.
        MoreServiceFragment moreService = new MoreServiceFragment();
        moreService.listener = this;
        moreService.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String tag = MoreServiceFragment.TAG;
        transaction.add(R.id.container, moreService, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onNfcSettingsRequested() {
        // Plain alert whose single neutral button only dismisses it.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(2131755627).setNeutralButton(2131755392, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(2131756058);
        builder.create().show();
    }

    /**
     * Adds rather than replaces and adds no back stack entry; commitAllowingStateLoss avoids an
     * exception when this runs after state was saved, at the cost of the transaction being lost on
     * restore.
     */
    public void showCardsFragment() {
        viewState = StartRegistrationMainActivity.ViewState.CARDS_OPENED;
        ServicesMenuFragment servicesMenu = new ServicesMenuFragment();
        servicesMenu.listener = this;
        servicesMenu.setArguments(getIntent().getExtras());
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.add(R.id.container, servicesMenu, ServicesMenuFragment.TAG);
        fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fm.commitAllowingStateLoss();
    }

    /**
     * Sends the request {"data":{}} as a token to the availability endpoint and passes the result
     * with afterInfo to checkDocumentState. Any failure, before or during the call, is treated as
     * unavailable and ends on the limit dialog.
     */
    public void checkAvailability(final boolean afterInfo) {
        try {
            showProgress(true);
            HashMap<String, Object> params = new HashMap<>();
            HashMap<String, Object> availParams = new HashMap<>();
            params.put("data", availParams);
            // The SDK turns the action name and parameters into the string the endpoint expects.
            String availParamsJson = SdkFacade.getInstance(this).core.generateToken("available", params);
            RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(this);
            ServerConfig.getServerUrls();
            pendingCall = retrofitFactory.createService("https://registration.example", IActionsEidPosteID.class,
                    new HttpClientOptions(), false).available(availParamsJson);
            pendingCall.enqueue(new retrofit2.Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    t.printStackTrace();
                    showProgress(false);
                    if (call.isCanceled())
                        return;
                    checkDocumentState(false, afterInfo);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        showProgress(false);
                        // Starts false, so only a 200 answer whose parsed body holds
                        // data.available true allows the flow; a 503, for example, goes to the
                        // limit dialog.
                        boolean available = false;
                        if (response != null && response.code() == 200) {
                            String responseString = response.body().toString();
                            if (responseString != null) {
                                // A parser chosen from the response headers turns the raw body
                                // into a JSON string before it is read.
                                String parsedJsonString = new JsonResponseParserFactory().map(response.headers().toMultimap(), StartRegistrationMainActivity.this).map(responseString);
                                if (parsedJsonString != null && !"".equals(parsedJsonString)) {
                                    // getJSONObject and getBoolean throw when the key is missing;
                                    // the catch below then reports unavailable.
                                    JSONObject data = new JSONObject(parsedJsonString).getJSONObject("data");
                                    if (data != null) {
                                        available = data.getBoolean("available");
                                    }
                                }
                            }
                        }
                        checkDocumentState(available, afterInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        checkDocumentState(false, afterInfo);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            checkDocumentState(false, afterInfo);
        }
    }

    /**
     * False always shows the limit dialog. For true, the help flag wins, then CIE before info
     * shows the info fragment, CIE after info the CIE pre-info dialog, and PE the PE pre-info
     * dialog; any other stored type shows nothing.
     */
    public void checkDocumentState(boolean state, boolean afterInfo) {
        if (state) {
            PosteIDDataHelper prefs = new PosteIDDataHelper(this);
            if (fromBankTransfer) {
                startActivity(new Intent(this, StartBankTransferActivity.class));
            } else if (prefs.getDocType().equals(MRTDConsts.TypeOfDocs.CIE.name()) && !afterInfo) {
                CieInfoFragment cieInfoFragment = new CieInfoFragment();
                cieInfoFragment.listener = this;
                cieInfoFragment.setArguments(getIntent().getExtras());
                FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                fm.add(R.id.container, cieInfoFragment, CieInfoFragment.TAG);
                fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fm.commitAllowingStateLoss();
            } else if (prefs.getDocType().equals(MRTDConsts.TypeOfDocs.CIE.name()) && afterInfo) {
                String message = getString(2131755750);
                AppState appState = AppState.getInstance();
                // The message is the base text, a blank line, then the configured instructions
                // when the service is enabled and they are non-empty, else a default text.
                if (appState.moreServiceInfo != null && appState.moreServiceInfo.isEnabled() && (appState.moreServiceInfo.getCosaDeviFare() != null && !"".equals(appState.moreServiceInfo.getCosaDeviFare()))) {
                    message = AppLog.joinMessage(message, "\n\n").append(appState.moreServiceInfo.getCosaDeviFare()).toString();
                } else
                    message = AppLog.joinMessage(message, "\n\n").append(getString(2131755752)).toString();
                DialogOptions dualButtonOptions = new DialogOptions();
                dualButtonOptions.background = R.color.cardview_light_background;
                dualButtonOptions.showToolbar = true;
                dualButtonOptions.toolbarTitle = 2131756070;
                dualButtonOptions.image = 2131230869;
                dualButtonOptions.title = 2131755647;
                dualButtonOptions.subtitleText = message;
                dualButtonOptions.primaryButtonStyle = 3;
                dualButtonOptions.primaryButtonText = 2131755342;
                dualButtonOptions.primaryButtonAction = 1010;
                dualButtonOptions.animatedImage = true;
                dualButtonOptions.alignTextStart = true;
                // PRE_INFO_VIEW makes back return to the menu.
                viewState = StartRegistrationMainActivity.ViewState.PRE_INFO_VIEW;
                showDialogFragment(dualButtonOptions);
                AppUtils.sendTrackingEvent(getString(2131755174), getString(2131755185), getString(2131755292));
            } else if (prefs.getDocType().equals(MRTDConsts.TypeOfDocs.PE.name())) {
                String message = getString(2131755750);
                AppState appState = AppState.getInstance();
                if (appState.moreServiceInfo != null && appState.moreServiceInfo.isEnabled() && (appState.moreServiceInfo.getCosaDeviFare() != null && !"".equals(appState.moreServiceInfo.getCosaDeviFare()))) {
                    message = AppLog.joinMessage(message, "\n\n").append(appState.moreServiceInfo.getCosaDeviFare()).toString();
                } else if (appState.moreServiceInfo != null && !appState.moreServiceInfo.isEnabled() && (appState.moreServiceInfo.getCosaDeviFareDisabled() != null && !"".equals(appState.moreServiceInfo.getCosaDeviFareDisabled()))) {
                    message = AppLog.joinMessage(message, "\n\n").append(appState.moreServiceInfo.getCosaDeviFareDisabled()).toString();
                } else
                    message = AppLog.joinMessage(message, "\n\n").append(getString(2131755752)).toString();
                DialogOptions dualButtonOptions = new DialogOptions();
                dualButtonOptions.background = R.color.cardview_light_background;
                dualButtonOptions.showToolbar = true;
                dualButtonOptions.toolbarTitle = 2131756072;
                dualButtonOptions.image = 2131230869;
                dualButtonOptions.title = 2131755647;
                dualButtonOptions.subtitleText = message;
                dualButtonOptions.primaryButtonStyle = 3;
                dualButtonOptions.primaryButtonText = 2131755342;
                dualButtonOptions.primaryButtonAction = 1001;
                dualButtonOptions.animatedImage = true;
                dualButtonOptions.alignTextStart = true;
                viewState = StartRegistrationMainActivity.ViewState.PRE_INFO_VIEW;
                showDialogFragment(dualButtonOptions);
                AppUtils.sendTrackingEvent(getString(2131755174), getString(2131755185), getString(2131755292));
            }
        } else {
            showLimitReachedView();
        }
    }

    /**
     * Shown whenever availability is false; the subtitle tells the help path apart, and the button
     * sends 1111.
     */
    public void showLimitReachedView() {
        DialogOptions dualButtonOptions = new DialogOptions();
        dualButtonOptions.background = 2131099676;
        dualButtonOptions.showToolbar = true;
        dualButtonOptions.toolbarTitle = 2131756051;
        dualButtonOptions.image = 2131230878;
        dualButtonOptions.title = 2131755585;
        if (!fromBankTransfer)
            dualButtonOptions.subtitle = 2131755625;
        else
            dualButtonOptions.subtitle = 2131755626;
        dualButtonOptions.primaryButtonStyle = 3;
        dualButtonOptions.primaryButtonText = 2131755328;
        dualButtonOptions.primaryButtonAction = 1111;
        dualButtonOptions.animatedImage = true;
        dualButtonOptions.alignTextStart = false;
        viewState = StartRegistrationMainActivity.ViewState.LIMIT_REACHED_VIEW;
        showDialogFragment(dualButtonOptions);
        AppUtils.sendTrackingEvent(getString(2131755169), getString(2131755170), getString(2131755292));
    }

    /**
     * Every dialog goes through here, carrying its options under "MULTI_EXTRA"; the back stack
     * entry lets popBackStack and the default back press remove it.
     */
    public void showDialogFragment(DialogOptions options) {
        Fragment messageFragment = new MessageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("MULTI_EXTRA", options);
        messageFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String tag = DualButtonFragment.className;
        transaction.add(R.id.container, messageFragment, tag);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onPinClicked() {
        // The chip-and-pin path skips both clearData and the availability check, and this activity
        // finishes once the next one starts.
        new MRTDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.CIE_PIN.toString());
        new PosteIDDataHelper(this).setDocType(MRTDConsts.TypeOfDocs.CIE_PIN.toString());
        AppUtils.sendTrackingEvent(getString(2131755167), getString(2131755168), getString(2131755292));
        startActivity(new Intent(this, ChipAndPinAct.class));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a successful frame-shot result continues; the image is recorded with its path,
        // description, SHA-256 of the file and LOCAL type before the CIE MRZ scan starts.
        if (1011 == requestCode && resultCode == Activity.RESULT_OK) {
        	
            final String bitmapname = data.getStringExtra("IMG_CAPTURED_BITMAP");
            ImageMatch faceImage = new ImageMatch();
            faceImage.setFile(bitmapname);
            faceImage.setDescription(getResources().getString(2131755471));
            faceImage.setHash(FileUtils.computeSha256(bitmapname));
            faceImage.setType(MRTDDataHelper.ResourceType.LOCAL.name());
            //save frameshot card
            new MRTDDataHelper(this).addImage(faceImage);
            
            Intent intent = new Intent(this, OCRScanMRZActivity.class);
            intent.putExtra("PARAM_DOC_TYPE", MRTDConsts.TypeOfDocs.CIE.name());
            RichText text = new RichText(getString(2131755826));
            text.addFormatter(new BackgroundColorFormatter(Color.argb(85, 0, 0, 0), 0, text.text.length()));
            AppLog.addRangedFormatter(text, new TextColorSpan(Color.WHITE, 0, text.text.length()), 12, 17 );
            intent.putExtra("TEXT_TO_SHOW_PARAM_NAME", text);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // From the menu or the limit dialog, back wipes all collected data and leaves; from
        // INFO_VIEW it steps to PRE_INFO_VIEW, and from PRE_INFO_VIEW to the menu, each popping
        // the top dialog.
        if (viewState.equals(StartRegistrationMainActivity.ViewState.CARDS_OPENED) || viewState.equals(StartRegistrationMainActivity.ViewState.LIMIT_REACHED_VIEW)) {
            clearData();
            finish();
        } else if (viewState.equals(StartRegistrationMainActivity.ViewState.INFO_VIEW)) {
            viewState = StartRegistrationMainActivity.ViewState.PRE_INFO_VIEW;
            super.onBackPressed();
        } else {
            viewState = StartRegistrationMainActivity.ViewState.CARDS_OPENED;
            super.onBackPressed();
        }
    }

    /**
     * Full reset: both helpers and the whole cache folder used for captures.
     */
    public final void clearData() {
        new MRTDDataHelper(this).clearAll();
        new PosteIDDataHelper(this).clearPreferences();
        FileUtils.clearDirectory(getCacheDir() + File.separator + getResources().getString(2131755675));
    }

    /**
     * Narrower reset used before a new capture: only images and the capture folder.
     */
    public final void clearImages2() {
        new MRTDDataHelper(this).clearImages();
        FileUtils.clearDirectory(getCacheDir() + File.separator + getResources().getString(2131755675));
    }
}
