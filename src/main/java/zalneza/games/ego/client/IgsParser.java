/*
 * Turns each server line given to parse into events passed to IgsClient.fireEvent, keeping the
 * last HISTORY_SIZE lines for getHistory. The leading number picks the handler; row lines for
 * games, users, who and stored games are collected into lists that endOfReply fires and clears at
 * the "1" prompt, while seek lists fire at their own end lines. Move lists and player stats are
 * flushed by the next header of their kind or by the prompt. Board sizes learned from game rows
 * and GAMERPROPS lines are kept per game and set in IgsUtils before moves or coordinates are read.
 * The first prompt calls initIgsToggles and fires OnConnect.
 */
package zalneza.games.ego.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import zalneza.games.ego.client.models.ChatMessage;
import zalneza.games.ego.client.models.GameResult;
import zalneza.games.ego.client.models.GameResultType;
import zalneza.games.ego.client.models.GameRow;
import zalneza.games.ego.client.models.KibitzMessage;
import zalneza.games.ego.client.models.MatchRequest;
import zalneza.games.ego.client.models.MoveList;
import zalneza.games.ego.client.models.PlayerStats;
import zalneza.games.ego.client.models.SeekConfig;
import zalneza.games.ego.client.models.SeekEntry;
import zalneza.games.ego.client.models.UserRow;
import zalneza.games.ego.client.models.WhoRow;

/**
 * Reads the server's lines after login into client events. In client mode each line is "<code> <body>",
 * and every reply or notice ends with the prompt "1 <state>". Lists, move lists and stats are gathered and
 * handed on at the prompt (the seek lists at their end lines); single lines are handed on at once. The first
 * prompt completes the login.
 */
public class IgsParser {
    /**
     * Lines kept for getHistory; adding one more drops the oldest.
     */
    private static final int HISTORY_SIZE = 100;

    private final IgsClient _client;
    /**
     * Guarded by its own lock, so getHistory can copy it while parse adds lines.
     */
    private final ArrayDeque<String> _history = new ArrayDeque<>();
    // board size per game number, from the game list rows and GAMERPROPS
    private final HashMap<Integer, Integer> _boardSizes = new HashMap<>();
    /**
     * False until the first prompt, which completes the login.
     */
    private boolean _loggedIn;

    // replies being gathered
    private ArrayList<GameRow> _games;
    /**
     * A null list means no reply of that kind is being gathered; the first row creates it and
     * endOfReply or the list's end line fires and clears it.
     */
    private ArrayList<UserRow> _users;
    private ArrayList<WhoRow> _who;
    private ArrayList<String> _storedGames;
    private ArrayList<SeekConfig> _seekConfigs;
    private ArrayList<SeekEntry> _seekEntries;
    private MoveList _moveList;
    private PlayerStats _stats;
    private KibitzMessage _kibitz;

    /**
     * Number and color for an undo, set from each move line and stepped back on every undo.
     */
    private int _lastMoveNumber;
    private boolean _lastMoveBlack;

    public IgsParser(IgsClient client) {
        _client = client;
    }

    public Collection<String> getHistory() {
        synchronized (_history) {
            // A copy, so the caller can read it without the lock while new lines arrive.
            return new ArrayList<>(_history);
        }
    }

