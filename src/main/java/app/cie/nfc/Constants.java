package app.cie.nfc;

/**
 * Commands and error codes of CieReadingThread.
 */
public final class Constants {

    private Constants() {
    }

    /** ATR (historical bytes) of the NXP chips; they take the short SELECT of the IAS application. */
    public static final String NXP_ATR = "8031806549544E5850";

    /** SELECT of the IAS application; the reader sets it from the ATR before use. */
    public static String SELECT_IAS = "00A4040C0DA0000000308000000009816001";

    /** SELECT of the CIE application (DF of the public data). */
    public static final String SELECT_CIE = "00A4040C06A00000000039";

    /**
     * The opening exchange, in clear. The data read after one SELECT belong together (see
     * CieUtils.parseRecords):
     * EF 1001 = service id (NIS, 12 ASCII digits), EF 1002 = chip serial number,
     * EF 1004 = the card's DAPP public key (RSAPublicKey, DER), EF 1005 = the internal
     * authentication public key (RSAPublicKey, DER). A read past the end of a file ends in 6282.
     */
    public static String[] initCommands = new String[]{
            SELECT_IAS,
            SELECT_CIE,
            "00A4020C021001", "00B000000C",
            "00A4020C021002", "00B0000000",
            "00A4020C021004", "00B0000000", "00B0010000",
            "00A4020C021005", "00B0000000", "00B0010000"
    };

    /** GET DATA of the Diffie-Hellman parameters G (tag 97), P (tag 98) and Q (tag 99). */
    public static String[] readCommands = new String[]{
            "00CB3FFF0C4D0A7008BFA10104A302970000",
            "00CB3FFF0C4D0A7008BFA10104A302980000",
            "00CB3FFF0C4D0A7008BFA10104A302990000"
    };

    /**
     * Reading of the authentication certificate under secure messaging: entry 0 is the SELECT of
     * EF 1003 (data 1003), the others are READ BINARY of 128 bytes at growing offsets.
     */
    public static String[] statusWords = buildCertificateReads();

    private static String[] buildCertificateReads() {
        String[] commands = new String[33];
        commands[0] = "00A40204";
        for (int i = 1; i < commands.length; i++) {
            int offset = (i - 1) * 0x80;
            commands[i] = String.format("00B0%04X", offset);
        }
        return commands;
    }

    /**
     * Error codes a read ends with: {code, message}. The code (entry 0) is what CieResponse
     * carries as errorCode.
     */
    public static class ApduStatus {
        public static final String[] connectionNotFound = {"CIE-001", "Connessione con la carta non riuscita"};
        public static final String[] internalAuthFailed = {"CIE-002", "Autenticazione interna non riuscita"};
        public static final String[] sendMyPublicKeyFirst = {"CIE-003", "Invio chiave pubblica (prima parte) non riuscito"};
        public static final String[] sendMyPublicKeySecond = {"CIE-004", "Invio chiave pubblica (seconda parte) non riuscito"};
        public static final String[] mseDapp = {"CIE-005", "MSE DAPP non riuscito"};
        public static final String[] sendCertificate1 = {"CIE-006", "Invio certificato (prima parte) non riuscito"};
        public static final String[] sendCertificate2 = {"CIE-007", "Invio certificato (seconda parte) non riuscito"};
        public static final String[] sendSetChr = {"CIE-008", "SET CHR non riuscito"};
        public static final String[] getChallengeFailed = {"CIE-009", "GET CHALLENGE non riuscito"};
        public static final String[] sendExtAuth1 = {"CIE-010", "Autenticazione esterna (prima parte) non riuscita"};
        public static final String[] sendExtAuth2 = {"CIE-011", "Autenticazione esterna (seconda parte) non riuscita"};
        public static final String[] sendCertificate1Failed = {"CIE-012", "MSE SET per autenticazione interna non riuscito"};
        public static final String[] sendGiveRandom = {"CIE-013", "GIVE RANDOM non riuscito"};
        public static final String[] shaError = {"CIE-014", "Verifica della carta non riuscita"};
        public static final String[] invalidPin = {"CIE-015", "PIN errato"};
        public static final String[] lockedPin = {"CIE-016", "PIN bloccato"};
        public static final String[] genericErrorPin = {"CIE-017", "Errore nella verifica del PIN"};
        public static final String[] errorSetHashForSignature = {"CIE-018", "Firma non riuscita"};
        public static final String[] tagLost = {"CIE-019", "Carta allontanata durante la lettura"};
    }
}
