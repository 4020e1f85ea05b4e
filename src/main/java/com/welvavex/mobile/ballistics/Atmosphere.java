package com.welvavex.mobile.ballistics;

public class Atmosphere {



	private static double ACCELERATION_GRAVITY = 9.80665; 	 // meters / second squared
	private static double R = 8.31447215;  	            // joule/kelvin/mole

	public static double M_DRY_AIR = 28.9644e-3; // kg/mole
	public static double M_WATER  = 18.016e-3;   // kg/mole

	/**
	 * Specific gas constant: 8.31447 / 0.0289644 is about 287.06 J/(kg K).
	 */
	public static double R_DRY_AIR     = R/M_DRY_AIR;
	public static double R_WATER_VAPOR = R/M_WATER;

	private static double METRO_STANDARD_DENSITY = 1.203;
	private static double ICAO_STANDARD_DENSITY = Units.lbPerCubicFootToKgPerCubicMeter(.0765099);
	

	//
	// Atmospheric conditions at standard sea level temperature.
	//
	public static double METRO_BASE_PRESSURE = Units.mmHgToPascal (750) ; // base pressure 750 mmHg (i.e., 0.987 atm)
	public static double ICAO_BASE_PRESSURE  = Units.inchHgToPascal(29.9213);  //inHg

	public static double METRO_HUMIDITY  = 0.78;
	public static double ICAO_HUMIDITY = 0.0;

	public static double TEMPERATURE_LAPSE_RATE   = 0.0065;   //K/meter
	public static double TEMPERATURE_SEA_LEVEL = 288.15;
	
	
	// density ratio = density / standard density  
	public static double densityRatio( boolean isMetroStandard, double TemperatureKelvin, // Kelvin
			                           double pressurePascal,               // Pascals
			                           double humidity ) {
		// pressurePascal goes to airDensity as it is; humidity is a fraction
		// from 0 to 1.
		double standard_density;

		if ( isMetroStandard )
			standard_density = METRO_STANDARD_DENSITY;
		else
			standard_density = ICAO_STANDARD_DENSITY;

		double d            = airDensity( TemperatureKelvin, pressurePascal, humidity);

		double r =  d / standard_density;

		return r;
	}


	//
	// Calculate density ratio
	//
	public static double densityRatio(boolean stdMetric, double altitude) {
		// Altitude is in meters here; at 1000 m the lapse rate gives 281.65 K.
		double temperature = calcTemperature(altitude);
		double pressure;
		double humidity;

		if ( stdMetric ) {
			pressure = metroPressure(altitude);
			humidity = METRO_HUMIDITY;
		} else {
			pressure = icaoPressure(altitude);
			humidity = ICAO_HUMIDITY;
		}

		return densityRatio(stdMetric, temperature, pressure, humidity);
	}	

	//
	// Calculate density of air  kg/cubic meter 
	//

	public static double airDensity( double tempK, double pressurePascal, double humidity ) {
		// Partial pressure of water vapor is humidity times saturation pressure, so humidity 0
		// yields dry air only.
		double vapor_pressure_h2o = humidity*saturationVaporPressure( tempK );

		// calculate dry air pressure
		double p1   = pressurePascal - vapor_pressure_h2o;  

		// Total density is the dry-air density plus the vapor density, each p / (R_specific * T).
		double d =  p1/(R_DRY_AIR*tempK)  +  
		vapor_pressure_h2o/(R_WATER_VAPOR*tempK);

		return d;
	}

	public  static double   saturationVaporPressure ( double  TemperatureKelvin ) {
		 double   tc, r ;

		 tc = Units.kelvinToCelcius(TemperatureKelvin);

		// At 0 C this gives 611.21 Pa; at 20 C, about 2338 Pa.
		r = 611.21* Math.exp( (18.678 - tc/234.5) * (tc/(257.14+tc) ) ) ; // Pascal


		return r;
	}
	

	// 
	// Calculate temperature at altitude
	//
	public static double calcTemperature(double altitude) {
		return TEMPERATURE_SEA_LEVEL - TEMPERATURE_LAPSE_RATE*altitude;
	}

	//
	// Standard humidity values
	//
	public static double stdHumidity (boolean stdMetric) {
		if ( stdMetric )
			return METRO_HUMIDITY;
		else
			return ICAO_HUMIDITY;
	}


	/**
	 * Takes feet and returns inches of mercury, unlike metroPressure and icaoPressure, which take
	 * meters and return pascals.
	 */
	public static double stdPressure (boolean stdMetric, double altitudeFeet) {
		double altitudeMeters = Units.feetToMeters(altitudeFeet);
		double pressurePascal;

		if ( stdMetric )
			pressurePascal = metroPressure(altitudeMeters);
		else
			pressurePascal = icaoPressure(altitudeMeters);


		return Units.pascalToInchHg(pressurePascal);
	}




