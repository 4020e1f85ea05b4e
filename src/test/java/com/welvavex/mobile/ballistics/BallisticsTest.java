/*
 * Checks drop, velocity, energy, time of flight and wind drift from the Ballistics solver for one
 * load at 100-yard steps out to 500, with and without a crosswind.
 */
package com.welvavex.mobile.ballistics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The README's example: .308 Win, 168 gr, G1 0.462, 2650 fps, zeroed at 100 yd. */
public class BallisticsTest {

	/**
	 * Only the wind varies. calcElevationAngle must run before computeTrajectory so that the drop
	 * is zero at the 100-yard zero.
	 */
	private static Ballistics load(double windSpeed, double windAngle) {
		Ballistics b = new Ballistics(Drag.DragType.G1, new Drag.BallisticCoefficient(0.462),
				2650, 1.5, 0, windSpeed, windAngle, false, true, 0, 59, 29.92, 0, 168);
		b.calcElevationAngle(100);
		b.computeTrajectory(0, 500, 100);
		return b;
	}

	@Test
	public void readmeExampleGivesDropVelocityAndEnergy() {
		Ballistics b = load(0, 0);
		assertEquals(0.0, b.getDrop(100), 0.05);
		assertEquals(-15.2, b.getDrop(300), 0.05);
		assertEquals(-62.2, b.getDrop(500), 0.05);
		assertEquals(2460, b.getVelocity(100), 0.5);
		assertEquals(1780, b.getVelocity(500), 0.5);
		assertEquals(2619, b.getEnergy(0), 0.5);
		assertEquals(1182, b.getEnergy(500), 0.5);
		assertEquals(0.6916, b.getTime(500), 0.0005);
	}

	@Test
	public void crosswindDriftsWithoutChangingDrop() {
		// The result is consistent with 22.07 in at 500 yd being 22.07 / (5 × 1.047) ≈ 4.21 MOA.
		// Wind moves the bullet sideways only, so the drop stays -62.2.
		Ballistics b = load(10, 90);
		assertEquals(22.07, b.getWindage(500), 0.05);
		assertEquals(4.21, b.getWindageMOA(500), 0.01);
		assertEquals(-62.2, b.getDrop(500), 0.05);
	}
}
