package app.net;

/**
 * Outcome of the check digits of one machine readable zone: each flag is true when the check
 * digit printed in the zone matches the field.
 */
public class MrzResult {
    /** "TD1" (identity card, 3 lines of 30), "TD2" (2 of 36) or "TD3" (passport, 2 of 44). */
    public String format;
    /** The zone as read, one line per row, without spaces. */
    public String mrz;
    public boolean documentNumberValid;
    public boolean birthDateValid;
    public boolean expiryDateValid;
    public boolean compositeValid;
}
