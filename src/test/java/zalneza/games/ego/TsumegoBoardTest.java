/*
 * Drives the tsumego board end to end: a problem opened from the pack list is solved with the
 * tree's right moves, the next one is failed with a move outside the tree, problems are opened
 * from the grid of a shipped pack and of a folder pack served by TsumegoListTest.FolderProvider,
 * and a board theme chosen in Settings is applied. Helpers read BoardView's private fields
 * visible, cellSize, offsetX and offsetY by reflection to turn board points into pixels. The
 * current problem is read from GameActivity's companion, which the open board sets. tap sends a
 * touch and then advances the clock so that delayed replies run, and solve repeats tap until the
 * problem is decided.
 */
package zalneza.games.ego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import zalneza.games.ego.activities.FullTsumegoListActivity;
import net.zalneza.gogame.android.activities.GameActivity;
import net.zalneza.gogame.android.activities.Preferences;
import net.zalneza.gogame.android.activities.TsumegoBoardActivity;
import net.zalneza.gogame.android.activities.TsumegoBrowserActivity;
import net.zalneza.gogame.android.solver.ProblemSolver;
import net.zalneza.gogame.android.stones.FlatRenderer;
import net.zalneza.gogame.android.views.BoardView;
import net.zalneza.gogame.lrf.GameNode;