    public void parse(String line) {
        if (IgsClient.DEBUG)
            System.out.println("IGS: " + line);
        synchronized (_history) {
            _history.addLast(line);
            // Trimmed after adding, so the deque never holds more than HISTORY_SIZE lines.
            if (_history.size() > HISTORY_SIZE)
                _history.removeFirst();
        }

        // For "1 5", space is 1, code is 1 and body is "5"; a line without a space, like "7", is
        // parsed whole and gets an empty body.
        int space = line.indexOf(' ');
        int code;
        try {
            code = Integer.parseInt(space < 0 ? line : line.substring(0, space));
        } catch (NumberFormatException e) {
            return; // not a client-mode line, e.g. the rest of the login text
        }
        String body = space < 0 ? "" : line.substring(space + 1);

        switch (code) {
            case 1: // prompt
                endOfReply();
                break;
            case 7: // game list row (the header row does not parse)
                if (_games == null)
                    _games = new ArrayList<>();
                try {
                    GameRow row = GameRow.extract(body);
                    // Sizes are recorded from every parsed row, and a later row for the same game
                    // number replaces the earlier size.
                    _boardSizes.put(row.gameNumber, row.boardSize);
                    _games.add(row);
                } catch (RuntimeException e) {
                }
                break;
            case 42: // user list row (the header row does not parse)
                if (_users == null)
                    _users = new ArrayList<>();
                try {
                    _users.add(UserRow.extract(body));
                } catch (RuntimeException e) {
                }
                break;
            case 27: // who list: one or two entries per line, split by '|'
                if (_who == null)
                    _who = new ArrayList<>();
                // For "a | b" the split yields "a " and " b", and each is extracted on its own; an
                // entry that fails is dropped without losing the other.
                for (String entry : body.split("\\|")) {
                    try {
                        _who.add(WhoRow.extract(entry));
                    } catch (RuntimeException e) {
                    }
                }
                break;
            case 15:
                moveLine(body);
                break;
            case 9:
                info(body);
                break;
            case 11: // "Kibitz <name> [<rank>]: Game <w> vs <b> [<n>]", then the text
                if (body.startsWith("Kibitz ")) {
                    _kibitz = new KibitzMessage();
                    // For "Kibitz ann [5k]: Game w vs b [12]" the name is the second word "ann",
                    // the rank "5k" is read from the first brackets and the game number 12 from
                    // the last.
                    _kibitz.name = body.split(" ")[1];
                    _kibitz.rank = body.substring(body.indexOf('[') + 1, body.indexOf(']'));
                    _kibitz.gameNumber = Integer.parseInt(body.substring(body.lastIndexOf('[') + 1, body.lastIndexOf(']')).trim());
                } else if (_kibitz != null) {
                    _kibitz.message = body.trim();
                    fire(IgsEventType.KibitzMessage, _kibitz);
                    _kibitz = null;
                }
                break;
            case 18: // stored games: "Found <k> stored games.", then names
                if (_storedGames == null)
                    _storedGames = new ArrayList<>();
                // The header line adds nothing but still creates the list, so a reply with no
                // names fires an empty list; a blank body splits to one empty name, which is
                // skipped.
                if (!body.startsWith("Found ")) {
                    for (String name : body.trim().split("\\s+"))
                        if (!name.isEmpty())
                            _storedGames.add(name);
                }
                break;
            case 19: // say
                fire(IgsEventType.ChatMessage, ChatMessage.extract(body));
                break;
            case 20: // score of one's own game
                fire(IgsEventType.ObservedGameResult, GameResult.extract(20, body));
                break;
            case 24: // tell
                fire(IgsEventType.TellMessage, ChatMessage.extract(body));
                break;
            case 28: // "<name> undid the last move (<coord>) ."
                // The undo reports the last move read, then steps back one move and flips the
                // color, so a second undo reports the move before it.
                fire(IgsEventType.UndoMove, _lastMoveNumber, _lastMoveBlack);
                _lastMoveNumber--;
                _lastMoveBlack = !_lastMoveBlack;
                break;
            case 49: { // "Game <n> <name> is removing @ <coord>"
                // For "Game 12 ann is removing @ C3" the game number is the second word, 12, and
                // the coordinate is the last word, C3; the board size is set first so the
                // coordinate is read for that board.
                Integer size = _boardSizes.get(Integer.parseInt(body.split(" ")[1]));
                if (size != null)
                    IgsUtils.setBoardSize(size);
                fire(IgsEventType.StoneRemoved, IgsUtils.extractCoords(body.substring(body.lastIndexOf(' ') + 1)));
                break;
            }
            case 63:
                seekLine(body);
                break;
            default: // 2 bell, 5 error, 21 shout, 22 board, 39, 40, 51, ...
                break;
        }
    }

    private void moveLine(String body) {
        if (body.startsWith("Game ")) {
            // A new "Game" header flushes the move list before it, so several games in one reply
            // each fire their own MoveList.
            fireMoveList();
            _moveList = MoveList.extract(body);
            // Without a size from an earlier game row, the MoveList keeps the size extract gave
            // it.
            Integer size = _boardSizes.get(_moveList.gameNumber);
            if (size != null) {
                _moveList.boardsize = size;
                IgsUtils.setBoardSize(size);
            }
        } else if (body.startsWith("GAMERPROPS:")) {
            // GAMERPROPS:<n>: <size> <handicap> <komi>
            String[] parts = body.split(":");
            // For "GAMERPROPS:12: 19 0 5.5" the game is 12, the size 19 and the handicap 0; the
            // last value is not used.
            int gameNumber = Integer.parseInt(parts[1].trim());
            String[] props = parts[2].trim().split(" +");
            int size = Integer.parseInt(props[0]);
            _boardSizes.put(gameNumber, size);
            IgsUtils.setBoardSize(size);
            // The size and handicap go to the open move list only when it belongs to the same
            // game.
            if (_moveList != null && _moveList.gameNumber == gameNumber) {
                _moveList.boardsize = size;
                _moveList.handicap = Integer.parseInt(props[1]);
            }
        } else if (_moveList != null && !body.startsWith("TIME:")) {
            _moveList.addMove(body);
            // For "  5(B): D4" the first three characters give 5, stored as 6, and the fifth
            // character, 'B', marks a black move.
            _lastMoveNumber = Integer.parseInt(body.substring(0, 3).trim()) + 1;
            _lastMoveBlack = body.charAt(4) == 'B';
        }
    }

