package zalneza.games.ego.client;

import net.zalneza.gogame.Point;
import net.zalneza.gogame.util.GoCoordinates;

/**
 * IGS text helpers: board coordinates ("D4": column letter without 'I', row counted from the bottom),
 * rank sort values and space folding.
 */
public class IgsUtils {
    // The board counts rows from the top, IGS from the bottom; IgsParser sets the size of the game at hand.
    private static int _boardSize = 19;

    public static void setBoardSize(int boardSize) {
        _boardSize = boardSize;
    }

    /** The move command for the point (x, y); "pass" for x < 0. */
    public static String convertCoords(int x, int y) {
        return GoCoordinates.toVertex(x, y, _boardSize);
    }

    /** The point of an IGS coordinate such as "Q16"; the inverse of convertCoords. */
    public static Point extractCoords(String coords) {
        return GoCoordinates.fromVertex(coords, _boardSize);
    }

    public static String removeMultipleSpaces(String text) {
        return text.replaceAll(" {2,}", " ");
    }

    /**
     * Sort value of a rank: 60 - 2n for "nk", 60 + 2n for "nd", pros above 9d, +1 for a '+'; -1 for ranks
     * without a number ("NR", "BC", "???").
     */
    public static int getRankValue(String rank) {
        int i = 0;
        while (i < rank.length() && Character.isDigit(rank.charAt(i)))
            i++;
        if (i == 0)
            return -1;
        int n = Integer.parseInt(rank.substring(0, i));
        char unit = i < rank.length() ? rank.charAt(i) : 'k';
        int half = rank.indexOf('+') > 0 ? 1 : 0;
        if (unit == 'p')
            return 78 + 2 * n + half;
        return 60 + n * (unit == 'k' ? -2 : 2) + half;
    }
}
