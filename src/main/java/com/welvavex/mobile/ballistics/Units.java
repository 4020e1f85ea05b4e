/*
 * Static conversions between imperial and metric units for length, speed, temperature, pressure,
 * density, mass and energy. Several conversions chain through others: inches of mercury go through
 * millimetres of mercury to pascals, and millibar conversions go through pascals. Changing one
 * base constant therefore shifts every conversion built on it. All methods are stateless.
 */
package com.welvavex.mobile.ballistics;

public class  Units
{
	private static final int 	FEET_PER_MILE          = 5280;
	private static final int 	FEET_PER_YARD          = 3;
	private static final int 	INCHES_PER_FOOT        = 12;
	private static final int 	GRAINS_PER_POUND       = 7000;
	private static final int 	MM_PER_METER           = 1000;
	private static final double MM_PER_INCH            = 25.4;	
	private static final int 	SECONDS_PER_HOUR       = 3600;
	private static final double KG_PER_POUND           = 0.45359237;		
	private static final double PASCALS_PER_MM_HG      = 133.322387415;	
	private static final double FEET_PER_METER         = 3.280839895013124;
	private static final double JOULES_PER_FOOTLB      = 1.3558179483314001;
	private static final int 	PASCALS_PER_MILLI_BAR  = 100;    		
	/**
	 * Converts lb/ft³ to kg/m³: a cubic metre holds FEET_PER_METER³ ≈ 35.3147 cubic feet, so 1
	 * lb/ft³ ≈ 0.45359237 × 35.3147 ≈ 16.018 kg/m³.
	 */
	private static final double KG_PER_POUND_TIMES_FEET_PER_METER_CUBED = KG_PER_POUND * Math.pow(FEET_PER_METER, 3);	
	private static final double GRAVITY = 9.80665;


	
	
	
	
	public static double inchHgToMilliBar(double d) {
		// Pascals divided by 100 give millibar; 29.92 inHg ≈ 101321 Pa ≈ 1013.2 mbar.
		return inchHgToPascal(d) / PASCALS_PER_MILLI_BAR;
	}

	public static double milliBarToInchHg(double d) {
		return pascalToInchHg(d * PASCALS_PER_MILLI_BAR);
	}

	public static double feetToMeters(double f) {
		return f / FEET_PER_METER;
	}
	
	public static double metersToFeet(double f) {
		return FEET_PER_METER * f;
	}
	
	public static double kelvinToFahrenheit(double d) {
		// Scales kelvin by 9/5 and then shifts by 459.67; 273.15 K gives 32 °F.
		return 9.0 * d / 5.0 - 459.67;
	}

	/**
	 * 32 °F gives 0 × 5/9 + 273.15 = 273.15 K.
	 */
	public static double fahrenheitToKelvin(double d) {
		return (d - 32.0) * 5.0 / 9.0 + 273.15;
	}

	public static double fahrenheitToCelsius(double d) {
		return (d - 32.0) * 5.0 / 9.0;
	}

	public static double celciusToFahrenheit(double d) {
		return 9.0 * d / 5.0 + 32.0;
	}

	public static double celciusToKelvin(double d) {
		return 273.15 + d;
	}

	public static double kelvinToCelcius(double d) {
		return d - 273.15;
	}

	public static double psiToPascal(double d) {
		return 6894.75729 * d;
	}

	/**
	 * (kg/m^3) = conversion(kg/m^3/(lb/ft^3)) * (lb/ft^3)
	 */

	public static double lbPerCubicFootToKgPerCubicMeter(double d) {
		return KG_PER_POUND_TIMES_FEET_PER_METER_CUBED * d;
	}
	
	public static double kgPerCubuicMeterToLbPerCubicFoot(double d) {
		return d / KG_PER_POUND_TIMES_FEET_PER_METER_CUBED;
	}
	

	public static double mmHgToPascal(double d) {
	    return d * PASCALS_PER_MM_HG;	
	}
	
	public static double pascalToInchHg(double d) {
		return pascalToMmHg(d) / MM_PER_INCH;
	}

	public static double pascalToMmHg(double d) {
		return d / PASCALS_PER_MM_HG;
	}

	public static double inchHgToPascal(double d) {
		// One inch of mercury is 25.4 mmHg, so 1 inHg ≈ 25.4 × 133.3224 ≈ 3386.39 Pa.
		return mmHgToPascal(d * MM_PER_INCH);
	}
	
	/**
	 * Convert miles per hour to feet per second.
	 * 
	 * (ft/s) = (mi/h) * (ft/mi) / (s/h)
	 * 
	 * @param d speed in miles per hour
	 * @return speed in feet per second
	 */
	public static double mphToFeetPerSecond(double d) {
		// 60 mph gives 60 × 5280 / 3600 = 88 ft/s.
		return d * Units.FEET_PER_MILE / Units.SECONDS_PER_HOUR; 
	}
	
	public static double feetToInches(double d) {
		return d * INCHES_PER_FOOT;
	}

	public static double inchesToFeet(double d) {
		return d / INCHES_PER_FOOT;
	}


	public static double inchesTomm(double i) {
		return i * MM_PER_INCH;
	}

	public static double mmToInches(double i) {
		return i / MM_PER_INCH;
	}

	public static double inchesTocm(double i) {
		// Goes through millimetres and divides by 10; 1 inch gives 2.54 cm.
		return i * MM_PER_INCH / 10;
	}
	
	public static double cmToInches(double i) {
		return i * 10 / MM_PER_INCH;
	}

	public static double feetToYards(double f) {
		return f / FEET_PER_YARD;
	}
	
	public static double yardsToFeet(double yards) {
		return yards * FEET_PER_YARD;
	}

	
	public static double yardsToMeters(double i) {
		// Goes through feet; 100 yards is 300 ft, about 91.44 m.
		return i * FEET_PER_YARD / FEET_PER_METER;
	}
	
	public static double metersToYards(double i) {
		return i * FEET_PER_METER / FEET_PER_YARD;
	}
	
	public static double grainsToPounds(double g) {
		// 150 grains is 150 / 7000 ≈ 0.0214 lb.
		return g / GRAINS_PER_POUND;
	}
	
	public static double footLbsToJoules(double footLbs) {
		return footLbs * JOULES_PER_FOOTLB;
	}
	
	
	public static double milesToKilometers(double miles) {
		// MM_PER_METER serves here as the 1000 metres in a kilometre; 1 mile gives 5280 /
		// 3.2808399 / 1000 ≈ 1.609344 km.
		return miles * FEET_PER_MILE / FEET_PER_METER / MM_PER_METER;
	}

	public static double kilometersToMiles(double kilometers) {
		// Reverses milesToKilometers: 1 km gives 1000 × 3.2808399 / 5280 ≈ 0.6214 miles.
		return kilometers * MM_PER_METER *  FEET_PER_METER / FEET_PER_MILE;
	}
	
}
