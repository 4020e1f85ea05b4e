package com.elsato.AstroLib.Vsop;

/**
 * A collection of VSOP terms forming one part of a latitude, longitude or radius series
 * for a planet
 *
 */
public class VsopTerms {
    /**
     * calcLE reads exactly rows entries of pTerms, not pTerms.length.
     */
    int rows;
    VsopSet[] pTerms;

    VsopTerms() {
        rows = 0;
    }

    VsopTerms(int r, VsopSet[] p) {
        rows = r;
        pTerms = p;
    }
}
