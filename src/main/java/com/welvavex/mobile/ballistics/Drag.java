/*
 * Computes drag on a projectile at a given velocity from a piecewise power-law table, scaled by a
 * ballistic coefficient and an air-density correction. The public constructors first pick the
 * table through the private one, then derive the correction either from Fahrenheit temperature,
 * inches-of-mercury pressure and humidity, or from altitude in feet. They convert these values
 * through Units before calling Atmosphere. computeDrag and BallisticCoefficient.get each keep the
 * index found by the previous call and walk up or down from it, so a slowly changing velocity
 * touches only a few rows; that index is mutable per-instance state.
 */
package com.welvavex.mobile.ballistics;

public class Drag {
    /**
     * Ballistic coefficient that can change with velocity band: vFloor holds the band floors in
     * descending order, and bc holds the coefficient for the band at the same position.
     */
    public static class BallisticCoefficient {
        public double[] bc;
        public int[] vFloor;

        int index;

        /**
         * Single-band form: a floor of 0 makes the one coefficient apply to every positive
         * velocity.
         */
        public BallisticCoefficient(double bc) {
            this.bc = new double[1];
            this.vFloor = new int[1];
            this.bc[0] = bc;
            this.vFloor[0] = 0;
        }

        /**
         * Stores the caller's arrays themselves, without copying them. They must have equal
         * length, the floors must descend, and the last floor must lie below every velocity passed
         * to get.
         */
        public BallisticCoefficient(int[] vFloor, double[] bc) {
            this.bc = bc;
            this.vFloor = vFloor;
        }

        /**
         * Moves the cached index toward higher bands while velocity exceeds the next higher floor,
         * then toward lower bands while velocity is at or below the current floor. It ends on the
         * first band whose floor is strictly below velocity. With floors {2000, 0} and velocity
         * 2000 the result is bc[1], because equality falls to the lower band. A velocity at or
         * below the last floor runs the index past the array end and throws.
         */
        public double get(double velocity) {
            while (index > 0 && velocity > vFloor[index - 1]) {
                --index;
            }
            while (velocity <= vFloor[index]) {
                ++index;
            }
            return bc[index];
        }

        @Override
        public String toString() {
            return "bc[0]=" + bc[0];
        }


    }

    /**
     * Only G1 selects a table; every other DragType throws IllegalArgumentException, so the public
     * constructors fail before computing any correction.
     */
    private Drag(DragType dragType, BallisticCoefficient ballisticCoefficient) {
        switch (dragType) {
            case G1:
                dragData = g1DragTable;
                this.ballisticCoefficient = ballisticCoefficient;
                break;
            default:
                throw new IllegalArgumentException("The dragType " + dragType + " is not yet implmented");
        }
    }


    public Drag(DragType dragType, BallisticCoefficient ballisticCoefficient, boolean isMetro, double temperature, double pressure, double humidity) {
        this(dragType, ballisticCoefficient);
        double temperatureKelvin = Units.fahrenheitToKelvin(temperature);
        double pressurePascal = Units.inchHgToPascal(pressure);
        this.atmosphericCorrection = Atmosphere.densityRatio(isMetro, temperatureKelvin, pressurePascal, humidity);
    }

    public Drag(DragType dragType, BallisticCoefficient ballisticCoefficient, boolean isMetro, double altitude) {
        this(dragType, ballisticCoefficient);
        double altitudeMeters = Units.feetToMeters(altitude);
        this.atmosphericCorrection = Atmosphere.densityRatio(isMetro, altitudeMeters);
    }

    private DragData[] dragData;
    private BallisticCoefficient ballisticCoefficient;
    private double atmosphericCorrection;

    /**
     * Uses the same cached-index walk as BallisticCoefficient.get over the table floors, then
     * returns velocity^exponent × scale / coefficient × correction. At 3000 the walk stops at row
     * 5 (floor 2960), since 3000 is at or below each floor of rows 0 to 4. Above 4230, row 0 is
     * used, and velocity must be above 0.
     */
    public double computeDrag(double velocity) {
        while (index > 0 && velocity > dragData[index - 1].vFloor) {
            --index;
        }
        while (velocity <= dragData[index].vFloor) {
            ++index;
        }
        double scale = dragData[index].scale;
        double exponent = dragData[index].exponent;
        return Math.pow(velocity,exponent) * scale / ballisticCoefficient.get(velocity) * atmosphericCorrection;

    }

