/*
 * Plain holder for both players' remaining time and byo-yomi stones; the no-argument constructor
 * leaves all four at 0.
 */
package zalneza.games.ego.client.models;

public class TimeInfo {

    public int blackTime;
    public int whiteTime;
    public int blackByoStones;
    public int whiteByoStones;


    public TimeInfo() {
    }


    /**
     * The arguments give black's values before white's.
     */
    public TimeInfo(int blackTime, int whiteTime, int blackByoStones, int whiteByoStones) {
        this.blackTime = blackTime;
        this.whiteTime = whiteTime;
        this.blackByoStones = blackByoStones;
        this.whiteByoStones = whiteByoStones;
    }
}
