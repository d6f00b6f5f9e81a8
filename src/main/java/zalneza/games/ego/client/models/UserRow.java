/*
 * Parses one fixed-width row of an IGS user list and orders rows by rank value. The wins, losses,
 * observed and played numbers can spill past their usual width, so four offsets are measured
 * first, and each later column is read shifted by the spills before it.
 */
package zalneza.games.ego.client.models;

import java.util.Collections;
import java.util.List;

import zalneza.games.ego.client.IgsUtils;

public final class UserRow implements Comparable<UserRow> {

    public String name;
    public String rank;
    public String info;
    public String country;
    public int wins;
    public int losses;
    public int observedGame;
    public int playedGame;
    public int idleTime; //in seconds
    public String flags;
    public int rankNumber; // to sort players


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Extract basic user data from the IGS string.
     */
    public static UserRow extract(String igsLine) throws NumberFormatException {

        UserRow entry = new UserRow();

        // Column shifts caused by numbers wider than their usual column
        int offsetW = igsLine.indexOf('/', 45) - 45;
        // offsetW is how far the '/' after the wins sits past column 45, so a '/' at 47 gives 2.
        // offsetL is measured the same way from the first space at or after column offsetW + 50.
        int offsetL = igsLine.indexOf(' ', offsetW + 50) - 50;
        int offsetO;
        // The observed and played columns can spill by at most one, which shows as a non-space
        // where a space is expected; each offset includes the ones before it.
        if (igsLine.charAt(offsetL + 54) == ' ')
            offsetO = offsetL;
        else
            offsetO = offsetL + 1;
        int offsetP;
        if (igsLine.charAt(offsetO + 58) == ' ')
            offsetP = offsetO;
        else
            offsetP = offsetO + 1;

        // let's extract the username, rank, observers, etc

        entry.name = igsLine.substring(0, 10).trim();
        entry.info = igsLine.substring(12, 26).trim();
        entry.country = igsLine.substring(28, 36).trim();

        entry.rank = igsLine.substring(37, 41).trim();

        String s = igsLine.substring(42, offsetW + 45).trim();
        // A value starting with '-' is stored as -1.
        entry.wins = s.indexOf('-') == 0 ? -1 : Integer.parseInt(s);

        s = igsLine.substring(offsetW + 46, offsetL + 50).trim();
        entry.losses = s.indexOf('-') == 0 ? -1 : Integer.parseInt(s);

        s = igsLine.substring(offsetL + 51, offsetO + 54).trim();
        entry.observedGame = s.indexOf('-') == 0 ? -1 : Integer.parseInt(s);

        s = igsLine.substring(offsetO + 55, offsetP + 58).trim();
        entry.playedGame = s.indexOf('-') == 0 ? -1 : Integer.parseInt(s);

        // s = "idle" variable
        s = igsLine.substring(offsetP + 60, offsetP + 63);
        // s contains now ' 0m', '11s' or '26m'
        entry.idleTime = Integer.parseInt(s.substring(0, 2).trim());
        // '11s' stays 11, while '26m' becomes 1560.
        if (s.charAt(2) != 's')  // s = seconds.. if it's not seconds, then it is minutes
            entry.idleTime = entry.idleTime * 60;

        // The flags are two untrimmed characters after the idle column.
        entry.flags = igsLine.substring(offsetP + 67, offsetP + 69);

        // Only rankNumber feeds compareTo.
        entry.rankNumber = IgsUtils.getRankValue(entry.rank);

        return entry;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public static void sort(List<UserRow> entries, boolean asc) {

        // Collections.sort is stable, so users of equal rank keep their list order; descending
        // order applies Collections.reverseOrder to compareTo.
        if (asc)
            Collections.sort(entries);

        else
            Collections.sort(entries, Collections.reverseOrder());
    }


    @Override
    public String toString() {
        return "[UserRow] " + name +
                " [" + rank + "], country = " + country +
                ", info = " + info +
                " W/L: " + wins + "/" + losses +
                ", play = " + playedGame +
                ", obs = " + observedGame +
                ", idle = " + idleTime +
                ", flags = " + flags;
    }


    @Override
    public int compareTo(UserRow other) {
        // Equal rank values compare as 0.
        if (this.rankNumber > other.rankNumber) {
            return 1;
        } else if (this.rankNumber < other.rankNumber) {
            return -1;
        }
        return 0;
    }
}
