package com.elsato.AstroLib.DarkCal;

import java.io.Serializable;

/**
 * A pair of time values.
 *
 */
public class TimePair implements Serializable {
    /**
     * First time in the pair.
     */
    public double first;
    /**
     * Second time in the pair.
     */
    public double second;

    /**
     * Constructor to set both fields easily.
     *
     * @param x A value for the first field.
     * @param y A value for the second field.
     */
    public TimePair(double x, double y) {
        // No order between first and second is enforced.
        first = x;
        second = y;
    }

    /**
     * Copy constructor.
     *
     * @param p A TimePair to copy.
     */
    public TimePair(TimePair p) {
        // A null source gives 0.0 for both times, as the no-argument constructor does, instead of
        // throwing.
        if (p != null) {
            first = p.first;
            second = p.second;
        } else {
            first = second = 0.0;
        }
    }

    /**
     * Create a TimePair that has 0.0 for both times.
     */
    public TimePair() {
        first = second = 0.0;
    }
}
