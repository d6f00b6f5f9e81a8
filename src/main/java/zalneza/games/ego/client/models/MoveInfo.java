/*
 * Holds one move: its number, coordinates, color, captured stones and ko flag. extract reads an
 * IGS move line. The coordinates also carry sentinel values: -1,-1 for a pass, x = -2 for a
 * handicap placement whose stone count is in y, and -3 for unset.
 */
package zalneza.games.ego.client.models;

import java.util.List;

import zalneza.games.ego.client.IgsUtils;

import net.zalneza.gogame.Point;

public final class MoveInfo {

    public int number;

    public int x = -3;
    public int y = -3;

    public boolean ko = false;
    /**
     * extract stores 1 for black and 2 for white; toString prints WHITE for any value other than
     * 1.
     */
    public byte color; // could be BLACK or WHITE
    public List<Point> prisoners;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public MoveInfo() {
    }


    /**
     * The other coordinate constructors delegate here, passing null prisoners and false ko when
     * those are omitted.
     */
    public MoveInfo(int x, int y, byte color, List<Point> prisoners, boolean ko) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.prisoners = prisoners;
        this.ko = ko;
    }

    public MoveInfo(Point coords, byte color) {
        this(coords.x, coords.y, color, null, false);
    }

    public MoveInfo(int x, int y, byte color) {
        this(x, y, color, null, false);
    }

    public MoveInfo(int x, int y, byte color, List<Point> prisoners) {
        this(x, y, color, prisoners, false);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /** Extract a MoveInfo object from the information sent by IGS. */
    public static MoveInfo extract(String igsLine) {

        MoveInfo entry = new MoveInfo();
        // The three-character number is incremented, so a line starting "  5" gives move 6.
        entry.number = Integer.parseInt(igsLine.substring(0, 3).trim()) + 1;

        // BLACK: 1; WHITE: 2
        entry.color = igsLine.charAt(4) == 'B' ? (byte) 1 : (byte) 2;

        // Words start two characters after the first colon. Only the first word is used, plus the
        // second for handicap lines.
        String[] words = igsLine.substring(igsLine.indexOf(':') + 2).split(" ");

        if (words[0].equals("Pass")) {
            entry.y = -1;
            entry.x = -1;
        } else if (words[0].equals("Handicap")) {
            entry.x = -2;
            entry.y = Integer.parseInt(words[1]);

        } else {

            Point coords = IgsUtils.extractCoords(words[0]);
            entry.x = coords.x;
            entry.y = coords.y;
        }

        return entry;
    }

    @Override
    public String toString() {
        return "[Intersection] " + (color == 1 ? "BLACK" : "WHITE") + " stone on (" + x + ", " + y + ")";
    }
}
