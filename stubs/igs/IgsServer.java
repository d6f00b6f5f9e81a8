// Stand-in for the IGS (Internet Go Server) server: a small plain server on this machine that speaks the
// IGS client-mode lines the app's IgsClient and IgsParser read (login, user and game lists, stats, seeks,
// match offers, observing, playing against its own bot players, scoring and results).
// Start: java -cp target/classes igs.IgsServer 6969 [name:password ...]   (account "tester", password "secret")
package igs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs a loopback server that answers IGS client-mode commands from in-memory accounts, fixed bot
 * players and seeded games, with one thread per connection and every command handled under the
 * server lock; unlike the real IGS, every opponent is a bot, a seek is answered at once by an
 * offer from bob, and the bot replies to each move immediately.
 */
public class IgsServer {
    static final String LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";
    // seek configurations: main seconds, byo-yomi seconds, byo-yomi stones (numbered 0..n-1 in this order)
    static final int[][] SEEK_CONFIGS = {{600, 300, 25}, {60, 600, 25}, {1200, 600, 25}};

    private final ServerSocket _serverSocket;
    private final Map<String, String> _accounts = new LinkedHashMap<>();
    private final Map<String, Bot> _bots = new LinkedHashMap<>();
    private final List<Conn> _conns = new ArrayList<>();
    private final Map<Integer, Game> _games = new TreeMap<>();
    private int _nextGameNumber = 10;
    private volatile boolean _closed;

    /** Listens on the loopback interface (port 0: a free port); botMoveSeconds > 0 lets the bot games go on by themselves. */
    public IgsServer(int port, int botMoveSeconds) throws IOException {
        _serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        _accounts.put("tester", "secret");
        // Besides the logged-in accounts, the players listed are these four fixed bots with set
        // ranks and countries, where the real IGS lists whoever is online.
        for (String[] b : new String[][]{{"alice", "2d*", "Japan"}, {"bob", "1d*", "France"}, {"carol", "5k", "Korea"}, {"dave", "6k*", "Germany"}})
            _bots.put(b[0], new Bot(b[0], b[1], b[2]));
        Game g = newGame(5, "alice", "bob", 19, 6.5f, null);
        // Both seeded games start from fixed moves and never have a connected player, so they can
        // only be observed.
        for (String m : "Q16 D4 Q3 D16 R5 C10 K10".split(" ")) g.play(m);
        g = newGame(7, "carol", "dave", 9, 5.5f, null);
        for (String m : "E5 C3 G4".split(" ")) g.play(m);
        Thread t = new Thread(this::acceptLoop, "IgsServer");
        t.setDaemon(true);
        t.start();
        if (botMoveSeconds > 0) {
            Thread ticker = new Thread(() -> botTicker(botMoveSeconds), "IgsServerBots");
            ticker.setDaemon(true);
            ticker.start();
        }
    }

    public int getPort() { return _serverSocket.getLocalPort(); }

    public synchronized void addAccount(String name, String password) { _accounts.put(name, password); }

    public void close() {
        _closed = true;
        try { _serverSocket.close(); } catch (IOException ignored) { }
        synchronized (this) { for (Conn c : new ArrayList<>(_conns)) c.close(); }
    }

