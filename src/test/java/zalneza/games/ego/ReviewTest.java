/*
 * Walks the review screens through Robolectric: the ReviewActivity hub with its pager tabs and
 * BoardReviewActivity for a single game, all based on the shared 9×9 SGF constant. A game reaches
 * the board either through a tapped game list row, whose launch intent openFromGameList captures
 * before destroying the hub, or through an intent whose string extras are built by hand. Tests put
 * files in the app-private SGF folder and then check stepping and variations, subfolder listing,
 * creating, overwriting and deleting a game, read-only downloads, saving back into a GameDB, and a
 * rendered screenshot. Each hub is paused, stopped and destroyed once its intent is taken.
 */
package zalneza.games.ego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import zalneza.games.ego.activities.BoardReviewActivity;
import zalneza.games.ego.activities.ReviewActivity;
import zalneza.games.ego.data.GameDB;

/** The review screens, from the game list to the review board and back. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    // Main line B cc, W gg, B cg, W gc; at move 3 a variation B gc with a comment.
    static final String SGF = "(;GM[1]FF[4]SZ[9]KM[6.5]C[root];B[cc]C[first];W[gg](;B[cg];W[gc])(;B[gc]C[var]))";

    /**
     * Application context used for the SGF directory and hand-built intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Same private directory that the game list shows; files written here appear as rows.
     */
    private final File sgfDir = app.getDir("SGF", Context.MODE_PRIVATE);

    /** Opens the review hub and taps the game list row whose title is {@code title}. */
    private Intent openFromGameList(String title) {
        // A new hub for each call, so the list reflects the files present at that moment.
        ActivityController<ReviewActivity> c = Robolectric.buildActivity(ReviewActivity.class).setup();
        ListView list = (ListView) tab(c.get(), 0).findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // getText returns a CharSequence, hence contentEquals rather than equals.
            if (title.contentEquals(((TextView) row.findViewById(R.id.lv_title)).getText())) {
                // The launch is triggered by the title block inside the row.
                row.findViewById(R.id.lv_title_block).performClick();
                // Taken before the hub is destroyed, since the captured launch belongs to that
                // activity.
                Intent intent = shadowOf(c.get()).getNextStartedActivity();
                c.pause().stop().destroy();
                return intent;
            }
        }
        c.pause().stop().destroy();
        // Returns null when no row has the title; the callers assert or dereference it.
        return null;
    }

    /** The view of the review hub's tab {@code position} (its pager names the pages by position). */
    static View tab(ReviewActivity a, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so a page
        // can be found by position once the pager has created it.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static BoardReviewActivity board(Intent intent) {
        return Robolectric.buildActivity(BoardReviewActivity.class, intent).setup().get();
    }

    private static void click(BoardReviewActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String comment(BoardReviewActivity a) {
        return ((TextView) a.findViewById(R.id.txt_review_comment)).getText().toString();
    }

    @Test
    public void gameFromListStepsThroughMovesAndVariation() throws Exception {
        // The file name becomes the row title and the board's title.
        Files.write(new File(sgfDir, "game.sgf").toPath(), SGF.getBytes(StandardCharsets.UTF_8));
        Intent intent = openFromGameList("game.sgf");
        assertNotNull(intent);
        assertEquals(BoardReviewActivity.class.getName(), intent.getComponent().getClassName());

        BoardReviewActivity a = board(intent);
        assertEquals("game.sgf", a.getTitle().toString());
        // The board opens at the root: no moves and the root comment.
        assertEquals(0, a.getGame().getHistorySize());
        assertEquals("root", comment(a));
        click(a, R.id.btn_review_next);
        // SGF cc is (2, 2), so Black's first stone is there.
        assertEquals(1, a.getGame().getBoard().getCell(2, 2));
        assertEquals("first", comment(a));
        click(a, R.id.btn_review_last);
        // The last position is the end of the main line, four moves; gc is (6, 2) with White's
        // stone.
        assertEquals(4, a.getGame().getHistorySize());
        assertEquals(2, a.getGame().getBoard().getCell(6, 2));
        click(a, R.id.btn_review_previous);
        // Back one move, then switch to the other child at move 3: history stays 3, (6, 2) now
        // holds Black, and cg at (2, 6) is empty.
        click(a, R.id.btn_review_variation);
        assertEquals(3, a.getGame().getHistorySize());
        assertEquals(1, a.getGame().getBoard().getCell(6, 2));
        assertEquals(0, a.getGame().getBoard().getCell(2, 6));
        assertEquals("var", comment(a));
        // Back at the root, the first move's point is empty again.
        click(a, R.id.btn_review_first);
        assertEquals(0, a.getGame().getBoard().getCell(2, 2));
    }

    @Test
    public void subfolderOfGameListOpensAboveTheDatabases() throws Exception {
        File folder = new File(sgfDir, "club");
        folder.mkdir();
        Files.write(new File(folder, "inner.sgf").toPath(), SGF.getBytes(StandardCharsets.UTF_8));
        ActivityController<ReviewActivity> c = Robolectric.buildActivity(ReviewActivity.class).setup();
        ListView list = (ListView) tab(c.get(), 0).findViewById(android.R.id.list);
        // The folder is the last row; tapping its title block lists its contents in the same list.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.lv_title_block).performClick();
        // Inside a folder, the first row leads back up and the folder's files follow.
        assertEquals("<Parent folder>", title(list, 0));
        assertEquals("inner.sgf", title(list, list.getAdapter().getCount() - 1));
        c.pause().stop().destroy();
    }

    private static String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.lv_title)).getText().toString();
    }

    @Test
    public void newGameIsPlayedSavedListedAndReopened() throws Exception {
        ActivityController<ReviewActivity> c = Robolectric.buildActivity(ReviewActivity.class).setup();
        // The new-game dialog takes the board size as text in its EditText.
        shadowOf(c.get()).clickMenuItem(R.id.menu_new_game);
        AlertDialog sizeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(sizeDialog).getView()).setText("9");
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog starts the board activity, which is built from the captured intent
        // before the hub is destroyed.
        BoardReviewActivity a = board(shadowOf(c.get()).getNextStartedActivity());
        c.pause().stop().destroy();
        assertEquals(9, a.getGame().getBoard().getSize());

        // Black at (2, 2), then White at (6, 6).
        a.onPress(2, 2);
        a.onPress(6, 6);
        save(a, "mine");
        // Saving again under the same name replaces the file in place.
        a.onPress(4, 4);
        // The second save under "mine" keeps a single mine.sgf that now holds three moves.
        save(a, "mine");
        assertArrayEquals(new String[] {"mine.sgf"}, sgfDir.list());

        BoardReviewActivity b = board(openFromGameList("mine.sgf"));
        click(b, R.id.btn_review_last);
        // The reopened file has all three moves: White at (6, 6) and Black's third move at (4, 4).
        assertEquals(3, b.getGame().getHistorySize());
        assertEquals(2, b.getGame().getBoard().getCell(6, 6));
        assertEquals(1, b.getGame().getBoard().getCell(4, 4));

        // the row's delete button, confirmed, removes the file
        ActivityController<ReviewActivity> c2 = Robolectric.buildActivity(ReviewActivity.class).setup();
        ListView list = (ListView) tab(c2.get(), 0).findViewById(android.R.id.list);
        // mine.sgf is the only file, so it is the last row; its delete button asks for
        // confirmation.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.lv_button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After confirmation the SGF folder is empty.
        assertEquals(0, sgfDir.list().length);
        c2.pause().stop().destroy();
    }

    /**
     * Opens the save dialog, enters the name without the extension and confirms, then idles so the
     * write runs.
     */
    private static void save(BoardReviewActivity a, String name) {
        shadowOf(a).clickMenuItem(R.id.menu_review_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_filename)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadedGameIsReadOnly() throws Exception {
        // This file name is listed under the title "Kogo's Joseki Dictionary", the same file that
        // DownloadsTest downloads.
        File kogo = new File(sgfDir, "m588y6kcofsmvkm4ashx.sgf");
        Files.write(kogo.toPath(), SGF.getBytes(StandardCharsets.UTF_8));
        Intent intent = openFromGameList("Kogo's Joseki Dictionary");
        // Opening such a game sets the read-only extra on the launch intent.
        assertTrue(intent.getBooleanExtra("zalneza.games.ego..GAME_READONLY", false));

        BoardReviewActivity a = board(intent);
        // A press is ignored: the point stays empty and no new variation is added under the root.
        a.onPress(4, 4);
        assertEquals(0, a.getGame().getBoard().getCell(4, 4));
        assertEquals(1, a.getGame().getRootNode().children.size());
        // Clears earlier dialogs, so the null check below only sees a dialog opened by this save.
        ShadowAlertDialog.reset();
        shadowOf(a).clickMenuItem(R.id.menu_review_save);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The file is byte-for-byte unchanged.
        assertEquals(SGF, new String(Files.readAllBytes(kogo.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void databaseGameIsSavedBack() throws Exception {
        File sgf = new File(sgfDir, "game.sgf");
        Files.write(sgf.toPath(), SGF.getBytes(StandardCharsets.UTF_8));
        File dbFile = new File(sgfDir, "games.db");
        GameDB db = GameDB.openFromFile(dbFile);
        // Adding one SGF returns 1, which is then passed as the GAME_ID extra.
        assertEquals(1, db.add(sgf));
        db.close();
        // the extras a database result row sends
        Intent intent = new Intent(app, BoardReviewActivity.class)
                .putExtra("zalneza.games.ego..SGF_STRING", SGF)
                .putExtra("zalneza.games.ego..DB_PATH", dbFile.getPath())
                .putExtra("zalneza.games.ego..GAME_ID", 1L);
        BoardReviewActivity a = board(intent);
        // (4, 4) is written as ee in SGF, since a is 0 and e is 4.
        a.onPress(4, 4);
        // For a database game, saving writes straight back to the database without a name dialog.
        shadowOf(a).clickMenuItem(R.id.menu_review_save);
        db = GameDB.openFromFile(dbFile);
        assertTrue(db.getById(1).sgf.contains("B[ee]"));
        db.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshot() throws Exception {
        Intent intent = new Intent(app, BoardReviewActivity.class);
        intent.putExtra("zalneza.games.ego..SGF_STRING", SGF);
        intent.putExtra("zalneza.games.ego..GAME_NAME", "Review");
        BoardReviewActivity a = Robolectric.buildActivity(BoardReviewActivity.class, intent).setup().visible().get();
        click(a, R.id.btn_review_last);
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        // A bitmap the size of the window's decor view, drawn and written as a PNG to
        // target/review-board.png, relative to the working directory.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/review-board.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
