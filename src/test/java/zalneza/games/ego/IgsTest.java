/*
 * Runs the IGS client end to end against an in-process IgsServer, whose port is read back with
 * getPort() and written to preferences before the IgsService is created. The service instance is
 * registered with the shadow application, so every bindService call from the login, room and board
 * activities gets that same object, and tests can also call and assert on it directly. Server
 * replies arrive on other threads, so waitFor polls a condition while idling the main looper until
 * it holds or 10 s pass; started() builds on it to catch the next activity launch. tearDown
 * disconnects the service before closing the server.
 */
package zalneza.games.ego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;

import igs.IgsServer;
import net.zalneza.gogame.android.views.BoardView;
import net.zalneza.gogame.lrf.Board;
import zalneza.games.ego.activities.IgsBoardActivity;
import zalneza.games.ego.activities.IgsLoginActivity;
import zalneza.games.ego.activities.IgsRoomActivity;
import zalneza.games.ego.client.models.GameResult;
import zalneza.games.ego.client.models.GameRow;
import zalneza.games.ego.fragments.IgsRoomGameListFragment;
import zalneza.games.ego.fragments.IgsRoomPlayerListFragment;
import zalneza.games.ego.services.IgsService;

/**
 * IGS online, against the stand-in server (stubs/igs) on a free loopback port: login screen,
 * the service with its notification, the room's lists, observing, a seek that starts a game against
 * the server's bot, a move answered, resignation.
 */
