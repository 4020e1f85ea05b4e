/*
 * Integrates a point-mass bullet path in feet and seconds under gravity, drag from a Drag model,
 * and headwind. The constructor builds the drag model from standard or measured atmosphere and
 * splits the wind into head and cross components. calcElevationAngle finds the launch angle that
 * brings the path back to the line of sight at a zero range by repeated computeTrajectory runs.
 * computeTrajectory fills a point array at yard intervals, and the yardage getters map a range to
 * an index through ydg_to_index, so they depend on start, step and pointCount from the latest
 * computeTrajectory call.
 */
package com.welvavex.mobile.ballistics;

public class Ballistics {

	/**
	 * Each point reads bulletMass, crosswind and muzzleVelocity from the enclosing instance, so a
	 * point reflects that object's current fields.
	 */
	public class Point {
		
		private double x;
		private double y;
		private double velocity;
		private double time;
		private double velocityX;

		public Point (double x, double y, double v, double t, double vx ) {
			this.x = x;
			this.y = y;
			velocity = v;
			time = t;
			velocityX = vx;
		}

		public double getHorizontalDistance() {
			return x;
		}

		public double getDrop() { return Units.feetToInches(y); }

		public double getTime() { return time; }

		public double getDropMOA() {
			// Atan of drop over distance in degrees, times 60, gives minutes of angle; the sign is
			// flipped so a drop below the line of sight reads positive.
			return -atanMOA( y, x );
		}

		public double getVelocity() {
			return velocity;
		}
		
		public double getVelocityX() { return velocityX; }

		public double getEnergy() {
			// Pounds divided by GRAVITY gives slugs, so one half m v squared comes out in
			// foot-pounds.
			return  (bulletMass/GRAVITY) *  velocity*velocity/ 2;
		}
		
		public double getWindage() {
			double Vw = Units.feetToInches(crosswind);
			// Windage is the crosswind in inches per second times the lag between the actual time
			// and the drag-free time x / muzzleVelocity. Example: t = 0.5 s, x = 1000 ft and mv =
			// 2800 fps give a lag of 0.143 s; at 10 mph, which is 176 in/s, that makes about 25.1
			// inches.
			return  (time - x / muzzleVelocity) * Vw;
		}

		public double getWindageMOA() {
			return atanMOA(getWindage(), Units.feetToInches(x) );
		}

		
		private double atanMOA( double y, double x ) {
			return 60.0*Math.toDegrees(Math.atan2(y,x));
		}

	}

	private static double GRAVITY = 32.174; // acceleration due to gravity in ft/s/s

	private Drag drag;
	private double muzzleVelocity;
	private Point[] trajectory;
	private int pointCount;
	private int start;
	private int step;
	private double muzzleOffset;
	private double elevationAngle;
	private double shootingAngle;
	private double bulletMass;
	private double headwind;
	private double crosswind;
	private double integrationStep;         // feet per integration step
	
	public Ballistics( Drag.DragType dragType, Drag.BallisticCoefficient bc, // which drag model
			double mv, 		// muzzle velocity in fps
			double mo,		// muzzle offset in inches
			double shootingAngleDegrees,	// degrees
			double windSpeed,			// miles/hour
			double windAngleDegrees,	// degrees
			boolean stdMetric,	// US or Metric standard
			boolean useStdAtmo,	// Standard "Standard" or non-standard
			double altitudeFT,	// check units
			double temperatureFarenheit,
			double pressureInHg,
			double relativeHumidity,
			double bulletMassGrains ){

		muzzleVelocity = mv;
		// The offset is negated so the path starts that far below the line of sight.
		muzzleOffset = -Units.inchesToFeet(mo);

		if ( useStdAtmo )
			drag = new Drag(dragType, bc,	stdMetric, altitudeFT);
		else
			drag = new Drag(dragType, bc, stdMetric,	temperatureFarenheit,
				pressureInHg, relativeHumidity );

		integrationStep =  1.0;	//feet
		shootingAngle = Math.toRadians(shootingAngleDegrees);
		bulletMass = Units.grainsToPounds(bulletMassGrains); // PoundMass
		
		// pointing into wind = headwind
		double windSpeedFps = Units.mphToFeetPerSecond(windSpeed);
		headwind = HeadWind(windSpeedFps, windAngleDegrees);
		crosswind = CrossWind(windSpeedFps, windAngleDegrees);
	
	}
	
	private static double HeadWind(double speed, double Angle ) {
		double Wangle = Math.toRadians(Angle);
		// An angle of 0 puts all the wind into headwind and 90 puts all of it into crosswind.
		return Math.cos(Wangle)*speed; 
	}

	private static double CrossWind(double speed, double Angle) {
		double Wangle = Math.toRadians(Angle);
		return Math.sin(Wangle)*speed;
	}
	
