package zalneza.games.ego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import net.zalneza.gogame.android.activities.GameActivity2;
import net.zalneza.gogame.android.views.BoardView;
import net.zalneza.gogame.lrf.GameNode;
import zalneza.games.gnugo.GnugoNewGameActivity;

/**
 * Home > Play, a move answered by GnuGo (/usr/games/gnugo), a tap on an occupied point
 * refused, resign. Writes target/play.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {

    /** Taps point (x, y) of the whole board the way a finger does. */
    static void tap(BoardView board, int x, int y) {
        int n = board.getGame().getBoard().getSize();
        int cell = Math.min(board.getWidth(), board.getHeight()) / n;
        float px = (board.getWidth() - n * cell) / 2f + (x + 0.5f) * cell;
        float py = (board.getHeight() - n * cell) / 2f + (y + 0.5f) * cell;
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The board stays locked while the engine thinks. */
    static void awaitEngine(BoardView board) throws InterruptedException {
        for (int i = 0; i < 600 && board.isLocked(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse("GnuGo did not answer", board.isLocked());
    }

    static int stones(byte[] cells, int color) {
        int n = 0;
        for (byte c : cells) if (c == color) n++;
        return n;
    }

    @Test
    public void playAgainstGnugo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(GameActivity2.PREF_LEVEL, 1).commit();
        Activity home = StartTest.launch();
        home.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(GnugoNewGameActivity.class.getName(), play.getComponent().getClassName());
        GnugoNewGameActivity activity = Robolectric.buildActivity(GnugoNewGameActivity.class, play).setup().visible().get();
        ShadowLooper.idleMainLooper();
        BoardView board = activity.findViewById(R.id.boardView);

        // Black (the player) at J1, on the last row and column; GnuGo answers with a white stone on an empty point.
        tap(board, 8, 8);
        awaitEngine(board);
        byte[] cells = activity.getGame().getBoard().getCells();
        assertEquals(1, cells[8 * 9 + 8]);
        assertEquals(1, stones(cells, 1));
        assertEquals(1, stones(cells, 2));
        GameNode reply = activity.getGame().getLastMove();
        assertEquals(2, reply.type);
        assertEquals(2, cells[reply.y * 9 + reply.x]);

        // The engine's stone is taken: the tap is refused and black is still to play.
        tap(board, reply.x, reply.y);
        assertEquals(2, activity.getGame().getHistorySize());
        assertEquals(1, activity.getGame().getNextColor());
        StartTest.shot(activity.getWindow().getDecorView(), "play.png");

        activity.findViewById(R.id.btn_resign).performClick();
        assertEquals("W+R", activity.getResult());
        tap(board, 6, 6);
        assertEquals(2, activity.getGame().getHistorySize());
    }
}
