package net.zalneza.gogame.util;

/**
 * Turns a zero-based index into a one- or two-letter label from a 25-letter alphabet that has no
 * 'I'.
 */
public class GoCoordinates {

    public static String toCoordinate(int index) {

        int m = Math.min(25, index / 25) - 1; // first character: -1=empty, 0='A', etc.
        int n = index % 25; // second character: 0='A', etc.

        // Example: index 30 gives m = 0 and n = 5, so "AF". Index 3 gives m = -1 and just "D".
        return	m >= 0 ?
            Character.toString("ABCDEFGHJKLMNOPQRSTUVWXYZ".charAt(m)) + "ABCDEFGHJKLMNOPQRSTUVWXYZ".charAt(n) :
            Character.toString("ABCDEFGHJKLMNOPQRSTUVWXYZ".charAt(n));
    }

    /**
     * Plain decimal label, the numeric counterpart of toCoordinate.
     */
    public static String toDecimalString(int index) {
        return Integer.toString(index);
    }

}
