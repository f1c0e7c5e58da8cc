package app.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an OCR'd machine readable zone (ICAO 9303 TD1, TD2 or TD3) and checks its check digits.
 */
public final class MrzParser {

    private MrzParser() {
    }

    /**
     * Returns the check results, or null when the text does not hold a zone of a known format.
     * Lines are taken from the text's line breaks; spaces are dropped.
     */
    public static MrzResult parse(String text) {
        if (text == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (String l : text.split("\\r?\\n")) {
            String line = l.replace(" ", "").trim().toUpperCase();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        MrzResult r = new MrzResult();
        if (lines.size() == 3 && lines.get(0).length() == 30 && lines.get(1).length() == 30 && lines.get(2).length() == 30) {
            String l1 = lines.get(0);
            String l2 = lines.get(1);
            r.format = "TD1";
            r.documentNumberValid = check(l1.substring(5, 14), l1.charAt(14));
            r.birthDateValid = check(l2.substring(0, 6), l2.charAt(6));
            r.expiryDateValid = check(l2.substring(8, 14), l2.charAt(14));
            r.compositeValid = check(l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29), l2.charAt(29));
        } else if (lines.size() == 2 && (lines.get(1).length() == 44 || lines.get(1).length() == 36) && lines.get(0).length() == lines.get(1).length()) {
            String l2 = lines.get(1);
            int end = l2.length() - 1;
            r.format = l2.length() == 44 ? "TD3" : "TD2";
            r.documentNumberValid = check(l2.substring(0, 9), l2.charAt(9));
            r.birthDateValid = check(l2.substring(13, 19), l2.charAt(19));
            r.expiryDateValid = check(l2.substring(21, 27), l2.charAt(27));
            r.compositeValid = check(l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, end), l2.charAt(end));
        } else {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(l);
        }
        r.mrz = sb.toString();
        return r;
    }

    /** ICAO 9303 check digit: weights 7, 3, 1; digits count as such, A-Z as 10-35, '<' as 0. */
    private static boolean check(String field, char digit) {
        int sum = 0;
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            int v;
            if (c >= '0' && c <= '9') {
                v = c - '0';
            } else if (c >= 'A' && c <= 'Z') {
                v = c - 'A' + 10;
            } else if (c == '<') {
                v = 0;
            } else {
                return false;
            }
            sum += v * (i % 3 == 0 ? 7 : i % 3 == 1 ? 3 : 1);
        }
        return digit == (char) ('0' + sum % 10);
    }
}
