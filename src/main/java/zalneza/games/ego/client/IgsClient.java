/*
 * Talks to a game server over a line-based text protocol on a TCP socket. connect() drops any
 * earlier connection and starts a reader thread. That thread opens the socket, runs the login
 * exchange, starts a ping thread and then hands each received line to IgsParser. The parser raises
 * events through fireEvent, which sends each event to a connection, room, game or global listener.
 * Outgoing commands go through a single-thread executor, so callers never block on the socket and
 * commands keep their order. disconnect() is called from callers, from the reader thread and on
 * login failure. It closes the socket and stops the executor and both threads.
 */
package zalneza.games.ego.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zalneza.games.ego.client.models.ChatMessage;
import zalneza.games.ego.client.models.GameResult;
import zalneza.games.ego.client.models.GameResultType;
import zalneza.games.ego.client.models.KibitzMessage;
import zalneza.games.ego.client.models.MatchRequest;
import zalneza.games.ego.client.models.MoveList;
import zalneza.games.ego.client.models.PlayerStats;

import net.zalneza.commonlib.ErrorLogger;
import net.zalneza.gogame.Point;

public class IgsClient {
    protected IgsConnectionListener _onConnectListener;
    protected IgsRoomListener _roomListener;
    protected IgsGameListener _gameListener;
    protected IgsGlobalListener _globalListener;
    protected String _server = DEFAULT_SERVER_HOST;
    protected int _port = DEFAULT_PORT;
    protected Socket _socket;
    protected BufferedReader _reader;
    protected PrintWriter _writer;
    /**
     * Filled by enqueueCommand and emptied by sendQueuedCommands; it is not synchronized, so
     * batching belongs on one thread.
     */
    private List<String> _queuedCommands = new ArrayList<>();

    protected IgsParser _parser;
    protected String _username, _password;
    protected ExecutorService _writerExec;
    /**
     * Volatile because the reader thread compares itself against this field after other threads
     * may have replaced or cleared it.
     */
    protected volatile Thread _socketReaderThread;
    protected Thread _pingThread;

    /**
     * Overwritten by every constructor, so getLastInstance returns the most recently built client
     * whether or not it is connected.
     */
    private static IgsClient _lastInstance;

    public static final String DEFAULT_SERVER_HOST = "igs.joyjoy.net";
    public static final int DEFAULT_PORT = 7777;
    /**
     * 30000 ms, so a keep-alive command goes out every 30 seconds.
     */
    private static final int PING_INTERVAL_MILLIS = 30000;
    private String _appId;
    /**
     * Makes the global onConnectionClosed callback run at most once per connection; connect()
     * resets it.
     */
    private boolean _connLostEventFired;
    private boolean _isLoggedIn;

    static final boolean DEBUG = false;

    public IgsClient(String appId) {
        _appId = appId;
        _lastInstance = this;
    }

    public static IgsClient getLastInstance() {
        return _lastInstance;
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        }
        catch (Throwable e) {
        }