    // G1 drag table: each row holds the lower velocity bound of its segment, a scale and an exponent.
    private static DragData[] g1DragTable = {
            /*0*/ new DragData(4230, 1.477404177730177E-04,	1.9565),
            /*1*/ new DragData(3680, 1.920339268755614E-04,	1.925 ),
            /*2*/ new DragData(3450, 2.894751026819746E-04,	1.875 ),
            /*3*/ new DragData(3295, 4.349905111115636E-04,	1.825 ),
            /*4*/ new DragData(3130, 6.520421871892662E-04,	1.775 ),
            /*5*/ new DragData(2960, 9.748073694078696E-04,	1.725 ),
            /*6*/ new DragData(2830, 1.453721560187286E-03,	1.675 ),
            /*7*/ new DragData(2680, 2.162887202930376E-03,	1.625 ),
            /*8*/ new DragData(2460, 3.209559783129881E-03,	1.575 ),
            /*9*/ new DragData(2225, 3.904368218691249E-03,	1.55 ),
            /*10*/ new DragData(2015, 3.222942271262336E-03,	1.575 ),
            /*11*/ new DragData(1890, 2.203329542297809E-03,	1.625 ),
            /*12*/ new DragData(1810, 1.511001028891904E-03,	1.675 ),
            /*13*/ new DragData(1730, 8.609957592468259E-04,	1.75 ),
            /*14*/ new DragData(1595, 4.086146797305117E-04,	1.85 ),
            /*15*/ new DragData(1520, 1.954473210037398E-04,	1.95 ),
            /*16*/ new DragData(1420, 5.431896266462351E-05,	2.125 ),
            /*17*/ new DragData(1360, 8.847742581674416E-06,	2.375 ),
            /*18*/ new DragData(1315, 1.456922328720298E-06,	2.625 ),
            /*19*/ new DragData(1280, 2.419485191895565E-07,	2.875 ),
            /*20*/ new DragData(1220, 1.657956321067612E-08,	3.25 ),
            /*21*/ new DragData(1185, 4.745469537157371E-10,	3.75 ),
            /*22*/ new DragData(1150, 1.379746590025088E-11,	4.25 ),
            /*23*/ new DragData(1100, 4.070157961147882E-13,	4.75 ),
            /*24*/ new DragData(1060, 2.938236954847331E-14,	5.125 ),
            /*25*/ new DragData(1025, 1.228597370774746E-14,	5.25 ),
            /*26*/ new DragData(980, 2.916938264100495E-14,	5.125 ),
            /*27*/ new DragData(945, 3.855099424807451E-13,	4.75 ),
            /*28*/ new DragData(905, 1.185097045689854E-11,	4.25 ),
            /*29*/ new DragData(860, 3.566129470974951E-10,	3.75 ),
            /*30*/ new DragData(810, 1.045513263966272E-08,	3.25 ),
            /*31*/ new DragData(780, 1.291159200846216E-07,	2.875 ),
            /*32*/ new DragData(750, 6.824429329105383E-07,	2.625 ),
            /*33*/ new DragData(700, 3.569169672385163E-06,	2.375 ),
            /*34*/ new DragData(640, 1.839015095899579E-05,	2.125 ),
            /*35*/ new DragData(600, 5.711174688734240E-05,	1.95 ),
            /*36*/ new DragData(550, 9.226557091973427E-05,	1.875 ),
            /*37*/ new DragData(250, 9.337991957131389E-05,	1.875 ),
            /*38*/ new DragData(100, 7.225247327590413E-05,	1.925 ),
            /*39*/ new DragData(65,  5.792684957074546E-05,	1.975 ),
           /*40 */ new DragData(0,   5.206214107320588E-05,	2.0 ),
    };

    /**
     * Row of g1DragTable matched by the last computeDrag call; starts at 0.
     */
    private int index;


    private static class DragData {
        int vFloor;
        double scale;
        double exponent;

        public DragData(int vFloor, double scale, double exponent) {
            this.vFloor = vFloor;
            this.scale = scale;
            this.exponent = exponent;
        }


    }


    public static enum DragType {
        G1,
        G2,
        G3,
        G4,
        G5,
        G6,
        G7,
        G8;


    }

    @Override
    public String toString() {
        // Shows only the first coefficient band and the density correction.
        return String.format("%s ac=%f", ballisticCoefficient, atmosphericCorrection);
    }

}
