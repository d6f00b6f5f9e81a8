/*
 * Parses one fixed-width row of an IGS game list into a GameRow and orders rows by the white
 * player's rank value. Every column is read at a fixed distance from the closing bracket of the
 * game number, so a wider game number shifts the whole row together.
 */
package zalneza.games.ego.client.models;

import java.util.Collections;
import java.util.List;

import zalneza.games.ego.client.IgsUtils;

import net.zalneza.gogame.lrf.SgfCodec;

public final class GameRow implements Comparable<GameRow> {

    public int gameNumber;
    public String whiteName;
    public String blackName;
    public String whiteRank;
    public String blackRank;
    public int moveNumber;
    public int boardSize;
    public int handicap;
    public float komi;
    public int byoyomi;
    public int whiteRankNumber; // to sort players


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Extract basic game data from the IGS string.
     */
    public static GameRow extract(String igsLine) {

        GameRow entry = new GameRow();
        // For example, with "[ 12]" the bracket is at index 4, so the number is read from
        // characters 1 to 3 and the white name starts at index 6.
        int bracketIndex = igsLine.indexOf(']');
        entry.gameNumber = Integer.parseInt(igsLine.substring(1, bracketIndex).trim());
        entry.whiteName = igsLine.substring(bracketIndex + 2, bracketIndex + 13).trim();
        entry.whiteRank = igsLine.substring(bracketIndex + 15, bracketIndex + 19).trim();
        entry.blackName = igsLine.substring(bracketIndex + 25, bracketIndex + 36).trim();
        entry.blackRank = igsLine.substring(bracketIndex + 38, bracketIndex + 42).trim();
        entry.moveNumber = Integer.parseInt(igsLine.substring(bracketIndex + 45, bracketIndex + 49).trim());
        entry.boardSize = Integer.parseInt(igsLine.substring(bracketIndex + 51, bracketIndex + 53).trim());
        // The handicap is a single untrimmed character, so anything other than a digit there
        // throws NumberFormatException.
        entry.handicap = Integer.parseInt(igsLine.substring(bracketIndex + 55, bracketIndex + 56));
        entry.komi = SgfCodec.Companion.parseFloat(igsLine.substring(bracketIndex + 57, bracketIndex + 61).trim(), '.');
        entry.byoyomi = Integer.parseInt(igsLine.substring(bracketIndex + 63, bracketIndex + 65).trim());
        // Only this value feeds compareTo; no other field affects ordering.
        entry.whiteRankNumber = IgsUtils.getRankValue(entry.whiteRank);

        return entry;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public static void sort(List<GameRow> entries, boolean asc) {

        // Ascending order uses compareTo, and descending order wraps it in
        // Collections.reverseOrder. Collections.sort is stable, so rows of equal rank keep their
        // list order in both directions.
        if (asc)
            Collections.sort(entries);

        else
            Collections.sort(entries, Collections.reverseOrder());
    }


    @Override
    public String toString() {
        return "[GamesRow] game " + gameNumber + ": " +
                whiteName + " [" + whiteRank + "] vs " +
                blackName + " [" + blackRank + "]" +
                " ## move = " + moveNumber + ", size = " + boardSize + ", handi = " + handicap +
                ", komi = " + komi + ", byoyomi = " + byoyomi;
    }


    @Override
    public int compareTo(GameRow other) {
        // Compares by white rank value alone and returns 0 for equal ranks.
        if (this.whiteRankNumber > other.whiteRankNumber) {
            return 1;
        } else if (this.whiteRankNumber < other.whiteRankNumber) {
            return -1;
        }
        return 0;
    }
}
