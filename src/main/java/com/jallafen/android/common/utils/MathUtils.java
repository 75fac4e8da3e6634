/*
 * Integer helpers: a remainder kept within 0 to range-1 for positive ranges (-3 with 5 gives 2)
 * and a half rounded up.
 */
package com.jallafen.android.common.utils;

public class MathUtils {
	public static int getMod(int posX, int range) {
		int mod = posX % range;
		while (mod < 0) {
			mod += range;
		}
		return mod;
	}

    public static int getMiddleOfNumber (int total) {
        int number = total / 2;
        if (total % 2 != 0) {
            number += 1;
        }
        return number;
    }
}
