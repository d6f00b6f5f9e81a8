/*
 * Receives the events of one observed or played game: move lists, chat and kibitz, scoring,
 * removed stones, results and undone moves.
 */
package zalneza.games.ego.client;

import zalneza.games.ego.client.models.ChatMessage;
import zalneza.games.ego.client.models.GameResult;
import zalneza.games.ego.client.models.GameResultType;
import zalneza.games.ego.client.models.KibitzMessage;
import zalneza.games.ego.client.models.MoveList;

import net.zalneza.gogame.Point;

/**
 * Events of the observed or played game.
 */
public interface IgsGameListener {
    void onMoveListReceived(MoveList moveList);

    void onChatMessage(ChatMessage message);

    void onKibitzMessage(KibitzMessage message);

    void onScoring(boolean blackToMove);

    void onStoneRemoved(Point coords);

    void onPlayedGameResult(String loser, GameResultType resultType);

    void onGameResult(GameResult gameResult);

    /**
     * Both values come from the last move line the parser read, not from the undo line itself.
     */
    void onUndoMove(int moveNumber, boolean isBlack);
}