    private void info(String body) {
        // A "Player:" line flushes any earlier stats and opens a new block.
        if (body.startsWith("Player:")) {
            firePlayerStats();
            _stats = new PlayerStats();
        }
        // While a stats block is open, every code 9 line goes into it until the prompt, so the
        // other checks below are not reached.
        if (_stats != null) {
            _stats.changeStats(body);
        } else if (body.startsWith("{Game ") && body.contains(" @ Move ")) {
            // "{Game <n>: <w> vs <b> @ Move <k>}": a stored game goes on
            fire(IgsEventType.GameResumed, Integer.parseInt(body.substring(6, body.indexOf(':')).trim()));
        } else if (body.startsWith("{Game ")) {
            // Checked after the resumed-game case, so only "{Game" lines without " @ Move " are
            // read as results.
            fire(IgsEventType.ObservedGameResult, GameResult.extract(9, body));
        } else if (body.startsWith("Use <")) {
            fire(IgsEventType.MatchRequest, MatchRequest.extract(body));
        } else if (body.startsWith("Creating match [")) {
            // "Creating match [<n>] with <name>."
            int gameNumber = Integer.parseInt(body.substring(body.indexOf('[') + 1, body.indexOf(']')).trim());
            // For "Creating match [12] with ann." the game number is 12 and the opponent "ann"
            // loses the trailing period.
            String opponent = body.substring(body.indexOf(" with ") + 6).replaceAll("\\.$", "");
            fire(IgsEventType.GameStarted, gameNumber, opponent);
        } else if (body.endsWith(" declines your request for a match.")) {
            // The first word is the name of the player who declined.
            fire(IgsEventType.MatchRequestDeclined, body.split(" ")[0]);
        } else if (body.startsWith("You can check your score")) {
            fire(IgsEventType.Scoring, true);
        } else if (body.endsWith(" has resigned the game.")) {
            fire(IgsEventType.PlayedGameResult, body.split(" ")[0], GameResultType.RESIGN);
        } else if (body.endsWith(" has run out of time.")) {
            fire(IgsEventType.PlayedGameResult, body.split(" ")[0], GameResultType.TIME);
        } else if (body.startsWith("Removing game ")) {
            // For "Removing game 12 ..." the third word gives game 12.
            fire(IgsEventType.RemoveObservedGame, Integer.parseInt(body.split(" ")[2]));
        }
    }

    private void seekLine(String body) {
        // The first word of the body picks the list action.
        String kind = body.split(" ")[0];
        switch (kind) {
            case "CONFIG_LIST_START":
                // A start line replaces any list being gathered; rows that come before any start
                // line are ignored.
                _seekConfigs = new ArrayList<>();
                break;
            case "CONFIG_LIST":
                if (_seekConfigs != null)
                    _seekConfigs.add(SeekConfig.extract(body));
                break;
            case "CONFIG_LIST_END":
                if (_seekConfigs != null)
                    fire(IgsEventType.SeekConfigList, _seekConfigs);
                // Cleared after firing, so an end line repeated without a new start fires nothing.
                _seekConfigs = null;
                break;
            case "ENTRY_LIST_START":
                _seekEntries = new ArrayList<>();
                break;
            case "ENTRY_LIST":
                if (_seekEntries != null)
                    _seekEntries.add(SeekEntry.extract(body));
                break;
            case "ENTRY_LIST_END":
                if (_seekEntries != null)
                    fire(IgsEventType.SeekEntryList, _seekEntries);
                _seekEntries = null;
                break;
            default: // ENTRY, ENTRY_CANCEL, OPPONENT_FOUND
                break;
        }
    }

    private void endOfReply() {
        // The open move list and stats are fired first, then the gathered lists in a fixed order.
        fireMoveList();
        firePlayerStats();
        if (_games != null)
            fire(IgsEventType.GameList, _games);
        if (_users != null)
            fire(IgsEventType.UserList, _users);
        if (_who != null)
            fire(IgsEventType.WhoList, _who);
        if (_storedGames != null)
            fire(IgsEventType.StoredGames, _storedGames);
        // All gathered lists are cleared, and a kibitz header still waiting for its text is
        // dropped, so nothing carries into the next reply.
        _games = null;
        _users = null;
        _who = null;
        _storedGames = null;
        _kibitz = null;

        // Only the first prompt completes the login; later prompts only end replies.
        if (!_loggedIn) {
            _loggedIn = true;
            _client.initIgsToggles();
            fire(IgsEventType.OnConnect);
        }
    }

    private void fireMoveList() {
        if (_moveList != null)
            fire(IgsEventType.MoveList, _moveList);
        // Cleared even when nothing was open, so a later flush never fires the same list twice.
        _moveList = null;
    }

    private void firePlayerStats() {
        if (_stats != null)
            fire(IgsEventType.PlayerStats, _stats);
        _stats = null;
    }

    private void fire(IgsEventType eventType, Object... params) {
        // The parameters reach fireEvent as one array, in the order IgsEventType lists for each
        // event.
        _client.fireEvent(eventType, params);
    }
}