	public void calcElevationAngle( int zeroRange ) {
		double dElev = 0;
		double yPrev = 0;
		double closeEnough = Units.inchesToFeet(0.1);
		
		double saveHeadwind = headwind;
		double saveShootingAngle = shootingAngle;
		
		try {
			// Zeroing is done level and without headwind; the finally block restores both values,
			// even when convergence fails.
			headwind = 0;
			shootingAngle = 0;
	
			System.out.printf("close enough = %f\n", closeEnough );
			elevationAngle = 0;                // start with zero
			integrationStep = 1.0;
			
			
			for ( int i=0; i<20; i++ ) {
				// With stop equal to start, the array holds exactly one point, at the zero range
				// in yards.
				computeTrajectory(zeroRange, zeroRange, 1 );
	
				// A pointCount of 0 means the loop stopped before reaching the zero range.
				if (pointCount != 1)
					throw new RuntimeException("elevationAngle did not converge (mv="+muzzleVelocity+" "+drag);

				double y = trajectory[0].y;
				double x = trajectory[0].x;
	
				System.out.printf( "y=%8.8f x=%8.8f\n", y, x );
				
				if (i==0)
					dElev = Math.toRadians(2.0);
				else {
					if (Math.abs(y) <= closeEnough)
						return;
						
					// secant method step
					dElev = y * dElev/(yPrev-y);
					if ( Double.isInfinite(dElev) || Double.isNaN(dElev) )
						throw new RuntimeException("elevationAngle did not converge (b)");
				}
				
				yPrev = y;
				elevationAngle = elevationAngle + dElev;
			}
	
			throw new RuntimeException( "elevationAngle did not converge (c)");
		} finally {
			headwind = saveHeadwind;
			shootingAngle = saveShootingAngle;
		}
	}
	
	public double getElevationAngle() {
		return elevationAngle;
	}
	
	public void computeTrajectory(int start, int stop, int step) {
		
		this.start = start;
		this.step = step;
		
		// acceleration due to gravity in feet per second per second
		// Shooting angle is negative 90, pointing directly into the 
		// ground. and 90 pointing directly into space.
		double gy = -GRAVITY * Math.cos(shootingAngle + elevationAngle );
		
		/// TODO: need a better term for acceleration X. This is acceleration
		/// and wind speed. 
		double gx = -GRAVITY * Math.sin(shootingAngle + elevationAngle );
		

		double v = muzzleVelocity;

		double vx =  v * Math.cos(elevationAngle );
		double vy =  v * Math.sin(elevationAngle );

		double x = 0;		// feet 
		double y = muzzleOffset;
		double t = 0;

		// Example: start 0, stop 1000, step 100 gives 999/100 + 2 = 11 slots, for 0, 100, ...,
		// 1000 yards.
		trajectory = new Point[(stop-start-1)/step + 2];

		pointCount = 0;
		
		int xNextPoint = (int) Units.yardsToFeet(start);
		
		double	dt, vxPrev, vyPrev, a, ax, ay;

		while (true) {
		
			if ( x >= xNextPoint ) {
				// A point is recorded at the first integration step at or past each target
				// distance, so its x may overshoot by up to about one step.
				trajectory[pointCount++] = new Point( x, y, v, t, vx );
				if (pointCount >= trajectory.length)
					break;
				
				xNextPoint += Units.yardsToFeet(step);
			}

		
			// step 1: sample drag at current velocity
			dt = integrationStep / v;
			vxPrev = vx;
			vyPrev = vy;

			v = Math.sqrt( vx*vx + vy*vy);
		 
			// Drag is evaluated at airspeed, the ground speed plus the headwind.
			a = -drag.computeDrag(headwind+v);  // in feet/sec/sec for standard metrics
			ax = a * vx / v + gx;
			ay = a * vy / v + gy;

			vx = vx + dt * ax;
			vy = vy + dt * ay;

			// Position uses the average of the old and new velocity, a trapezoid step.
			x = x + dt * (vx + vxPrev) / 2.0;
			y = y + dt * (vy + vyPrev) / 2.0;
			t = t + dt;

			// The integration also stops once the path is steeper than about 71.6 degrees, which
			// can leave trailing slots empty.
			if (Math.abs(vy) > Math.abs(3.0*vx))
				break;
		}
		
	}

	
	public Point[] getTrajectory() {
		return trajectory;
	}
	
	private int ydg_to_index(int yardage) {
		int index = yardage-start;
		if (index < 0)
			throw new IndexOutOfBoundsException();
		// Example: start 100, step 50, yardage 250 gives index 3; 260 is not on the grid and
		// throws.
		if (index % step != 0)
			throw new IndexOutOfBoundsException();
		index = index / step;
		if (index >= pointCount )
			throw new IndexOutOfBoundsException();
		
		// This guard catches a point whose recorded distance lies more than a yard from the
		// requested range.
		if (Math.abs(Units.feetToYards(trajectory[index].x)-yardage) > 1.0)
			throw new RuntimeException( "ydg to index failed."+ yardage + " " + Units.feetToYards(trajectory[index].x));
		
			
		
		return index;
	}
	
	public double getDrop(int yardage) {
		return trajectory[ydg_to_index(yardage)].getDrop();
	}

	public double getDropMOA(int yardage) {
		return trajectory[ydg_to_index(yardage)].getDropMOA();
	}

	public double getTime(int yardage) {
		return trajectory[ydg_to_index(yardage)].time;
	}

	public double getWindage(int yardage) {
		return trajectory[ydg_to_index(yardage)].getWindage();
	}
	
	public double getWindageMOA(int yardage) {
		return trajectory[ydg_to_index(yardage)].getWindageMOA();
	}

	public double getVelocity(int yardage) {
		return trajectory[ydg_to_index(yardage)].getVelocity();
	}

	public double getEnergy(int yardage) {
		return trajectory[ydg_to_index(yardage)].getEnergy();
	}



}
