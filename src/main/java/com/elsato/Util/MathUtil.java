package com.elsato.Util;

import java.math.BigDecimal;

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
        // The decimal point is moved on the number's decimal digits, so 0.29 stays 29 and not
        // 28.999999999999996 as the binary product gives.
        double numberWithShiftedDecimal = BigDecimal.valueOf(number).movePointRight(digitsAfterDecimal).doubleValue();
        double numberWithoutExtraDigits = Math.floor(numberWithShiftedDecimal);
        return numberWithoutExtraDigits / place;
    }
}
