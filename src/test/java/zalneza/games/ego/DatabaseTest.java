/*
 * Tests the game database screens reached from ReviewActivity. The main test creates a database,
 * imports a zip of three SGF games, and searches it by player, event, date range and stone
 * pattern; it then opens a result on the board and deletes the database. Other tests open a
 * database through a document-tree provider, one whose stored version is set back, and the bundled
 * read-only one, and keep a date picker through recreation. Helpers start each next activity from
 * its recorded intent, find pager pages by fragment tag and read the black names from result rows.
 */
package zalneza.games.ego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.zalneza.gogame.lrf.SgfCodec;

import zalneza.games.ego.activities.BoardReviewActivity;
import zalneza.games.ego.activities.DatabaseActivity;
import zalneza.games.ego.activities.DatabaseResultsActivity;
import zalneza.games.ego.activities.PatternSearchActivity;
import zalneza.games.ego.activities.ReviewActivity;
import zalneza.games.ego.data.GameDB;
import zalneza.games.ego.fragments.PatternSearchFragment;

/** Jobs 9 and 10: a game database made, filled from a zip, searched by players, event, dates and pattern. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    // Only the first game has a black stone on the centre point (jj); the second is older than the default date range.
    private static final String[] GAMES = {
            "(;GM[1]FF[4]SZ[19]PB[Alice]PW[Bob]EV[Spring Cup]DT[2024-04-01]RE[B+R];B[pd];W[dp];B[jj];W[dd])",
            "(;GM[1]FF[4]SZ[19]PB[Carol]PW[Alice]EV[Club League]DT[1990-06-01]RE[W+2];B[pd];W[dp];B[pp];W[dd])",
            "(;GM[1]FF[4]SZ[19]PB[Bob]PW[Carol]EV[spring cup]RE[W+R];B[qd];W[dp];B[jk];W[dc])"};

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // AsyncTasks run at once; their results come with the next idle of the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * getNextStartedActivity takes the recorded intent, so each started activity is built once.
     * The intent's class is checked before that activity is built and set up from it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". Idling first
     * finishes pending fragment transactions; position 0 holds the search form and position 1 the
     * import and delete buttons.
     */
    private static View page(DatabaseActivity a, int position) {
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static String subtitle(AppCompatActivity a) {
        // Idling first lets the game count, loaded in a task, reach the action bar.
        ShadowLooper.idleMainLooper();
        return String.valueOf(a.getSupportActionBar().getSubtitle());
    }

    /** The black player of each result row. */
    private static List<String> blackNames(DatabaseResultsActivity results) {
        // Rows are built from the adapter rather than read from laid-out children, so rows off
        // screen are counted too.
        ShadowLooper.idleMainLooper();
        ListView list = results.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.black_name)).getText().toString());
        return names;
    }

    private static List<String> sorted(List<String> names) {
        // A null comparator sorts by natural order, in place; the same list is returned.
        names.sort(null);
        return names;
    }

    private static DatabaseResultsActivity search(DatabaseActivity db, String player1, String event) {
        // An empty string leaves that field blank on the form.
        View form = page(db, 0);
        ((EditText) form.findViewById(R.id.first_player)).setText(player1);
        ((EditText) form.findViewById(R.id.event)).setText(event);
        form.findViewById(R.id.btn_search).performClick();
        return next(db, DatabaseResultsActivity.class);
    }

    @Test
    public void createImportSearchOpenAndDelete() throws Exception {
        // Review > game list > create a database, then open it from the list
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        // Tab 0 holds the create button and lists the databases in the app's private "SGF" folder,
        // as the file check below expects.
        ReviewTest.tab(review, 0).findViewById(R.id.btn_create).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog create = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(create).getView()).setText("Club games");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The file is named after the typed text plus ".db".
        File dbFile = new File(app.getDir("SGF", Context.MODE_PRIVATE), "Club games.db");
        assertTrue(dbFile.isFile());

        // The row with that title is tapped, which starts DatabaseActivity from the hub.
        DatabaseActivity db = next(open(review, 0, "Club games.db"), DatabaseActivity.class);
        assertEquals("Club games.db", db.getTitle().toString());
        // The subtitle counts the games, so a new file shows "0 games".
        assertEquals("0 games", subtitle(db));

        // Manage > import a zip of three games
        File zip = new File(app.getCacheDir(), "three.zip");
        // The entries are game0.sgf to game2.sgf, one for each string in GAMES.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < GAMES.length; i++) {
                z.putNextEntry(new ZipEntry("game" + i + ".sgf"));
                z.write(GAMES[i].getBytes(StandardCharsets.UTF_8));
            }
        }
        page(db, 1).findViewById(R.id.btn_import).performClick();
        // Import opens the system document picker; the test answers with a file Uri of the zip.
        Intent pick = shadowOf(db).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(db).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The positive button confirms the import, and the next dialog reports 3 games.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.import_success, 3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Under the default date range, "alice" finds only the first game: the second is too old
        // and the third has no Alice. Adding "spring" keeps that result, because the third game
        // matches the event but not the player.
        assertEquals("3 games", subtitle(db));

        // Search > a player in either colour, within the default dates (the last ten years)
        assertEquals(List.of("Alice"), blackNames(search(db, "alice", "")));
        // with an event too, the event and the dates hold for either colour of the player
        assertEquals(List.of("Alice"), blackNames(search(db, "alice", "spring")));
        // Start date back to 1980: the older game comes too
        page(db, 0).findViewById(R.id.btn_start_date).performClick();
        // Months count from zero in both updateDate and GregorianCalendar, so 0 is January.
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1980, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The earlier start date takes in the second game, where Alice is White, so Carol appears
        // as the black player. The match on "alice" ignores case.
        DatabaseResultsActivity results = search(db, "alice", "");
        // Events match without regard to case too: "SPRING cup" takes the first and third games,
        // with Alice and Bob as Black. The third game has no DT and is still listed.
        assertEquals(List.of("Alice", "Carol"), blackNames(results));
        // The event alone, in another case
        assertEquals(List.of("Alice", "Bob"), blackNames(search(db, "", "SPRING cup")));

        // A result opens on the review board
        ListView list = results.findViewById(android.R.id.list);
        // Row 1 of the player search is the second game, so the SGF extra holds PB[Carol], and the
        // database path comes along.
        list.getAdapter().getView(1, null, list).findViewById(R.id.lv_block_main).performClick();
        Intent open = shadowOf(results).getNextStartedActivity();
        assertEquals(BoardReviewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("zalneza.games.ego..SGF_STRING").contains("PB[Carol]"));
        assertEquals(dbFile.getAbsolutePath(), open.getStringExtra("zalneza.games.ego..DB_PATH"));

        // Pattern search: a black stone on the centre point is held by the first game only
        page(db, 0).findViewById(R.id.btn_pattern_search).performClick();
        PatternSearchActivity pattern = next(db, PatternSearchActivity.class);
        PatternSearchFragment fragment = (PatternSearchFragment) pattern.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // (9,9) is jj, the centre of the 19 board. Only the first game has B[jj]; the third game's
        // B[jk] at (9,10) must not match.
        fragment.onPress(9, 9);
        fragment.getView().findViewById(R.id.btn_search).performClick();
        assertEquals(List.of("Alice"), blackNames(next(pattern, DatabaseResultsActivity.class)));

        // Manage > delete
        page(db, 1).findViewById(R.id.btn_delete).performClick();
        // After the delete is confirmed, the file is gone and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dbFile.exists());
        assertTrue(db.isFinishing());
    }

    @Test
    public void sdCardDatabaseOpens() throws Exception {
        // a .db in the picked SD-card folder comes as a content:// document
        File root = new File(TsumegoListTest.FolderProvider.base = Files.createTempDirectory("sd").toFile(), "root");
        root.mkdir();
        // The database file is made directly with GameDB and holds the first game only.
        GameDB made = GameDB.openFromFile(new File(root, "club.db"));
        made.add(new SgfCodec().parse(new ByteArrayInputStream(GAMES[0].getBytes(StandardCharsets.UTF_8))));
        made.close();
        // The provider is registered under "test.folders" and exported. The tree Uri goes under
        // "ext_storage_uri" in the default preferences, and tab 1 of the hub then lists club.db.
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.folders";
        info.exported = true;
        Robolectric.buildContentProvider(TsumegoListTest.FolderProvider.class).create(info);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ext_storage_uri",
                DocumentsContract.buildTreeDocumentUri("test.folders", "root").toString()).commit();

        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        DatabaseActivity db = next(open(review, 1, "club.db"), DatabaseActivity.class);
        assertEquals("1 games", subtitle(db));
        assertEquals(List.of("Alice"), blackNames(search(db, "", "")));
    }

    @Test
    public void databaseOfEarlierVersionOpens() throws Exception {
        // A current database is made first. Plain SQLiteDatabase then sets its user version to 2,
        // and opening it through the hub must still show its one game.
        File file = new File(app.getDir("SGF", Context.MODE_PRIVATE), "old.db");
        GameDB made = GameDB.openFromFile(file);
        made.add(new SgfCodec().parse(new ByteArrayInputStream(GAMES[0].getBytes(StandardCharsets.UTF_8))));
        made.close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        old.setVersion(2);
        old.close();
        DatabaseActivity db = next(open(Robolectric.buildActivity(ReviewActivity.class).setup().get(), 0, "old.db"), DatabaseActivity.class);
        assertEquals("1 games", subtitle(db));
    }

    @Test
    public void datePickerOutlivesRotation() {
        Intent intent = shadowOf(open(Robolectric.buildActivity(ReviewActivity.class).setup().get(), 0,
                app.getString(R.string.assets_db_shusaku_games))).getNextStartedActivity();
        ActivityController<DatabaseActivity> c = Robolectric.buildActivity(DatabaseActivity.class, intent).setup();
        page(c.get(), 0).findViewById(R.id.btn_start_date).performClick();
        ShadowLooper.idleMainLooper();
        // The activity is recreated while the date picker shows. The picker fetched afterwards
        // must still set the start date field of the new activity.
        c.recreate();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1980, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The expected text uses the date format of the app's locale for the picked day.
        assertEquals(DateFormat.getDateFormat(app).format(new GregorianCalendar(1980, 0, 1).getTime()),
                ((TextView) page(c.get(), 0).findViewById(R.id.start_date)).getText().toString());
    }

    /** Taps the row titled {@code title} in the review hub's tab {@code tab}. */
    private static ReviewActivity open(ReviewActivity review, int tab, String title) {
        // Every row whose title matches is tapped, through its lv_title_block view; idling
        // afterwards lets the start that follows the tap run.
        ListView list = (ListView) ReviewTest.tab(review, tab).findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.contentEquals(((TextView) row.findViewById(R.id.lv_title)).getText()))
                row.findViewById(R.id.lv_title_block).performClick();
        }
        ShadowLooper.idleMainLooper();
        return review;
    }

    @Test
    public void bundledDatabaseOpensReadOnly() {
        String name = app.getString(R.string.assets_db_shusaku_games);
        DatabaseActivity db = next(open(Robolectric.buildActivity(ReviewActivity.class).setup().get(), 0, name), DatabaseActivity.class);
        assertEquals(name, db.getTitle().toString());
        assertEquals("4 games", subtitle(db));
        // The bundled database's pager has one page, with no page for import or delete. In this
        // kind of database "shusaku" as first player is White, so the black names are his
        // opponents, sorted because the result order is not fixed.
        assertEquals(1, ((ViewPager) db.findViewById(R.id.pager)).getAdapter().getCount());
        // The first player is White in this kind of database
        assertEquals(List.of("Gennan Inseki", "Ota Yuzo"), sorted(blackNames(search(db, "shusaku", ""))));
    }
}
