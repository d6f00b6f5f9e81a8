/*
 * Filter for query: players, date range, event, page start and whether to shuffle.
 */
package zalneza.games.ego.data;

import java.util.Calendar;

public final class GameDBQueryParams {
    public String player1;
    public String player2;
    public Calendar startDate;
    public Calendar endDate;
    public String event;
    public String language;
    public int startOffset;
    public boolean randomOrder;
}
