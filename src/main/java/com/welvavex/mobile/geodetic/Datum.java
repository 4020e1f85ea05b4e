package com.welvavex.mobile.geodetic;

/** Geodetic datums: each has its ellipsoid and its (mean) shift to WGS84 in metres. */
public enum Datum {
	WGS84("WGS84", 6378137.0, 298.257223563, 0, 0, 0),
	NAD27("NAD27", 6378206.4, 294.9786982, -8, 160, 176),
	NAD83("NAD83", 6378137.0, 298.257222101, 0, 0, 0);

	private final String name;
	private final double a;
	private final double f;
	private final double dx, dy, dz;

	Datum(String name, double a, double invF, double dx, double dy, double dz) {
		this.name = name;
		this.a = a;
		this.f = 1 / invF;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	public String getName() {
		return name;
	}

	/** Semi-major axis in metres. */
	public double getSemiMajorAxis() {
		return a;
	}

	public double getFlattening() {
		return f;
	}

	/** The datum of that name (any case), or null. */
	public static Datum byName(String name) {
		for (Datum d : values()) {
			if (d.name.equalsIgnoreCase(name)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Molodensky transformation of a WGS84 position (degrees, metres) into this datum.
	 * Returns {latitude, longitude, height}.
	 */
	public double[] fromWGS84(double lat, double lon, double h) {
		if (this == WGS84) {
			return new double[] { lat, lon, h };
		}
		double fa = WGS84.f, aa = WGS84.a;
		double da = a - aa, df = f - fa;
		double sx = -dx, sy = -dy, sz = -dz;
		double phi = Math.toRadians(lat), lam = Math.toRadians(lon);
		double sp = Math.sin(phi), cp = Math.cos(phi), sl = Math.sin(lam), cl = Math.cos(lam);
		double e2 = fa * (2 - fa);
		double b = aa * (1 - fa);
		double w = 1 - e2 * sp * sp;
		double rn = aa / Math.sqrt(w);
		double rm = aa * (1 - e2) / (w * Math.sqrt(w));
		double dPhi = (-sx * sp * cl - sy * sp * sl + sz * cp + da * (rn * e2 * sp * cp) / aa
				+ df * (rm * aa / b + rn * b / aa) * sp * cp) / (rm + h);
		double dLam = (-sx * sl + sy * cl) / ((rn + h) * cp);
		double dh = sx * cp * cl + sy * cp * sl + sz * sp - da * aa / rn + df * b / aa * rn * sp * sp;
		return new double[] { lat + Math.toDegrees(dPhi), lon + Math.toDegrees(dLam), h + dh };
	}
}
