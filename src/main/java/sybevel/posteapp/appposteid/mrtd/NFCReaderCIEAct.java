/*
 * Runs one NFC read of an electronic identity card with a PIN received from the caller, and
 * returns the outcome as the activity result. onCreate keeps the PIN and shows an instruction
 * screen. onResume arms tag delivery: below API 31 through foreground dispatch into onNewIntent,
 * and from 31 on through reader mode with a CieTagCallback; onPause disarms the same mechanism. A
 * detected tag goes to startCieReading, which opens a progress sheet and starts a CieReadingThread
 * with this activity as its CieCallback. onCardRead packs the card data into a CieResponse result
 * and finishes, while the progress sheet closes a moment later on the UI thread.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;

import android.content.pm.ActivityInfo;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import app.text.spans.BoldFormatter;
import app.text.spans.FormattedText;
import app.allavo.util.DisplayUtils;

import app.cie.api.CieCallback;
import app.cie.model.CieCard;
import app.cie.model.CieResponse;
import app.cie.nfc.CieConstants;
import app.cie.nfc.CieProgressListener;
import app.cie.nfc.CieReadingThread;
import app.cie.nfc.config.ConnectionSettings;
import app.eid.enrollment.CieTagCallback;
import app.ui.bottomsheet.ProgressBottomSheetFragment;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;

import it.sybevel.mobile.mrtd.MRTDDataHelper;

import java.lang.ref.WeakReference;
import java.util.UUID;

import net.sf.scuba.util.Hex;

import sybevel.posteapp.appposteid.NoMenuAct;

import common.util.text.log.AppLog;

public class NFCReaderCIEAct extends NoMenuAct implements MessageFragment.ButtonListener, CieCallback {
    public static final String TAG = NFCReaderCIEAct.class.getSimpleName();
    /**
     * Set by showProgressDialog and used by updateProgress and dismissProgressDialog; it is null
     * until a tag has been detected, so dismissProgressDialog checks for null and updateProgress
     * catches the failure.
     */
    public ProgressBottomSheetFragment progressDialog;
    /**
     * Comes from the "PIN" intent extra and survives recreation through onSaveInstanceState and
     * onRestoreInstanceState under the same key.
     */
    public String pin = null;

    /**
     * Static entry point so code holding only an activity reference can close the progress sheet.
     */
    public static void closeProgressDialog(NFCReaderCIEAct activity) {
        activity.dismissProgressDialog();
    }

    @Override
    public boolean isError() {
        return true;
    }

    /**
     * -1 is the primaryButtonAction set in onCreate, so the instruction screen's primary button
     * ends the activity with result 0; other button numbers are ignored.
     */
    @Override
    public void onButtonClick(int buttonNumber) {
        if (buttonNumber == -1) {
            setResult(0);
            finish();
        }
    }

    /**
     * Produces a fresh value on each call: a random UUID string is digested, and the hex digest is
     * appended to the fixed prefix. The UUID text is stored through MRTDDataHelper as the clear
     * text for signing. On failure the exception is logged and the method returns null if the
     * digest step failed, or the built hash if only the storing failed.
     */
    @Override
    public String getErrorCode() {
        String dummyHash = null;
        try {
            String dummyData = UUID.randomUUID().toString();
            byte[] digest = DisplayUtils.digest(dummyData.getBytes());
            // DER DigestInfo prefix for a SHA-256 hash
            dummyHash = "3031300d060960864801650304020105000420" + Hex.bytesToHexString(digest);
            new MRTDDataHelper(this).setCIEClearTextForSign(dummyData);
        } catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
        }
        return dummyHash;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        if (getIntent() == null && savedInstanceState == null) {
            finish();
        }
        // Without a "PIN" extra the activity finishes, though onCreate still goes on to build the
        // message screen below.
        if (getIntent().getStringExtra("PIN") != null) {
            this.pin = getIntent().getStringExtra("PIN");
        } else {
            finish();
        }
        // Options for the instruction screen, handed to MessageFragment through the "MULTI_EXTRA"
        // argument.
        DialogOptions options = new DialogOptions();
        options.toolbarTitle = 2131756082;
        options.background = 2131099677;
        options.animatedImage = true;
        options.image = 2131230980;
        options.title = 2131756082;
        options.subtitle = 2131755789;
        options.primaryButtonStyle = 5;
        options.primaryButtonText = 2131755559;
        options.primaryButtonAction = -1;
        options.toolbarColor = 2131099734;
        options.showToolbar = true;
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", options);
        fragment.setArguments(args);
        // On recreation the fragment manager restores the fragment already added, so it is added
        // only on a first start; commitAllowingStateLoss does not throw if state has already been
        // saved.
        if (savedInstanceState == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(R.id.container, fragment, DualButtonFragment.className);
            t.commitAllowingStateLoss();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Tag tag;
        // Only the foreground-dispatch path below API 31 arrives here, because from 31 on tags
        // come through reader mode. The tag is taken from the intent extras and read at once.
        if (Build.VERSION.SDK_INT < 31 && "android.nfc.action.TECH_DISCOVERED".equals(intent.getAction())) {
            Bundle tech = intent.getExtras();
            tag = (Tag) tech.getParcelable("android.nfc.extra.TAG");
            startCieReading(tag);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Mirrors onResume: foreground dispatch is disabled below API 31 and reader mode from
            // 31 on; any exception from the adapter is logged rather than rethrown.
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null) {
                if (Build.VERSION.SDK_INT < 31) {
                    adapter.disableForegroundDispatch(this);
                } else {
                    adapter.disableReaderMode(this);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.pin = savedInstanceState.getString("PIN");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A device without NFC gives no adapter, and then nothing is armed.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            if (Build.VERSION.SDK_INT < 31) {
                // The pending intent targets this same activity, so a discovered tag comes back
                // through onNewIntent, and the tech list limits dispatch to IsoDep tags. The early
                // return keeps reader mode from also being enabled.
                Intent intentNewDiscovery = new Intent(getApplicationContext(), (Class<?>) NFCReaderCIEAct.class);
                intentNewDiscovery.setFlags(536870912);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentNewDiscovery, 134217728);
                adapter.enableForegroundDispatch(this, pendingIntent, null, new String[][]{new String[]{"android.nfc.tech.IsoDep"}});
                return;
            }
            // From API 31, reader mode hands tags to a CieTagCallback built around this activity,
            // with a "presence" option of 250.
            Bundle options = new Bundle();
            options.putInt("presence", 250);
            adapter.enableReaderMode(this, new CieTagCallback(this), 3, options);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PIN", this.pin);
    }

    /**
     * Returns the PIN kept in onCreate or restored from saved state; it is null if neither
     * supplied one.
     */
    @Override
    public String getPin() {
        return this.pin;
    }

    /**
     * A null sheet is skipped and any exception from dismiss is logged, so callers need no guard
     * of their own.
     */
    public final void dismissProgressDialog() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
        }
    }

    /**
     * Static entry point that forwards a detected tag to startCieReading.
     */
    public static void readCieTag(NFCReaderCIEAct activity, Tag tag) {
        activity.startCieReading(tag);
    }

    /**
     * The sheet opens at progress 20 before the thread starts, so progressDialog is already set
     * when the listener's updates arrive. The thread receives the tag, the listener and this
     * activity as its CieCallback. An exception while starting is logged and leaves the sheet
     * open.
     */
    public final void startCieReading(Tag tag) {
        int i = 20;
        try {
            showProgressDialog((short) i);
            CieCallback cieCallback = (CieCallback) new WeakReference(this).get();
            CieProgressListener listener = new CieProgressListener() {
                @Override
                public void onProgress(short progress) {
                    String logTag = NFCReaderCIEAct.TAG;
                    AppLog.logValue("progress value: ", progress);
                    NFCReaderCIEAct.this.updateProgress(progress);
                }
            };
            ConnectionSettings connectionSettings = CieConstants.cieConfig;
            new CieReadingThread(tag, listener, cieCallback).start();
        } catch (Exception e) {
            AppLog.logException(e, AppLog.message("module CIE error: "));
        }
    }

    /**
     * Each call builds a new sheet and overwrites progressDialog, so only the latest sheet can be
     * reached by the dismiss and update calls. The title is bold over its full length, and the
     * user cannot cancel the sheet while a read runs.
     */
    public final void showProgressDialog(short initialProgress) {
        FormattedText title = new FormattedText(getString(2131755785));
        BoldFormatter textBoldFormatter = new BoldFormatter(0, title.text.length());
        title.addFormatter(textBoldFormatter);
        this.progressDialog = ProgressBottomSheetFragment.newInstance(title, new FormattedText(getString(2131755786)), initialProgress);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show(getSupportFragmentManager(), ProgressBottomSheetFragment.TAG);
    }

    @Override
    public void onCardRead(CieCard cieCard) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                NFCReaderCIEAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NFCReaderCIEAct.this.dismissProgressDialog();
                    }
                });
            }
        }).start();
        try {
            if (cieCard != null) {
                CieResponse scanResponse = new CieResponse(cieCard.certificate, cieCard.signedHash, cieCard.serialNumber, cieCard.publicKey, cieCard.serviceId);
                scanResponse.isError = cieCard.isError();
                scanResponse.errorCode = cieCard.errorCode;
                scanResponse.errorMessage = cieCard.errorMessage;
                Intent data = new Intent();
                data.putExtra("CIE_RESPONSE_EXTRA", scanResponse);
                setResult(-1, data);
                finish();
            } else {
                setResult(100);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            setResult(100);
            finish();
        }
    }

    /**
     * The step goes to the sheet opened by showProgressDialog; if no sheet exists or the update
     * fails, the exception is logged instead of reaching the caller.
     */
    public final void updateProgress(short step) {
        try {
            this.progressDialog.setProgress(step);
        } catch (Exception e) {
            AppLog.logException(e, AppLog.message(""));
        }
    }
}