	//
	// Pressure at altitude in meters
	//
	public static double metroPressure(double altitude) {

		  
		// pressure data at altitude in inches of mercury
		// from 0 to 15,000 feet at 1000 foot increments
		double[] data = {
			29.53, 28.45, 27.41, 26.41, 25.45, 24.52, 23.62, 22.75, 
			21.91, 21.11, 20.33, 19.58, 18.85, 18.16, 17.48, 16.83
			};

		// find nearest index
		double altitudeInK = Units.metersToFeet(altitude) / 1000;
		// The index is clamped so index+1 stays in range; altitudes below 0 or above 15,000 ft
		// extrapolate from the end segment. For 2500 ft: index 2, 27.41 + (26.41 - 27.41) * 0.5 =
		// 26.91 inHg.
		int index = (int)altitudeInK;

		// set exceptions for end points
		if (index < 0)
			index = 0;
		else if (index >= (data.length-1))
			index = data.length-2;

		// linear interpolation
		double pressure = 
			data[index] + (data[index+1] - data[index]) * (altitudeInK - index);

		// convert to pascals
		return Units.inchHgToPascal(pressure);
	}

	//
	// Calculate pressure at altitude
	//
	public static  double icaoPressure( double HeightMetres) {
		 // g*M/(R*L) is about 0.28404 / 0.054044, or 5.256.
		 double exponent = ACCELERATION_GRAVITY * M_DRY_AIR / (R * TEMPERATURE_LAPSE_RATE);
		 
		// Above about 44,331 m (288.15 / 0.0065) the base is negative and Math.pow returns NaN.
		return ICAO_BASE_PRESSURE*Math.pow((1.0-TEMPERATURE_LAPSE_RATE*HeightMetres/TEMPERATURE_SEA_LEVEL),
				   exponent );
	}



	public static double calcFR(double Temperature, double Pressure, double RelativeHumidity) {
	/*
		 Temperature - ( Degrees F )
		 Pressure - (Inches of Mercury)
		 RelativeHumidity - ( Used as a decimal ie. 50% is .50)
	 */
		double VPw = 4.0e-6*(Math.pow(Temperature,3)) - 4.0e-4*(Math.pow(Temperature,2)) + 0.0234*Temperature-0.2517;
		double FRH = 0.995*(Pressure/(Pressure-0.3783*RelativeHumidity*VPw));
		return FRH;
	}

	public static double calcFP(double Pressure) {
	/*
	 Pressure in inches of mercury.
	 The standard pressure Pstd is 29.53 in. mercury.
	 FP = (P - Pstd) / Pstd
	 with P is the pressure at location (horizontal shooting),
	 and Pstd is the standard pressure
		at a standard altitude
	 */
		 double Pstd = 29.53;
		 return (Pressure - Pstd) / Pstd;
	}

	public static double calcFT(double Temperature, double Altitude) {
	/*
		 Temperature in degrees Farenheit.
	 Needs the altitude in feet above sea level.
		T(ft) = -0.0036*h + 59
		FT = (t -T(ft))/(459.6 + T(ft))
	 */
		 double Tstd = -0.0036*Altitude +59;
		 // Adding 459.6 converts Fahrenheit to an absolute temperature; FT is 0 when Temperature
		 // equals Tstd.
		 double FT = (Temperature - Tstd)/(459.6 + Tstd);
		return FT;
	}

	public static double  calcFA(double Altitude) {
	//  Altitude - Altitude above sea level in feet
	 double fa = -0.000000000000004*Math.pow(Altitude ,3)  + 0.0000000004*Math.pow(Altitude ,2) -  0.00003*(Altitude)+ 1;
		// The polynomial equals 1 at 0 ft, so FA is 1 at sea level and grows with altitude.
		return 1/fa;
	}

	public static double AtmCorrect(double DragCoefficient, double Altitude, double Barometer, double Temperature, double RelativeHumidity) {
	/*
	 DragCoefficient - The drag curve coef. for the bullet being used.
	 Altitude - Altitude above sea level in feet
	 Barometer - Pressure in inches of mercury (Hg)
	 Temperature - Measured temperature in degrees Farenheit
	 RelativeHumidity - Defined as a decimal, so 50% is .50
	 Corrects the drag coef. using altitude, air temperature, pressure and relative humidity.
	 */
	 
		 
	double FA = calcFA(Altitude);
	double FT = calcFT(Temperature, Altitude);
	double FR = calcFR(Temperature, Barometer, RelativeHumidity);
	double FP = calcFP(Barometer);
	// At 29.53 inHg and the standard temperature for the altitude, FP and FT are 0 and CD reduces
	// to FA*FR.
	double CD = (1+ FT - FP)*FA*FR;
	return  DragCoefficient *CD ;
	}

}
