package zalneza.games.ego.client;

/**
 * The events IgsParser reads from the server's lines. IgsClient.fireEvent hands each one, with the payload
 * listed here, to the connection, room, game or global listener.
 */
public enum IgsEventType {
    OnConnect,              // none
    OnConnectionClosed,     // none
    StoredGames,            // ArrayList<String>
    UserList,               // ArrayList<UserRow>
    MatchRequest,           // MatchRequest
    MatchRequestDeclined,   // String opponent
    GameStarted,            // Integer game number, String opponent
    GameResumed,            // Integer game number
    SeekEntryList,          // ArrayList<SeekEntry>
    SeekConfigList,         // ArrayList<SeekConfig>
    WhoList,                // ArrayList<WhoRow>
    MoveList,               // MoveList
    ChatMessage,            // ChatMessage
    KibitzMessage,          // KibitzMessage
    Scoring,                // Boolean
    StoneRemoved,           // Point
    PlayedGameResult,       // String loser, GameResultType
    ObservedGameResult,     // GameResult
    UndoMove,               // Integer move number, Boolean black
    GameList,               // ArrayList<GameRow>
    TellMessage,            // ChatMessage
    PlayerStats,            // PlayerStats
    RemoveObservedGame      // Integer game number
}
