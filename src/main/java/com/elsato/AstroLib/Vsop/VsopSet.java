package com.elsato.AstroLib.Vsop;

/**
 * A single VSOP term of a latitude, longitude or radius series.
 * This is a container class holding the coefficients A, B and C of the term A * cos(B + C * t);
 * the complete value is formed by a summation of such terms.
 *
 */
public class VsopSet {
    /**
     * Amplitude, phase and rate of the term A * cos(B + C * t), with t in Julian millennia.
     */
    double A;
    double B;
    double C;

    VsopSet(double a, double b, double c) {
        A = a;
        B = b;
        C = c;
    }
}
