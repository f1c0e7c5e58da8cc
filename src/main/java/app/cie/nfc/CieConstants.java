package app.cie.nfc;

import app.cie.nfc.config.ConnectionSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared values of the CIE reader: hex digits, the ISO 7816-4 status word texts and the reader
 * settings.
 */
public final class CieConstants {

    private CieConstants() {
    }

    public static final byte[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /** Reader settings (no remote endpoint: the card is read locally). */
    public static final ConnectionSettings connectionSettings = new ConnectionSettings(0, "", false, "", "");

    public static final ConnectionSettings cieConfig = connectionSettings;

    /**
     * SW1 (hex) -> SW2 (hex) -> text. "OK" marks success; "CX" stands for any SW2 and is replaced by
     * its digits.
     */
    public static final Map<String, Map<String, String>> statusWords = new HashMap<>();

    static {
        put("90", "00", "OK");
        put("61", "CX", "Altri CX byte disponibili");
        put("62", "00", "Nessuna informazione");
        put("62", "81", "Dati restituiti forse corrotti");
        put("62", "82", "Fine file raggiunta prima di Le byte");
        put("62", "83", "File selezionato invalidato");
        put("62", "84", "FCI non formattato");
        put("63", "00", "Autenticazione non riuscita");
        put("63", "81", "File riempito dall'ultima scrittura");
        put("63", "CX", "Tentativi rimasti: CX");
        put("64", "00", "Memoria non modificata");
        put("65", "00", "Memoria modificata");
        put("65", "81", "Errore di memoria");
        put("67", "00", "Lunghezza errata");
        put("68", "00", "Funzione del CLA non supportata");
        put("68", "81", "Canale logico non supportato");
        put("68", "82", "Secure messaging non supportato");
        put("69", "00", "Comando non permesso");
        put("69", "81", "Comando incompatibile con la struttura del file");
        put("69", "82", "Condizioni di sicurezza non soddisfatte");
        put("69", "83", "Metodo di autenticazione bloccato");
        put("69", "84", "Dati di riferimento invalidati");
        put("69", "85", "Condizioni d'uso non soddisfatte");
        put("69", "86", "Comando non permesso (nessun EF corrente)");
        put("69", "87", "Oggetti secure messaging mancanti");
        put("69", "88", "Oggetti secure messaging errati");
        put("6A", "80", "Parametri errati nel campo dati");
        put("6A", "81", "Funzione non supportata");
        put("6A", "82", "File non trovato");
        put("6A", "83", "Record non trovato");
        put("6A", "84", "Memoria insufficiente");
        put("6A", "86", "Parametri P1-P2 errati");
        put("6A", "88", "Dati di riferimento non trovati");
        put("6B", "00", "Parametri P1-P2 errati");
        put("6C", "CX", "Lunghezza Le errata: CX");
        put("6D", "00", "Istruzione non supportata");
        put("6E", "00", "Classe non supportata");
        put("6F", "00", "Errore senza diagnosi precisa");
    }

    private static void put(String sw1, String sw2, String text) {
        Map<String, String> row = statusWords.get(sw1);
        if (row == null) {
            row = new HashMap<>();
            statusWords.put(sw1, row);
        }
        row.put(sw2, text);
    }

    /** The PIN outcomes ChipAndPinAct tells apart (same codes as Constants.ApduStatus). */
    public static final class ApduStatus {
        public static final String[] invalidPin = Constants.ApduStatus.invalidPin;
        public static final String[] genericErrorPin = Constants.ApduStatus.genericErrorPin;
        public static final String[] lockedPin = Constants.ApduStatus.lockedPin;
        public static final String[] tagLost = Constants.ApduStatus.tagLost;
    }
}
