package common.util.text.log;

import android.util.Log;

import app.storage.richtext.BoldFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;

/**
 * The app's log and string-building helpers. The builder methods return a new StringBuilder
 * that starts with the given text; the log methods write to android.util.Log under the tag "AppLog".
 */
public final class AppLog {
    public static final String TAG = "AppLog";

    private AppLog() {
    }

    // ---- StringBuilder starters (all the same: a new builder holding the text) ----

    public static StringBuilder message(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder newBuilder(String text) {
        return message(text);
    }

    public static StringBuilder builder(String text) {
        return message(text);
    }

    public static StringBuilder logBuilder(String text) {
        return message(text);
    }

    public static StringBuilder startMessage(String text) {
        return message(text);
    }

    public static StringBuilder buildMessage(String text) {
        return message(text);
    }

    public static StringBuilder newLogMessage(String text) {
        return message(text);
    }

    public static StringBuilder newLogBuilder(String text) {
        return message(text);
    }

    public static StringBuilder makeTag(String text) {
        return message(text);
    }

    public static StringBuilder tag(String text) {
        return message(text);
    }

    /** The parts appended one after the other. */
    public static StringBuilder joinMessage(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb;
    }

    // ---- String concatenation ----

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String text, char c) {
        return text + c;
    }

    /** builder + separator + tail, as a String. */
    public static String concat(StringBuilder builder, String separator, String tail) {
        return builder.append(separator).append(tail).toString();
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    // ---- Logging ----

    /** Logs an exception with the message built by the caller. */
    public static void log(Throwable e, StringBuilder message) {
        Log.e(TAG, String.valueOf(message), e);
    }

    /** Logs a label and a value at debug level. */
    public static void log(String label, Object value) {
        Log.d(TAG, label + value);
    }

    public static void logValue(String label, Object value) {
        log(label, value);
    }

    public static void warn(String label, Object value) {
        Log.w(TAG, label + value);
    }

    public static void logException(Throwable e, StringBuilder message) {
        log(e, message);
    }

    public static void logError(Throwable e, StringBuilder message) {
        log(e, message);
    }

    public static void appendError(Throwable e, StringBuilder message) {
        log(e, message);
    }

    public static void appendMessage(Throwable e, StringBuilder message) {
        log(e, message);
    }

    public static void error(Throwable e, StringBuilder message) {
        log(e, message);
    }

    // ---- RichText ----

    /** Adds the colour span, then bold from start to end. */
    public static void format(RichText richText, TextColorSpan colorSpan, int start, int end) {
        richText.addFormatter(colorSpan);
        richText.addFormatter(new BoldFormatter(start, end));
    }

    public static void addRangedFormatter(RichText richText, TextColorSpan colorSpan, int start, int end) {
        format(richText, colorSpan, start, end);
    }

    // ---- Arithmetic ----

    /** (value + add - sub) / divisor: with add = divisor and sub = 1, the count rounded up. */
    public static int computeLength(int value, int add, int sub, int divisor) {
        return (value + add - sub) / divisor;
    }
}
