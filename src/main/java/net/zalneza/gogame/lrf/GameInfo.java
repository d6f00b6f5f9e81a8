/*
 * A mutable record of a game's header data (players, ranks, event, board size, handicap, komi,
 * result and source text) in public fields, plus a string map for any other named property.
 */
package net.zalneza.gogame.lrf;

import java.util.HashMap;
import java.util.Map;

public class GameInfo {
    public String annotator;
    public int boardSize;
    public String blackName;
    public String blackRank;
    public String comment = "";
    public String copyright = "";
    public String date;
    public String event;
    public int handicap;
    public double komi;
    public String place;
    public GameResult2 root;
    public String rules;
    public String source = "";
    public String timeLimit = "";
    public String whiteName;
    public String whiteRank;
    /** The SGF text the game was read from. */
    public String originalSgf;
    /** The game's result (SGF RE). */
    public GameResult2 result;
    private final Map<String, String> properties = new HashMap<>();

    /**
     * Returns null for a key that was never set.
     */
    public String getProperty(String key) {
        return this.properties.get(key);
    }

    public void setProperty(String key, String value) {
        this.properties.put(key, value);
    }

    /**
     * A key stored with a null value counts as absent, the same as a missing key.
     */
    public boolean hasProperty(String key) {
        return this.properties.get(key) != null;
    }
}
