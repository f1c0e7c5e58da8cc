/*
 * Unit tests that pass newline-separated zone text to MrzParser.parse and check the detected
 * format and the four check flags on the returned MrzResult; text that is no zone, and null, both
 * give null.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Check digits of the ICAO 9303 specimen zones, and what the OCR task rejects. */
public class MrzParserTest {

    @Test
    public void passportZoneIsValid() {
        // Two lines of 44 characters, the layout reported as TD3.
        MrzResult r = MrzParser.parse("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n"
                + "L898902C36UTO7408122F1204159ZE184226B<<<<<10");
        assertEquals("TD3", r.format);
        assertTrue(r.documentNumberValid && r.birthDateValid && r.expiryDateValid && r.compositeValid);
    }

    @Test
    public void identityCardZoneIsValid() {
        // Three lines of 30 characters, the layout reported as TD1.
        MrzResult r = MrzParser.parse("I<UTOD231458907<<<<<<<<<<<<<<<\n"
                + "7408122F1204159UTO<<<<<<<<<<<6\n"
                + "ERIKSSON<<ANNA<MARIA<<<<<<<<<<");
        assertEquals("TD1", r.format);
        assertTrue(r.documentNumberValid && r.birthDateValid && r.expiryDateValid && r.compositeValid);
    }

    @Test
    public void misreadDigitFailsItsCheck() {
        // The passport zone with one digit of the birth-date field changed and its check digit
        // left alone: that field fails, the composite that covers it fails too, and the document
        // number still passes.
        MrzResult r = MrzParser.parse("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n"
                + "L898902C36UTO7408132F1204159ZE184226B<<<<<10");
        assertFalse(r.birthDateValid);
        assertFalse(r.compositeValid);
        assertTrue(r.documentNumberValid);
    }

    @Test
    public void otherTextIsNoZone() {
        assertNull(MrzParser.parse("CARTA DI IDENTITA"));
        assertNull(MrzParser.parse(null));
    }
}