    public static void main(String[] args) throws Exception {
        IgsServer server = new IgsServer(args.length > 0 ? Integer.parseInt(args[0]) : 6969, 20);
        for (int i = 1; i < args.length; i++) {
            String[] a = args[i].split(":", 2);
            server.addAccount(a[0], a[1]);
        }
        System.out.println("Stand-in IGS server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!_closed) {
            try {
                Socket s = _serverSocket.accept();
                Conn c = new Conn(s);
                Thread t = new Thread(c::run, "IgsServerConn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!_closed) e.printStackTrace();
            }
        }
    }

    private void botTicker(int seconds) {
        while (!_closed) {
            try { Thread.sleep(seconds * 1000L); } catch (InterruptedException e) { return; }
            synchronized (this) {
                for (Game g : new ArrayList<>(_games.values()))
                    if (g.user == null && !g.scoring) {
                        int k = g.moves.size();
                        g.play(g.freePoint());
                        g.sendMoves(k, null);
                    }
            }
        }
    }

    private Game newGame(int number, String white, String black, int size, float komi, Conn user) {
        Game g = new Game(number, white, black, size, komi, user);
        _games.put(number, g);
        return g;
    }

    static String pointName(int x, int y, int size) { return LETTERS.charAt(x) + Integer.toString(size - y); }

    // ---------------------------------------------------------------- players

    static final class Bot {
        final String name, rank, country;
        Bot(String name, String rank, String country) { this.name = name; this.rank = rank; this.country = country; }
    }

    private String rankOf(String name) {
        Bot b = _bots.get(name);
        return b != null ? b.rank : "NR";
    }

    private int playedGame(String name) {
        for (Game g : _games.values()) if (g.white.equals(name) || g.black.equals(name)) return g.number;
        return -1;
    }

    private int observedGame(String name) {
        for (Game g : _games.values()) for (Conn c : g.observers) if (name.equals(c.name)) return g.number;
        return -1;
    }

    private List<String> playerNames() {
        List<String> names = new ArrayList<>(_bots.keySet());
        for (Conn c : _conns) if (c.name != null && !names.contains(c.name)) names.add(c.name);
        return names;
    }

    // ---------------------------------------------------------------- games

    final class Game {
        final int number, size;
        final String white, black;
        final float komi;
        final Conn user; // the connected player (always Black here), null in a game between bots
        final List<String> moves = new ArrayList<>(); // "B D4", "W Pass"
        final Set<Conn> observers = new HashSet<>();
        final Set<Integer> dead = new HashSet<>();
        byte[] board;
        int whiteCaptures, blackCaptures, whiteTime = 600, blackTime = 600;
        long turnStarted = System.currentTimeMillis();
        boolean scoring;

        Game(int number, String white, String black, int size, float komi, Conn user) {
            this.number = number; this.white = white; this.black = black;
            this.size = size; this.komi = komi; this.user = user;
            board = new byte[size * size];
        }

        char toMove() { return moves.size() % 2 == 0 ? 'B' : 'W'; }

        int index(String coord) {
            if (coord.length() < 2) return -1;
            int x = LETTERS.indexOf(Character.toUpperCase(coord.charAt(0)));
            int row;
            try { row = Integer.parseInt(coord.substring(1)); } catch (NumberFormatException e) { return -1; }
            return x < 0 || x >= size || row < 1 || row > size ? -1 : x + (size - row) * size;
        }

        /** Plays coord ("D4" or "Pass") for the side to move; false when the point is not free. */
        boolean play(String coord) {
            char color = toMove();
            long now = System.currentTimeMillis();
            int spent = (int) ((now - turnStarted) / 1000);
            if (color == 'B') blackTime -= spent; else whiteTime -= spent;
            turnStarted = now;
            if (!coord.equalsIgnoreCase("pass")) {
                int i = index(coord);
                // Only an occupied or off-board point is refused; unlike the real IGS, suicide and
                // ko retakes are accepted.
                if (i < 0 || board[i] != 0) return false;
                byte c = (byte) (color == 'B' ? 1 : 2);
                board[i] = c;
                int captured = 0;
                for (int n : neighbours(i))
                    if (board[n] == 3 - c && liberties(group(n)) == 0)
                        for (int s : group(n)) { board[s] = 0; captured++; }
                if (c == 1) blackCaptures += captured; else whiteCaptures += captured;
                moves.add(color + " " + pointName(i % size, i / size, size));
            } else {
                moves.add(color + " Pass");
            }
            return true;
        }

        void undoLast() {
            moves.remove(moves.size() - 1);
            List<String> old = new ArrayList<>(moves);
            int wt = whiteTime, bt = blackTime;
            moves.clear();
            board = new byte[size * size];
            whiteCaptures = blackCaptures = 0;
            for (String m : old) play(m.substring(2));
            whiteTime = wt;
            blackTime = bt;
            turnStarted = System.currentTimeMillis();
        }

        List<Integer> neighbours(int i) {
            List<Integer> n = new ArrayList<>(4);
            int x = i % size, y = i / size;
            if (x > 0) n.add(i - 1);
            if (x < size - 1) n.add(i + 1);
            if (y > 0) n.add(i - size);
            if (y < size - 1) n.add(i + size);
            return n;
        }

        Set<Integer> group(int start) {
            Set<Integer> g = new HashSet<>();
            List<Integer> todo = new ArrayList<>();
            todo.add(start);
            while (!todo.isEmpty()) {
                int i = todo.remove(todo.size() - 1);
                if (!g.add(i)) continue;
                for (int n : neighbours(i)) if (board[n] == board[start]) todo.add(n);
            }
            return g;
        }

        int liberties(Set<Integer> group) {
            Set<Integer> libs = new HashSet<>();
            for (int i : group) for (int n : neighbours(i)) if (board[n] == 0) libs.add(n);
            return libs.size();
        }

        /** A free point with a free neighbour (so never suicide), spread over the board; "Pass" when none. */
        String freePoint() {
            int n = size * size;
            for (int k = 0; k < n; k++) {
                int i = (int) ((k * 7L + moves.size() * 31L + n / 2) % n);
                if (board[i] != 0) continue;
                for (int nb : neighbours(i))
                    if (board[nb] == 0) return pointName(i % size, i / size, size);
            }
            return "Pass";
        }

        boolean lastTwoPassed() {
            int n = moves.size();
            return n >= 2 && moves.get(n - 1).endsWith("Pass") && moves.get(n - 2).endsWith("Pass");
        }

        /** Area score: living stones plus empty regions that touch one colour only. */
        float[] score() {
            // Scores by area (living stones plus empty regions bordered by one colour only, with
            // komi to White), where the real IGS counts territory and prisoners under Japanese
            // rules.
            byte[] b = board.clone();
            for (int i : dead) b[i] = 0;
            float[] points = {0, komi}; // black, white
            boolean[] seen = new boolean[b.length];
            for (int i = 0; i < b.length; i++) {
                if (b[i] != 0) { points[b[i] - 1]++; continue; }
                if (seen[i]) continue;
                int count = 0, touches = 0;
                List<Integer> todo = new ArrayList<>();
                todo.add(i);
                seen[i] = true;
                while (!todo.isEmpty()) {
                    int j = todo.remove(todo.size() - 1);
                    count++;
                    for (int n : neighbours(j)) {
                        if (b[n] != 0) touches |= b[n];
                        else if (!seen[n]) { seen[n] = true; todo.add(n); }
                    }
                }
                if (touches == 1 || touches == 2) points[touches - 1] += count;
            }
            return points;
        }

        String header() {
            long spent = user == null ? 0 : (System.currentTimeMillis() - turnStarted) / 1000;
            int wt = whiteTime - (toMove() == 'W' && !scoring ? (int) spent : 0);
            int bt = blackTime - (toMove() == 'B' && !scoring ? (int) spent : 0);
            return "15 Game " + number + " I: " + white + " (" + whiteCaptures + " " + wt + " -1) vs "
                    + black + " (" + blackCaptures + " " + bt + " -1)";
        }

        List<String> moveLines(int from) {
            List<String> lines = new ArrayList<>();
            lines.add(header());
            for (int k = from; k < moves.size(); k++) {
                String m = moves.get(k);
                lines.add(String.format(Locale.ROOT, "15 %3d(%c): %s", k, m.charAt(0), m.substring(2)));
            }
            return lines;
        }

        String row() {
            String komiText = String.format(Locale.ROOT, "%.1f", komi);
            return String.format(Locale.ROOT, "7 [%3d] %11s [%4s] vs. %11s [%4s] (%4d  %2d  %1d %4s  %2d %s) (%3d)",
                    number, white, rankOf(white), black, rankOf(black), moves.size(), size, 0, komiText, 10, "I", observers.size());
        }

        /** Sends the moves from index 'from' on to the player and the observers. */
        void sendMoves(int from, Conn except) {
            List<String> lines = moveLines(from);
            if (user != null && user != except) user.send(lines, true);
            for (Conn o : observers) if (o != except) o.send(lines, true);
        }

        void toAll(List<String> forPlayer, List<String> forObservers) {
            if (user != null) user.send(forPlayer, true);
            for (Conn o : observers) o.send(forObservers, true);
        }

        void end(List<String> forPlayer, List<String> forObservers) {
            _games.remove(number);
            toAll(forPlayer, forObservers);
            observers.clear();
        }
    }

    // ---------------------------------------------------------------- connections

    final class Conn {
        final Socket socket;
        OutputStream out;
        String name;
        int[] seek; // config, size, while seeking
        String offeredBy;

        Conn(Socket socket) { this.socket = socket; }

        void close() { try { socket.close(); } catch (IOException ignored) { } }

        synchronized void write(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** Writes the lines, then (when asked) the prompt that ends an IGS reply. */
        void send(List<String> lines, boolean prompt) {
            StringBuilder sb = new StringBuilder();
            for (String l : lines) sb.append(l).append("\r\n");
            if (prompt) sb.append(prompt()).append("\r\n");
            write(sb.toString());
        }

        void send(String... lines) { send(List.of(lines), true); }

        Game game() {
            for (Game g : _games.values()) if (g.user == this) return g;
            return null;
        }

        String prompt() {
            synchronized (IgsServer.this) {
                Game g = game();
                if (g != null) return g.scoring ? "1 7" : "1 6";
                return observedGame(name) >= 0 ? "1 8" : "1 5";
            }
        }

        void run() {
            try {
                out = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                write("Welcome to the stand-in IGS server.\r\nLogin: ");
                String user = in.readLine();
                if (user == null) return;
                user = user.trim();
                String expected;
                synchronized (IgsServer.this) { expected = _accounts.get(user); }
                if (expected == null) {
                    write("This is a guest account\r\n");
                    return;
                }
                write("Password: ");
                String password = in.readLine();
                if (!expected.equals(password == null ? null : password.trim())) {
                    write("\r\nInvalid password\r\n");
                    return;
                }
                write("\r\nIGS entry on " + new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ROOT).format(new Date()) + "\r\n");
                synchronized (IgsServer.this) {
                    for (Conn c : new ArrayList<>(_conns)) if (user.equals(c.name)) c.close();
                    name = user;
                    _conns.add(this);
                }
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.equals("quit")) break;
                    if (!line.isEmpty()) synchronized (IgsServer.this) { command(line); }
                }
            } catch (IOException ignored) {
            } finally {
                synchronized (IgsServer.this) {
                    _conns.remove(this);
                    for (Game g : new ArrayList<>(_games.values())) {
                        g.observers.remove(this);
                        if (g.user == this) _games.remove(g.number);
                    }
                }
                close();
            }
        }

