// Stand-in for the phone's NFC reader link to a document (device), under Robolectric (test sources): a shadow of
// android.nfc.tech.IsoDep that carries each command APDU to the chip held to the phone (DocumentChip.inField) and
// returns its response; with no document in the field the tag is lost (IOException), as on a device. A tag of an
// ID card (CieChip.tag()) reaches that card instead, which also gives its historical bytes (the ATR).
// Use it with @Config(shadows = IsoDepChipShadow.class).
package app.device;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class IsoDepChipShadow extends ShadowIsoDep {

    private CieChip card;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        card = CieChip.of(tag);
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        return card != null ? card.historicalBytes() : null;
    }

    @Implementation
    protected byte[] getHiLayerResponse() {
        return null;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (card != null) {
            return card.transceive(data);
        }
        DocumentChip chip = DocumentChip.inField;
        if (chip == null) {
            throw new TagLostException("Tag was lost.");
        }
        try {
            return chip.transceive(data);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Implementation
    @Override
    protected int getMaxTransceiveLength() {
        return 261;
    }
}
