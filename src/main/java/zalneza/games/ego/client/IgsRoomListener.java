/*
 * Receives the room events: stored game names, user, seek and who lists, match offers and
 * refusals, and one's own games started or resumed.
 */
package zalneza.games.ego.client;

import java.util.ArrayList;

import zalneza.games.ego.client.models.MatchRequest;
import zalneza.games.ego.client.models.SeekConfig;
import zalneza.games.ego.client.models.SeekEntry;
import zalneza.games.ego.client.models.UserRow;
import zalneza.games.ego.client.models.WhoRow;

/**
 * Room events of the client: lists, match offers, seeks and the start of one's own games.
 */
public interface IgsRoomListener {
    void onStoredGamesReceived(ArrayList<String> storedGames);

    void onUserListReceived(ArrayList<UserRow> userList);

    void onMatchRequest(MatchRequest match);

    void onMatchRequestDeclined(String opponent);

    /**
     * The game number and opponent are the ones IgsParser reads from a match-creation line.
     */
    void onGameStarted(int gameNumber, String opponentName);

    void onGameResumed(int gameNumber);

    void onSeekEntryListReceived(ArrayList<SeekEntry> seekEntryList);

    void onSeekConfigListReceived(ArrayList<SeekConfig> seekConfigList);

    void onWhoListReceived(ArrayList<WhoRow> whoList);
}
