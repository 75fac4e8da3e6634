package com.lorretor.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * <p>
 * String stuff that's not apart of java.lang.String nor org.apache.commons.StringUtils
 * </p>
 * 
 */
public class StringUtils {
    private final static long INITIALCRC = 0xffffffffffffffffL;
    private final static long POLY64REV = 0x95AC9329AC4BC9B5L;

    /**
     * Lookup table for the CRC-64, built lazily on the first call to Crc64Long. Index i holds the
     * CRC of the single byte i.
     */
    private static long[] CRCTable = new long[256];
    /**
     * Not synchronized. Two threads may both build the table on first use, but they write
     * identical values.
     */
    private static boolean init = false;

    /**
     * Returns a reflected CRC-64 of the string's chars, starting from all ones with no final XOR.
     * Null and "" return 0, which a real input can also produce. Only the low 8 bits of each char
     * are used, so chars that differ only above 0xff hash alike.
     */
    public static final long Crc64Long(String s) {
        long crc = INITIALCRC;
        long part = 0;
        int length = 0;
        // This check runs before the table is built, so an empty first call leaves init false.
        if (s == null || s.length() == 0) {
            return 0;
        }

        if (!init) {
            // Init the table
            for (int i = 0; i < 256; ++i) {
                part = i;
                for (int j = 0; j < 8; ++j) {
                    int value = (int)part & 1;
                    if (value != 0) {
                        // Uses a signed shift, so once bit 63 of part is set it stays set and is
                        // copied down on every shift. A change to >>> would alter every table
                        // value and every stored hash.
                        part = (part >> 1) ^ POLY64REV;
                    } else {
                        part >>= 1;
                    }
                }
                CRCTable[i] = part;
            }
            init = true;
        }

        length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            // Also uses a signed shift on crc, which keeps the value consistent with the table.
            // Both shifts must change together or not at all.
            crc = (crc >> 8) ^ CRCTable[(c ^ (int)crc) & 0xff];
        }