/**
 * Jobs 3-5 on the board: a problem opened from the list is solved or failed by taps on the board,
 * the grid opens problems of a shipped pack and of a folder pack, and the settings reach the board.
 * Writes target/tsumego_board.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TsumegoBoardTest {

    /** Opens the first shipped pack's board from Home > Tsumego, as a user does. */
    private static ActivityController<TsumegoBoardActivity> boardFromList() throws Exception {
        // Each step replays a recorded start intent into a newly built activity, because
        // Robolectric records startActivity calls instead of running them.
        Activity home = StartTest.launch();
        home.findViewById(R.id.btn_tsumego).performClick();
        FragmentActivity list = Robolectric.buildActivity(FullTsumegoListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // false picks the built-in tab's list rather than the folder tab's.
        ListView lv = TsumegoListTest.listOf(list, false);
        // The adapter builds a new row for position 0, the first shipped pack; a click on its main
        // panel starts the board.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.main_panel).performClick();
        return open(shadowOf(list).getNextStartedActivity());
    }

    private static ActivityController<TsumegoBoardActivity> open(Intent intent) {
        // Checks that the intent targets the board activity before building it; the controller is
        // returned so tests can drive pause, stop and recreate.
        assertEquals(TsumegoBoardActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TsumegoBoardActivity> c = Robolectric.buildActivity(TsumegoBoardActivity.class, intent).setup().visible();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * Reads a private int field of BoardView; a field of another type, such as the Rect visible,
     * fails the Integer cast.
     */
    private static int field(BoardView view, String name) throws Exception {
        Field f = BoardView.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Integer) f.get(view);
    }

    /** A finger down and up on the board point (x, y), then the reply's delay. */
    private static void tap(Activity board, int x, int y) throws Exception {
        BoardView view = board.findViewById(R.id.boardView);
        Field f = BoardView.class.getDeclaredField("visible");
        f.setAccessible(true);
        Rect visible = (Rect) f.get(view);
        int cell = field(view, "cellSize");
        // Board point to pixel: the point's offset from the first shown column, plus half a cell
        // to reach its centre, times the cell size, added to the board's offset. With offsetX 10,
        // cellSize 40, visible.left 0 and x 2, px is 10 + 2.5 * 40 = 110.
        float px = field(view, "offsetX") + (x - visible.left + 0.5f) * cell;
        float py = field(view, "offsetY") + (y - visible.top + 0.5f) * cell;
        long t = SystemClock.uptimeMillis();
        // Down and up share one position, so the view sees a tap and not a drag; the up event
        // comes 50 ms later with the same down time t.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        // Advances the main looper's clock by 500 ms so that replies the board posts with a delay
        // have run before tap returns.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Plays the tree's right moves (level above 0) until the problem is decided. */
    private static void solve(Activity board) throws Exception {
        // A lives value of -2 is taken as undecided; the cap of 20 moves stops a tree that never
        // decides from looping forever.
        for (int moves = 0; GameActivity.Companion.getCurrentProblem().getLives() == -2 && moves < 20; moves++) {
            GameNode right = null;
            // Of the current node's children, the last one with a level above 0 is taken; with
            // none, the assertion below stops the test.
            for (GameNode child : GameActivity.Companion.getCurrentProblem().getGame().getCurrentNode().children)
                if (child.level > 0) right = child;
            assertNotNull("no right move left", right);
            // Each tap advances the game, so the next pass reads the children of the new current
            // node.
            tap(board, right.x, right.y);
        }
    }

    private static String subtitle(FragmentActivity board) {
        // The board's state, such as whose turn it is, Solved! or Failed, is shown as the action
        // bar subtitle; String.valueOf turns a null subtitle into the text null.
        return String.valueOf(((android.support.v7.app.AppCompatActivity) board).getSupportActionBar().getSubtitle());
    }

    @Test
    public void solveAndFailFromTheList() throws Exception {
        ActivityController<TsumegoBoardActivity> c = boardFromList();
        TsumegoBoardActivity board = c.get();
        ProblemSolver problem = GameActivity.Companion.getCurrentProblem();
        assertEquals("Problem 1", board.getTitle().toString());
        assertEquals("Black to play", subtitle(board));
        android.util.TypedValue icon = new android.util.TypedValue();
        // resolveAttribute returns true only if the current theme defines the question-mark icon
        // attribute.
        assertTrue(board.getTheme().resolveAttribute(R.attr.appIcon_questionMark, icon, true));

        // the board shows the problem's stones: a black stone's point is dark on screen
        View root = board.getWindow().getDecorView();
        StartTest.shot(root, "tsumego_board.png");
        BoardView view = board.findViewById(R.id.boardView);
        // The board view alone is drawn into its own bitmap, so its pixel coordinates line up with
        // the view's offsets and cell size.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        Rect visible = (Rect) fieldOf(view, "visible");
        int cell = field(view, "cellSize");
        int black = 0;
        for (int y = visible.top; y <= visible.bottom; y++)
            for (int x = visible.left; x <= visible.right; x++)
                if (problem.getGame().getBoard().getCell(x, y) == 1) {
                    black++;
                    int p = bmp.getPixel(field(view, "offsetX") + (x - visible.left) * cell + cell / 2,
                            field(view, "offsetY") + (y - visible.top) * cell + cell / 2);
                    assertTrue("stone at " + x + "," + y, Color.red(p) < 80 && Color.green(p) < 80);
                }
        // At least one black stone must lie in the shown area, or the pixel checks above would
        // prove nothing.
        assertTrue(black > 0);

        // right moves: the tree replies after the delay, the problem is solved and saved
        solve(board);
        assertEquals("Solved!", subtitle(board));
        // The status array is indexed from 0 by problem, with 3 matching this pack's three
        // problems; true at index 0 records the first problem as solved.
        assertTrue(BaseApp.getDataManager().getProblemStatuses("1001", 3)[0]);

        // next problem, a move off the tree fails it
        board.findViewById(R.id.btn_nav_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Problem 2", board.getTitle().toString());
        ProblemSolver second = GameActivity.Companion.getCurrentProblem();
        GameNode root2 = second.getGame().getCurrentNode();
        int size = second.getGame().getBoard().getSize();
        // Scans rows, then columns, for the first point that is not a child of the start node, is
        // legal and lies in the shown rectangle; the labelled break leaves both loops after one
        // tap.
        outer:
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                boolean inTree = false;
                for (GameNode child : root2.children) inTree |= child.x == x && child.y == y;
                if (!inTree && second.getGame().isLegal(x, y) && isShown(view, x, y)) {
                    tap(board, x, y);
                    break outer;
                }
            }
        assertEquals("Failed", subtitle(board));
        assertFalse(BaseApp.getDataManager().getProblemStatuses("1001", 3)[1]);

        // undo goes back to the start; leaving saves the last problem
        board.findViewById(R.id.btn_undo).performClick();
        // Undo after the failing move must return to the start node saved before the tap.
        assertEquals(root2, second.getGame().getCurrentNode());
        // Pausing and stopping the board stores the last problem; the stored 1 is the second
        // problem's index counted from 0.
        c.pause().stop();
        assertEquals(1, BaseApp.getDataManager().getLastProblem("1001"));
    }

    /**
     * Like field, but returns the raw value, for fields that are not ints, such as the Rect
     * visible.
     */
    private static Object fieldOf(BoardView view, String name) throws Exception {
        Field f = BoardView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    private static boolean isShown(BoardView view, int x, int y) throws Exception {
        // Rect.contains counts the left and top edges as inside but the right and bottom edges as
        // outside.
        return ((Rect) fieldOf(view, "visible")).contains(x, y);
    }

    @Test
    public void gridOfAShippedPackAndOfAFolderPack() throws Exception {
        // Launching first has the app copy and register the shipped packs, so beginner_lv1.lrp
        // exists in app_problems.
        StartTest.launch();
        // Marks problem 0 of pack 1001 solved, so the first grid cell shows the solved mark and
        // the second does not.
        BaseApp.getDataManager().setProblemStatus("1001", 0, true);
        File lrp = new File(org.robolectric.RuntimeEnvironment.getApplication().getDir("problems", 0), "beginner_lv1.lrp");
        // The browser reads the pack file from the intent's data, and the id 1001 and the title
        // from the TBA_F and TBA_E extras.
        Intent grid = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TsumegoBrowserActivity.class)
                .setData(Uri.fromFile(lrp))
                .putExtra("net.zalneza.android.go.TBA_F", "1001")
                .putExtra("net.zalneza.android.go.TBA_E", "Beginner");
        FragmentActivity browser = Robolectric.buildActivity(TsumegoBrowserActivity.class, grid).setup().visible().get();
        ShadowLooper.idleMainLooper();
        GridView gv = browser.findViewById(R.id.grid_view);
        assertEquals(3, gv.getAdapter().getCount());
        assertEquals(View.VISIBLE, gv.getAdapter().getView(0, null, gv).findViewById(R.id.img_problem_solved).getVisibility());
        assertEquals(View.GONE, gv.getAdapter().getView(1, null, gv).findViewById(R.id.img_problem_solved).getVisibility());
        StartTest.shot(browser.getWindow().getDecorView(), "tsumego_grid.png");
        // A click on position 2, id 2, opens the third problem; the started intent carries that
        // position in BTBA_F.
        gv.performItemClick(gv, 2, 2);
        Intent cell = shadowOf(browser).getNextStartedActivity();
        assertEquals(2, cell.getIntExtra("net.lrstudio.android.go.BTBA_F", -1));
        ActivityController<TsumegoBoardActivity> third = open(cell);
        assertEquals("Problem 3", third.get().getTitle().toString());
        // turning the device keeps the problem and its number
        assertEquals("Problem 3", third.recreate().get().getTitle().toString());

        // a folder pack: the picked folder's sub-folder of .sgf files
        TsumegoListTest.FolderProvider.base = Files.createTempDirectory("packs").toFile();
        File corner = new File(TsumegoListTest.FolderProvider.base, "root/corner");
        corner.mkdirs();
        for (int i = 1; i <= 2; i++)
            Files.write(new File(corner, i + ".sgf").toPath(), "(;SZ[9]AB[aa][ba]AW[ca][ab];B[bb]C[RIGHT])".getBytes("UTF-8"));
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.folders";
        info.exported = true;
        info.grantUriPermissions = true;
        // Registering the provider under the authority test.folders lets the resolver send the
        // tree URI built below to it.
        Robolectric.buildContentProvider(TsumegoListTest.FolderProvider.class).create(info);
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.folders", "root");
        Intent folder = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TsumegoBrowserActivity.class)
                .setData(tree).putExtra("net.zalneza.android.go.TBA_G", "corner").putExtra("net.zalneza.android.go.TBA_E", "corner");
        browser = Robolectric.buildActivity(TsumegoBrowserActivity.class, folder).setup().visible().get();
        ShadowLooper.idleMainLooper();
        gv = browser.findViewById(R.id.grid_view);
        assertEquals(2, gv.getAdapter().getCount());
        gv.performItemClick(gv, 0, 0);
        TsumegoBoardActivity board = open(shadowOf(browser).getNextStartedActivity()).get();
        solve(board);
        assertEquals("Solved!", subtitle(board));
    }

    @Test
    public void settingsFromTheBoardMenuReachTheBoard() throws Exception {
        TsumegoBoardActivity board = boardFromList().get();
        assertTrue(shadowOf(board).clickMenuItem(R.id.menu_settings));
        // The board starts Settings for a result, so the intent is taken from the for-result
        // queue.
        Intent settings = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        // Building Preferences only shows that the settings screen starts; the theme choice is
        // then written straight to the default shared preferences.
        Robolectric.buildActivity(Preferences.class, settings).setup();

        PreferenceManager.getDefaultSharedPreferences(board).edit()
                .putString(board.getString(R.string.pref_key_board_theme), "Flat").apply();
        // Delivering RESULT_OK back to the board is what makes it reread the preferences and
        // switch to the Flat renderer.
        shadowOf(board).receiveResult(settings, Activity.RESULT_OK, null);
        BoardView view = board.findViewById(R.id.boardView);
        assertTrue(view.getTheme() instanceof FlatRenderer);
        // The bottom bar's background must be a ColorDrawable in the theme's board colour, or the
        // cast fails.
        assertEquals(view.getTheme().getBoardColor(), ((ColorDrawable) board.findViewById(R.id.bottom_bar).getBackground()).getColor());
    }
}
