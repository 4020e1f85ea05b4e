package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.config.ConfigurationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * formatLocation in each format the settings offer, in WGS84 and NAD27. The CN Tower (43°38'33.24"N 79°23'13.7"W) is
 * at UTM 17T 630084 4833438 (WGS84, as published). The NAD27 figures were worked out apart from the app: WGS84 to
 * Earth-centred x/y/z, minus the NAD27 shift (-8, 160, 176) m, back to latitude/longitude on Clarke 1866 (43.6425729,
 * -79.3874066), and UTM by the Krüger series (630066.4 E, 4833223.1 N).
 */
@RunWith(RobolectricTestRunner.class)
public class GeodeticCoordinateTest {
	private final GeodeticCoordinate cnTower = new GeodeticCoordinate(43 + 38 / 60.0 + 33.24 / 3600, -(79 + 23 / 60.0 + 13.7 / 3600));

	@After
	public void wgs84() {
		ConfigurationManager.datum.set("WGS84");
	}

	private String[] parts(GeodeticCoordinate c, int format) {
		return c.formatLocation("@@", format, false).split("@@"); // as GraticuleOverlay splits it
	}

	@Test
	public void formatsInEachFormatInWgs84AndNad27() {
		assertEquals("N 43.64257°, W 79.38714°", cnTower.formatLocation(", ", 0, false));
		assertEquals("N 43° 38.554', W 79° 23.228'", cnTower.formatLocation(", ", 1, false));
		assertEquals("N 43° 38' 33.2\", W 79° 23' 13.7\"", cnTower.formatLocation(", ", 2, false));
		assertArrayEquals(new String[] {"17T", "630084E", "4833438N"}, parts(cnTower, 3));
		assertArrayEquals(new String[] {"17TPJ", "30084", "33438"}, parts(cnTower, 5));

		ConfigurationManager.datum.set("NAD27");
		assertEquals("N 43.64257°, W 79.38741°", cnTower.formatLocation(", ", 0, false));
		String[] utm = parts(cnTower, 3);
		assertEquals("17T", utm[0]);
		assertEquals(630066.4, Double.parseDouble(utm[1].replace("E", "")), 1);
		assertEquals(4833223.1, Double.parseDouble(utm[2].replace("N", "")), 1);
		// MGRS on Clarke 1866 letters its rows 10 on ("AL" lettering): J becomes U
		assertArrayEquals(new String[] {"17TPU", "30066", "33223"}, parts(cnTower, 5));
	}

	@Test
	public void southernAndEasternHemispheres() {
		// Sydney: latitude band H, northing counted from 10 000 km south, MGRS rows shifted in even zones
		GeodeticCoordinate sydney = new GeodeticCoordinate(-33.8688, 151.2093);
		assertArrayEquals(new String[] {"56H", "334368E", "6250948N"}, parts(sydney, 3));
		assertArrayEquals(new String[] {"56HLH", "34368", "50948"}, parts(sydney, 5));
	}
}
