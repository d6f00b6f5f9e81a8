/*
 * Parses one fixed-width row of an IGS who list and orders rows by a rank value computed from the
 * rank text. Two offsets, taken from the spaces expected after the observed and played game
 * columns, shift the later columns when those numbers are wider than usual.
 */
package zalneza.games.ego.client.models;

import java.util.Collections;
import java.util.List;

public final class WhoRow implements Comparable<WhoRow> {

    public String name;
    public String rank;
    public int observedGame;
    public int playedGame;
    public int idleTime; //in seconds
    public String flags;
    public int rankNumber; // to sort players


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /** Extract basic user data from the IGS "who" string. */
    public static WhoRow extract(String igsLine) throws NumberFormatException {

        WhoRow entry = new WhoRow();

        // Shift the following columns when the game numbers are wider than usual
        int offset;
        // A non-space at column 6 adds one to offset, and offsetP adds one more if column offset +
        // 11 is not a space.
        if (igsLine.charAt(6) == ' ')
            offset = 0;
        else
            offset = 1;

        int offsetP;
        if (igsLine.charAt(offset + 11) == ' ')
            offsetP = offset;
        else
            offsetP = offset + 1;

        entry.flags = igsLine.substring(1, 3).trim();
        String s = igsLine.substring(3, 7).trim();
        // The observed number is always read from columns 3 to 6, whatever the offset, and a value
        // starting with '-' becomes -1.
        entry.observedGame = s.indexOf('-') == 0 ? -1 : Integer.parseInt(s);
        s = igsLine.substring(offset + 8, offset + 12).trim();
        entry.playedGame = s.indexOf('-') == 0 ? -1 : Integer.parseInt(s);
        entry.name = igsLine.substring(offsetP + 12, offsetP + 22).trim();

        s = igsLine.substring(offsetP + 23, offsetP + 26);
        // Two digits are followed by a unit letter: '11s' gives 11 and '26m' gives 1560.
        entry.idleTime = Integer.parseInt(s.substring(0, 2).trim());
        if (s.charAt(2) != 's')  // s = seconds.. if it's not seconds, then it is minutes
            entry.idleTime = entry.idleTime * 60;

        entry.rank = igsLine.substring(offsetP + 30, offsetP + 34).trim();

        entry.rankNumber = entry.getRankNumber();

        return entry;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public static void sort(List<WhoRow> entries, boolean asc) {

        if (asc)
            Collections.sort(entries);

        else
            Collections.sort(entries, Collections.reverseOrder());
    }


    public int getRankNumber() {

        // A rank not starting with a digit gives -1, and an empty rank makes charAt throw.
        if (!Character.isDigit(rank.charAt(0))) {
            return -1;
        }

        int index = rank.indexOf('d') > 0 ? rank.indexOf('d') : rank.indexOf('k');
        int half = rank.indexOf('+') > 0 ? 1 : 0;

        // A dan rank adds twice its number to 60 and a kyu rank subtracts it, plus 1 for a '+'. So
        // "3d+" gives 67, "1d" 62, "1k" 58 and "5k" 50. A rank with neither 'd' nor 'k' makes
        // substring throw.
        return 60 + (Integer.parseInt(rank.substring(0, index)) * (rank.indexOf('k') > 0 ? -2 : 2)) + half;
    }


    @Override
    public String toString() {
        return "[WhoRow] " + name +
                " [" + rank + "]" +
                ", info = " + flags +
                ", obs = " + observedGame +
                ", play = " + playedGame +
                ", idle = " + idleTime;
    }


    @Override
    public int compareTo(WhoRow other) {
        // Uses the rankNumber stored by extract, not a fresh getRankNumber call, so changing rank
        // later does not reorder rows.
        if (this.rankNumber > other.rankNumber) {
            return 1;
        } else if (this.rankNumber < other.rankNumber) {
            return -1;
        }
        return 0;
    }
}
