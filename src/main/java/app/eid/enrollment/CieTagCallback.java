/*
 * Implements the NFC reader-mode callback: each discovered tag is passed, together with the
 * activity given at construction, to NFCReaderCIEAct.readCieTag, on the thread Android uses for
 * this callback.
 */
package app.eid.enrollment;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import sybevel.posteapp.appposteid.mrtd.NFCReaderCIEAct;

/**
 *
 * This is the tag callback detector
 */
public class CieTagCallback implements NfcAdapter.ReaderCallback {

    public final NFCReaderCIEAct act;

    public CieTagCallback(NFCReaderCIEAct act) {
        this.act = act;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        NFCReaderCIEAct.readCieTag(this.act, tag);
    }
}
