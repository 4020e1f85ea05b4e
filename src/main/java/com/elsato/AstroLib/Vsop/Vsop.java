package com.elsato.AstroLib.Vsop;

import com.elsato.AstroLib.AstroOps;
import com.elsato.AstroLib.LocationElements;

/**
 * Static methods to work with the VSOP theory for solar system bodies.
 *
 */
public class Vsop {
    /**
     * Compute a latitude, longitude or radius value for a given planet, at some time in the past or future.
     * @param jcen  Time in Julian centuries from 2000 JD
     * @param planet Planet id number (1-8: Mercury-Neptune)
     * @param ltype 0: latitude, 1: longitude, 2: radius
     * @return  The requested value for the given julian date
     */
        public static double calcLE(double jcen, int planet, int ltype) {
        double rval = 0.0;
        
        // Planet ids outside 1 to 8 skip all work and return 0.0.
        if ((planet>0) && (planet<9)) {
			VsopTerms[] pT = null;		// make a pointer
			double sum;
			double t,powerOfT;
			VsopSet[] pv;
			int i,j=0;

			// The series run in Julian millennia, so jcen = 1.0 gives t = 0.1.
			t = jcen / 10.0;	// use millennia
			powerOfT = 1.0;		// t ^ i

			switch(planet) {
				case 1:
					switch (ltype) {
						case 0: pT=Mercury.MercuryLatTerms; break;
						case 1: pT=Mercury.MercuryLonTerms; break;
						case 2: pT=Mercury.MercuryRadTerms; break;
						default: break;
					}
					break;
				case 2:
					switch (ltype) {
						case 0: pT=Venus.VenusLatTerms; break;
						case 1: pT=Venus.VenusLonTerms; break;
						case 2: pT=Venus.VenusRadTerms; break;
						default: break;
					}
					break;
				case 3:
					switch (ltype) {
						case 0: pT=Earth.EarthLatTerms; break;
						case 1: pT=Earth.EarthLonTerms; break;
						case 2: pT=Earth.EarthRadTerms; break;
						default: break;
					}
					break;
				case 4:
					switch (ltype) {
						case 0: pT=Mars.MarsLatTerms; break;
						case 1: pT=Mars.MarsLonTerms; break;
						case 2: pT=Mars.MarsRadTerms; break;
						default: break;
					}
					break;
				case 5:
					switch (ltype) {
						case 0: pT=Jupiter.JupiterLatTerms; break;
						case 1: pT=Jupiter.JupiterLonTerms; break;
						case 2: pT=Jupiter.JupiterRadTerms; break;
						default: break;
					}
					break;
				case 6:
					switch (ltype) {
						case 0: pT=Saturn.SaturnLatTerms; break;
						case 1: pT=Saturn.SaturnLonTerms; break;
						case 2: pT=Saturn.SaturnRadTerms; break;
						default: break;
					}
					break;
				case 7:
					switch (ltype) {
						case 0: pT=Uranus.UranusLatTerms; break;
						case 1: pT=Uranus.UranusLonTerms; break;
						case 2: pT=Uranus.UranusRadTerms; break;
						default: break;
					}
					break;
				case 8:
					switch (ltype) {
						case 0: pT=Neptune.NeptuneLatTerms; break;
						case 1: pT=Neptune.NeptuneLonTerms; break;
						case 2: pT=Neptune.NeptuneRadTerms; break;
						default: break;
					}
					break;
				default:
			}

			// The value is S0 + S1*t + ... + S5*t^5, where Si is the cosine sum of table i. A
			// table with fewer than six series ends the loop in the catch, keeping the powers
			// already added.
			for (i=0;i<6;++i) {
				sum=0.0;
				try {
					pv = pT[i].pTerms;

					for (j=0;j<pT[i].rows;++j) {
						sum+=pv[j].A*Math.cos(pv[j].B+pv[j].C*t);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					System.err.println("Vsop.calcLE(): Array out of bounds\n  i="+i+", j="+j+", p="+planet+", type="+ltype);
                    break;
				}
				// powerOfT tracks t^i; for t = 0.1 it runs 1, 0.1, 0.01 and so on.
				rval += sum*powerOfT;
				powerOfT *= t;
			}

			// The tables hold values scaled by 1e8; this restores the true units.
			rval *= 1.e-8;

			// Only longitude is wrapped; latitude and radius are returned as summed.
			if (1==ltype) rval=AstroOps.normalizeRadians(rval);
		}
		
		return(rval);

    }
	
	
    /**
     * Calculate latitude, longitude and radius for some time in the 
	 * future or past for the given planet.
     *
     * @param   loc  A LocationElements set of values that the function will write updated values to. (out)
     * @param   jcen    Julian centuries from 2000 CE
     * @param   planet  The planet ID number to create an orbital position for
     */
    public static void calcAllLEs(LocationElements loc, double jcen, int planet) {
        // Arguments reach loc.set in the order latitude, longitude, radius.
        loc.set(calcLE(jcen, planet, 0), calcLE(jcen, planet, 1), calcLE(jcen, planet, 2));
    }
}
