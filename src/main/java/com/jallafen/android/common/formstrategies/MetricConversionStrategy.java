package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.caches.UserInfoCache;

import java.text.DecimalFormat;

/**
 * Stored values are pounds and feet; these helpers convert them for display based on the user's
 * unit preference.
 */
public class MetricConversionStrategy {

	/************************************************* Weight Fields ************************************************/
	private static final Double ConversionStrategy_PoundsInAKg = 2.20462262;
	
	/************************************************* Distance Fields ************************************************/
	public static final Double ConversionStrategy_MInFt = 0.3048;		// M --> Ft	
	/**
	 * Feet to kilometres despite the name; 1000 ft times this factor is 0.3048 km.
	 */
	public static final Double ConversionStrategy_KmInFt = 0.0003048;	// Km --> Ft
	public static final Double ConversionStrategy_YdInFt = 0.333333;	// Yd --> Ft
	public static final Double ConversionStrategy_MiInFt = 0.000189394;	// MI --> Ft
	
	/**
	 * These inverse factors convert metres, kilometres, yards and miles back into feet.
	 */
	public static final Double ConversionStrategy_FtInM = 3.28084;	// Ft --> M
	public static final Double ConversionStrategy_FtInKm = 3280.84;	// Ft --> Km
	public static final Double ConversionStrategy_FtInYd = 3.0;		// Ft --> Yd
	public static final Double ConversionStrategy_FtInMi = 5280.0;		// Ft --> MI
	
	//================================================================================================================
	// Weight Conversion
	//================================================================================================================
	
	/**
	 * Returns the Value of the Weight based on the user preference
	 */
	public static String displayWeightValue(Double pValue){
		if (UserInfoCache.usesMetric()){
			return displayWeightValueMetric(pValue);
		}else{
			return displayWeightValueImperial(pValue);
		}
	}
	
	/**
	 * Returns the Metric Value of the Weight, Rounds to 2 DP
	 */
	public static String displayWeightValueMetric(Double pValue){
		// Input is pounds; 100 lb displays as "45.36". The "##" pattern does not cap the integer
		// digits.
		DecimalFormat decimalFormat = new DecimalFormat("##.##");
		return decimalFormat.format(pValue / ConversionStrategy_PoundsInAKg);
	}
	
	/**
	 * Returns the Imperial Value of the Weight, Rounds to 2 DP
	 */
	public static String displayWeightValueImperial(Double pValue){
		DecimalFormat decimalFormat = new DecimalFormat("##.##");
		return decimalFormat.format(pValue);
	}
	
	/**
	 * Returns a String of "kg" or "lb/lbs" depending on the user's preferences
	 */
	public static String displayWeightUnit(Double weight) {
		if (UserInfoCache.usesMetric()){
			return "kg";
		}else{
			// Values of 1 or less, including 0, use the singular "lb".
			if (weight > 1){
				return "lbs";
			}else{
				return "lb";
			}
		}
	}
	
	//================================================================================================================
	// Distance Conversion
	//================================================================================================================

	/**
	 * Returns the Value of the Distance based on the user preference
	 */
	public static String displayDistanceValue(Double distance, String unit){
		
		Double value = 0.0d;
		if (UserInfoCache.usesMetric()){
			value = displayDistanceValueMetric(distance, unit);
		}else{
			value = displayDistanceValueImperial(distance, unit);
		}
		// Groups thousands; 5280 ft in miles prints "1".
		DecimalFormat decimalFormat = new DecimalFormat("#,###,###.##");
		
		return decimalFormat.format(value);
	}
	
	/**
	 * Returns the Metric Value depending on the unit
	 */
	public static Double displayDistanceValueMetric(Double distance, String unit){
		// Distance is in feet regardless of unit; the unit only picks the output scale. Miles give
		// km, yards and feet give metres.
		if (unit.equals("miles")){
			return ConversionStrategy_KmInFt * distance;
		}else if (unit.equals("yards")){
			return ConversionStrategy_MInFt * distance;
		}else if (unit.equals("feet")){
			return ConversionStrategy_MInFt * distance;
		}else{
			// An unknown unit displays 0 while displayDistanceUnitMetric still reports "m".
			return 0.0d;
		}
	}
	
	/**
	 * Returns the Imperial Value depending on the unit
	 */
	public static Double displayDistanceValueImperial(Double distance, String unit){
		if (unit.equals("miles")){
			return ConversionStrategy_MiInFt * distance;
		}else if (unit.equals("yards")){
			return ConversionStrategy_YdInFt * distance;
		}else if (unit.equals("feet")){
			return distance;
		}else{
			// An unknown unit displays 0 while displayDistanceUnitImperial still reports "ft".
			return 0.0d;
		}
	}
	
	/**
	 * Returns the unit of the String passed in depending on the user preferences.
	 */
	public static String displayDistanceUnit(String unit) {
		if (UserInfoCache.usesMetric()){
			return displayDistanceUnitMetric(unit);
		}else{
			return displayDistanceUnitImperial(unit);
		}
	}
	
	/**
	 * Metric Units
	 */
	public static String displayDistanceUnitMetric(String unit) {
		if (unit.equals("miles")){
			return "km";
		}else if (unit.equals("yards")){
			return "m";
		}else if (unit.equals("feet")){
			return "m";
		}else{
			return "m";
		}
	}
	
	/**
	 * Imperial
	 */
	public static String displayDistanceUnitImperial(String unit) {
		if (unit.equals("miles")){
			return "mi";
		}else if (unit.equals("yards")){
			return "yd";
		}else if (unit.equals("feet")){
			return "ft";
		}else{
			return "ft";
		}
	}
	
	/**
	 * Step size in pounds; under metric one step is 1 kg, stored as 2.20462262 lb.
	 */
	public static Double getWeightIncrementValue() {
		if (UserInfoCache.usesMetric()){
			return ConversionStrategy_PoundsInAKg;
		}else{
			return 1.0;
		}
	}
	
	/**
	 * Converts a displayed weight back to stored pounds; 10 kg becomes about 22.05 lb.
	 */
	public static Double convertDisplayWeightNumber(Double weight){
		if (UserInfoCache.usesMetric()){
			return weight * ConversionStrategy_PoundsInAKg;
		}else{
			return weight;
		}
	}

}
