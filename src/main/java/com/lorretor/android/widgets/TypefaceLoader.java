package com.lorretor.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the fonts of the Typefaced views from the assets: a font name such as "Roboto-Light" is
 * the file fonts/Roboto-Light.ttf. Loaded typefaces are kept, since every text view of a list
 * asks for the same few fonts.
 */
final class TypefaceLoader {

    private static final String TAG = "TypefaceLoader";
    private static final String FONT_FOLDER = "fonts/";
    private static final String DEFAULT_FORMAT = "ttf";

    private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    private TypefaceLoader() {
    }

    /**
     * Returns the typeface of the asset font, or null when the assets hold no such font. A name
     * with an extension is taken as the file name.
     */
    static Typeface load(Context context, String fontName, String format) {
        if (fontName == null || fontName.length() == 0) return null;
        // Roboto-Light with no format gives Roboto-Light.ttf; a name such as Roboto-Light.otf is
        // used as it stands and format is ignored.
        String file = fontName.contains(".") ? fontName
                : fontName + "." + (format == null || format.length() == 0 ? DEFAULT_FORMAT : format);
        // Lookup and store share one lock, so two threads never both create the same typeface.
        synchronized (sTypefaces) {
            // containsKey rather than a null check: a font found missing is stored as null and not
            // looked for again.
            if (sTypefaces.containsKey(file)) return sTypefaces.get(file);
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_FOLDER + file);
            } catch (RuntimeException e) {
                Log.w(TAG, "No font " + FONT_FOLDER + file + " in the assets; keeping the default typeface");
            }
            sTypefaces.put(file, typeface);
            return typeface;
        }
    }

    static void apply(TextView view, String fontName, String format, int style) {
        Typeface typeface = load(view.getContext(), fontName, format);
        if (typeface != null) {
            view.setTypeface(typeface, style);
        } else {
            // With no font found, the view keeps its typeface but still takes the requested style.
            view.setTypeface(view.getTypeface(), style);
        }
    }

    /**
     * Applies the font named by the view's XML attributes. "typeface" names the font in full;
     * otherwise "fontFamily" and "fontVariant" make up the name, e.g. Roboto and Light give
     * Roboto-Light. "fontFormat" is the file extension (ttf when missing). Attributes that cannot
     * be read leave the view's typeface as it is.
     */
    static void applyAttributes(TextView view, AttributeSet attrs, int[] styleable, int familyIndex,
                                int formatIndex, int variantIndex, int typefaceIndex) {
        // Views built in code have no attributes and keep their typeface.
        if (attrs == null) return;
        String family, format, variant, name;
        TypedArray a = null;
        try {
            a = view.getContext().obtainStyledAttributes(attrs, styleable);
            family = a.getString(familyIndex);
            format = a.getString(formatIndex);
            variant = a.getString(variantIndex);
            name = a.getString(typefaceIndex);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable typeface attributes", e);
            return;
        } finally {
            // Recycled in finally, also when reading fails; the strings were copied out before.
            if (a != null) a.recycle();
        }
        if (name == null && family != null) {
            name = variant == null ? family : family + "-" + variant;
        }
        if (name != null) {
            Typeface current = view.getTypeface();
            // Keeps the style the view already has, such as bold from textStyle, on the new font.
            apply(view, name, format, current == null ? Typeface.NORMAL : current.getStyle());
        }
    }
}
