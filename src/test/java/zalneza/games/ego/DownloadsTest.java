/*
 * Exercises the review hub's downloads tab against an HTTP server that the OS binds to a free
 * loopback port. setUp registers three paths (a single SGF, a zip holding two copies of the shared
 * SGF, and a path that answers status 500). It then writes the server's address into preferences,
 * before any activity is built. download() taps a row of tab 2, confirms the dialog, runs the
 * started DownloadService by hand and polls until DownloadServiceHelper has no pending downloads.
 * Assertions then inspect the private SGF folder and check which list, downloads (tab 2) or games
 * (tab 0), still shows the title. tearDown destroys the activity before stopping the server.
 */
package zalneza.games.ego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import zalneza.games.ego.activities.ReviewActivity;
import zalneza.games.ego.data.DownloadsManager;
import zalneza.games.ego.data.GameDB;
import zalneza.games.ego.services.DownloadService;
import zalneza.games.ego.services.DownloadServiceHelper;

/** The downloads tab fetches its entries from a local server ("download_host" maps the host). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Application context shared by the preferences, the file checks and the activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * App-private "SGF" directory, the place where the assertions expect downloaded files and
     * converted databases to appear.
     */
    private final File sgfDir = app.getDir("SGF", Context.MODE_PRIVATE);
    private HttpServer server;
    /**
     * Stays null until download() builds the activity, so tearDown only tears it down when a test
     * got that far.
     */
    private ActivityController<ReviewActivity> review;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, and a backlog of 0 takes the system default; the
        // real port is read back with getAddress().getPort() below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves the same 9×9 SGF text that ReviewTest uses, so the downloaded file can later be
        // opened like any other game.
        serve("/elygo/kogos.sgf", 200, ReviewTest.SGF.getBytes(StandardCharsets.UTF_8));
        // Builds a zip in memory with two entries, both holding the same SGF;
        // zipBecomesGameDatabase expects exactly 2 games in the resulting database.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            for (String name : new String[] {"a.sgf", "b.sgf"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write(ReviewTest.SGF.getBytes(StandardCharsets.UTF_8));
            }
        }
        serve("/games.zip", 200, zip.toByteArray());
        // An empty body with status 500, for the failure test.
        serve("/broken.sgf", 500, new byte[0]);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("download_host", "127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void tearDown() {
        // Finishes the activity's lifecycle before the server goes away, so no download is left
        // talking to a stopped server.
        if (review != null) review.pause().stop().destroy();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Registers a handler that answers every request on the path with a fixed status and body.
     */
    private void serve(String path, int status, byte[] body) {
        server.createContext(path, exchange -> {
            // A length of -1 tells HttpServer that no body follows, which the empty 500 response
            // relies on; any other length is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Adds a catalogue entry to the shared DownloadsManager before the activity is built, so that
     * the downloads tab lists it. The URL's path must match one served in setUp, although its host
     * is not the local server's.
     */
    private static void addEntry(String url, String name, String internalName) {
        BaseApp.getDownloadsManager().addDownload(new DownloadsManager.Entry(Uri.parse(url), name, internalName, 100L));
    }

    /**
     * Tab 0 is the game list and tab 2 is the downloads list; both are ListFragments found under
     * android.R.id.list.
     */
    private ListView list(int tab) {
        return (ListView) ReviewTest.tab(review.get(), tab).findViewById(android.R.id.list);
    }

    /**
     * Scans the downloads adapter, building a fresh row view for each position, and returns the
     * first position whose title matches, or -1 when none does.
     */
    private int rowOf(String title) {
        ListView lv = list(2);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (title.contentEquals(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.lv_title)).getText()))
                return i;
        return -1;
    }

    /** Taps the row, confirms, and runs the started download service until the helper has its answer. */
    private void download(String title) throws Exception {
        // visible() attaches the window, so the list lays out real child views for getChildAt
        // below.
        review = Robolectric.buildActivity(ReviewActivity.class).setup().visible();
        ListView lv = list(2);
        // The position is reused as the child index and item id, which matches while the list is
        // not scrolled.
        int row = rowOf(title);
        lv.performItemClick(lv.getChildAt(row), row, row);
        // The positive button of the confirmation dialog starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted, including the startService call that is captured
        // next.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(review.get()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the captured intent is handed to
        // a built DownloadService, with flags 0 and start id 1.
        Robolectric.buildIntentService(DownloadService.class, started).create().startCommand(0, 1);
        // Waits at most 20 s; a timeout does not fail here but leaves the later assertions to
        // fail.
        long end = System.currentTimeMillis() + 20000;
        while (!DownloadServiceHelper.getInstance().getPendingDownloads().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Each pass sleeps briefly and then runs callbacks posted to the main thread, such as
            // list refreshes.
            ShadowLooper.idleMainLooper();
        }
        // One more idle flushes the UI updates posted after the last pending download cleared.
        ShadowLooper.idleMainLooper();
    }

    private boolean gameListShows(String title) {
        ListView lv = list(0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (title.contentEquals(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.lv_title)).getText()))
                return true;
        return false;
    }

    @Test
    public void sgfDownloadLandsInGameList() throws Exception {
        // This entry is already in the downloads list without addEntry.
        download("Kogo's Joseki Dictionary");
        assertTrue(new File(sgfDir, "m588y6kcofsmvkm4ashx.sgf").isFile());
        // A successful download removes the row from the downloads tab, so rowOf returns -1.
        assertEquals(-1, rowOf("Kogo's Joseki Dictionary"));
        assertTrue(gameListShows("Kogo's Joseki Dictionary"));
    }

    @Test
    public void zipBecomesGameDatabase() throws Exception {
        addEntry("http://www.downloads.example/games.zip", "Two games", "two_games.db");
        download("Two games");
        // The zip is stored as a database under the entry's internal name, with one game per zip
        // entry.
        GameDB db = GameDB.openFromFile(new File(sgfDir, "two_games.db"));
        assertEquals(2, db.getCount());
        db.close();
        assertTrue(gameListShows("Two games"));
    }

    @Test
    public void serverErrorShowsFailureAndKeepsEntry() throws Exception {
        addEntry("http://www.downloads.example/broken.sgf", "Broken", "broken.sgf");
        download("Broken");
        // A 500 response leaves no file behind under the entry's name.
        assertFalse(new File(sgfDir, "broken.sgf").exists());
        int row = rowOf("Broken");
        assertTrue(row >= 0);
        // The failed entry stays in the list, and its lv_dl_image view is shown again.
        assertEquals(View.VISIBLE, list(2).getChildAt(row).findViewById(R.id.lv_dl_image).getVisibility());
    }
}
