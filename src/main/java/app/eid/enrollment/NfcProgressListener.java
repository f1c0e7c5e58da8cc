package app.eid.enrollment;

import mrtd.passport.PassportReader;

import sybevel.posteapp.appposteid.mrtd.NFCReaderAct;

/**
 * Forwards the NFC reading progress to the reader activity.
 */
public class NfcProgressListener implements PassportReader.ProgressListener {

    /* This bean represents the task host */
    public final NFCReaderAct.ReadDocumentTask readerHost;

    public NfcProgressListener(NFCReaderAct.ReadDocumentTask task) {
        readerHost = task;
    }

    @Override
    public void onProgress(short value) {
        String tag = NFCReaderAct.TAG;
        String message = "progress: " + value;
        // Each progress value from the reader is passed unchanged to the task's host activity.
        readerHost.activity.updateProgress(value);
    }
}
