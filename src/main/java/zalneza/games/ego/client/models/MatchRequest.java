/*
 * Parses an IGS match offer into the accept and decline command texts and the terms of the match.
 * The accept text is split on spaces and read by position, using one of two layouts chosen by its
 * first word.
 */
package zalneza.games.ego.client.models;

public final class MatchRequest {

    public String acceptRequest;
    public String declineRequest;
    public String opponentName;
    public char color;
    public int boardSize;
    public int mainTime;
    public int byoTime;
    public int byoStones;
    public int handicap;


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Extract a MatchRequest object from the information sent by IGS.
     */
    public static MatchRequest extract(String igsLine) {

        MatchRequest entry = new MatchRequest();
        // The accept text lies between the first '<' and '>', and the decline text between the
        // last pair; with a single pair both fields hold the same text.
        entry.acceptRequest = igsLine.substring(igsLine.indexOf('<') + 1, igsLine.indexOf('>'));
        entry.declineRequest = igsLine.substring(igsLine.lastIndexOf('<') + 1, igsLine.lastIndexOf('>'));

        // let's process the acceptRequest and retrieve the info
        String[] words = entry.acceptRequest.split(" ");

        if (words[0].equals("match")) {

            // e.g.: match <name> B 19 5 5

            entry.opponentName = words[1];
            entry.color = words[2].charAt(0);
            entry.boardSize = Integer.parseInt(words[3]);
            entry.mainTime = Integer.parseInt(words[4]);
            entry.byoTime = Integer.parseInt(words[5]);
            // The plain layout has no handicap or byo-stone words, so -1 marks both as absent.
            entry.handicap = -1;
            entry.byoStones = -1;

        } else if (words[0].equals("nmatch")) {

            // e.g.: nmatch <name> B 0 19 10 1 25

            entry.opponentName = words[1];
            entry.color = words[2].charAt(0);
            // In this layout the handicap comes before the board size, so from word 3 on the
            // indexes differ from the plain layout.
            entry.handicap = Integer.parseInt(words[3]);
            entry.boardSize = Integer.parseInt(words[4]);
            entry.mainTime = Integer.parseInt(words[5]);
            entry.byoTime = Integer.parseInt(words[6]);
            entry.byoStones = Integer.parseInt(words[7]);

        } else
            System.err.println("Error: the match request has an invalid format: " + entry.acceptRequest);

        // An unrecognized layout is only logged; the entry is still returned with its numeric
        // fields at 0 and its name null.
        return entry;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public boolean isNMatchRequest() {
        // Tests only the first character of the accept text, so an empty accept text throws
        // StringIndexOutOfBoundsException.
        return acceptRequest.charAt(0) == 'n';
    }


    @Override
    public String toString() {
        return "[MatchRequest] color = " + color + ", size = " + boardSize +
                ", time = " + mainTime + ", byoyomi = " + byoTime + "/" + byoStones +
                ", handicap = " + handicap + " (acceptRequest = " + acceptRequest + ")";
    }
}
