package zalneza.games.gnugo;

import java.util.List;

import net.zalneza.gogame.Point;
import net.zalneza.gogame.android.activities.GameActivity2;

/**
 * GnuGo as a bot: speaks GTP to the engine binary on its stdin/stdout.
 */
public final class GnugoEngine implements GameActivity2.Bot {
    /** Path of the GnuGo binary (Debian's package "gnugo"); callers may point it elsewhere. */
    public static String enginePath = "/usr/games/gnugo";

    public GnugoEngine() {
    }

    @Override
    public void newGame(int size, double komi, List<Point> handicapStones) {
        throw new UnsupportedOperationException("GnugoEngine: job 7");
    }

    @Override
    public void setLevel(int level) {
        throw new UnsupportedOperationException("GnugoEngine: job 7");
    }

    @Override
    public void play(byte color, int x, int y) {
        throw new UnsupportedOperationException("GnugoEngine: job 7");
    }

    @Override
    public Point genMove(byte color) {
        throw new UnsupportedOperationException("GnugoEngine: job 7");
    }

    @Override
    public void undo() {
        throw new UnsupportedOperationException("GnugoEngine: job 7");
    }

    @Override
    public String finalScore() {
        throw new UnsupportedOperationException("GnugoEngine: job 7");
    }

    @Override
    public void close() {
    }
}
