package com.elsato.AstroLib;

import java.util.Calendar;

/**
 * Times of the principal phases of the moon, from the mean phase and its main periodic corrections (a few
 * minutes).
 */
public class Lunar {
	/** The mean synodic month in days. */
	public static final double SYNODIC = 29.530588861;

	/**
	 * @param jd A Julian date (whole days)
	 * @param phase 0 new, 1 first quarter, 2 full, 3 third quarter
	 * @param date The calendar date of jd (not needed by the calculation)
	 * @return The Julian date of that phase in the lunation that began with the last new moon at or before jd
	 */
	public static double getPhase(long jd, int phase, Calendar date) {
		return phaseJd(lunation(jd) + phase / 4.0);
	}

	/** The lunation number (0 = the new moon of 2000 January 6) of the last new moon at or before jd. */
	static double lunation(double jd) {
		double k = Math.floor((jd - 2451550.09766) / SYNODIC);
		if (phaseJd(k) > jd)
			k--;
		else if (phaseJd(k + 1) <= jd)
			k++;
		return k;
	}

	/** Julian date of the phase with lunation number k (fraction .25 first quarter, .5 full, .75 third quarter). */
	static double phaseJd(double k) {
		double t = k / 1236.85;
		double jd = 2451550.09766 + SYNODIC * k + 0.00015437 * t * t;
		double e = 1.0 - 0.002516 * t;
		double m = (2.5534 + 29.1053567 * k) * AstroOps.DEG;
		double mm = (201.5643 + 385.81693528 * k) * AstroOps.DEG;
		double f = (160.7108 + 390.67050284 * k) * AstroOps.DEG;
		double q = k - Math.floor(k);
		if (q == 0.0 || q == 0.5)
			jd += (q == 0.0 ? -0.4072 : -0.40614) * Math.sin(mm) + (q == 0.0 ? 0.17241 : 0.17302) * e * Math.sin(m)
				+ 0.01608 * Math.sin(2 * mm) + 0.01039 * Math.sin(2 * f) + 0.00739 * e * Math.sin(mm - m)
				- 0.00514 * e * Math.sin(mm + m) + 0.00208 * e * e * Math.sin(2 * m) - 0.00111 * Math.sin(mm - 2 * f);
		else {
			jd += -0.62801 * Math.sin(mm) + 0.17172 * e * Math.sin(m) - 0.01183 * e * Math.sin(mm + m)
				+ 0.00862 * Math.sin(2 * mm) + 0.00804 * Math.sin(2 * f) + 0.00454 * e * Math.sin(mm - m)
				+ 0.00204 * e * e * Math.sin(2 * m) - 0.0018 * Math.sin(mm - 2 * f);
			double w = 0.00306 - 0.00038 * e * Math.cos(m) + 0.00026 * Math.cos(mm);
			jd += q < 0.5 ? w : -w;
		}
		// dynamical time to universal time (about 70 s)
		return jd - 0.0008;
	}
}
