/*
 * Runs one IGS session as a bound Android service. connect() builds an AndroidIgsClient and
 * registers this service as its global, room, game and connection listener, and the client's
 * callbacks then update shared state and are passed on to the listeners set on the service. Room
 * data (game and user lists, seek configs) is cached and handed to the single room listener. Game
 * data is folded into one GameTree, currentGame, for the observed or played game, whose setup
 * comes either from a one-row game list or from the first move list. A one-second TimerHandler
 * counts down the side to move on lastServerTimes between move lists, and each game, info or clock
 * update raises a counter before the single game listener is called.
 */
package zalneza.games.ego.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import zalneza.games.ego.R;
import zalneza.games.ego.activities.IgsBoardActivity;
import zalneza.games.ego.activities.IgsRoomActivity;
import zalneza.games.ego.client.AndroidIgsClient;
import zalneza.games.ego.client.IgsClient;
import zalneza.games.ego.client.IgsConnectionListener;
import zalneza.games.ego.client.IgsError;
import zalneza.games.ego.client.IgsGameListener;
import zalneza.games.ego.client.IgsGlobalListener;
import zalneza.games.ego.client.IgsRoomListener;
import zalneza.games.ego.client.models.ChatMessage;
import zalneza.games.ego.client.models.GameResult;
import zalneza.games.ego.client.models.GameResultType;
import zalneza.games.ego.client.models.GameRow;
import zalneza.games.ego.client.models.KibitzMessage;
import zalneza.games.ego.client.models.MatchRequest;
import zalneza.games.ego.client.models.MoveInfo;
import zalneza.games.ego.client.models.MoveList;
import zalneza.games.ego.client.models.PlayerStats;
import zalneza.games.ego.client.models.SeekConfig;
import zalneza.games.ego.client.models.SeekEntry;
import zalneza.games.ego.client.models.TimeInfo;
import zalneza.games.ego.client.models.UserRow;
import zalneza.games.ego.client.models.WhoRow;
import zalneza.games.ego.util.TimerCache;
import zalneza.games.ego.util.TimerHandler;

import net.zalneza.commonlib.ErrorLogger;
import net.zalneza.commonlib.util.AppUtils;
import net.zalneza.gogame.Point;
import net.zalneza.gogame.lrf.Board;
import net.zalneza.gogame.lrf.GameTree;

