package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.config.ConfigurationManager;

import java.util.Locale;

/** A WGS84 position in degrees, with an optional altitude in metres. */
public class GeodeticCoordinate {
	private static final double EARTH_RADIUS = 6371008.8;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
	private static final String MGRS_COLUMNS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String MGRS_ROWS = "ABCDEFGHJKLMNPQRSTUV";

	private double latitude;
	private double longitude;
	private float altitude;
	private boolean altitudeAvailable;

	public GeodeticCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getAltitude() {
		return altitude;
	}

	/** Sets the altitude and makes it available. */
	public void setAltitude(float altitude) {
		this.altitude = altitude;
		altitudeAvailable = true;
	}

	public boolean isAltitudeAvailable() {
		return altitudeAvailable;
	}

	public void setAltitudeAvailable(boolean available) {
		altitudeAvailable = available;
	}

	/** This position in the given datum. */
	public GeodeticCoordinate toDatum(Datum datum) {
		double[] p = datum.fromWGS84(latitude, longitude, altitude);
		GeodeticCoordinate c = new GeodeticCoordinate(p[0], p[1]);
		c.altitude = (float) p[2];
		c.altitudeAvailable = altitudeAvailable;
		return c;
	}

	/** Great-circle distance in metres. */
	public double distanceTo(GeodeticCoordinate other) {
		double p1 = Math.toRadians(latitude), p2 = Math.toRadians(other.latitude);
		double dp = p2 - p1, dl = Math.toRadians(other.longitude - longitude);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Initial bearing to other in degrees true, 0..360. */
	public double bearingTo(GeodeticCoordinate other) {
		double p1 = Math.toRadians(latitude), p2 = Math.toRadians(other.latitude);
		double dl = Math.toRadians(other.longitude - longitude);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** formatLocation with ", ", the configured format and no Leap device. */
	public String formatLocationWithCurrentLocationFormat() {
		return formatLocation(", ", (int) ConfigurationManager.locationFormat.get(), false);
	}

	/**
	 * The position in the configured datum. Formats 0 (N 38.12345°), 1 (N 38° 07.407'),
	 * 2 (N 38° 07' 24.4") give latitude and longitude; 3 (UTM) gives zone+band, easting, northing;
	 * 5 (MGRS) gives zone+band+square, easting, northing (metres within the square). The parts are
	 * joined by separator. isLeap is not used.
	 */
	public String formatLocation(String separator, int format, boolean isLeap) {
		Datum datum = Datum.byName(ConfigurationManager.datum.get());
		GeodeticCoordinate c = toDatum(datum == null ? Datum.WGS84 : datum);
		if (format == 3 || format == 5) {
			return c.formatGrid(separator, format == 5, datum == null ? Datum.WGS84 : datum);
		}
		return formatAngle(c.latitude, format, "N", "S") + separator + formatAngle(c.longitude, format, "E", "W");
	}

	private static String formatAngle(double value, int format, String pos, String neg) {
		String h = value < 0 ? neg : pos;
		double v = Math.abs(value);
		if (format == 1) {
			long t = Math.round(v * 60000);
			return String.format(Locale.US, "%s %d° %06.3f'", h, t / 60000, (t % 60000) / 1000.0);
		} else if (format == 2) {
			long t = Math.round(v * 36000);
			return String.format(Locale.US, "%s %d° %02d' %04.1f\"", h, t / 36000, (t / 600) % 60, (t % 600) / 10.0);
		}
		return String.format(Locale.US, "%s %.5f°", h, v);
	}

	/** UTM (or MGRS) of this position on the datum's ellipsoid. */
	private String formatGrid(String separator, boolean mgrs, Datum datum) {
		double a = datum.getSemiMajorAxis(), f = datum.getFlattening();
		double k0 = 0.9996, e2 = f * (2 - f), ep2 = e2 / (1 - e2);
		double e4 = e2 * e2, e6 = e4 * e2;
		int zone = Math.min(60, (int) Math.floor((longitude + 180) / 6) + 1);
		double lon0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
		double phi = Math.toRadians(latitude);
		double sp = Math.sin(phi), cp = Math.cos(phi), tp = Math.tan(phi);
		double n = a / Math.sqrt(1 - e2 * sp * sp);
		double t = tp * tp, c = ep2 * cp * cp, aa = cp * (Math.toRadians(longitude) - lon0);
		double m = a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
		double easting = k0 * n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120) + 500000;
		double northing = k0 * (m + n * tp * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
		if (latitude < 0) {
			northing += 10000000;
		}
		int band = (int) Math.floor((latitude + 80) / 8);
		String zoneText = zone + "" + BANDS.charAt(Math.max(0, Math.min(BANDS.length() - 1, band)));
		long e = (long) Math.floor(easting), nn = (long) Math.floor(northing);
		if (!mgrs) {
			return zoneText + separator + e + "E" + separator + nn + "N";
		}
		// 100 km square: columns run on in sets of 8 letters per zone, rows repeat every 20 letters
		// (shifted by 5 in even zones, and by 10 more on the Clarke 1866 ellipsoid).
		int col = ((zone - 1) % 3) * 8 + (int) Math.max(1, Math.min(8, e / 100000)) - 1;
		int row = (int) ((nn / 100000) + (zone % 2 == 0 ? 5 : 0) + (datum == Datum.NAD27 ? 10 : 0)) % 20;
		return zoneText + MGRS_COLUMNS.charAt(col) + MGRS_ROWS.charAt(row) + separator
				+ String.format(Locale.US, "%05d", e % 100000) + separator + String.format(Locale.US, "%05d", nn % 100000);
	}
}
