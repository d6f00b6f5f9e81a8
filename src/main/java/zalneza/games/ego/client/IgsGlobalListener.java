package zalneza.games.ego.client;

import java.util.ArrayList;

import zalneza.games.ego.client.models.ChatMessage;
import zalneza.games.ego.client.models.GameRow;
import zalneza.games.ego.client.models.PlayerStats;

/**
 * Events that concern the whole session: game lists, private messages, player stats and the end of the
 * connection.
 */
public interface IgsGlobalListener {
    void onGameListReceived(ArrayList<GameRow> gameList);

    void onTellMessage(ChatMessage message);

    void onPlayerStatsReceived(PlayerStats stats);

    void onRemoveObservedGame(int gameNumber);

    void onConnectionClosed();
}
