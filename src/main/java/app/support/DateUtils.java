package app.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for the app's texts (Italian locale).
 */
public class DateUtils {
    private static final Locale LOCALE = Locale.ITALY;
    /** Formats accepted for the validity dates sent by the server. */
    private static final String[] SERVER_FORMATS = {
            "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    public static String formatEpochMillis(long millis, String pattern) {
        return new SimpleDateFormat(pattern, LOCALE).format(new Date(millis));
    }

    public static String formatEpochSeconds(long seconds, String pattern) {
        return formatEpochMillis(seconds * 1000L, pattern);
    }

    /** The text is a date in exactly this pattern. */
    public static boolean isValidDateFormat(String text, String pattern) {
        if (text == null || pattern == null) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, LOCALE);
            f.setLenient(false);
            Date d = f.parse(text);
            return d != null && f.format(d).equals(text);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Now is before from or after to. A missing bound is open; a bound that cannot be read makes
     * the range invalid (true).
     */
    public static boolean isOutsideDateRange(String from, String to) {
        long now = System.currentTimeMillis();
        if (from != null && !"".equals(from.trim())) {
            Date d = parse(from.trim());
            if (d == null || now < d.getTime()) return true;
        }
        if (to != null && !"".equals(to.trim())) {
            Date d = parse(to.trim());
            if (d == null || now > d.getTime()) return true;
        }
        return false;
    }

    private static Date parse(String text) {
        for (String pattern : SERVER_FORMATS) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, LOCALE);
                f.setLenient(false);
                return f.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }
}
