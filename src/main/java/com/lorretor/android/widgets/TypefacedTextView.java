package com.lorretor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorretor.android.typefaceviews.R;

/**
 * A TextView in a font from the assets, named in XML (typeface, or fontFamily with fontVariant,
 * and fontFormat) or with setFontName.
 */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context) {
        // Built in code there are no font attributes; setFontName sets the font.
        super(context);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(attrs);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(attrs);
    }

    private void setupUI(AttributeSet attrs) {
        // In the layout editor no asset font is loaded and the default typeface is shown.
        if (isInEditMode()) return;
        TypefaceLoader.applyAttributes(this, attrs, R.styleable.TypefacedTextView,
                R.styleable.TypefacedTextView_fontFamily, R.styleable.TypefacedTextView_fontFormat,
                R.styleable.TypefacedTextView_fontVariant, R.styleable.TypefacedTextView_typeface);
    }

    public void setFontName(String fontName) {
        // Drops any bold or italic style the view had; the two-argument form keeps one.
        setFontName(fontName, Typeface.NORMAL);
    }

    /**
     * @param typefaceStyle a Typeface style such as Typeface.BOLD; drawn synthetically when the
     *                      font file has no such style
     */
    public void setFontName(String fontName, int typefaceStyle) {
        TypefaceLoader.apply(this, fontName, null, typefaceStyle);
    }
}
