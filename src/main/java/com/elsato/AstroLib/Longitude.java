package com.elsato.AstroLib;

/**
 * A geographic longitude in decimal degrees, positive east.
 */
public class Longitude {
	final double degrees;

	public Longitude(double degrees) {
		this.degrees = degrees;
	}
}
