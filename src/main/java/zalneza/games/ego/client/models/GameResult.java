/*
 * Parses an IGS game-result line into player names, points and a GameResultType, and derives the
 * winner, margin and a summary sentence from those fields. When command is 9 the line is matched
 * by its wording; any other command is read as a plain score line. A side that resigned or ran out
 * of time is marked with -1 points, so the comparison methods name the other side without needing
 * a separate field.
 */
package zalneza.games.ego.client.models;

import zalneza.games.ego.client.IgsUtils;

import net.zalneza.gogame.lrf.SgfCodec;

public final class GameResult {

    public String whiteName;
    public String blackName;
    public float whitePoints;
    public float blackPoints;
    public int gameNumber;
    public GameResultType resultType;
    public String rawString;


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /** Extract game result info from the IGS string. */
    public static GameResult extract(int command, String igsLine) {

        GameResult entry = new GameResult();
        // Words are counted after IgsUtils.removeMultipleSpaces and a split on single spaces, so
        // every word index below depends on this tokenization.
        String[] words = IgsUtils.removeMultipleSpaces(igsLine).split(" ");
        entry.rawString = igsLine;

        if (command == 9) {

            // The last character of the second word is dropped before parsing, so a word like
            // "12:" gives 12.
            entry.gameNumber = Integer.parseInt(words[1].substring(0, words[1].length() - 1));
            entry.whiteName = words[2];
            entry.blackName = words[4];

            if (igsLine.contains("resigns.}")) {
                entry.resultType = GameResultType.RESIGN;
                // The character 15 places from the end picks the loser: 'B' sets blackPoints to
                // -1, anything else sets whitePoints. The winner keeps 0, so getWinner returns the
                // winner's name.
                if (igsLine.charAt(igsLine.length() - 15) == 'B')
                    entry.blackPoints = -1;
                else
                    entry.whitePoints = -1;

            } else if (igsLine.contains(" : W ")) {
                entry.resultType = GameResultType.POINTS;
                // The black score word loses its last character before parsing.
                entry.whitePoints = SgfCodec.Companion.parseFloat(words[7], '.');
                entry.blackPoints = SgfCodec.Companion.parseFloat(words[9].substring(0, words[9].length() - 1), '.');

            } else if (igsLine.contains("time.}")) {
                entry.resultType = GameResultType.TIME;
                // Same scheme as resignation, but the deciding character is 24 places from the
                // end.
                if (igsLine.charAt(igsLine.length() - 24) == 'B')
                    entry.blackPoints = -1;
                else
                    entry.whitePoints = -1;

            } else if (igsLine.contains("adjourned.}")) {
                entry.resultType = GameResultType.ADJOURNED;

            } else {
                entry.resultType = GameResultType.UNKNOWN;
                System.err.println("ERROR cmd9 ??? " + igsLine);
            }
        } else {
            // Score lines carry no game number, so -1 is stored; names and points sit at word
            // indexes 0, 2, 4 and 6.
            entry.resultType = GameResultType.POINTS;
            entry.whiteName = words[0];
            entry.whitePoints = SgfCodec.Companion.parseFloat(words[2], '.');
            entry.blackName = words[4];
            entry.blackPoints = SgfCodec.Companion.parseFloat(words[6], '.');
            entry.gameNumber = -1;
        }

        return entry;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public String getWinner() {

        // Returns null when the points are equal, for example an adjourned result where both stay
        // 0.
        return whitePoints > blackPoints ? whiteName :
            whitePoints == blackPoints ? null :
                blackName;
    }

    public double getWinningAmount() {

        // Absolute point difference: white 6.5 and black 0 give 6.5, and a -1 loser mark gives 1.
        if (whitePoints > blackPoints)
            return whitePoints - blackPoints;

        return blackPoints - whitePoints;
    }

    public String getWinningString() {

        // Only the -1 mark set by extract shows who lost, so these branches test whitePoints
        // against -1.
        if (resultType == GameResultType.RESIGN)
            return whitePoints == -1 ? "White resigns." : "Black resigns.";

        if (resultType == GameResultType.TIME)
            return whitePoints == -1 ? "Black wins by time." : "White wins by time.";

        if (resultType == GameResultType.FORFEIT)
            return whitePoints == -1 ? "Black wins by forfeit." : "White wins by forfeit.";

        if (resultType == GameResultType.ADJOURNED)
            return "Game adjourned.";

        // Equal points have no winner.
        if (resultType == GameResultType.POINTS && getWinner() == null)
            return "Draw.";

        // For example, white 10.5 and black 3 give "<white name> wins by 7.5 points".
        return getWinner() + " wins by " + getWinningAmount() + " points";
    }

    @Override
    public String toString() {
        return "[GameResult] gameNumber: " + gameNumber +
                ", White: " + whiteName + " = " + whitePoints +
                ", Black: " + blackName + " = " + blackPoints +
                " -- Result: " + getWinningString();
    }

}
