/*
 * Callbacks for room-level IGS data: lists of users, games, seek configurations and stored games,
 * the id of a newly started game, and incoming match requests. Only the match callback returns a
 * value, a boolean, to its caller.
 */
package zalneza.games.ego.services;

import java.util.ArrayList;

import zalneza.games.ego.client.models.GameRow;
import zalneza.games.ego.client.models.MatchRequest;
import zalneza.games.ego.client.models.SeekConfig;
import zalneza.games.ego.client.models.UserRow;

public interface IgsServiceRoomListener {
    void onUserListReceived(ArrayList<UserRow> users);

    void onGameListReceived(ArrayList<GameRow> games);

    void onSeekConfigListReceived(ArrayList<SeekConfig> seekConfigs);

    void onStoredGamesReceived(ArrayList<String> games);

    void onNewGameStarted(int gameId);

    boolean onMatchRequest(MatchRequest match);
}
