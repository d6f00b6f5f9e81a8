/*
 * Parses one IGS seek configuration line into its index number and time settings, which toString
 * prints back.
 */
package zalneza.games.ego.client.models;

public final class SeekConfig {

    public int number;
    public int mainTime;
    public int byoTime;
    public int byoStones;
    public int unknown1;
    public int unknown2;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Extract seek configuration data from the IGS string.
     */
    public static SeekConfig extract(String igsLine) {

        SeekConfig entry = new SeekConfig();
        // Split on single spaces; the first word is skipped. Words 1 to 6 must be integers or
        // NumberFormatException is thrown, and a shorter line throws
        // ArrayIndexOutOfBoundsException.
        String[] words = igsLine.split(" ");

        entry.number = Integer.parseInt(words[1]);
        entry.mainTime = Integer.parseInt(words[2]);
        entry.byoTime = Integer.parseInt(words[3]);
        entry.byoStones = Integer.parseInt(words[4]);
        // These two values are stored as parsed, without interpretation.
        entry.unknown1 = Integer.parseInt(words[5]);
        entry.unknown2 = Integer.parseInt(words[6]);

        return entry;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "[SeekEntry] num = " + number + ", mainTime = " + mainTime +
                ", byoyomi = " + byoTime + "/" + byoStones +
                "unknown1 = " + unknown1 + ", unknown2 = " + unknown2;
    }
}
