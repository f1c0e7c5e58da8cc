/*
 * Converts dates between the dd/MM/yyyy form and the six-digit yyMMdd MRZ form; each direction
 * parses with one SimpleDateFormat and formats with the other, and any failure is logged and gives
 * null.
 */
package app.allavo.util;

import common.util.text.log.AppLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static final String encodingFormat   = "dd/MM/yyyy";
    // MRZ date format, e.g. 930212
    private static final String decodingFormat   = "yyMMdd";

    /**
     * Turns "12/02/1993" into "930212"; a new formatter is built on each call.
     */
    public static String toMrzDate(String dateValue)
    {
        String result = null;

        try
        {
            Date date = new SimpleDateFormat(encodingFormat).parse(dateValue);
            result = new SimpleDateFormat(decodingFormat).format(date);
        }
        catch (Exception e)
        {
            AppLog.log(e, AppLog.newBuilder(""));
        }

        return result;
    }

    /**
     * Reverses toMrzDate; SimpleDateFormat places the two-digit year within 80 years before and 20
     * years after the current date.
     */
    public static String fromMrzDate(String dateValue)
    {
        String result = null;

        try
        {
            Date date = new SimpleDateFormat(decodingFormat).parse(dateValue);
            result = new SimpleDateFormat(encodingFormat).format(date);
        }
        catch (Exception e)
        {
            AppLog.log(e, AppLog.newBuilder(""));
        }

        return result;
    }
}
