package com.elsato.Util;

/**
 * A set of small static functions to perform common important functions on numbers.
 *
 */
public class MathUtil {
    /**
     * Truncates the fractional portion of a number at some decimal place
     * @param number The number to truncate
     * @param digitsAfterDecimal How many fractional decimal digits to keep
     * @return The number rounded down to the given number of decimal digits
     */
    public static double truncate(double number, int digitsAfterDecimal) {
        // Floor rounds toward negative infinity, so negatives move away from zero:
        // truncate(-1.234, 2) gives -1.24, while truncate(1.239, 2) gives 1.23.
        double place = Math.pow(10, digitsAfterDecimal);
        double numberWithShiftedDecimal = number * place;
        double numberWithoutExtraDigits = Math.floor(numberWithShiftedDecimal);
        return numberWithoutExtraDigits / place;
    }
}
