/*
 * Parses one IGS seek entry: a player name followed by nine integer settings for time, board size
 * and handicap limits, read strictly by word position.
 */
package zalneza.games.ego.client.models;

public final class SeekEntry {

    public String playerName;
    public int mainTime;
    public int byoTime;
    public int byoStones;
    public int unknown1;
    public int unknown2;
    public int boardSize;
    public int maxHandiAsBlack;
    public int maxHandiAsWhite;
    public int unknown3;


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Extract seek entry data from the IGS string.
     */
    public static SeekEntry extract(String igsLine) {

        SeekEntry entry = new SeekEntry();
        // Split on single spaces, so a doubled space would yield an empty word and shift every
        // later index; word 0 is skipped. A missing word throws ArrayIndexOutOfBoundsException and
        // a non-numeric one throws NumberFormatException.
        String[] words = igsLine.split(" ");

        entry.playerName = words[1];
        entry.mainTime = Integer.parseInt(words[2]);
        entry.byoTime = Integer.parseInt(words[3]);
        entry.byoStones = Integer.parseInt(words[4]);
        // unknown1 to unknown3 are kept as parsed, without interpretation.
        entry.unknown1 = Integer.parseInt(words[5]);
        entry.unknown2 = Integer.parseInt(words[6]);
        entry.boardSize = Integer.parseInt(words[7]);
        // Black's handicap limit comes before white's in the line.
        entry.maxHandiAsBlack = Integer.parseInt(words[8]);
        entry.maxHandiAsWhite = Integer.parseInt(words[9]);
        entry.unknown3 = Integer.parseInt(words[10]);

        return entry;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "[SeekEntry] " + playerName +
                ", mainTime = " + mainTime +
                ", byoyomi = " + byoTime + "/" + byoStones +
                ", unknown1 = " + unknown1 +
                ", unknown2 = " + unknown2 +
                ", boardSize = " + boardSize +
                ", max handi as BLACK = " + maxHandiAsBlack +
                ", max handi as WHITE = " + maxHandiAsWhite +
                ", unknown3 = " + unknown3;
    }
}
