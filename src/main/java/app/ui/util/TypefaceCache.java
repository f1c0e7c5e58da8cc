package app.ui.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the assets once per path and keeps them.
 */
public class TypefaceCache {
    private static final Map<String, Typeface> cache = new HashMap<>();

    /** The font at the asset path (e.g. "fonts/Texta-Bold.otf"), or null when it cannot be loaded. */
    public static synchronized Typeface loadTypeface(String path, Context context) {
        if (path == null || context == null) return null;
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
                cache.put(path, typeface);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return typeface;
    }
}