        private void command(String line) {
            String[] w = line.split("\\s+");
            String cmd = w[0].toLowerCase(Locale.ROOT);
            Game mine = game();
            switch (cmd) {
                case "user": {
                    List<String> rows = new ArrayList<>();
                    rows.add("42 Name        Info            Country  Rank Won/Lost Obs  Pl Idle Flags Language");
                    for (String n : playerNames()) {
                        Bot b = _bots.get(n);
                        int obs = observedGame(n), pl = playedGame(n);
                        rows.add(String.format(Locale.ROOT, "42 %-10s  %-14s  %-8s %4s %3s/%4s %3s %3s  %3s    %-2s  %s",
                                n, "<None>", b != null ? b.country : "-", rankOf(n), b != null ? "10" : "0", b != null ? "3" : "0",
                                obs < 0 ? "-" : obs, pl < 0 ? "-" : pl, b != null ? " 2m" : " 0s", "QX", "default"));
                    }
                    send(rows, true);
                    break;
                }
                case "gamelist":
                case "games": {
                    List<String> rows = new ArrayList<>();
                    rows.add("7 [##]  white name [ rk ]      black name [ rk ] (Move size H Komi BY FR) (###)");
                    for (Game g : _games.values())
                        if (w.length < 2 || w[1].equals(Integer.toString(g.number))) rows.add(g.row());
                    send(rows, true);
                    break;
                }
                case "stats": {
                    String n = w.length > 1 ? w[1] : name;
                    if (!playerNames().contains(n)) { send("5 Cannot find player."); break; }
                    Bot b = _bots.get(n);
                    List<String> rows = new ArrayList<>();
                    rows.add("9 Player:      " + n);
                    // Bots all report the same fixed rating, record and idle time, and accounts
                    // report zeros, instead of the figures the real IGS keeps for each player.
                    rows.add(String.format(Locale.ROOT, "9 Rating:      %-4s %d", rankOf(n), b != null ? 2000 : 0));
                    rows.add("9 Rated Games:     " + (b != null ? 13 : 0));
                    rows.add("9 Wins:        " + (b != null ? 10 : 0));
                    rows.add("9 Losses:      " + (b != null ? 3 : 0));
                    rows.add("9 Idle Time:  (On server) " + (b != null ? "2m" : "0s"));
                    if (playedGame(n) >= 0) rows.add("9 Playing in game:  " + playedGame(n) + " (I)");
                    rows.add("9 Address:  " + n + "@example.invalid");
                    rows.add("9 Country:  " + (b != null ? b.country : "-"));
                    rows.add("9 Language:    default");
                    rows.add("9 Info:  <None>");
                    send(rows, true);
                    break;
                }
                case "seek":
                    seek(w);
                    break;
                case "match":
                case "nmatch": {
                    // accepts the offer made to this seeker: "match bob B 19 10 10" or "nmatch bob B 0 19 600 600 25 ..."
                    if (w.length < 6 || !w[1].equals(offeredBy)) { send("5 There is no match offer from " + (w.length > 1 ? w[1] : "") + "."); break; }
                    int size = Integer.parseInt(cmd.equals("match") ? w[3] : w[4]);
                    int mainSeconds = cmd.equals("match") ? Integer.parseInt(w[4]) * 60 : Integer.parseInt(w[5]);
                    offeredBy = null;
                    seek = null;
                    // The colour named in the accepted command is ignored: the accepter is always
                    // Black with no handicap and komi fixed at 6.5, where the real IGS applies the
                    // terms of the match command.
                    Game g = newGame(_nextGameNumber++, w[1], name, size, 6.5f, this);
                    g.whiteTime = g.blackTime = mainSeconds;
                    send(List.of("63 ENTRY_CANCEL", g.header(), "15 GAMERPROPS:" + g.number + ": " + size + " 0 6.50",
                            "9 Creating match [" + g.number + "] with " + g.white + "."), true);
                    break;
                }
                case "decline":
                    offeredBy = null;
                    send("9 You decline the match offer from " + (w.length > 1 ? w[1] : "") + ".");
                    break;
                case "observe": {
                    Game g = w.length > 1 ? _games.get(parseInt(w[1])) : null;
                    if (g == null) { send("5 There is no such game."); break; }
                    g.observers.add(this);
                    send(List.of(), true);
                    break;
                }
                case "unobserve": {
                    List<String> lines = new ArrayList<>();
                    for (Game g : _games.values())
                        if ((w.length < 2 || w[1].equals(Integer.toString(g.number))) && g.observers.remove(this))
                            lines.add("9 Removing game " + g.number + " from observation list.");
                    send(lines, true);
                    break;
                }
                case "moves": {
                    Game g = w.length > 1 ? _games.get(parseInt(w[1])) : null;
                    if (g == null) send("5 There is no such game.");
                    else send(g.moveLines(0), true);
                    break;
                }
                // Nothing is ever stored here, so the list is always empty and every load fails.
                case "stored":
                    send("18 Found 0 stored games.");
                    break;
                case "load":
                    send("5 There is no stored game " + (w.length > 1 ? w[1] : "") + ".");
                    break;
                case "resign":
                    if (mine == null) { send("5 You are not playing a game."); break; }
                    mine.end(List.of("9 " + name + " has resigned the game."),
                            List.of("9 {Game " + mine.number + ": " + mine.white + " vs " + mine.black + " : Black resigns.}"));
                    break;
                case "undoplease":
                case "undo": {
                    if (mine == null || mine.scoring || mine.moves.isEmpty()) { send("5 There is no move to undo."); break; }
                    List<String> lines = new ArrayList<>();
                    // the bot has answered already: its move goes too, so it is the player's turn again
                    do {
                        String m = mine.moves.get(mine.moves.size() - 1);
                        lines.add("28 " + (m.charAt(0) == 'B' ? name : mine.white) + " undid the last move (" + m.substring(2) + ") .");
                        mine.undoLast();
                    } while (mine.toMove() != 'B');
                    mine.toAll(lines, lines);
                    break;
                }
                case "addtime":
                    if (mine == null) { send("5 You are not playing a game."); break; }
                    int minutes = w.length > 1 ? parseInt(w[1]) : 0;
                    mine.whiteTime += minutes * 60;
                    send("9 Increased " + mine.white + "'s time by " + minutes + " minute(s).");
                    break;
                case "say":
                    if (mine == null) { send("5 You are not playing a game."); break; }
                    // The text said is dropped, and the opponent always answers with the same
                    // line, where the real IGS passes the text on to the opponent.
                    send(List.of("19 *" + mine.white + "*: Thanks, have a good game."), true);
                    break;
                case "kibitz": {
                    Game g = w.length > 2 ? _games.get(parseInt(w[1])) : null;
                    if (g == null) { send("5 There is no such game."); break; }
                    String text = line.substring(line.indexOf(w[1]) + w[1].length()).trim();
                    List<String> k = List.of("11 Kibitz " + name + " [" + rankOf(name) + "]: Game " + g.white + " vs " + g.black + " [" + g.number + "]", "11    " + text);
                    g.toAll(k, k);
                    if (g.user != this && !g.observers.contains(this)) send(List.of(), true);
                    break;
                }
                case "done": {
                    if (mine == null || !mine.scoring) { send("5 You are not scoring a game."); break; }
                    float[] score = mine.score();
                    String scoreLine = String.format(Locale.ROOT, "20 %s (W:O): %.1f to %s (B:#): %.1f", mine.white, score[1], mine.black, score[0]);
                    mine.end(List.of(scoreLine), List.of(String.format(Locale.ROOT, "9 {Game %d: %s vs %s : W %.1f B %.1f}",
                            mine.number, mine.white, mine.black, score[1], score[0])));
                    break;
                }
                case "toggle":
                case "id":
                case "language":
                case "nmatchrange":
                    send(List.of(), true);
                    break;
                default:
                    if (mine != null) move(mine, line);
                    else send("5 " + line + ": Unknown command.");
            }
        }

