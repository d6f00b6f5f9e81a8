package zalneza.games.gnugo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.zalneza.gogame.Point;
import net.zalneza.gogame.android.activities.GameActivity2;
import net.zalneza.gogame.util.GoCoordinates;

/**
 * GnuGo as a bot: speaks GTP to the engine binary ("--mode gtp") on its stdin/stdout. GTP letters
 * skip I and rows count from the bottom, while board rows count from the top.
 */
public final class GnugoEngine implements GameActivity2.Bot {
    /** Path of the GnuGo binary (Debian's package "gnugo"); callers may point it elsewhere. */
    public static String enginePath = "/usr/games/gnugo";

    private Process process;
    private Writer input;
    private BufferedReader output;
    private int boardSize = 19;

    public GnugoEngine() {
    }

    @Override
    public void newGame(int size, double komi, List<Point> handicapStones) throws IOException {
        if (process == null) {
            process = new ProcessBuilder(enginePath, "--mode", "gtp").start();
            input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.US_ASCII);
            output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
        }
        boardSize = size;
        command("boardsize " + size);
        command("clear_board");
        command("komi " + komi);
        // GTP takes free handicap stones only as two or more.
        if (handicapStones.size() >= 2) {
            StringBuilder sb = new StringBuilder("set_free_handicap");
            for (Point p : handicapStones)
                sb.append(' ').append(toVertex(p.x, p.y));
            command(sb.toString());
        }
    }

    @Override
    public void setLevel(int level) throws IOException {
        command("level " + level);
    }

    @Override
    public void play(byte color, int x, int y) throws IOException {
        command("play " + colorName(color) + " " + toVertex(x, y));
    }

    @Override
    public Point genMove(byte color) throws IOException {
        String vertex = command("genmove " + colorName(color));
        if (vertex.equalsIgnoreCase("resign"))
            return null;
        if (vertex.equalsIgnoreCase("pass"))
            return new Point(-1, -1);
        return GoCoordinates.fromVertex(vertex, boardSize);
    }

    @Override
    public void undo() throws IOException {
        command("undo");
    }

    @Override
    public String finalScore() throws IOException {
        return command("final_score");
    }

    @Override
    public void close() {
        if (process == null)
            return;
        try {
            command("quit");
        } catch (IOException ignored) {
        }
        process.destroy();
        process = null;
    }

    private String toVertex(int x, int y) {
        return GoCoordinates.toVertex(x, y, boardSize);
    }

    private static String colorName(byte color) {
        return color == 2 ? "white" : "black";
    }

    /** Sends one GTP command and returns its answer; a "?" answer throws. */
    private String command(String cmd) throws IOException {
        if (process == null)
            throw new IOException("GnuGo is not running");
        input.write(cmd + "\n");
        input.flush();

        StringBuilder answer = new StringBuilder();
        String line;
        // The answer ends with an empty line.
        while ((line = output.readLine()) != null && !(line.isEmpty() && answer.length() > 0))
            if (!line.isEmpty())
                answer.append(answer.length() > 0 ? "\n" : "").append(line);
        if (line == null)
            throw new IOException("GnuGo stopped: " + cmd);

        String text = answer.toString();
        if (text.startsWith("?"))
            throw new IOException("GnuGo: " + cmd + ": " + text.substring(1).trim());
        return text.substring(1).trim();
    }
}