public final class IgsService extends Service
        implements IgsConnectionListener,
        IgsGameListener,
        IgsGlobalListener,
        IgsRoomListener,
        TimerHandler.Listener {

    /**
     * Id under which startForeground posts the session notification; onConnect, setInRoom and
     * setInGame all reuse it, so each call replaces the one notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID_IGS_SERVICE = 1337;
    public static final Companion Companion = new Companion();
    private static final String TAG = IgsService.class.getSimpleName();
    /**
     * Keys into _cache; only these two lists are cached there, while seek configs use their own
     * field.
     */
    private static final int CACHE_KEY_GAMELIST = 1;
    private static final int CACHE_KEY_USERLIST = 2;
    /**
     * Lifetimes in seconds, multiplied by 1000 where the lists are stored: the user list gets 240
     * s (240000) and the game list 160 s (160000).
     */
    private static final int CACHE_USERLIST_EXPIRES_IN = 4 * 60;
    private static final int CACHE_GAMELIST_EXPIRES_IN = 160;
    /**
     * Request id in _pendingRequests that marks a "stored" command which has been sent and not yet
     * answered.
     */
    private static final int REQUEST_STORED = 50;
    private final LocalBinder _binder = new LocalBinder();
    /**
     * Sets, so adding the same listener twice registers it once; they are called in the set's
     * iteration order, which need not be the order they were added.
     */
    private final HashSet<IgsServiceGlobalListener> _globalListeners = new HashSet<>();
    private final HashSet<IgsConnectionListener> _connectionListeners = new HashSet<>();
    /**
     * Request ids map to true while a reply is awaited; a missing key reads as false.
     */
    private final SparseBooleanArray _pendingRequests = new SparseBooleanArray();
    private final TimerCache _cache = new TimerCache();
    /**
     * Null before connect() and after disconnect(); the request methods call it without a null
     * check, so they need a live session.
     */
    private AndroidIgsClient client;
    private Notification _notification;
    private TimerHandler _timerHandler;
    /**
     * Only one room listener and one game listener are held; setting another replaces the previous
     * one, and null stops forwarding.
     */
    private IgsServiceRoomListener _roomListener;
    private IgsServiceGameListener _gameListener;
    /**
     * Name whose stats were requested last and have not come back; it blocks a repeat request for
     * the same name.
     */
    private String _fetchingPlayerStats;
    /**
     * Tree of the observed or played game; null after connect(), after unobserveGame() and after
     * switching to another observed game.
     */
    private GameTree currentGame;
    /**
     * Clock values from the last move list, counted down in place by onTimeElapsed.
     */
    private TimeInfo lastServerTimes;
    /**
     * Seek configs from the first reply, kept with no expiry until connect() clears them.
     */
    private ArrayList<SeekConfig> _cachedSeekConfigs;
    /**
     * Raised by one on each matching notification; starting from -1, the first update makes a
     * counter 0, so a reader holding an older value can tell it missed a change.
     */
    private long lastClocksUpdateId = -1L;
    private long lastGameUpdateId = -1L;
    private long lastGameInfoUpdateId = -1L;
    private boolean isConnected;
    private boolean isSeekingGame;
    private boolean isScoringPhase;
    private boolean isBlackNextPlayer;
    /**
     * -1 means no observed or played game; isPlayingGame() tests for a number of 0 or more.
     */
    private int _observedGameNumber = -1;
    private int _playingGameNumber = -1;
    /**
     * True from onGameStarted until the played game's tree is built, by whichever arrives first:
     * its one-row game list or its move list.
     */
    private boolean _setPlayingGameInfos;

    public final AndroidIgsClient getClient() {
        return this.client;
    }

    public final GameTree getCurrentGame() {
        return this.currentGame;
    }

    public final TimeInfo getLastServerTimes() {
        return this.lastServerTimes;
    }

    public final long getLastClocksUpdateId() {
        return this.lastClocksUpdateId;
    }

    public final long getLastGameUpdateId() {
        return this.lastGameUpdateId;
    }

    public final long getLastGameInfoUpdateId() {
        return this.lastGameInfoUpdateId;
    }

    public final boolean isConnected() {
        return this.isConnected;
    }

    public final boolean isSeekingGame() {
        return this.isSeekingGame;
    }

    public final boolean isScoringPhase() {
        return this.isScoringPhase;
    }

    public final boolean isBlackNextPlayer() {
        return this.isBlackNextPlayer;
    }

    public final boolean isPlayingGame() {
        return this._playingGameNumber >= 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this._binder;
    }

    @Override
    public void onCreate() {
        // Ticks once a second into onTimeElapsed on this service; disconnect(), and so connect(),
        // stop it, so it has to exist before either runs.
        this._timerHandler = new TimerHandler();

        this._timerHandler.setPrecision(TimerHandler.PRECISION_SECOND);
        this._timerHandler.setListener(this);
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "IGS Service destroyed");
        this._timerHandler.stopTimer();
        this.disconnect();
        super.onDestroy();
    }

    public final void connect(String username, String password) throws IOException {
        // Previous session state is cleared first, so cached lists, the game tree, seek configs
        // and game numbers from an earlier login do not carry over.
        this._cache.clear();
        this.currentGame = null;
        this._cachedSeekConfigs = null;
        this._observedGameNumber = -1;
        this._playingGameNumber = -1;
        this.disconnect();
        // The client is named after the app label and its version name, joined by a space.
        String appName = this.getString(R.string.app_name) + " " + AppUtils.INSTANCE.getVersionName(this);
        this.client = new AndroidIgsClient(appName);
        // The server is a setting ("igsServer", "igsPort"); without it the client's own host and port stay.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.client.setServer(prefs.getString("igsServer", IgsClient.DEFAULT_SERVER_HOST), prefs.getInt("igsPort", IgsClient.DEFAULT_PORT));
        // All four listeners are attached before connect(), so the first callbacks already reach
        // this service.
        this.client.setGlobalListener(this);
        this.client.setRoomListener(this);
        this.client.setGameListener(this);
        this.client.setOnConnectListener(this);
        this.client.connect(username, password);
    }

    /**
     * Works with no client as well; it then only resets the flag, the timer and the foreground
     * state, which connect() relies on before its first session.
     */
    public final void disconnect() {
        this.isConnected = false;
        // The clocks stop with the session.
        this.stopTimer();
        // Leaves the foreground and removes the notification.
        this.stopForeground(true);
        if (this.client != null) {
            // Listeners are cleared before the client disconnects, so the closing client has none
            // of this service's callbacks left to call.
            this.client.setGlobalListener(null);
            this.client.setRoomListener(null);
            this.client.setGameListener(null);
            this.client.setOnConnectListener(null);
            this.client.disconnect();
            this.client = null;
        }

    }

    /**
     * Acts only once onConnect has built the notification: it points the notification at the room
     * screen and posts it again.
     */
    public final void setInRoom() {
        if (this._notification != null) {
            Intent intent = new Intent(this, IgsRoomActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 and no flags: a matching PendingIntent that already exists is reused
            // as it is.
            this._notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            this.startForeground(NOTIFICATION_ID_IGS_SERVICE, this._notification);
        }

    }

    public final void setInGame(int gameNumber, boolean isNewGame) {
        if (this._notification != null) {
            Intent intent = new Intent(this, IgsBoardActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(IgsBoardActivity.EXTRA_GAME_NUMBER, gameNumber);
            intent.putExtra(IgsBoardActivity.EXTRA_IS_NEW_GAME, isNewGame);
            // FLAG_UPDATE_CURRENT makes an existing PendingIntent for the board screen take the
            // new game number and new-game extras instead of keeping the old ones.
            this._notification.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.startForeground(NOTIFICATION_ID_IGS_SERVICE, this._notification);
        }

    }

    public final void requestGameList() {
        Object cached = this._cache.get(CACHE_KEY_GAMELIST);
        // Only the room's lists are cached, so a cache hit goes to the room listener (a one-row
        // list is not taken for the observed game's row).
        ArrayList list = cached instanceof ArrayList ? (ArrayList) cached : null;
        if (list != null) {
            if (this._roomListener != null)
                this._roomListener.onGameListReceived(list);
        } else {
            // On a miss the reply comes back through onGameListReceived, which caches it.
            this.client.getGameList();
        }

    }

    public final void requestUserList() {
        Object cached = this._cache.get(CACHE_KEY_USERLIST);
        ArrayList list = cached instanceof ArrayList ? (ArrayList) cached : null;
        if (list != null) {
            // A hit goes through onUserListReceived, which calls _cache.add again with a fresh
            // 240-second lifetime before passing the list on.
            this.onUserListReceived(list);
        } else {
            this.client.getUserList();
        }

    }

    public final void requestSeekConfigList() {
        if (this._cachedSeekConfigs != null) {
            // Cached configs are replayed through the same callback the server reply uses, so the
            // room listener sees no difference.
            this.onSeekConfigListReceived(this._cachedSeekConfigs);
        } else {
            this.client.getSeekConfigs();
        }

    }

    /**
     * A second request for the name already awaited is dropped; a request for another name
     * replaces it, so the first name's stats are ignored when they arrive.
     */
    public final void requestPlayerStats(String player) {
        if (!player.equals(this._fetchingPlayerStats)) {
            this._fetchingPlayerStats = player;
            this.client.getPlayerStats(player);
        }

    }

    public final void requestStoredGames() {
        // At most one "stored" command is outstanding; onStoredGamesReceived clears the mark.
        if (!this.pendingRequest(REQUEST_STORED)) {
            this.startRequest(REQUEST_STORED);
            this.client.sendCommand("stored");
        }

    }

    public final void requestResumeGame(String game) {
        this.client.sendCommand("load " + game);
    }

    /**
     * Switching games unobserves first, drops the old tree, asks for the game's one-row list
     * (whose reply builds the new tree in onGameListReceived) and then observes. Asking again for
     * the game already observed sends nothing and, if its tree exists, fires both notifications
     * again so a newly set game listener can draw it; with no tree yet nothing happens.
     */
    public final void observeGame(int gameNumber) {
        if (_observedGameNumber != gameNumber) {
            // Sent even when no game was observed and the number is still -1.
            this.client.unobserve();
            _observedGameNumber = gameNumber;
            currentGame = null;
            this.client.getGameList(gameNumber);
            this.client.observe(gameNumber);
        } else if (currentGame != null) {
            fireOnGameInfoUpdated();
            fireOnGameUpdated();
        }
    }

    public final void unobserveGame() {
        // The clock stops and the tree is dropped; unobserve is sent only when a game number was
        // set.
        this.stopTimer();
        if (this._observedGameNumber >= 0) {
            this.client.unobserve();
        }

        this._observedGameNumber = -1;
        this.currentGame = null;
    }

    public final void createSeek(int configNo, int maxHandi, int boardSize) {
        // The handicap range is sent twice (as Black and as White).
        this.client.seek(configNo, boardSize, maxHandi, maxHandi);
        this.isSeekingGame = true;
    }

    public final void cancelSeek() {
        this.client.cancelSeek();
        this.isSeekingGame = false;
    }

    public final void setRoomListener(IgsServiceRoomListener listener) {
        this._roomListener = listener;
    }

    public final void setGameListener(IgsServiceGameListener listener) {
        this._gameListener = listener;
    }

    /**
     * Runs stop, reset and start so each countdown interval begins anew; onTimeElapsed calls it
     * after every tick and onMoveListReceived after each non-empty move list.
     */
    private final void restartTimer() {
        this._timerHandler.stopTimer();
        this._timerHandler.resetTimer();
        this._timerHandler.startTimer();
    }

    private final void stopTimer() {
        this._timerHandler.stopTimer();
    }

    @Override
    public void onTimeElapsed(long startMillis, long endMillis) {
        long millisPerSecond = 1000L;
        int elapsed = (int) (endMillis / millisPerSecond - startMillis / millisPerSecond);
        if (this.isBlackNextPlayer) {
            this.lastServerTimes.blackTime -= elapsed;
        } else {
            this.lastServerTimes.whiteTime -= elapsed;
        }

        this.restartTimer();
        this.fireOnClocksUpdated();
    }

    /**
     * Helpers over _pendingRequests: pending reads the flag, start sets it, and finish removes the
     * key so it reads false again.
     */
    private final boolean pendingRequest(int requestId) {
        return this._pendingRequests.get(requestId, false);
    }

    private final void startRequest(int requestId) {
        this._pendingRequests.put(requestId, true);
    }

    private final void finishRequest(int requestId) {
        this._pendingRequests.delete(requestId);
    }

    @Override
    public void onPlayerStatsReceived(PlayerStats stats) {
        // Stats go on only if they name the player requested last; replies for any other name are
        // ignored.
        if (stats.name != null) {
            if (stats.name.equals(this._fetchingPlayerStats)) {
                // Cleared before notifying, so a listener may request the same player again.
                this._fetchingPlayerStats = null;
                Iterator<IgsServiceGlobalListener> iterator = this._globalListeners.iterator();

                while (iterator.hasNext()) {
                    IgsServiceGlobalListener listener = iterator.next();
                    listener.onPlayerStatsReceived(stats);
                }
            }
        } else {
            try {
                // Thrown and caught only to hand ErrorLogger an exception with a stack trace and
                // the raw reply text.
                throw new Exception("Name is null : " + stats.raw);
            } catch (Exception e) {
                Log.e(TAG, "Err: " + stats.raw);
                ErrorLogger.logException(e);
            }
        }

    }

    @Override
    public void onTellMessage(ChatMessage message) {
        // Tells show as a short toast of the message's toString(); chat messages use a long toast
        // with sender and content.
        Toast.makeText(this, message.toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGameListReceived(ArrayList<GameRow> gameList) {
        // A one-row list of the observed or played game is the reply to getGameList(gameNumber).
        // Other lists are cached and passed to the room listener.
        if (gameList.size() == 1 && (gameList.get(0).gameNumber == this._observedGameNumber
                || gameList.get(0).gameNumber == this._playingGameNumber)) {
            GameRow info = gameList.get(0);

            // If one number is both observed and played, the observed branch builds the tree and
            // the played game's flag is still cleared below.
            boolean isChangeObservedGame = info.gameNumber == this._observedGameNumber;

            boolean isChangePlayingGame;

            isChangePlayingGame = info.gameNumber == this._playingGameNumber;

            if (isChangeObservedGame || isChangePlayingGame) {
                if (isChangeObservedGame || isChangePlayingGame && this._setPlayingGameInfos) {
                    // An observed game gets a fresh tree from the row, and so does a played game
                    // whose first move list has not come yet (that list then adds to this tree).
                    // Otherwise a played game keeps the tree built from its move list, and only
                    // names and ranks are copied onto it.
                    this.currentGame = new GameTree(info.boardSize, info.komi, info.handicap);
                    this.currentGame.setAnchorAtCurrent(true);
                    if (isChangePlayingGame)
                        this._setPlayingGameInfos = false;
                }

                // Names and ranks go onto whichever tree is now current, whether fresh from the
                // row or built from moves.
                this.currentGame.info.blackName = info.blackName;
                this.currentGame.info.blackRank = info.blackRank;
                this.currentGame.info.whiteName = info.whiteName;
                this.currentGame.info.whiteRank = info.whiteRank;
                this.fireOnGameInfoUpdated();
            }
        } else {
            // Stored with the 160-second lifetime; requestGameList answers later calls from it
            // until then.
            this._cache.add(CACHE_KEY_GAMELIST, gameList, CACHE_GAMELIST_EXPIRES_IN * 1000);
            IgsServiceRoomListener listener = this._roomListener;
            if (listener != null) {
                listener.onGameListReceived(gameList);
            }
        }

    }

    @Override
    public void onConnectionClosed() {
        // A closing with no error code is reported as IgsError.DISCONNECTED.
        this.onConnectionClosed(IgsError.DISCONNECTED);
    }

    @Override
    public void onStoredGamesReceived(ArrayList<String> storedGames) {
        // Cleared before forwarding, even with no room listener, so a later requestStoredGames
        // sends the command again.
        this.finishRequest(REQUEST_STORED);
        IgsServiceRoomListener listener = this._roomListener;
        if (listener != null) {
            listener.onStoredGamesReceived(storedGames);
        }

    }

    @Override
    public void onUserListReceived(ArrayList<UserRow> userList) {
        // Every list received is cached, including one replayed from the cache by requestUserList.
        this._cache.add(CACHE_KEY_USERLIST, userList, CACHE_USERLIST_EXPIRES_IN * 1000);
        IgsServiceRoomListener listener = this._roomListener;
        if (listener != null) {
            listener.onUserListReceived(userList);
        }

    }

    @Override
    public void onMatchRequest(MatchRequest match) {
        IgsServiceRoomListener listener = this._roomListener;
        if (listener != null) {
            // The room listener decides, the request carries its own accept and decline command
            // texts, and one of them is sent; with no room listener no reply is sent at all.
            boolean accepted = listener.onMatchRequest(match);

            String command;
            if (accepted) {
                command = match.acceptRequest;
            } else {
                command = match.declineRequest;
            }

            this.client.sendCommand(command);
        }

    }

    @Override
    public void onMatchRequestDeclined(String opponent) {
        Toast.makeText(this, this.getString(R.string.igs_match_request_declined, opponent), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGameStarted(int gameNumber, String opponentName) {
        this._playingGameNumber = gameNumber;
        // The next move list for this game must rebuild currentGame, unless the one-row game list
        // requested below comes first and builds it. That row fills in ranks.
        this._setPlayingGameInfos = true;
        // A game starting ends any seek.
        this.isSeekingGame = false;
        this.client.getGameList(gameNumber);
        IgsServiceRoomListener listener = this._roomListener;
        if (listener != null) {
            listener.onNewGameStarted(gameNumber);
        }

    }

    @Override
    public void onGameResumed(int gameNumber) {
        // The full move list is asked for, then the resumed game takes the same start path with an
        // empty opponent name.
        this.client.sendCommand("moves " + gameNumber);
        this.onGameStarted(gameNumber, "");
    }

    @Override
    public void onSeekConfigListReceived(ArrayList<SeekConfig> seekConfigList) {
        // Kept for requestSeekConfigList, which replays it instead of asking the server again.
        this._cachedSeekConfigs = seekConfigList;
        IgsServiceRoomListener listener = this._roomListener;
        if (listener != null) {
            listener.onSeekConfigListReceived(seekConfigList);
        }

    }

    @Override
    public void onGameResult(GameResult gameResult) {
        // The scoring phase and the clock stop and isPlayingGame() turns false; currentGame is
        // kept.
        this.isScoringPhase = false;
        this._playingGameNumber = -1;
        this.stopTimer();
        IgsServiceGameListener listener = this._gameListener;
        if (listener != null) {
            listener.onGameResult(gameResult);
        }

    }

    @Override
    public void onMoveListReceived(MoveList moveList) {
        // Only lists for the observed or played game are used; any other list is logged and
        // dropped.
        boolean wasPlaying = moveList.gameNumber == this._playingGameNumber;
        if (moveList.gameNumber != this._observedGameNumber && !wasPlaying) {
            Log.w(TAG, "Received move list for a non-observed/played game : " + moveList.gameNumber);
        } else {
            MoveInfo lastMove;
            // The first move list after onGameStarted rebuilds the tree from the list's size,
            // handicap and names, unless the game's row came first and built it. The flag is
            // cleared so that later lists add to this tree instead of replacing it.
            if (wasPlaying && this._setPlayingGameInfos) {
                this.currentGame = new GameTree(moveList.boardsize, 0.0D, moveList.handicap);
                this.currentGame.setAnchorAtCurrent(true);
                this.currentGame.info.blackName = moveList.blackName;
                this.currentGame.info.whiteName = moveList.whiteName;
                this._setPlayingGameInfos = false;
                this.fireOnGameInfoUpdated();
            }

            // An empty list changes neither tree nor clocks, though the tree may already have been
            // rebuilt above.
            if (moveList.moves.size() == 0) {
                Log.w(TAG, "Received empty move list");
            } else {
                Iterator<MoveInfo> iterator;
                MoveInfo move;
                // A full list replaces the game: the tree is reset, given the list's handicap and
                // replayed; a partial list appends its moves to the existing tree.
                if (moveList.isFullMoveList) {
                    this.currentGame.reset();
                    this.currentGame.setAnchorAtCurrent(true);
                    this.currentGame.setHandicap(moveList.handicap);
                    iterator = moveList.moves.iterator();

                    while (iterator.hasNext()) {
                        move = iterator.next();
                        // An x of -2 carries a handicap count in y and -1 is a pass; other entries
                        // are stones at (x, y) in the move's color.
                        if (move.x == -2) {
                            this.currentGame.setHandicap(move.y);
                        } else if (move.x == -1) {
                            this.currentGame.pass();
                        } else {
                            this.currentGame.playStone(move.x, move.y, move.color);
                        }
                    }
                } else {
                    iterator = moveList.moves.iterator();

                    while (iterator.hasNext()) {
                        move = iterator.next();
                        if (move.x == -2) {
                            this.currentGame.setHandicap(move.y);
                        } else if (move.x == -1) {
                            this.currentGame.pass();
                        } else {
                            this.currentGame.playStone(move.x, move.y, move.color);
                        }
                    }
                }

                // Only a one-move list is announced as a played move, with its coordinates; a pass
                // reaches the listener as x = -1.
                if (moveList.moves.size() == 1 && this._gameListener != null) {
                    lastMove = moveList.moves.get(0);
                    this._gameListener.onMovePlayed(lastMove.x, lastMove.y);
                }

                // Clocks take the server's values from this list, replacing any local countdown.
                this.lastServerTimes = new TimeInfo(moveList.blackTime, moveList.whiteTime, moveList.blackByoStones, moveList.whiteByoStones);
                int size = moveList.size();
                lastMove = null;
                if (size > 0) {
                    lastMove = moveList.get(size - 1);
                }

                // Black is next when there is no last move or the last move's color index is 1;
                // the timer then counts down that side.
                this.isBlackNextPlayer = lastMove == null || Board.Companion.getColorIndex(lastMove.color) == 1;
                // The local countdown restarts from these values, then listeners hear of the board
                // and then of the clocks.
                this.restartTimer();
                this.fireOnGameUpdated();
                this.fireOnClocksUpdated();
            }
        }
    }

    @Override
    public void onPlayedGameResult(String loser, GameResultType resultType) {
        // Same end-of-game reset as onGameResult, but the listener gets the loser and the result
        // type.
        this.isScoringPhase = false;
        this.stopTimer();
        this._playingGameNumber = -1;
        IgsServiceGameListener listener = this._gameListener;
        if (listener != null) {
            listener.onPlayedGameResult(loser, resultType);
        }

    }

    @Override
    public void onScoring(boolean blackToMove) {
        // The flag is set and the clock stops even with no tree, but the listener is called only
        // after the tree's scoring board has been reset.
        this.isScoringPhase = true;
        this.stopTimer();
        if (this.currentGame == null) {
            Log.w(TAG, "onScoring() : currentGame was null");
        } else {
            this.currentGame.resetScoringBoard();
            IgsServiceGameListener listener = this._gameListener;
            if (listener != null) {
                listener.onScoring(blackToMove);
            }

        }
    }

    @Override
    public void onStoneRemoved(Point coords) {
        if (this.currentGame == null) {
            Log.w(TAG, "onStoneRemoved() : currentGame was null");
        } else {
            // The cell's state picks the score mark: state 2 gets 7, state 1 gets 6, and any other
            // state is left unmarked, yet listeners are still notified.
            byte state = this.currentGame.getBoard().getCell(coords.x, coords.y);
            byte newScore = 0;
            if (state == 2) {
                newScore = 7;
                this.currentGame.setScoreAt(coords.x, coords.y, newScore);
            } else if (state == 1) {
                newScore = 6;
                this.currentGame.setScoreAt(coords.x, coords.y, newScore);
            }

            this.fireOnGameUpdated();
        }
    }

    private final void fireOnConnect() {
        Iterator<IgsConnectionListener> iterator = this._connectionListeners.iterator();

        while (iterator.hasNext()) {
            IgsConnectionListener listener = iterator.next();
            listener.onConnect();
        }

    }

    private final void fireOnConnectionClosed(IgsError e) {
        Iterator<IgsConnectionListener> iterator = this._connectionListeners.iterator();

        while (iterator.hasNext()) {
            IgsConnectionListener listener = iterator.next();
            listener.onConnectionClosed(e);
        }

    }

    private final void fireOnGameUpdated() {
        // Each of the three fire methods raises its own counter before calling the game listener,
        // even when none is set, so the counters also count updates nobody heard.
        ++this.lastGameUpdateId;
        IgsServiceGameListener listener = this._gameListener;
        if (listener != null) {
            listener.onGameUpdated();
        }

    }

    private final void fireOnGameInfoUpdated() {
        ++this.lastGameInfoUpdateId;
        IgsServiceGameListener listener = this._gameListener;
        if (listener != null) {
            listener.onGameInfoUpdated();
        }

    }

    private final void fireOnClocksUpdated() {
        ++this.lastClocksUpdateId;
        IgsServiceGameListener listener = this._gameListener;
        if (listener != null) {
            listener.onClocksUpdated();
        }

    }

    public final void addConnectionListener(IgsConnectionListener listener) {
        // Connection and global listeners can be many and live in sets, unlike the single room and
        // game listeners.
        this._connectionListeners.add(listener);
    }

    public final void removeConnectionListener(IgsConnectionListener listener) {
        this._connectionListeners.remove(listener);
    }

    public final void addGlobalListener(IgsServiceGlobalListener listener) {
        this._globalListeners.add(listener);
    }

    public final void removeGlobalListener(IgsServiceGlobalListener listener) {
        this._globalListeners.remove(listener);
    }

    @Override
    public void onConnect() {
        this.isConnected = true;
        this.fireOnConnect();
        Intent intent = new Intent(this, IgsRoomActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Built once per connection on channel "igs_server", opening the room screen; setInRoom
        // and setInGame later swap its target.
        this._notification = (new NotificationCompat.Builder(this, "igs_server")).setSmallIcon(android.R.drawable.ic_dialog_alert).setTicker(this.getString(R.string.igs_notification_ticker)).setWhen(System.currentTimeMillis()).setContentTitle(this.getString(R.string.igs_notification_title)).setContentText(this.getString(R.string.igs_notification_description)).setContentIntent(PendingIntent.getActivity(this, 0, intent, 0)).build();
        // Keeps the service in the foreground while connected, until disconnect() calls
        // stopForeground.
        this.startForeground(NOTIFICATION_ID_IGS_SERVICE, this._notification);
    }

    @Override
    public void onConnectionClosed(IgsError e) {
        // Teardown comes first, so connection listeners already see isConnected() as false when
        // told.
        this.disconnect();
        this.fireOnConnectionClosed(e);
    }

    @Override
    public void onChatMessage(ChatMessage message) {
        Toast.makeText(this, message.senderName + ": " + message.content, Toast.LENGTH_LONG).show();
    }

    /**
     * Kibitz messages, removed observed games, seek entry lists and who lists are received but not
     * acted on.
     */
    @Override
    public void onKibitzMessage(KibitzMessage message) {
    }

    @Override
    public void onRemoveObservedGame(int gameNumber) {
    }

    @Override
    public void onSeekEntryListReceived(ArrayList<SeekEntry> seekEntryList) {
    }

    @Override
    public void onUndoMove(int moveNumber, boolean isBlack) {
        if (this.currentGame != null) {
            // The arguments are not used: one move is undone from the current tree and the anchor
            // is set at the resulting position.
            this.currentGame.undoMove(true);
            this.currentGame.setAnchorAtCurrent(true);
            this.fireOnGameUpdated();
        }
    }

    @Override
    public void onWhoListReceived(ArrayList<WhoRow> whoList) {
    }

    /**
     * Returned by onBind; callers in the same process use getService() to reach this instance
     * directly.
     */
    public final class LocalBinder extends Binder {
        public final IgsService getService() {
            return IgsService.this;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