        private void seek(String[] w) {
            String sub = w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "";
            if (sub.equals("config_list")) {
                List<String> lines = new ArrayList<>();
                lines.add("63 CONFIG_LIST_START " + SEEK_CONFIGS.length);
                for (int i = 0; i < SEEK_CONFIGS.length; i++)
                    lines.add("63 CONFIG_LIST " + i + " " + SEEK_CONFIGS[i][0] + " " + SEEK_CONFIGS[i][1] + " " + SEEK_CONFIGS[i][2] + " 0 0");
                lines.add("63 CONFIG_LIST_END");
                send(lines, true);
            } else if (sub.equals("entry_list")) {
                List<String> lines = new ArrayList<>();
                lines.add("63 ENTRY_LIST_START 0");
                lines.add("63 ENTRY_LIST_END");
                send(lines, true);
            } else if (sub.equals("entry") && w.length >= 6) {
                // seek entry <config#> <board size> <handicap range> <handicap range> 0
                int config = parseInt(w[2]), size = parseInt(w[3]);
                if (config < 0 || config >= SEEK_CONFIGS.length || size < 5 || size > 19) { send("5 Invalid seek entry."); return; }
                seek = new int[]{config, size};
                // Every valid seek is answered at once by an offer from bob, whether or not any
                // other player is seeking.
                offeredBy = "bob";
                int[] c = SEEK_CONFIGS[config];
                send(List.of("63 ENTRY " + name + " " + c[0] + " " + c[1] + " " + c[2] + " 0 0 " + size + " " + w[4] + " " + w[5] + " 0"), true);
                // a bot answers the seek with a match offer; the seeker plays Black
                send(List.of("9 Match[" + size + "x" + size + "] in " + c[0] / 60 + " minutes requested with bob as White.",
                        "9 Use <match bob B " + size + " " + c[0] / 60 + " " + c[1] / 60 + "> or <decline bob> to respond."), true);
            } else if (sub.equals("entry_cancel")) {
                seek = null;
                offeredBy = null;
                send("63 ENTRY_CANCEL");
            } else {
                send("5 Invalid seek command.");
            }
        }

        /** A move (or pass, or during scoring a dead group) in this player's game; the bot answers at once. */
        private void move(Game g, String coord) {
            if (g.scoring) {
                int i = g.index(coord);
                if (i < 0 || g.board[i] == 0) { send("5 There is no stone at " + coord + "."); return; }
                List<String> lines = new ArrayList<>();
                for (int s : g.group(i))
                    if (g.dead.add(s)) lines.add("49 Game " + g.number + " " + name + " is removing @ " + pointName(s % g.size, s / g.size, g.size));
                send(lines, true);
                return;
            }
            if (g.toMove() != 'B') { send("5 It is not your turn."); return; }
            int k = g.moves.size();
            if (!g.play(coord)) { send("5 Illegal move."); return; }
            g.sendMoves(k, null);
            k = g.moves.size();
            // The bot answers at once on a free point and passes back whenever the player passes,
            // so a single pass from the player always leads to scoring.
            g.play(coord.equalsIgnoreCase("pass") ? "Pass" : g.freePoint());
            g.sendMoves(k, null);
            if (g.lastTwoPassed()) {
                g.scoring = true;
                g.toAll(List.of("9 You can check your score with the score command, type 'done' when finished."), List.of());
            }
        }
    }

    static int parseInt(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }
}
