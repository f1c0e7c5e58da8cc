package app.text.spans;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Object representing a formatted char sequence.
 */
public class FormattedText implements Serializable {

    /**
     * The text to format
     */
    public String text = null;


    /**
     * List of formatters to apply to the text
     */
    public List<TextFormatter> formatters;



    /**
     * The formatter list starts empty. A null text makes buildSpannableString return null.
     */
    public FormattedText(String text){
        this.text = text;
        this.formatters = new ArrayList<>();
    }



    /**
     * Add a new text formatter to the list of formatters
     * @param formatter formatter to add
     */
    public void addFormatter(TextFormatter formatter){
        // Null formatters are dropped, so the build loop never sees null.
        if(formatter != null){
            this.formatters.add(formatter);
        }
    }



    /**
     * Apply the formatters on the specific text char sequence and return the result as a SpannableString instance
     * @return SpannableString text, null if the text is null or blank
     */
    public SpannableString buildSpannableString(Context ctx){


        SpannableString result = null;
        // Null or whitespace-only text returns null, so callers must handle a null result.
        if(text != null && !"".equals(text.trim())){
            // Create the SpannableString instance
            result = new SpannableString(text);


            // This is the length of the untrimmed text, and every span bound is clamped to it.
            int actualTextSize = text.length();


            // Apply the list of formatters to the CharSequence
            for(TextFormatter textFormatter : formatters){

                // The type tag alone drives the cast. A formatter returning a tag that belongs to
                // another class throws ClassCastException, and a null tag throws
                // NullPointerException.
                switch (textFormatter.getType()){

                    case FOREGROUND_FORMATTER:


                        ForegroundFormatter foregroundFormatter = (ForegroundFormatter) textFormatter;


                        // Create the spans to apply
                        int foregroundColor = foregroundFormatter.color;
                        // Every formatter follows the same rule: start >= 0, end > 0 and end >=
                        // start, otherwise it is skipped. For "Hello" (length 5), start 2 and end
                        // 9 becomes 2..5, and start 7 and end 9 becomes 5..5, an empty span.
                        int foregroundStart = foregroundFormatter.start;
                        int foregroundEnd = foregroundFormatter.end;


                        // Check if the values is valid
                        if(foregroundStart >= 0 && foregroundEnd > 0 && foregroundEnd >= foregroundStart){

                            // Create the foreground color span
                            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(foregroundColor);

                            // Check if the start and the end value is greater than the
                            // length of CharSequence text
                            if(foregroundStart > actualTextSize){
                                // Clamping keeps setSpan from throwing IndexOutOfBoundsException
                                // for bounds past the text length.
                                foregroundStart = actualTextSize;
                            }

                            if(foregroundEnd > actualTextSize){
                                foregroundEnd = actualTextSize;
                            }


                            // Apply the formatter
                            result.setSpan(foregroundSpan, foregroundStart, foregroundEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        break;



                    case BACKGROUND_FORMATTER:

                        BackgroundFormatter backgroundFormatter = (BackgroundFormatter) textFormatter;


                        // Create the spans to apply
                        int backgroundColor = backgroundFormatter.color;
                        int backgroundStart = backgroundFormatter.start;
                        int backgroundEnd = backgroundFormatter.end;


                        // Check if the values is valid
                        if(backgroundStart >= 0 && backgroundEnd > 0 && backgroundEnd >= backgroundStart){

                            // Create the background color span
                            BackgroundColorSpan backgroundSpan = new BackgroundColorSpan(backgroundColor);

                            // Check if the start and the value of end is greater than
                            // the length of CharSequence text
                            if(backgroundStart > actualTextSize){
                                backgroundStart = actualTextSize;
                            }

                            if(backgroundEnd > actualTextSize){
                                backgroundEnd = actualTextSize;
                            }


                            // Apply the formatter
                            result.setSpan(backgroundSpan, backgroundStart, backgroundEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        break;


                    case BOLD_FORMATTER:

                        BoldFormatter boldFormatter = (BoldFormatter) textFormatter;


                        // Create the spans to apply
                        int boldStart = boldFormatter.start;
                        int boldEnd = boldFormatter.end;


                        // Check if the values is valid
                        if(boldStart >= 0 && boldEnd > 0 && boldEnd >= boldStart){

                            // Create the bold span
                            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

                            // Check if the start and the value of end is greater than
                            // the length of CharSequence text
                            if(boldStart > actualTextSize){
                                boldStart = actualTextSize;
                            }

                            if(boldEnd > actualTextSize){
                                boldEnd = actualTextSize;
                            }


                            // Apply the formatter
                            result.setSpan(boldSpan, boldStart, boldEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        break;



                    case ITALIC_FORMATTER:

                        ItalicFormatter italicFormatter = (ItalicFormatter) textFormatter;


                        // Create the spans to apply
                        int italicStart = italicFormatter.start;
                        int italicEnd = italicFormatter.end;


                        // Check if the values is valid
                        if(italicStart >= 0 && italicEnd > 0 && italicEnd >= italicStart){

                            // Create the italic span
                            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);

                            // Check if the start and the value of end is greater than
                            // the length of CharSequence text
                            if(italicStart > actualTextSize){
                                italicStart = actualTextSize;
                            }

                            if(italicEnd > actualTextSize){
                                italicEnd = actualTextSize;
                            }


                            // Apply the formatter
                            result.setSpan(italicSpan, italicStart, italicEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        break;



                    case TEXT_SIZE_FORMATTER:

                        TextSizeFormatter textSizeFormatter = (TextSizeFormatter) textFormatter;


                        // Create the spans to apply
                        int textSizeSpanSize = textSizeFormatter.size;
                        // size must be above 0 and is read as dp, because the span is created with
                        // dip set to true. For example, 16 gives 16dp, scaled by screen density.
                        int textSizeSpanStart = textSizeFormatter.start;
                        int textSizeSpanEnd = textSizeFormatter.end;


                        // Check if the values is valid
                        if(textSizeSpanSize > 0 && textSizeSpanStart >= 0 && textSizeSpanEnd > 0 && textSizeSpanEnd >= textSizeSpanStart){

                            // Create the new text size span
                            AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(textSizeSpanSize, true);

                            // Check if the start and the value of end is greater than the
                            // length of CharSequence text
                            if(textSizeSpanStart > actualTextSize){
                                textSizeSpanStart = actualTextSize;
                            }

                            if(textSizeSpanEnd > actualTextSize){
                                textSizeSpanEnd = actualTextSize;
                            }


                            // Apply the formatter
                            result.setSpan(textSizeSpan, textSizeSpanStart, textSizeSpanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        break;


                    case TYPE_FACE_FORMATTER:

                        TypeFaceFormatter typeFaceFormatter = (TypeFaceFormatter) textFormatter;


                        // Create the spans to apply
                        String typefacePath = typeFaceFormatter.typefacePath;
                        // ctx is used only in this branch, so a null context works only when no
                        // typeface formatter passes the checks. The font is loaded again on every
                        // build, and a missing asset makes createFromAsset throw.
                        int typefaceSpanStart = typeFaceFormatter.start;
                        int typefaceSpanEnd = typeFaceFormatter.end;


                        // Check if the start and end value of the span and
                        // the path of the typeface are valid.
                        if(typefacePath != null && !"".equals(typefacePath.trim()) && typefaceSpanStart >= 0 && typefaceSpanEnd > 0 && typefaceSpanEnd >= typefaceSpanStart){


                            // Create the new typeface span
                            Typeface typeface = Typeface.createFromAsset(ctx.getAssets(), typefacePath);
                            TypefaceSpan typefaceSpan = new TypefaceSpan(typeface);

                            // Check if the start and the value of end is greater than the
                            // length of CharSequence text
                            if(typefaceSpanStart > actualTextSize){
                                typefaceSpanStart = actualTextSize;
                            }

                            if(typefaceSpanEnd > actualTextSize){
                                typefaceSpanEnd = actualTextSize;
                            }


                            // Apply the formatter
                            result.setSpan(typefaceSpan, typefaceSpanStart, typefaceSpanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        break;
                }
            }

        }

        return result;
    }



}