@RunWith(RobolectricTestRunner.class)
public class IgsTest {
    /**
     * Application used for preferences, strings and the shadow bindService mapping.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private IgsServer server;
    private IgsService service;

    @Before
    public void setUp() throws Exception {
        // The port the server ends up listening on is taken from getPort() for the preferences
        // below.
        server = new IgsServer(0, 0);
        // apply() updates the in-memory preferences at once, so the service created next already
        // sees the host and port.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("igsServer", "127.0.0.1").putInt("igsPort", server.getPort()).apply();
        // setupService runs onCreate, so the service exists before any activity binds to it.
        service = Robolectric.setupService(IgsService.class);
        // Any bind to IgsService's component now receives this service's binder, so activities and
        // tests share one connection state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IgsService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Disconnects first, so the client does not see the server vanish while still logged in.
        service.disconnect();
        server.close();
    }

    /**
     * Checks the condition before sleeping, so a condition that already holds returns at once;
     * otherwise it fails with "timed out waiting for <what>" once 10 s have passed.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Builds a new login screen for each attempt and idles the looper so the service binding
     * completes before the fields are filled. It only clicks connect; the outcome is checked by
     * the caller.
     */
    private IgsLoginActivity login(Intent intent, String name, String password) {
        IgsLoginActivity login = Robolectric.buildActivity(IgsLoginActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) login.findViewById(R.id.txt_igs_username)).setText(name);
        ((EditText) login.findViewById(R.id.txt_igs_password)).setText(password);
        login.findViewById(R.id.btn_igs_connect).performClick();
        return login;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view for the position and reads the TextView with the given id.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * The one-element array lets the lambda store the intent it polled. Each poll consumes the
     * next started activity, and the launch found must be of cls.
     */
    private static Intent started(android.app.Activity activity, Class<?> cls) throws InterruptedException {
        Intent[] intent = new Intent[1];
        waitFor(cls.getSimpleName(), () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /**
     * Returns the first attached fragment of the requested class, or fails the test if the room
     * shows none.
     */
    private static <T extends Fragment> T fragment(IgsRoomActivity room, Class<T> cls) {
        for (Fragment f : room.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return cls.cast(f);
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    /**
     * Counts points of the given colour (1 for black, 2 for white in these assertions) over a
     * 19×19 grid.
     */
    private static int stones(BoardView boardView, int color) {
        Board board = boardView.getGame().getBoard();
        int n = 0;
        for (int x = 0; x < 19; x++)
            for (int y = 0; y < 19; y++)
                if (board.getCell(x, y) == color)
                    n++;
        return n;
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        // Home > IGS
        android.app.Activity home = StartTest.launch();
        home.findViewById(R.id.btn_igs).performClick();
        Intent intent = started(home, IgsLoginActivity.class);

        // The same launch intent is reused for each attempt. Empty fields are refused on the
        // device with a toast, before any network call.
        login(intent, "", "secret");
        assertEquals(app.getString(R.string.err_nickname_short), ShadowToast.getTextOfLatestToast());
        login(intent, "tester", "");
        assertEquals(app.getString(R.string.err_password_short), ShadowToast.getTextOfLatestToast());

        // A wrong password is checked by the server, so the error comes back asynchronously as a
        // dialog message and must be polled for.
        login(intent, "tester", "wrong");
        String expected = app.getString(R.string.err_igs_auth_failed);
        waitFor("the error dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && expected.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // A failed login leaves the service disconnected.
        assertTrue(!service.isConnected());
    }

    @Test
    public void roomObserveSeekPlayResign() throws Exception {
        IgsLoginActivity login = login(new Intent(app, IgsLoginActivity.class), "tester", "secret");
        Intent roomIntent = started(login, IgsRoomActivity.class);
        assertTrue(service.isConnected());
        // After login the service runs in the foreground with a notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);

        // the room: the server's two games and its players
        IgsRoomActivity room = Robolectric.buildActivity(IgsRoomActivity.class, roomIntent).setup().get();
        ListView games = fragment(room, IgsRoomGameListFragment.class).getListView();
        ListView players = fragment(room, IgsRoomPlayerListFragment.class).getListView();
        // The game list counts a header row at position 0, so 3 rows mean the server's two games.
        waitFor("the lists", () -> games.getCount() == 3 && players.getCount() == 6);
        assertEquals("alice", rowText(games, 1, R.id.igs_gamelist_wname));
        assertEquals("dave", rowText(games, 2, R.id.igs_gamelist_bname));
        assertEquals("tester", rowText(players, 5, R.id.igs_userlist_name));
        // While the user is in the room, the notification opens the room.
        assertEquals(shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName(), IgsRoomActivity.class.getName());

        // observing game 5 (a tap on the header row does nothing) shows its moves: Black Q16, White D4, ...
        games.performItemClick(null, 0, 0);
        // The click at position 0 lands on the header and starts nothing; position 1 opens game 5.
        games.performItemClick(null, 1, 1);
        Intent observeIntent = started(room, IgsBoardActivity.class);
        assertEquals(5, observeIntent.getIntExtra(IgsBoardActivity.EXTRA_GAME_NUMBER, -1));
        ActivityController<IgsBoardActivity> observed = Robolectric.buildActivity(IgsBoardActivity.class, observeIntent).setup();
        BoardView observedBoard = observed.get().findViewById(R.id.boardView);
        // Waits until four black stones are shown. Q16 maps to (15, 3), because columns skip I (Q
        // is 15) and y is 19 − 16; D4 maps to (3, 15).
        waitFor("the observed moves", () -> observedBoard.getGame() != null && stones(observedBoard, 1) == 4);
        assertEquals(1, observedBoard.getGame().getBoard().getCell(15, 3));
        assertEquals(2, observedBoard.getGame().getBoard().getCell(3, 15));
        // The white player's line starts with the name and the bracketed rank.
        assertTrue(text(observed.get(), R.id.igs_white_info).startsWith("alice [2d*]"));
        observed.get().finish();
        // The observing screen is torn down before the seek, so its game does not overlap the new
        // one.
        observed.pause().stop().destroy();

        // a seek: the bot's match offer is taken and the game opens; a move is answered; undo; resign
        android.view.View seek = room.findViewById(R.id.btn_igs_create_seek);
        // The seek button stays disabled until the seek configurations arrive from the server.
        waitFor("the seek configurations", seek::isEnabled);
        seek.performClick();
        Intent gameIntent = started(room, IgsBoardActivity.class);
        assertTrue(gameIntent.getBooleanExtra(IgsBoardActivity.EXTRA_IS_NEW_GAME, false));
        IgsBoardActivity game = Robolectric.buildActivity(IgsBoardActivity.class, gameIntent).setup().visible().get();
        BoardView board = game.findViewById(R.id.boardView);
        waitFor("the new game", () -> board.getGame() != null);
        // Black plays D4, which is (3, 15) in board coordinates.
        game.onPress(3, 15);
        // One black and one white stone means the bot has answered.
        waitFor("the answer", () -> stones(board, 1) == 1 && stones(board, 2) == 1);
        assertEquals(1, board.getGame().getBoard().getCell(3, 15));
        // During the game the notification points to the board screen for this game number;
        // getIntExtra defaults of -1 and -2 keep a missing extra from matching.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IgsBoardActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(gameIntent.getIntExtra(IgsBoardActivity.EXTRA_GAME_NUMBER, -1), target.getIntExtra(IgsBoardActivity.EXTRA_GAME_NUMBER, -2));

        // Undo takes back both the bot's reply and the player's move.
        game.findViewById(R.id.btn_igs_undo).performClick();
        waitFor("the undo (the bot's move and the player's)", () -> stones(board, 1) == 0 && stones(board, 2) == 0);

        // Black surrounds the bot's first stone (C8) and takes it: the capture shows on Black's line
        int[][] surround = {{1, 11}, {3, 11}, {2, 10}, {2, 12}};
        for (int i = 0; i < surround.length; i++) {
            // A final copy of the expected count, because the lambda cannot capture the loop
            // variable i.
            int blacks = i + 1;
            game.onPress(surround[i][0], surround[i][1]);
            // Each black move must be answered before the next one: history holds 2 moves per
            // black stone, so 8 after the fourth press.
            waitFor("the answer", () -> stones(board, 1) == blacks && board.getGame().getHistorySize() == 2 * blacks);
        }
        // The fourth press removed the white stone at C8.
        assertEquals(0, board.getGame().getBoard().getCell(2, 11));
        assertTrue(text(game, R.id.igs_black_info).endsWith("captures 1"));
        assertTrue(text(game, R.id.igs_white_info).endsWith("captures 0"));

        // both pass; in scoring a tap on a white stone (H5) marks it dead
        game.findViewById(R.id.btn_igs_pass).performClick();
        waitFor("the scoring", () -> text(game, R.id.igs_status).equals(game.getString(R.string.igs_scoring)));
        // H5 is (7, 14) in board coordinates, and the tap goes through a real touch.
        PlayTest.tap(board, 7, 14);
        waitFor("the dead stone", () -> board.getGame().getScoreAt(7, 14) == 7);
        game.findViewById(R.id.btn_igs_resign).performClick();
        // Resigning ends with the server's result line as the status.
        waitFor("the result", () -> text(game, R.id.igs_status).equals("tester resigned."));
    }

    @Test
    public void loginTapBeforeBindAndBackFromRoom() throws Exception {
        // a tap on connect before the service is bound does nothing
        ActivityController<IgsLoginActivity> controller = Robolectric.buildActivity(IgsLoginActivity.class).create().start().resume();
        IgsLoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.txt_igs_username)).setText("tester");
        ((EditText) login.findViewById(R.id.txt_igs_password)).setText("secret");
        login.findViewById(R.id.btn_igs_connect).performClick();
        // Idling delivers the binding, after which the second click connects.
        ShadowLooper.idleMainLooper();
        login.findViewById(R.id.btn_igs_connect).performClick();
        started(login, IgsRoomActivity.class);

        // back from the room screen to the login screen, the session is dropped
        controller.pause().stop().restart().resume();
        waitFor("the session dropped", () -> !service.isConnected());
    }

    @Test
    public void observeAfterReconnectAndOwnGameRowBeforeMoves() throws Exception {
        // game 5 observed, then a new login: observing game 5 again shows it again
        service.connect("tester", "secret");
        waitFor("the login", service::isConnected);
        service.observeGame(5);
        waitFor("the observed game", () -> service.getCurrentGame() != null);
        // Logs in again while already connected; observing the same game number must still give a
        // current game.
        service.connect("tester", "secret");
        waitFor("the second login", service::isConnected);
        service.observeGame(5);
        waitFor("the observed game after the new login", () -> service.getCurrentGame() != null);

        // a game of one's own starts and its game list row comes before any move list
        service.unobserveGame();
        service.onGameStarted(12, "bob");
        ArrayList<GameRow> rows = new ArrayList<>();
        // A game list row for game 12, parsed the way the service receives rows from the server.
        rows.add(GameRow.extract("[ 12]         bob [ 1d*] vs.      tester [  NR] (   0  19  0  6.5  10 I) (  0)"));
        service.onGameListReceived(rows);
        // The row received after the start fills in the current game's white rank, which here is
        // bob's.
        assertEquals("1d*", service.getCurrentGame().info.whiteRank);
    }

    @Test
    public void resultOfAdjournedOrDrawnGame() {
        // Parses an adjourn message and a result with equal scores into their display strings.
        assertEquals("Game adjourned.", GameResult.extract(9, "{Game 5: alice vs bob has adjourned.}").getWinningString());
        assertEquals("Draw.", GameResult.extract(20, "alice (W:O): 70.5 to bob (B:#): 70.5").getWinningString());
    }
}
