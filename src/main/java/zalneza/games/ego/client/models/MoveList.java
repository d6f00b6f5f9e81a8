/*
 * Collects the moves of one game together with both players' names, captures, time and byo-yomi
 * stones. extract reads the header line, and addMove then passes each following move line through
 * MoveInfo.extract. boardsize is never set here, so hasFullGameInfos stays false until a caller
 * assigns it.
 */
package zalneza.games.ego.client.models;

import java.util.ArrayList;

public final class MoveList {

    public ArrayList<MoveInfo> moves = new ArrayList<MoveInfo>(1);
    public boolean isFullMoveList;
    public int gameNumber;

    public String whiteName;
    public int whitePrisoners;
    public int whiteTime;
    public int whiteByoStones;

    public String blackName;
    public int blackPrisoners;
    public int blackTime;
    public int blackByoStones;

    //game infos
    public int boardsize;
    public int handicap;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Extract a MoveList object with game info from the information sent by IGS.
     */
    public static MoveList extract(String igsLine) {

        MoveList entry = new MoveList();
        // Split on single spaces. Prisoner words drop their first character and byo-stone words
        // their last, so a word like "(3" gives 3.
        String[] words = igsLine.split(" ");
        entry.gameNumber = Integer.parseInt(words[1]);

        // w
        entry.whiteName = words[3];

        entry.whitePrisoners = Integer.parseInt(words[4].substring(1));
        entry.whiteTime = Integer.parseInt(words[5]);
        entry.whiteByoStones = Integer.parseInt(words[6].substring(0, words[6].length() - 1));

        // b
        entry.blackName = words[8];

        entry.blackPrisoners = Integer.parseInt(words[9].substring(1));
        entry.blackTime = Integer.parseInt(words[10]);
        entry.blackByoStones = Integer.parseInt(words[11].substring(0, words[11].length() - 1));

        return entry;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public void addMove(String igsLine) {

        MoveInfo move = MoveInfo.extract(igsLine);

        // Handicap lines only record the stone count and never enter the move list.
        if (move.x == -2) // x = -2 stands for a handicap move
            handicap = move.y;
        else
            moves.add(move);

        // MoveInfo.extract adds one to the line's number, so a line numbered 0 or -1 sets
        // isFullMoveList; later lines never clear it.
        if (move.number == 0 || move.number == 1)
            isFullMoveList = true;
    }

    /**
     * Indexes only the stored moves, so handicap lines are not counted; an index out of range
     * throws IndexOutOfBoundsException.
     */
    public MoveInfo get(int i) {
        return this.moves.get(i);
    }

    public int size() {
        return this.moves.size();
    }


    public boolean hasFullGameInfos() {
        return boardsize > 0;
    }

    @Override
    public String toString() {
        return "[MoveList] Total moves: " + moves.size() +
                " --- game = " + gameNumber +
                ", w = " + whiteName + " captd = " + whitePrisoners + " time = " + whiteTime + "/" + whiteByoStones +
                ", b = " + blackName + " captd = " + blackPrisoners + " time = " + blackTime + "/" + blackByoStones;
    }
}
