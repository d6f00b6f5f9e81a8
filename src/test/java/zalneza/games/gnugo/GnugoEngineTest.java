package zalneza.games.gnugo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import net.zalneza.gogame.Point;

/** GTP against Debian's /usr/games/gnugo: column letters skip I, rows count from the bottom. */
public class GnugoEngineTest {
    @Test
    public void speaksGtpInBoardCoordinates() throws IOException {
        GnugoEngine engine = new GnugoEngine();
        try {
            // Handicap stones at the corners C3 and G7 of a 9x9 board.
            engine.newGame(9, 0.5, Arrays.asList(new Point(2, 6), new Point(6, 2)));
            engine.setLevel(1);
            // x = 8 is column J; a letter I would be refused.
            engine.play((byte) 2, 8, 0);
            try {
                engine.play((byte) 1, 6, 2);
                fail("an occupied point must be refused");
            } catch (IOException expected) {
            }
            // After undo J9 is empty again.
            engine.undo();
            engine.play((byte) 2, 8, 0);
            Point reply = engine.genMove((byte) 1);
            assertTrue(reply.x >= 0 && reply.x < 9 && reply.y >= 0 && reply.y < 9);
            try {
                engine.play((byte) 2, reply.x, reply.y);
                fail("the engine's reply must land on the point it names");
            } catch (IOException expected) {
            }
            assertTrue(engine.finalScore().startsWith("B+"));
        } finally {
            engine.close();
        }
    }
}
