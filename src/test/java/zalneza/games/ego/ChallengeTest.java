/*
 * Runs a timed challenge end to end from the home screen. wins and solve walk the answer tree and
 * play only moves that win against every reply, miss presses the far corner, and start and finish
 * launch the board from the list and feed its result back to fetch the results dialog. The main
 * run solves two problems, fails one, skips one and solves the last, then checks the dialog and
 * the stored best score. A one-colour run where the time runs out then scores 0 and leaves the
 * best score unchanged.
 */
package zalneza.games.ego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.zalneza.gogame.android.activities.ChallengeBoardActivity;
import net.zalneza.gogame.android.activities.GameActivity;
import net.zalneza.gogame.android.solver.ProblemSolver;
import net.zalneza.gogame.lrf.GameNode;
import zalneza.games.ego.activities.BaseChallengeActivity;
import zalneza.games.ego.activities.BaseMainActivity;

/**
 * Home > Challenge, a timed challenge on the first shipped pack, its results dialog and the
 * best score per pack.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    /**
     * Advances the paused main looper by the given time, so timers and delayed posts due in it
     * run.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * The problem on the board is read from GameActivity's companion, not from the board activity.
     */
    private static ProblemSolver problem() {
        return GameActivity.Companion.getCurrentProblem();
    }

    // A move of the player (node) that wins against every reply of the tree
    private static boolean wins(GameNode node) {
        // A leaf wins only when its level is positive.
        if (node.children.isEmpty()) return node.level > 0;
        for (GameNode reply : node.children) {
            // Replies with a negative level are passed over. Every other reply needs at least one
            // follow-up that wins in turn, so one unanswered reply makes the whole move fail.
            if (reply.level < 0) continue;
            boolean answered = false;
            for (GameNode next : reply.children) answered |= wins(next);
            if (!answered) return false;
        }
        return true;
    }

    private static void solve(ChallengeBoardActivity board) {
        // While lives stay at -2, each pass presses the first winning child of the current node.
        // It then lets 300 ms pass before it looks at the current node again.
        while (problem().getLives() == -2) {
            for (GameNode move : problem().getGame().getCurrentNode().children) {
                if (wins(move)) {
                    board.onPress(move.x, move.y);
                    break;
                }
            }
            idle(300);
        }
        assertTrue(problem().getLives() > 0);
    }

    // A move off the answer tree loses at once; Restart sets the problem up again
    private static void miss(ChallengeBoardActivity board, boolean restart) {
        // The corner opposite (0,0) is the press used for a miss; the assertion right after checks
        // that it lost.
        int size = problem().getGame().getBoard().getSize();
        board.onPress(size - 1, size - 1);
        assertTrue(problem().getLives() <= 0);
        // Without restart, the lost problem stays on the board.
        if (restart) board.findViewById(R.id.btn_restart).performClick();
    }

    /**
     * Rows of the list adapter are Maps keyed by names such as "score" and "solved"; row 0 is the
     * first shipped pack.
     */
    private static String row(BaseChallengeActivity list, String key) {
        ListView view = list.findViewById(android.R.id.list);
        return (String) ((Map<?, ?>) view.getAdapter().getItem(0)).get(key);
    }

    private static ActivityController<ChallengeBoardActivity> start(BaseChallengeActivity list) {
        ListView view = list.findViewById(android.R.id.list);
        // The board is built from the intent the list started for a result, so finish can return
        // that result to the list.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ChallengeBoardActivity.class, intent).setup().visible();
    }

    private static Dialog finish(BaseChallengeActivity list, Activity board) {
        assertTrue(board.isFinishing());
        // getNextStartedActivityForResult takes the request recorded by start and pairs it with
        // the board's result code and intent.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(request, shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());
        // the score is stored by a task (run here at once), then the list is refreshed
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void challengeFromHomeScoresAndKeepsTheBest() throws Exception {
        // AsyncTasks run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity home = Robolectric.buildActivity(BaseMainActivity.class).setup().visible().get();
        idle(0);
        home.findViewById(R.id.btn_challenge).performClick();
        // the spinners show the choice kept from the last challenge: 5 problems in 5 minutes
        home.getSharedPreferences("prefs", 0).edit().putInt("challenge_tsumego_count", 0)
                .putInt("challenge_tsumego_time", 4).commit();
        // The preferences are written after the home click and before the list is set up, so the
        // list shows them: count index 0 shows "5", and time index 4 gives 5 minutes.
        BaseChallengeActivity list = Robolectric.buildActivity(BaseChallengeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().visible().get();
        assertEquals("Best score : ?", row(list, "score"));
        assertEquals("5", ((Spinner) list.findViewById(R.id.sp_tsumego_count)).getSelectedItem());

        // x1.25, x1.88 in one colour
        TextView multiplier = list.findViewById(R.id.txt_multiplier);
        // Five problems in 300 s is one a minute, x1.25. The one-colour box multiplies that by
        // 1.5, so 1.875 shows as x1.88; the second click clears the box for the first run.
        assertEquals("x1.25", multiplier.getText().toString());
        list.findViewById(R.id.chk_challenge_monocolor).performClick();
        assertEquals("x1.88", multiplier.getText().toString());
        list.findViewById(R.id.chk_challenge_monocolor).performClick();

        ActivityController<ChallengeBoardActivity> controller = start(list);
        ChallengeBoardActivity board = controller.get();
        Set<String> drawn = new HashSet<>();
        // 1 and 2 solved at the first try, 20 s each
        for (int i = 1; i <= 2; i++) {
            // Titles read "Problem i / 5 - ". Before each answer, 20 s pass, which count toward
            // the time used; the 700 ms afterwards lets the board move on.
            assertTrue(board.getTitle().toString(), board.getTitle().toString().startsWith("Problem " + i + " / 5 - "));
            drawn.add(problem().getGame().toSgf());
            idle(20000);
            solve(board);
            idle(700);
        }
        // Home and back: the count and the draw go on
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        // The count, and a third problem that differs from the first two, must survive stop, saved
        // state and restart.
        assertTrue(board.getTitle().toString(), board.getTitle().toString().startsWith("Problem 3 / 5 - "));
        drawn.add(problem().getGame().toSgf());
        assertEquals(3, drawn.size());
        // 3 failed three times
        idle(20000);
        // Two misses with restart and a third without fail problem 3. The 830 ms that follow let
        // the board move on to problem 4.
        miss(board, true);
        miss(board, true);
        miss(board, false);
        idle(830);
        // 4 missed twice, then skipped: it counts as failed once, and none of it reaches problem 5
        assertTrue(board.getTitle().toString().startsWith("Problem 4 / 5 - "));
        // Problem 4 is missed twice and then skipped with Next; the positive button of the prompt
        // confirms the skip.
        idle(20000);
        miss(board, true);
        miss(board, true);
        board.findViewById(R.id.btn_nav_next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // 5 solved at the first try, and the challenge ends
        assertTrue(board.getTitle().toString().startsWith("Problem 5 / 5 - "));
        idle(20000);
        solve(board);
        idle(700);

        Dialog dialog = finish(list, board);
        assertEquals("3 / 5", text(dialog, R.id.challenge_results_solved));
        assertEquals("2", text(dialog, R.id.challenge_results_streak));
        assertEquals("+1", text(dialog, R.id.challenge_results_streak_score));
        // about 103 s used over 5 problems
        assertTrue(text(dialog, R.id.challenge_results_avgtime).matches("0:2[01]"));
        assertEquals("3", text(dialog, R.id.challenge_results_1try_score));
        assertEquals("0", text(dialog, R.id.challenge_results_2tries_score));
        assertEquals("60 %", text(dialog, R.id.challenge_results_1try_pct));
        // (3 x 3 + streak 1) x 1.25
        assertEquals("13", text(dialog, R.id.challenge_results_score));
        // The list row is refreshed after the score task has run.
        assertEquals("Best score : 13", row(list, "score"));
        assertEquals("Solved 3 / 5 (60%)", row(list, "solved"));

        // A second run in one colour: Back asks first; the time runs out, it scores 0 and leaves
        // the best score
        list.findViewById(R.id.chk_challenge_monocolor).performClick();
        // The box is set again, so this run counts as one colour.
        board = start(list).get();
        board.onBackPressed();
        // The negative button of the Back prompt keeps the challenge going, so 301 s can pass the
        // 5-minute limit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(301000);
        dialog = finish(list, board);
        assertEquals("0 / 5", text(dialog, R.id.challenge_results_solved));
        assertEquals("0", text(dialog, R.id.challenge_results_score));
        // With nothing solved, the score is 0 even with the x1.88 multiplier, and the best score
        // of 13 stays.
        assertEquals("x1.88", text(dialog, R.id.challenge_results_multiplier));
        assertEquals("Best score : 13", row(list, "score"));
        assertEquals("Solved 3 / 5 (60%)", row(list, "solved"));
    }
}
