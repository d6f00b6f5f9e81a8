/*
 * Accumulates a player's statistics from the lines of an IGS stats reply, one line per changeStats
 * call. Each line is matched by its prefix and read from a fixed column, then appended to raw
 * whether or not it matched.
 */
package zalneza.games.ego.client.models;

public final class PlayerStats {

    public String name;
    public String rank;
    public int idleTime; //in seconds

    public int ratedGames;
    public int wins;
    public int losses;
    public String language;
    /**
     * Stays -1 unless a "Playing in game:" line arrives.
     */
    public int playingGame = -1;

    public String email;
    public String country;
    public String info;

    public String raw = ""; //all the raw text is stored here


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public void changeStats(String igsLine) {

        int index;

        // Prefixes are tested in order and the first match wins; a line with no known prefix only
        // reaches raw.
        if (igsLine.startsWith("Player:"))
            name = igsLine.substring(13);

        else if (igsLine.startsWith("Rating:"))
            rank = igsLine.substring(13, 17).trim();

        else if (igsLine.startsWith("Rated Games:"))
            ratedGames = Integer.parseInt(igsLine.substring(16).trim());

        else if (igsLine.startsWith("Wins:"))
            wins = Integer.parseInt(igsLine.substring(12).trim());

        else if (igsLine.startsWith("Losses:"))
            losses = Integer.parseInt(igsLine.substring(12).trim());

        else if (igsLine.startsWith("Language:"))
            language = igsLine.substring(13).trim();

        else if (igsLine.startsWith("Idle Time:")) {
            // Only the last word is read. The number is one character if that word is two
            // characters long, otherwise two, and the next character gives the unit, so "11s"
            // gives 11 and "5m" gives 300.
            index = igsLine.lastIndexOf(' ');
            String s = igsLine.substring(index + 1);
            int len = 1;
            if (s.length() > 2)
                len = 2;
            int value = Integer.parseInt(s.substring(0, len).trim());
            // s = seconds.. if it's not seconds, then it is minutes
            idleTime = s.charAt(len) != 's' ? value * 60 : value;

        } else if (igsLine.startsWith("Playing in game:")) {
            index = igsLine.indexOf(':');
            int lastSpace = igsLine.lastIndexOf(' ');
            // The game number lies between the colon plus one space and the last space.
            playingGame = Integer.parseInt(igsLine.substring(index + 2, lastSpace).trim());
        }
        else if (igsLine.startsWith("Address:"))
            email = igsLine.substring(10);

        else if (igsLine.startsWith("Country:"))
            country = igsLine.substring(10);

        else if (igsLine.startsWith("Info:"))
            info = igsLine.substring(7).trim();

        // Lines are joined with no separator between them.
        raw += igsLine;
    }

    public int getWinningPercentage() {

        // 3 wins and 1 loss give 75; with no games, 0/0 is NaN and Math.round returns 0.
        return Math.round((float) this.wins / (float) (this.wins + this.losses) * 100f);
    }


    @Override
    public String toString() {
        return "[PlayerStats] " + name + " [" + rank + "]" +
                " --- ratedCount = " + ratedGames + ", wins = " + wins + ", losses = " + losses +
                ", win% = " + getWinningPercentage() + "%, idle = " + idleTime + ", playing = " + playingGame +
                ", email = " + email + ", country = " + country + ", info = " + info;
    }
}
