package com.jallafen.android.common.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts a number with at most digitsBefore digits before the decimal point and digitsAfter
 * after it; (3, 1) lets "185.5" through and refuses "1855" and "18.55".
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsBefore, int digitsAfter) {
        // Both parts are optional, so "", "." and ".5" pass while the user is typing.
        mPattern = Pattern.compile("[0-9]{0," + digitsBefore + "}(\\.[0-9]{0," + digitsAfter + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text is built as it would read after the edit, and the whole of it is checked, not
        // just the inserted characters.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (mPattern.matcher(result).matches()) {
            // Null accepts the edit as given, and "" drops the inserted text. A deletion has empty
            // source, so "" still lets it through and deletions are never refused.
            return null;
        }
        return "";
    }
}
