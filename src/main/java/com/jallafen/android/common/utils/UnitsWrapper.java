/*
 * Formats weights, distances, heights, reps, sets and points for display. The units follow
 * UserInfoCache.usesMetric(). Resolved numbers are rounded to two decimals by roundDecimal, and
 * formatting uses String.format with the default locale, so decimal and grouping marks depend on
 * the device.
 */
package com.jallafen.android.common.utils;

import com.jallafen.android.common.caches.UserInfoCache;
import com.lorretor.android.util.StringUtils;

public class UnitsWrapper
{
    public static final double INCHES_TO_CENTIMETERS = 2.54;

    public static final double KM_TO_MILES = 0.621371;
    public static final double MILES_TO_KM = 1.609344;
    public static final double KG_TO_POUNDS = 2.20462;
    public static final double POUNDS_TO_KG = .453592;
    public static final double MILES_IN_FOOT = 0.000189394;

    public static double resolvePounds(double pounds) {
        return roundDecimal(UserInfoCache.usesMetric() ? pounds * POUNDS_TO_KG : pounds);
    }

    public static double resolveKilograms(double kilograms) {
        return roundDecimal(UserInfoCache.usesMetric() ? kilograms * KG_TO_POUNDS : kilograms);
    }

    /**
     * Converts feet to miles, then to km when metric. 5280 ft × 0.000189394 = 1.0000003 mi, which
     * rounds to 1.0. In metric it becomes 1.609 km, which rounds to 1.61. A null argument throws
     * on unboxing.
     */
    public static double resolveFeet(Double feet) {
        Double miles = feet * MILES_IN_FOOT;
        return roundDecimal(UserInfoCache.usesMetric() ? miles * MILES_TO_KM : miles);
    }

    public static double resolveKM(Double km) {
        return roundDecimal(UserInfoCache.usesMetric() ? km * KM_TO_MILES : km);
    }

    public static String getResolvedWeightString(double weight)
    {
        // The resolved value is printed with no decimals and with grouping, so 1234.56 becomes
        // "1,235".
        String str = getThousands(resolvePounds(weight));
        str += " "+getWeightUnitsString();
        return str;
    }

    public static String getResolvedDistanceString(double distance, boolean includeParens)
    {
        // The input is in feet and the output has two decimals, for example "1.61 km" or "(mi)"
        // style units when includeParens is set.
        String str = getTwoDecimal(resolveFeet(distance));
        str += " "+getDistanceUnitsString(includeParens);
        return str;
    }

    public static String getTwoDecimal(Number value)
    {
        return String.format("%.2f", value.doubleValue());
    }

    public static String getThousands(Number value)
    {
        return String.format("%,.0f", value.doubleValue());
    }

    public static String getRepsString(int reps)
    {
        return getRepsString(String.valueOf(reps));
    }

    public static String getRepsString(String reps)
    {
        // Null, empty or "0" gives an empty string, so zero reps show nothing.
        if(StringUtils.stringNullOrEmpty(reps) || reps.equals("0")) {
            return "";
        }

        // Exactly "1" gets the singular form, so "1 rep" but "3 reps". "01" would still read "01
        // reps".
        String repsString = reps+(reps.equals("1") ? " rep" : " reps");
        return repsString;
    }

    public static String getPointsString(long points, boolean includeParens)
    {
        String pointsString = "";
        if(includeParens) {
            pointsString += "(+";
        }

        // With parentheses, 1500 gives "(+1,500 pts)" and 1 gives "(+1 pt)".
        pointsString += getThousands(points);
        pointsString += points==1 ? " pt" : " pts";

        if(includeParens) {
            pointsString += ")";
        }

        return pointsString;
    }

    public static String getSetsString(int sets)
    {
        return getSetsString(String.valueOf(sets));
    }

    public static String getSetsString(String sets)
    {
        // Unlike the reps helpers, there is no empty check, so "0" gives "0 sets".
        String setsString = sets+(sets.equals("1") ? " set" : " sets");
        return setsString;
    }

    public static String getWeightUnitsString()
    {
        return UserInfoCache.usesMetric() ? "kg" : "lbs";
    }

    public static String getDistanceUnitsString(boolean useLongUnit)
    {
        String units = "";

        // useLongUnit only wraps the short unit in parentheses, for example "(km)". The unit text
        // itself does not change.
        if(useLongUnit) {
            units += "(";
        }

        units += UserInfoCache.usesMetric() ? "km" : "mi";

        if(useLongUnit) {
            units += ")";
        }

        return units;
    }

    /**
     * The height is in inches. 70 gives feet 5.833, which is 5 ft and round(10.0) = 10 in, so "5'
     * 10\" ". In metric it gives 70 × 2.54, so "177.80 cm ". Both forms end with a space.
     */
    public static String getUserHeight(double height)
    {
        String heightStr;
        if(!UserInfoCache.usesMetric()) {
            double feet = height/12;
            int foot = (int)feet;
            int inches = (int)Math.round(12*(feet-foot));
            heightStr = String.format("%d' %d\" ", foot, inches);
        } else {
            heightStr = String.format("%s cm ", getTwoDecimal(height*INCHES_TO_CENTIMETERS));
        }

        return heightStr;
    }

    public static double roundDecimal(double value)
    {
        // Rounds half up to two decimals, so 1.23456 becomes round(123.456) = 123, which gives
        // 1.23.
        return Math.round(100 * value) / 100.0;
    }
}
