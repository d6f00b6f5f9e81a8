package net.zalneza.gogame.util;

import net.zalneza.gogame.Point;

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
     * The vertex of the point (x, y) as GTP and IGS write it, such as "D4": the column letter without 'I', the
     * row counted from the bottom; "pass" for x < 0.
     */
    public static String toVertex(int x, int y, int boardSize) {
        return x < 0 ? "pass" : toCoordinate(x) + (boardSize - y);
    }

    /** The point (x, y) of a vertex such as "Q16"; the inverse of toVertex. */
    public static Point fromVertex(String vertex, int boardSize) {
        int x = "ABCDEFGHJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(vertex.charAt(0)));
        return new Point(x, boardSize - Integer.parseInt(vertex.substring(1).trim()));
    }

    /**
     * Plain decimal label, the numeric counterpart of toCoordinate.
     */
    public static String toDecimalString(int index) {
        return Integer.toString(index);
    }

}
