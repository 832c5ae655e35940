/*
 * Converts between inches, feet plus inches and centimeters at 2.54 cm per inch, and between
 * kilograms and pounds at 2.20462262 lb per kg. The feet and leftover-inch methods both build on
 * getInchesForCentimeters.
 */
package com.motorola.omni.util;

public class UnitConversionUtil {

    static public double getCentimetersForInches(double inches) {
        return inches * 2.54;
    }

    static public double getCentimetersForFeetAndInches(int feet, double inches) {
        double totalInches = (feet * 12) + inches;
        return getCentimetersForInches(totalInches);
    }

    static public int getFeetForCentimeters(double cm) {
        // The int cast truncates, so 180 cm (about 70.87 in, or 5.9 ft) gives 5 feet.
        return (int) (getInchesForCentimeters(cm) / 12);
    }

    static public double getInchesIgnoringFeetFromCentimeters(double cm) {
        // Leftover inches after whole feet: 180 cm gives 70.87 - 5 * 12 = about 10.87.
        return getInchesForCentimeters(cm) - getFeetForCentimeters(cm) * 12;
    }

    static public double getInchesForCentimeters(double cm) {
        return cm / 2.54;
    }

    static public double getPoundsForKilograms(double kg) {
        return kg * 2.20462262;
    }

    static public double getKilogramsForPounds(double pounds) {
        return pounds / 2.20462262;
    }
}
