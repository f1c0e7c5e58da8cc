package app.cie.nfc;

/**
 * Receives the steps of a CIE read (1, 2, 3 ...) from CieReadingThread.
 */
public interface CieProgressListener {
    void onProgress(short progress);
}