        return crc;
    }

    /**
     * Generates and MD5 of the String passed in.
     * 
     * @param string
     * @return
     */
    public static String md5(final String string) {
        try {
            MessageDigest mDigest;
            mDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input may hash
            // differently across devices.
            mDigest.update(string.getBytes());
            final byte[] b = mDigest.digest();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                // Bytes below 0x10 give a single hex digit with no zero padding. The result can
                // then be shorter than 32 chars and differ from standard MD5 hex. For example, the
                // bytes 0x0a, 0xff give "aff".
                buf.append(Integer.toHexString(b[i] & 0xFF));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            FZLog.throwable("StringUtils", e);
        }
        // Reached only when the algorithm is unavailable. Callers get "" instead of an exception.
        return "";
    }

    public static String sha1(final String string) {
        try {
            // Unlike md5, this always writes two lowercase hex digits per byte. A 20-byte digest
            // gives 40 chars. For example, 0x0a gives "0a".
            MessageDigest mDigest = MessageDigest.getInstance("SHA1");
            mDigest.update(string.getBytes());
            final byte[] b = mDigest.digest();
            StringBuffer buf = new StringBuffer();
            for (int a = 0; a < b.length; a++) {
                // High nibble first, then low nibble
                int n = (b[a] >>> 4) & 0xf;
                for (int i = 0; i < 2; i++) {
                    if (n >= 0 && n <= 9) {
                        buf.append((char)(n + '0'));
                    } else {
                        buf.append((char)(n - 10 + 'a'));
                    }
                    // Switches to the low nibble for the second pass of the inner loop.
                    n = (b[a] & 0xf);
                }
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            FZLog.throwable("StringUtils", e);
        }
        return "";
    }

    /**
     * Returns true if the String passed in is NOT null or empty, false otherwise.
     * 
     * @param strings
     * @return
     */
    public static boolean stringNotNullOrEmpty(final String... strings) {
        for (String s : strings) {
            // Returns false for null, blank or whitespace-only input, and for the literal text
            // "null" in any case. An empty varargs call returns true.
            if (s == null || s.trim().equalsIgnoreCase("") || s.equalsIgnoreCase("null")) return false;
        }
        return true;
    }

    /**
     * Returns true if the String passed in IS null or empty, false otherwise. Method returns true only if all of the strings
     * passed in are null or empty.
     * 
     * @param strings
     * @return
     */
    public static boolean stringNullOrEmpty(final String... strings) {
        for (String string : strings) {
            // Returns true only if every argument is null, blank or "null". An empty varargs call
            // also returns true.
            if (string != null && !string.equalsIgnoreCase("null") && string.trim().length() != 0) return false;
        }
        return true;
    }

    /**
     * 
     * Given a string, either null, "null" or otherwise empty, will be returned as an empty string. Otherwise, the passed in
     * string will be returned unchanged.
     * 
     * @param input
     * @return
     */
    public static String stringSanitize(final String input) {
        if (input == null || input.trim().equalsIgnoreCase("") || input.equalsIgnoreCase("null"))
            return "";
        else
            return input;
    }

    /**
     * Takes the original string passed in, capitalizes the first letter and returns
     * 
     * 
     * @param word
     * @return the
     */
    public static String capitalizeFirstLetter(String word) {
        // Throws on null. An empty string is returned unchanged.
        if (word.length() == 1) {
            word = word.toUpperCase();
        } else if (word.length() > 1) {
            // Lowercases everything after the first char, so "iPhone" becomes "Iphone".
            word = word.substring(0, 1).toUpperCase() + word.substring(1, word.length()).toLowerCase();
        }
        return word;
    }

    /**
     * String to capitalize the first letters of each word passed in. The string passed in is split by the space character
     * 
     * @param words
     * @return
     */
    public static String capitalizeFirstLetters(String words) {
        return capitalizeFirstLetters(words, " ");
    }

    /**
     * Split the string by the token passed in
     * 
     * @param words
     * @param split
     * @return
     */
    public static String capitalizeFirstLetters(String words, String split) {
        words = words.trim();
        // split takes a regex. A separator such as "." or "|" must be escaped, or it will not
        // split on the literal character.
        String[] list = words.split(split);
        StringBuilder finished = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            // The separator is appended to each piece before capitalizing, and the final trim
            // removes the last one. Because of this, the separator goes through toLowerCase as
            // well.
            finished.append(capitalizeFirstLetter(list[i] + split));
        }
        return finished.toString().trim();
    }

    /**
     * Check if a string is any of the strings listed or not
     * 
     * @param a
     * @param test
     * @return
     */
    public static boolean stringNotEquals(String a, String... test) {
        for (String s : test) {
            // Calls s.equals(a), so a null element throws while a null a is allowed.
            if (s.equals(a)) return false;
        }
        return true;
    }

    /**
     * Check if a string is any of the strings listed or not
     * 
     * @param a
     * @param b
     * @return
     */
    public static boolean stringEquals(String a, String... b) {
        return ObjectUtils.equals(a, (Object[]) b);
    }

    /**
     * @param a
     * @param b
     * @return
     */
    public static boolean stringEqualsIgnoreCase(String a, String... b) {
        boolean result = false;
        for (final String s : b) {
            // Throws if a is null. A null element simply doesn't match.
            if (a.equalsIgnoreCase(s)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check if any of the strings given has a length less than the given length
     * 
     * @param i
     * @param strings
     * @return
     */
    public static boolean anyStringLessThan(int i, String... strings) {
        boolean foundLess = false;
        for (String s : strings) {
            // Throws NullPointerException on a null element. The same holds in the two methods
            // that follow.
            if (s.length() < i) {
                foundLess = true;
                break;
            }
        }
        return foundLess;
    }

    /**
     * Check if any of the strings given has a length greater than the given length
     * 
     * @param i
     * @param strings
     * @return
     */
    public static boolean anyStringGreaterThan(int i, String... strings) {
        boolean foundGreater = false;
        for (String s : strings) {
            if (s.length() > i) {
                foundGreater = true;
                break;
            }
        }
        return foundGreater;
    }

    /**
     * Check if any of the strings given has a length equal to the given length
     * 
     * @param i
     * @param strings
     * @return
     */
    public static boolean anyStringEqualTo(int i, String... strings) {
        boolean foundEqual = false;
        for (String s : strings) {
            if (s.length() == i) {
                foundEqual = true;
                break;
            }
        }
        return foundEqual;
    }

    /**
     * @param string
     * @return
     */
    public static boolean stringEmptyOrEqual(String string, String check) {
        if (string == null) return false;
        // Null returns false, while "" returns true even if check is null.
        return string.length() == 0 || string.equals(check);
    }

    /**
     * Takes the possible string, and if it is null or empty it will be replaced with sanitizeTo value
     * 
     * @param possibleString
     * @param sanitizeTo
     * @return
     */
    public static String sanitize(String possibleString, String sanitizeTo) {
        // The text "null" and whitespace-only strings are also replaced.
        if (StringUtils.stringNullOrEmpty(possibleString)) {
            return sanitizeTo;
        } else {
            return possibleString;
        }
    }

    /**
     * Lazies formats the string so that only the first letter is capitalized
     * 
     * @param text
     * @return
     */
    public static String nounFormat(String text) {
        if (text.length() > 0) {
            // Throws on null. The single-char case "a" yields "A", because substring(1) is "".
            String lazyFormat = text.toLowerCase().substring(1);
            text = text.substring(0, 1).toUpperCase() + lazyFormat;
        }
        return text;
    }

    /**
     * Returns a lazy formatted plural of the word given.
     * 
     * @param word
     * @return
     */
    public static String plural(String word) {
        // Any word that already ends in a lowercase "s" is left alone, so "bus" stays "bus".
        if (!word.endsWith("s")) word += "s";
        return word;
    }

    /**
     * Like Python(or Ruby?)'s join method... returns a String where each list object are separated by the String joiner.
     * 
     * @param list
     * @param joiner
     * @return
     */
    public static <E> String join(List<E> list, String joiner) {
        String thisString = "";
        for (E i : list) {
            thisString += i.toString() + joiner;
        }

        // Removes the trailing joiner. An empty list returns "". When every element's toString()
        // is "", the result holds joiner repeated (n-1) times. With a single element whose text is
        // "", the output stays equal to the joiner, since the length check fails.
        return thisString.length() > joiner.length() ? thisString.substring(0, thisString.length() - joiner.length()) : thisString;
    }

    /**
     * @param string
     * @return
     */
    public static boolean stringEmptyOrEqualsIgnoreCase(String string, String check) {
        if (string == null) return false;
        return string.length() == 0 || string.equalsIgnoreCase(check);
    }

    /**
     * @param toSeparate
     * @return
     */
    public static String separateCamelCase(String toSeparate) {
        StringBuilder builder = new StringBuilder(toSeparate);
        for (int i = 0; i < builder.length(); i++) {
            // Every char below 'a' gets a space in front, not only capitals. That covers digits,
            // spaces, '_' and punctuation. For example, "myURL" becomes "my U R L".
            if (builder.charAt(i) < 'a') {
                builder.insert(i, " ");
                // Skips the char that just moved one place right, so it is not checked again
                // forever.
                ++i;
            }
        }
        return builder.toString().trim();
    }

    /**
     * Removes any trailing char/string from the end of the string passed in
     * 
     * @param input
     * @param endsWith
     * @return
     */
    public static String truncate(String input, String endsWith) {
        if (input != null) {
            // Removes one trailing occurrence only. Throws if endsWith is null and input is not.
            if (input.endsWith(endsWith)) {
                input = input.substring(0, input.length() - endsWith.length());
            }
        }
        return input;
    }

    /**
     * Excludes all null or empty strings from the strings passed in. The null or empty strings will not be included and the
     * separator passed in will be included after each string that was not excluded.
     * 
     * @param separator
     * @param strings
     * @return
     */
    public static String excludeAllNullOrEmpty(String separator, String... strings) {
        String result = "";

        for (String s : strings) {
            if (StringUtils.stringNotNullOrEmpty(s)) {
                // The separator stays after the last kept string. For example, (",", "a", null,
                // "b") gives "a,b,".
                result = result + s + separator;
            }
        }

        return result;
    }

    /**
     * Will return either the empty string if every string is null or empty, or it will return the first string that is not null
     * or empty
     * 
     * @param strings
     * @return
     */
    public static String getFirstStringNotNullOrEmpty(String... strings) {
        String result = "";

        for (String s : strings) {
            if (StringUtils.stringNotNullOrEmpty(s)) {
                result = s;
                break;
            }
        }

        return result;
    }

    /**
     * Concats the strings (if they are not null or empty) to a string, with x number of space characters, supplied after each
     * word.
     * 
     * @param spaces
     * @param strings
     * @return
     */
    public static String concatIfNotNullWithSpacing(int spaces, String... strings) {
        String result = "";
        String spacing = "";

        for (int i = 0; i < spaces; i++) {
            spacing += " ";
        }

        for (int i = 0; i < strings.length; i++) {
            if (StringUtils.stringNotNullOrEmpty(strings[i])) {
                result += strings[i] + spacing;
            }
        }

        // trim drops the trailing spacing, but it also trims the outer whitespace of the first and
        // last strings.
        return result.trim();
    }

}