        disconnect();
    }

    /**
     * Returns before any network work is done; the socket is opened on the reader thread, and
     * failures arrive through fireOnConnectError rather than from this call.
     */
    public void connect(String username, String password) throws IOException {
        disconnect();
        _username = username;
        _password = password;
        _connLostEventFired = false;

        // A new parser for each connection, so the history returned by getHistory starts empty for
        // each session.
        _parser = new IgsParser(this);
        _writerExec = Executors.newSingleThreadExecutor();

        _socketReaderThread = new Thread(new SocketReaderRunnable(), "SocketReaderThread");
        _socketReaderThread.start();
    }

    public void disconnect() {
        try {
            if (_socket != null) {
                // "quit" is queued only while logged in and while the executor still accepts work.
                if (!_socket.isOutputShutdown() && isLoggedIn() && !_writerExec.isShutdown()) {
                    sendCommand("quit");
                }

                if (_socket != null) {
                    _socket.close();
                }
                _socket = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        try {
            _isLoggedIn = false;

            if (_writerExec != null) {
                // shutdown() lets tasks already queued run but refuses new ones; setting the field
                // to null makes later sendCommand calls skip writing.
                _writerExec.shutdown();
                _writerExec = null;
            }

            if (_pingThread != null) {
                _pingThread.interrupt();
                _pingThread = null;
            }

            if (_socketReaderThread != null) {
                // Interrupting does not unblock a socket read; closing the socket above is what
                // makes the reader's readLine throw and end. Clearing the field tells that old
                // reader to skip its own cleanup.
                _socketReaderThread.interrupt();
                _socketReaderThread = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void observe(int gameNumber) {
        // The move list is requested before observing starts.
        sendCommand("moves " + gameNumber);
        sendCommand("observe " + gameNumber);
    }

    public void unobserve() {
        sendCommand("unobserve");
    }
    public void unobserve(int gameNumber) {
        sendCommand("unobserve " + gameNumber);
    }
    public void play(int x, int y) {
        sendCommand(IgsUtils.convertCoords(x, y));
    }

    public void resign() {
        sendCommand("resign");
    }

    public void setRank(String rank) {
        sendCommand("rank " + rank);
    }

    public void say(String msg) {
        sendCommand("say " + msg);
    }

    public void kibitz(int gameNumber, String msg) {
        sendCommand("kibitz " + gameNumber + " " + msg);
    }

    public void requestUndo() {
        sendCommand("undoplease");
    }

    public void acceptUndo(boolean accept) {
        sendCommand(accept ? "undo" : "noundo");
    }

    public void addTime(int seconds) {
        sendCommand("addtime " + seconds);
    }

    public void getPlayerStats(String username) {
        sendCommand("stats " + username);
    }

    public void getSeekConfigs() {
        sendCommand("seek config_list");
    }

    public void getSeekEntries() {
        sendCommand("seek entry_list");
    }

    public void getGameList() {
        sendCommand("gamelist");
    }

    public void getGameList(int number) {
        sendCommand("games " + number);
    }

    public void getUserList() {
        sendCommand("user");
    }

    public void who() {
        sendCommand("who");
    }

    // "seek entry <config#> <board size> <handicap range> <handicap range> 0"
    public void seek(int configNo, int boardSize, int maxHandiBlack, int maxHandiWhite) {
        // For example, seek(1, 19, 0, 9) sends "seek entry 1 19 0 9 0".
        sendCommand("seek entry %d %d %d %d 0",
                configNo, boardSize,
                maxHandiBlack, maxHandiWhite
        );
    }

    public void cancelSeek() {
        sendCommand("seek entry_cancel");
    }

    public boolean sendCommand(final String command) {
        // The fields are read once into locals because other threads may clear them while this
        // method runs.
        Socket socket = _socket;
        if (socket == null || socket.isClosed()) {
            System.out.println("Socket is closed.");
            // Without an open socket, callers get false and a connection-closed event.
            fireEvent(IgsEventType.OnConnectionClosed);
            return false;
        }

        ExecutorService writerExec = _writerExec;
        if (writerExec != null) {
            writerExec.execute(new Runnable() {
                @Override
                public void run() {
                    // PrintWriter does not throw on I/O failure, so checkError is the only sign
                    // that the socket is broken; autoflush makes println push each command out at
                    // once.
                    _writer.println(command);
                    if (_writer.checkError()) {
                        System.out.println("Writer error");
                        fireEvent(IgsEventType.OnConnectionClosed);
                    }
                }
            });
        }
        // True means the command was queued, not that it reached the server.
        return true;
    }

    public boolean sendCommand(String command, Object... params) {
        // Text is passed through String.format, so a literal '%' in the command must be written as
        // "%%".
        return sendCommand(String.format(command, params));
    }

    public void enqueueCommand(String command) {
        _queuedCommands.add(command);
    }

    /** Sends the queued commands, which have previously been added with <code>enqueueCommand()</code> */
    public void sendQueuedCommands() {
        StringBuilder sb = new StringBuilder();
        for (String command : _queuedCommands) {
            sb.append(command);
            sb.append('\n');
        }

        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
            sendCommand(sb.toString());
        }
        _queuedCommands.clear();
    }

    public void setServer(String server, int port) { _server = server; _port = port; }
    public void setOnConnectListener(IgsConnectionListener listener) { _onConnectListener = listener; }
    public void setRoomListener(IgsRoomListener listener) { _roomListener = listener; }
    public void setGlobalListener(IgsGlobalListener listener) { _globalListener = listener; }
    public void removeRoomListener(IgsRoomListener listener) { if (_roomListener == listener) _roomListener = null; }
    public void removeGlobalListener(IgsGlobalListener listener) { if (_globalListener == listener) _globalListener = null; }
    public void removeGameListener(IgsGameListener listener) { if (_gameListener == listener) _gameListener = null; }
    public void setGameListener(IgsGameListener listener) { _gameListener = listener; }
    public void parseLine(String line) { _parser.parse(line); }
    public boolean isLoggedIn() { return _isLoggedIn; }
    public String getUsername() { return _username; }

    /**
     * Errors go to the connection listener's onConnectionClosed(error), not to the global
     * listener.
     */
    public void fireOnConnectError(IgsError error) {
        IgsConnectionListener listener = _onConnectListener;
        if (listener != null) {
            listener.onConnectionClosed(error);
        }
    }

    public Collection<String> getHistory() { return _parser.getHistory(); }

    public String getHistoryAsString() {
        StringBuilder sb = new StringBuilder();
        for (String line : _parser.getHistory()) {
            sb.append(line);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * _isLoggedIn is set only after the toggles are queued, so disconnect() starts sending "quit"
     * from this point on.
     */
    public void initIgsToggles() {
        // beep = off
        enqueueCommand("id " + _appId);
        enqueueCommand("toggle beep false");
        enqueueCommand("toggle quiet true");
        enqueueCommand("toggle looking false");
        enqueueCommand("toggle open false");
        enqueueCommand("toggle newundo true");
        enqueueCommand("toggle newrating true");
        enqueueCommand("toggle nmatch true");
        enqueueCommand("toggle review false");
        enqueueCommand("toggle seek true");
        enqueueCommand("nmatchrange BWN 0-9 9-19 0-600 60-600 1-25 0-25 0 0 0-0");
        sendQueuedCommands();

        _isLoggedIn = true;
    }

    /**
     * Casts params by position, so whoever raises an event must pass arguments of the types each
     * case expects. OnConnect is handled first. The room, game and global listeners are then tried
     * in that order, and the first case that matches returns. An event whose listener is null is
     * dropped.
     */
    void fireEvent(IgsEventType eventType, Object... params) {
        // OnConnect
        if (eventType == IgsEventType.OnConnect) {
            IgsConnectionListener listener = _onConnectListener;
            if (listener != null) {
                listener.onConnect();
            }
            return;
        }

        // RoomListener
        if (_roomListener != null) {
            switch (eventType) {
                case StoredGames:
                    _roomListener.onStoredGamesReceived((ArrayList) params[0]);
                    return;
                case UserList:
                    _roomListener.onUserListReceived((ArrayList) params[0]);
                    return;
                case MatchRequest:
                    _roomListener.onMatchRequest((MatchRequest) params[0]);
                    return;
                case MatchRequestDeclined:
                    _roomListener.onMatchRequestDeclined((String) params[0]);
                    return;
                case GameStarted:
                    _roomListener.onGameStarted((Integer) params[0], (String) params[1]);
                    return;
                case GameResumed:
                    _roomListener.onGameResumed((Integer) params[0]);
                    return;
                case SeekEntryList:
                    _roomListener.onSeekEntryListReceived((ArrayList) params[0]);
                    return;
                case SeekConfigList:
                    _roomListener.onSeekConfigListReceived((ArrayList) params[0]);
                    return;
                case WhoList:
                    _roomListener.onWhoListReceived((ArrayList) params[0]);
                    return;
                default:
                    break;
            }
        }

        // GameListener
        if (_gameListener != null) {
            switch (eventType) {
                case MoveList:
                    _gameListener.onMoveListReceived((MoveList) params[0]);
                    return;
                case ChatMessage:
                    _gameListener.onChatMessage((ChatMessage) params[0]);
                    return;
                case KibitzMessage:
                    _gameListener.onKibitzMessage((KibitzMessage) params[0]);
                    return;
                case Scoring:
                    _gameListener.onScoring((Boolean) params[0]);
                    return;
                case StoneRemoved:
                    _gameListener.onStoneRemoved((Point) params[0]);
                    return;
                case PlayedGameResult:
                    _gameListener.onPlayedGameResult((String) params[0], (GameResultType) params[1]);
                    return;
                case ObservedGameResult:
                    _gameListener.onGameResult((GameResult) params[0]);
                    return;
                case UndoMove:
                    _gameListener.onUndoMove((Integer) params[0], (Boolean) params[1]);
                    return;
                default:
                    break;
            }
        }

        // GlobalListener
        if (_globalListener != null) {
            switch (eventType) {
                case GameList:
                    _globalListener.onGameListReceived((ArrayList) params[0]);
                    return;
                case TellMessage:
                    _globalListener.onTellMessage((ChatMessage) params[0]);
                    return;
                case PlayerStats:
                    _globalListener.onPlayerStatsReceived((PlayerStats) params[0]);
                    return;
                case RemoveObservedGame:
                    _globalListener.onRemoveObservedGame((Integer) params[0]);
                    return;
                case OnConnectionClosed:
                    // If no global listener is set, the closed event is dropped without setting
                    // the flag, so a later close can still be reported.
                    if (!_connLostEventFired) {
                        _globalListener.onConnectionClosed();
                        _connLostEventFired = true;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    // Socket reader thread.
    private final class SocketReaderRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // The socket is created here rather than in connect(), so the caller's thread
                // never waits on the network.
                _socket = new Socket(_server, _port);
                // ISO-8859-1 maps each byte to exactly one char, so the character-by-character
                // reads in doLogin see the raw prompt text.
                _reader = new BufferedReader(new InputStreamReader(_socket.getInputStream(), "ISO-8859-1"), 8192);
                _writer = new PrintWriter(_socket.getOutputStream(), true);

                IgsError connectError = doLogin();
                if (connectError != null) {
                    // Login was not successful
                    fireOnConnectError(connectError);
                    // The error is reported before disconnect(), so listeners hear about it even
                    // though the connection is then torn down.
                    disconnect();
                    return;
                }
            }
            catch (IOException e) {
                e.printStackTrace();

                // Login was not successful
                fireOnConnectError(IgsError.CONNECTION_FAILED);
                disconnect();
                return;
            }

            try {
                // The ping thread starts only after a successful login, and disconnect()
                // interrupts it.
                _pingThread = new Thread(new PingThreadRunnable(), "PingThread");
                _pingThread.start();

                String line;
                // readLine returns null when the server closes the stream, and it throws
                // SocketException when disconnect() closes the socket under it.
                while ((line = _reader.readLine()) != null) {
                    parseLine(line);
                }
            }
            catch (SocketException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                ErrorLogger.logException(e);
                e.printStackTrace();
            }

            // A reader that a later connect() or disconnect() has replaced leaves the fields alone:
            // they belong to the newer connection.
            if (Thread.currentThread() == _socketReaderThread) {
                fireEvent(IgsEventType.OnConnectionClosed);
                disconnect();
            }

            System.out.println("*** IgsClient Disconnected. ***");
            System.out.println("IGS Thread finished");
        }

        private IgsError doLogin() throws IOException {
            // Reads one character at a time because the prompts end without a newline, where
            // readLine would wait forever. The buffer is cleared at each newline, so comparisons
            // see only the current line.
            StringBuilder line = new StringBuilder();

            boolean sentUsername = false;
            while (!sentUsername) {
                int ch = _reader.read();
                if (ch == -1) {
                    return IgsError.DISCONNECTED;
                }

                line.append((char) ch);

                if (ch == '\n') {
                    line.setLength(0);
                }

                // Check for "sorry." message (account probably banned)
                if (line.length() == 6) {
                    // Length 6 is checked only at the moment the line reaches six characters, so
                    // this matches a line that starts with "sorry.".
                    if (line.toString().equals("sorry.")) {
                        return IgsError.ACCOUNT_BANNED;
                    }
                }

                // Check for login prompt
                if (line.length() == 7) {
                    // Same prefix test with seven characters; the username is sent once the line
                    // so far is exactly "Login: ".
                    if (line.toString().equals("Login: ")) {
                        sentUsername = true;
                        break;
                    }
                }
            }

            _writer.println(_username);
            line.setLength(0);

            while (true) {
                int ch = _reader.read();
                if (ch == -1) {
                    disconnect();
                    return IgsError.DISCONNECTED;
                }


                line.append((char) ch);
                System.out.print((char) ch);

                // lineStr is captured before the buffer is cleared on '\n', so endings that
                // include the newline, such as "1 1\n", still match.
                String lineStr = line.toString();
                if (lineStr.endsWith("1 1\r\n") || lineStr.endsWith("1 1\n")) {
                    // The password is sent either after a line ending in "1 1" or at a "Password:
                    // " prompt.
                    _writer.println(_password);
                }

                if (ch == '\n') {
                    line.setLength(0);
                }

                if (lineStr.endsWith("Password: ")) {
                    _writer.println(_password);
                }
                // Check for a guest account or an invalid password
                else if (lineStr.endsWith("This is a guest account") || lineStr.endsWith("Invalid password")) {
                    disconnect();
                    return IgsError.AUTH_FAILED;
                }

                // Check for finish login text "IGS entry on "
                else if (lineStr.endsWith("IGS entry on ")) {
                    // The rest of the entry line is discarded, then both setup commands go out in
                    // one println separated by a newline.
                    _reader.readLine();
                    _writer.println("language default\ntoggle client true");
                    break;
                }
            }

            // Null means success; any IgsError return means the login failed.
            return null;
        }
    }

    // Ping thread.
    private class PingThreadRunnable implements Runnable {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(PING_INTERVAL_MILLIS);
                    // Sent every interval to keep the connection alive. disconnect() interrupts
                    // the thread, which ends the sleep with InterruptedException and exits the
                    // loop.
                    sendCommand("toggle client true");
                }
            }
            catch (InterruptedException e) {
            }
        }
    }
}
