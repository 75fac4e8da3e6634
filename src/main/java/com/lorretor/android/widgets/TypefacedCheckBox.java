package com.lorretor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.lorretor.android.typefaceviews.R;

/**
 * A CheckBox whose label is in a font from the assets, named in XML (typeface, or fontFamily with
 * fontVariant, and fontFormat) or with setFontName.
 */
public class TypefacedCheckBox extends CheckBox {

    public TypefacedCheckBox(Context context) {
        // Built in code there are no font attributes; setFontName sets the font.
        super(context);
    }

    public TypefacedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(attrs);
    }

    public TypefacedCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(attrs);
    }

    private void setupUI(AttributeSet attrs) {
        // In the layout editor no asset font is loaded and the default typeface is shown.
        if (isInEditMode()) return;
        TypefaceLoader.applyAttributes(this, attrs, R.styleable.TypefacedCheckBox,
                R.styleable.TypefacedCheckBox_fontFamily, R.styleable.TypefacedCheckBox_fontFormat,
                R.styleable.TypefacedCheckBox_fontVariant, R.styleable.TypefacedCheckBox_typeface);
    }

    public void setFontName(String fontName) {
        // Always NORMAL, so this drops a bold or italic style set earlier.
        TypefaceLoader.apply(this, fontName, null, Typeface.NORMAL);
    }
}
