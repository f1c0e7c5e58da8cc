// Stand-in for the NFC service's side of android.nfc.tech.IsoDep under Robolectric (test sources): an IsoDep made
// for a tag of a CieChip in the field reports the chip's historical bytes (the ATR the reader looks at) and passes
// each command to the chip. Use it with @Config(shadows = ShadowCieIsoDep.class) and CieChip.tag().
package host.nfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowCieIsoDep extends ShadowIsoDep {

    private CieChip chip;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        chip = CieChip.of(tag);
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        return chip != null ? chip.historicalBytes() : null;
    }

    @Implementation
    protected byte[] getHiLayerResponse() {
        return null;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (chip == null) throw new TagLostException("Tag was lost.");
        return chip.transceive(data);
    }
}
