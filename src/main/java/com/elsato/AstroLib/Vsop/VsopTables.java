package com.elsato.AstroLib.Vsop;

/** The builder of the planet tables (Earth, Mars, ...). */
class VsopTables {
	/** Builds one series from (A, B, C) triples. */
	static VsopTerms s(double... v) {
		VsopSet[] p = new VsopSet[v.length / 3];
		for (int i = 0; i < p.length; i++)
			p[i] = new VsopSet(v[3 * i], v[3 * i + 1], v[3 * i + 2]);
		return new VsopTerms(p.length, p);
	}
}
