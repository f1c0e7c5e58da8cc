package app.eid.enrollment;

import sybevel.posteapp.appposteid.mrtd.NFCReaderAct;

/**
 * Waits briefly, then hides the reader activity's progress on the UI thread.
 */

public class NfcStartDelayedTask implements Runnable {

    /* This bean represents the task host */
    public final NFCReaderAct.ReadDocumentTask readerHost;

    public NfcStartDelayedTask(NFCReaderAct.ReadDocumentTask task) {
        readerHost = task;
    }

    @Override
    public void run() {
        try {
            // Blocks the calling thread for 500 ms, so this must not run on the UI thread. If
            // interrupted, it logs and still hides the progress.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // hideProgress touches views, so it is posted to the UI thread.
        readerHost.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NFCReaderAct.hideProgress(readerHost.activity);
            }
        });
    }
}
