/*
 * Callbacks for one game's events from the IGS service: info and board updates, results, clock
 * changes, scoring state, and each move as board coordinates.
 */
package zalneza.games.ego.services;

import zalneza.games.ego.client.models.GameResult;
import zalneza.games.ego.client.models.GameResultType;

public interface IgsServiceGameListener {


    public void onGameInfoUpdated();

    public void onGameUpdated();

    public void onGameResult(GameResult result);

    public void onPlayedGameResult(String loser, GameResultType type);

    public void onClocksUpdated();

    public void onScoring(boolean isDone);

    public void onMovePlayed(int x, int y);
}
