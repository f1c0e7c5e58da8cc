/*
 * Reads an electronic identity document over NFC using three access values (document number, date
 * of birth, date of expiry), then passes the holder's name to VideoRecorderAct. The values come
 * from the launch intent, either as an MRZ string or as a ready list, or from
 * EditNFCAuthDataFragment when they are absent or rejected. onResume and onPause turn tag
 * detection on and off: foreground dispatch below Android 12, reader mode from 12 on. A discovered
 * IsoDep tag starts ReadDocumentTask, and its result picks a success, read-error or auth-error
 * screen. ScanState, retryCounter and tagAlreadyRead survive recreation, and button actions from
 * those screens arrive in onButtonClick.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.text.spans.BoldFormatter;
import app.text.spans.FormattedText;

import app.ui.bottomsheet.ProgressBottomSheetFragment;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;

import app.eid.enrollment.NfcProgressListener;
import app.eid.enrollment.NfcStartDelayedTask;

import app.support.AppUtils;

import common.util.text.log.AppLog;

import it.sybevel.mobile.mrtd.MRTDConsts;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;

import mrtd.passport.PassportData;
import mrtd.passport.PassportReader;

import org.jmrtd.lds.icao.MRZInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor.EditNFCAuthDataFragment;
import sybevel.posteapp.appposteid.mrtd.videorecorder.VideoRecorderAct;

public class NFCReaderAct extends NoMenuAct implements MessageFragment.ButtonListener, EditNFCAuthDataFragment.EditAuthNFCDataListener {

    public final static String TAG = NFCReaderAct.class.getSimpleName();

    static {
        // Registers the SpongyCastle provider at position 1, so JCA lookups prefer it over
        // platform providers; this runs once, when the class loads.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }


    /**
     * Used under the same name both for the intent's MRZ string extra and for the saved-state list
     * of access values.
     */
    private static final String BUNDLE_MRZ_INPUT = "BUNDLE_MRZ_INPUT";
    private static final String BUNDLE_NFC_RETRY_COUNTER = "BUNDLE_NFC_RETRY_COUNTER";
    private static final String BUNDLE_IN_SCANNING_STATE = "BUNDLE_IN_SCANNING_STATE";
    private static final String TAG_NFC_ALREADY_READ = "TAG_NFC_ALREADY_READ";

    public ProgressBottomSheetFragment progressDialog;

    /**
     * Auth-error retries left. Starting at 4, four failed attempts reopen the editor (4, 3, 2, 1
     * are above zero), and the fifth failure shows the final auth error screen and drops the
     * counter to -1.
     */
    public int retryCounter = 4;

    /**
     * Becomes true after a successful read; it blocks further NFC enabling and tag handling below
     * Android 12, and it lets back leave normally.
     */
    public boolean tagAlreadyRead = false;

    /**
     * Holds, in order, document number, date of birth and date of expiry. Null means no values are
     * known, and the first resume then opens the editor.
     */
    public ArrayList<String> mrzInput = null;

    public ScanState scanState = ScanState.INITIAL;

    /**
     * Filled from a successful read and joined with one space for the video recorder screen.
     */
    public String name;
    public String surname;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.sessionExpired = true;
        this.welcomeDismissed = true;
        super.onCreate(savedInstanceState);
        setContentView(2131492900);

        if (getIntent() == null && savedInstanceState == null) {
            // finisco
            finish();
        }


        // The MRZ string is parsed by JMRTD's MRZInfo, and the list is built only when all three
        // fields are non-empty. Otherwise, or when parsing throws, mrzInput ends up null and the
        // first resume opens the editor.
        if (getIntent().getStringExtra(BUNDLE_MRZ_INPUT) != null) {
            String mrzInputString = getIntent().getStringExtra(BUNDLE_MRZ_INPUT);
            ArrayList<String> mrzInputList = null;
            try {
                MRZInfo mrzInfo = new MRZInfo(mrzInputString);
                String documentNumber = mrzInfo.getDocumentNumber();
                String dateOfBirth = mrzInfo.getDateOfBirth();
                String dateOfExpiry = mrzInfo.getDateOfExpiry();

                if (documentNumber != null && !documentNumber.isEmpty()
                        && dateOfBirth != null && !dateOfBirth.isEmpty()
                        && dateOfExpiry != null && !dateOfExpiry.isEmpty()) {
                    mrzInputList = new ArrayList<>();
                    mrzInputList.add(documentNumber);
                    mrzInputList.add(dateOfBirth);
                    mrzInputList.add(dateOfExpiry);
                }
            } catch (Exception e) {
                AppLog.log(e, AppLog.message(""));
            }

            mrzInput = mrzInputList;
        } else if (getIntent().getStringArrayListExtra("BUNDLE_MRZ_AUTH_INPUT") != null) {
            mrzInput = getIntent().getStringArrayListExtra("BUNDLE_MRZ_AUTH_INPUT");
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume shows the scanning screen and turns NFC on, or opens the edit screen
        // when no auth data is present. Later resumes turn it on
        // again only while still scanning, because onPause always turns it off. NOT_SCANNING
        // leaves NFC off.
        if (scanState == ScanState.INITIAL && mrzInput == null) {
            // Three empty strings make the editor start with blank fields.
            Fragment editFragment = new EditNFCAuthDataFragment();
            Bundle args = new Bundle();
            args.putStringArrayList("AUTH_DATA_FROM_MRZ_EXTRA", new ArrayList<>(Arrays.asList("", "", "")));
            editFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(2131296702, editFragment, EditNFCAuthDataFragment.TAG);
            // commitAllowingStateLoss lets the commit run even after state was saved, at the cost
            // of losing it if the activity is then restored.
            ft.commitAllowingStateLoss();
            // NOT_SCANNING stops later resumes from adding the editor again or enabling NFC until
            // onAuthDataSubmitted switches to scanning.
            scanState = ScanState.NOT_SCANNING;
        } else if (scanState == ScanState.INITIAL) {
            showScanningScreen();
            scanState = ScanState.IN_SCANNING;

            startNfcDispatch();
        } else if (scanState == ScanState.IN_SCANNING) {
            startNfcDispatch();
            scanState = ScanState.IN_SCANNING;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mrzInput = savedInstanceState.getStringArrayList(BUNDLE_MRZ_INPUT);
            retryCounter = savedInstanceState.getInt(BUNDLE_NFC_RETRY_COUNTER, 0);
            tagAlreadyRead = savedInstanceState.getBoolean(TAG_NFC_ALREADY_READ);
            scanState = (ScanState) savedInstanceState.getSerializable(BUNDLE_IN_SCANNING_STATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(BUNDLE_MRZ_INPUT, mrzInput);
        outState.putInt(BUNDLE_NFC_RETRY_COUNTER, retryCounter);
        outState.putBoolean(TAG_NFC_ALREADY_READ, tagAlreadyRead);
        outState.putSerializable(BUNDLE_IN_SCANNING_STATE, scanState);
    }

    @Override
    public void onPause() {
        super.onPause();

        stopNfcDispatch();
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Only below Android 12 does foreground dispatch deliver tags here; from 12 on, reader
        // mode calls handleTag instead.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && !tagAlreadyRead && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
            readTag(tag);
        }
    }

    /**
     * Screen errore autenticazione
     */
    public final void showAuthErrorScreen() {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.background = 2131099676;
        dialogOptions.image = 2131230981;
        dialogOptions.title = 2131756083;
        dialogOptions.subtitle = 2131755788;
        dialogOptions.primaryButtonStyle = 5;
        dialogOptions.primaryButtonText = 2131755328;
        // Action 2 makes onButtonClick restart registration through StartRegistrationActivity.
        dialogOptions.primaryButtonAction = 2;
        dialogOptions.showToolbar = false;

        Fragment dualButtonFragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", dialogOptions);
        dualButtonFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(2131296702, dualButtonFragment, DualButtonFragment.className);
        ft.commitAllowingStateLoss();

        AppUtils.sendTrackingEvent(getString(2131755191), getString(2131755192), getString(2131755292));
    }

    /**
     * Screen errore lettura
     */
    public final void showReadErrorScreen() {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.background = 2131099676;
        dialogOptions.image = 2131230981;
        dialogOptions.title = 2131756083;
        dialogOptions.subtitle = 2131755787;
        dialogOptions.primaryButtonStyle = 5;
        dialogOptions.primaryButtonText = 2131755328;
        // Action 3 makes onButtonClick show the scanning screen and enable NFC again.
        dialogOptions.primaryButtonAction = 3;
        dialogOptions.showToolbar = false;

        Fragment dualButtonFragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", dialogOptions);
        dualButtonFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(2131296702, dualButtonFragment, DualButtonFragment.className);
        ft.commitAllowingStateLoss();
    }

    /**
     * Screen scansione nfc
     */
    public final void showScanningScreen() {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.toolbarTitle = 2131756082;
        dialogOptions.background = 2131099677;
        PosteIDDataHelper p = new PosteIDDataHelper(this);
        String docType = p.getDocType();
        // The scanning image depends on the document type stored by PosteIDDataHelper: one for
        // CIE, one for PSE, and a third for any other value, null included.
        if (docType != null && docType.equals(MRTDConsts.TypeOfDocs.CIE.name())) {
            dialogOptions.image = 2131230980;
        } else if (docType != null && docType.equals(MRTDConsts.TypeOfDocs.PSE.name())) {
            dialogOptions.image = 2131230984;
        } else {
            dialogOptions.image = 2131230983;
        }
        dialogOptions.animatedImage = true;
        dialogOptions.title = 2131756082;
        dialogOptions.subtitle = 2131755789;
        dialogOptions.primaryButtonStyle = 5;
        dialogOptions.primaryButtonText = 2131755559;
        // Action -1 closes the activity from the scanning screen.
        dialogOptions.primaryButtonAction = -1;
        dialogOptions.toolbarColor = 2131099734;
        dialogOptions.showToolbar = true;

        Fragment dualButtonFragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", dialogOptions);
        dualButtonFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(2131296702, dualButtonFragment, DualButtonFragment.className);
        ft.commitAllowingStateLoss();

        AppUtils.sendTrackingEvent(getString(2131755186), getString(2131755193), getString(2131755292));
    }

    /**
     * Screen lettura avvenuta con successo
     */
    public final void showSuccessScreen() {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.background = 2131099677;
        dialogOptions.image = 2131230982;
        dialogOptions.title = 2131755584;
        dialogOptions.primaryButtonStyle = 3;
        dialogOptions.primaryButtonText = 2131755342;
        // Action 1 continues to VideoRecorderAct with the name that was read.
        dialogOptions.primaryButtonAction = 1;
        dialogOptions.toolbarColor = 2131099734;

        dialogOptions.showToolbar = true;
        dialogOptions.toolbarTitle = 2131756082;

        Fragment dualButtonFragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", dialogOptions);
        dualButtonFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(2131296702, dualButtonFragment, DualButtonFragment.className);
        ft.commitAllowingStateLoss();

        //Tracking
        AppUtils.sendTrackingEvent(getString(2131755187), getString(2131755188), getString(2131755292));
    }

    @Override
    public void onButtonClick(int action) {

        // Handles the primaryButtonAction values set by the show methods; any other value does
        // nothing.
        switch (action) {
            case 1:
                Intent codiceFinetestato = new Intent(NFCReaderAct.this, VideoRecorderAct.class);
                codiceFinetestato.putExtra("VIDEO_RECORDER_NAME_SURNAME", name + " " + surname);
                startActivity(codiceFinetestato);
                finish();
                break;

            case 2:
                startActivity(new Intent(NFCReaderAct.this, StartRegistrationActivity.class));
                finish();
                break;

            case -1:
                finish();
                break;

            case 3:
                showScanningScreen();
                scanState = ScanState.IN_SCANNING;

                startNfcDispatch();

                break;
        }
    }

    /**
     * Any failure is logged instead of thrown, including progressDialog still being null before
     * showProgress has run.
     */
    public final void updateProgress(final short progress) {
        try {
            progressDialog.setProgress(progress);
        } catch (Exception e) {
            AppLog.log(e, AppLog.message(""));
        }
    }

    public final void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            AppLog.log(e, AppLog.message(""));
        }
    }

    /**
     * Starts a ReadDocumentTask only for tags that support IsoDep and only when access values
     * exist; any other tag is ignored. It is reached from onNewIntent or, in reader mode, through
     * handleTag.
     */
    public final void readTag(Tag tag) {
        try {
            if (Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName())) {

                if (mrzInput != null && !mrzInput.isEmpty()) {
                    IsoDep isoDep = IsoDep.get(tag);

                    new ReadDocumentTask(isoDep, mrzInput).execute();
                }
            }
        } catch (Exception e) {
            AppLog.log(e, AppLog.message("module CIE error: "));
        }
    }

    /**
     * Does nothing once a document has been read. Below Android 12 it routes IsoDep discoveries to
     * this activity through a PendingIntent that arrives in onNewIntent. From 12 on it enables
     * reader mode for NFC-A and NFC-B with a 250 ms presence check delay, and the callback goes
     * straight to handleTag.
     */
    public final void startNfcDispatch() {
        if (!tagAlreadyRead) {

            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(NFCReaderAct.this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (adapter != null) {
                    Intent targetIntent = new Intent(getApplicationContext(), NFCReaderAct.class);
                    // SINGLE_TOP reuses the running instance, so the tag arrives in onNewIntent
                    // instead of launching a new activity.
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    final PendingIntent pi = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final String[][] techList = new String[][]{new String[]{IsoDep.class.getName()}};

                    // enableForegroundDispatch must be called on the main thread while the
                    // activity is resumed; an IllegalStateException is caught.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.enableForegroundDispatch(NFCReaderAct.this, pi, null, techList);
                            } catch (IllegalStateException ex) {
                                AppLog.message("").append(ex.getLocalizedMessage()).toString();
                            }
                        }
                    });
                }
            } else if (adapter != null) {

                Bundle options = new Bundle();
                // Sets the delay between tag presence checks.
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

                adapter.enableReaderMode(NFCReaderAct.this, new NfcAdapter.ReaderCallback() {
                            @Override
                            public void onTagDiscovered(Tag tag) {
                                handleTag(NFCReaderAct.this, tag);
                            }
                        },
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, options);
            }
        }
    }

    /**
     * INITIAL holds before the first resume, IN_SCANNING while NFC should be on, and NOT_SCANNING
     * while the editor is open or after a read has finished.
     */
    public enum ScanState {
        INITIAL, IN_SCANNING, NOT_SCANNING
    }

    /**
     * Mirrors the API split in startNfcDispatch; it is called from onPause and after every read,
     * and any exception is logged.
     */
    public final void stopNfcDispatch() {
        try {
            NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(this);
            if (defaultAdapter != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    defaultAdapter.disableForegroundDispatch(this);
                }
                else {
                    defaultAdapter.disableReaderMode(this);
                }
            }
        } catch (Exception e) {
            AppLog.log(e, AppLog.message(""));
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves normally while scanning, after retries are used up (counter below zero), or
        // after a successful read. Otherwise, with the editor or an error screen showing, it
        // returns to the scanning screen and enables NFC again.
        if (scanState == ScanState.IN_SCANNING || retryCounter < 0 || tagAlreadyRead) {
            super.onBackPressed();
        } else {
            showScanningScreen();
            scanState = ScanState.IN_SCANNING;

            startNfcDispatch();
        }
    }

    @Override
    public void onAuthDataSubmitted(String documentNumber, String dateOfBirth, String dateOfExpiry) {

        // Creates three null slots so that set() at indexes 0 to 2 works when the intent supplied
        // no values.
        if (mrzInput == null) {
            mrzInput = new ArrayList<>(3);
            mrzInput.add(null);
            mrzInput.add(null);
            mrzInput.add(null);
        }
        mrzInput.set(0, documentNumber);
        mrzInput.set(1, dateOfBirth);
        mrzInput.set(2, dateOfExpiry);

        showScanningScreen();
        scanState = ScanState.IN_SCANNING;

        startNfcDispatch();

    }

    /**
     * Reads the document in the background. onPreExecute shows progress, and onPostExecute turns
     * NFC off and picks the outcome screen from the returned data.
     */
    public class ReadDocumentTask extends AsyncTask<Void, Void, PassportData> {

        public IsoDep isoDep;
        public ArrayList<String> authData;
        public final NFCReaderAct activity = NFCReaderAct.this;

        public ReadDocumentTask(IsoDep isoDep, ArrayList<String> authData) {
            this.isoDep = isoDep;
            this.authData = authData;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // progressDialog is created here, so updateProgress calls made before this only log an
            // exception.
            showProgress(NFCReaderAct.this, (short) 10);
        }

        @Override
        public PassportData doInBackground(Void... params) {
            PassportData passportData = null;
            try {
                // The authData order matches mrzInput: document number, birth date, expiry date.
                // Any exception leaves passportData null, and onPostExecute treats that as a read
                // error.
                passportData = new PassportReader(new NfcProgressListener(this)).readPassport(isoDep, authData.get(0), authData.get(1), authData.get(2), getApplicationContext());
            } catch (Exception e) {

                AppLog.log(e, AppLog.message("document reader error: + "));
            }

            return passportData;
        }

        @Override
        public void onPostExecute(PassportData cieData) {

            // NFC is turned off before any outcome; only a retry path (button action 3, back, or
            // submitted data) turns it on again.
            scanState = ScanState.NOT_SCANNING;
            stopNfcDispatch();

            Thread t = new Thread(new NfcStartDelayedTask(this));
            t.start();

            if (cieData == null) {
                //ERRORE LETTURA
                showReadErrorScreen();
            } else if (cieData.authFailed) {

                // Only AUTH_ERROR changes the screen or the retry counter.
                if (cieData.error.equals(PassportData.ErrorType.AUTH_ERROR)) {
                    //ERRORE AUTENTICAZIONE

                    if (retryCounter <= 0) { //auth error definitivo
                        showAuthErrorScreen();
                    } else {
                        // The current values go back to the editor so it opens prefilled, with a
                        // flag that marks this as a retry after an auth error.
                        ArrayList<String> authData = NFCReaderAct.this.mrzInput;

                        //EDIT DATI
                        Fragment editFragment = new EditNFCAuthDataFragment();
                        Bundle args = new Bundle();
                        args.putStringArrayList("AUTH_DATA_FROM_MRZ_EXTRA", authData);
                        args.putBoolean("RETRY_ON_AUTH_ERROR", true);
                        editFragment.setArguments(args);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(2131296702, editFragment, EditNFCAuthDataFragment.TAG);
                        ft.commitAllowingStateLoss();
                    }
                    // Decremented after either branch; after the final auth error the counter goes
                    // negative, which lets back leave normally.
                    retryCounter--;
                }
            } else if (!cieData.issuingState.equals("ITA")) { //check sullo Stato emittente del documento: se non è Italia dà errore
                showErrorDialog(2131755475);
            } else {
                try {
                    if (cieData.getAddress() != null) {
                        String residenza = "";
                        for (Object residenzaS : cieData.getAddress()) {
                            residenza = residenza.concat((String) residenzaS + "\n");
                        }
                    }
                } catch (Exception ex) {
                }

                // Only a read with no auth failure and an issuing state of "ITA" gets this far.
                name = cieData.givenNames;
                surname = cieData.surname;

                // Set before the success screen, so later tags, NFC enabling and back handling all
                // treat the read as done.
                tagAlreadyRead = true;
                showSuccessScreen();
            }
        }
    }

    /**
     * Static bridge that the reader-mode callback uses to reach readTag.
     */
    public static void handleTag(NFCReaderAct nfcReaderAct, Tag tag) {
        nfcReaderAct.readTag(tag);
    }

    /**
     * The bottom sheet cannot be cancelled, so it stays for the whole read; the title is bold from
     * index 0 to its full length.
     */
    public static void showProgress(NFCReaderAct nfcReaderAct, short progress) {
        FormattedText title = new FormattedText(nfcReaderAct.getString(2131755785));
        title.addFormatter(new BoldFormatter(0, title.text.length()));

        FormattedText text = new FormattedText(nfcReaderAct.getString(2131755786));

        nfcReaderAct.progressDialog = ProgressBottomSheetFragment.newInstance(title, text, progress);
        nfcReaderAct.progressDialog.setCancelable(false);
        nfcReaderAct.progressDialog.show(nfcReaderAct.getSupportFragmentManager(), ProgressBottomSheetFragment.TAG);
    }

    public static void hideProgress(NFCReaderAct nfcReaderAct) {
        nfcReaderAct.dismissProgress();
    }

    /**
     * Cancelable alert whose neutral button only closes it. scanState stays NOT_SCANNING, so NFC
     * remains off until back re-enters scanning.
     */
    public final void showErrorDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true)

                .setMessage(messageId)
                .setNeutralButton(2131755392, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setTitle(2131756058)
                .create().show();
    }
}
