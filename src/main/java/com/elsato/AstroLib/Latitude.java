package com.elsato.AstroLib;

/**
 * A geographic latitude in decimal degrees, positive north.
 */
public class Latitude {
	final double degrees;

	public Latitude(double degrees) {
		this.degrees = degrees;
	}
}
