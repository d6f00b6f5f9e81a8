/*
 * Runs the IGS room screen as three ViewPager tabs (games, players, seek) over a bound IgsService.
 * The service is bound in onStart and released in onStop; once it connects, the activity registers
 * as room, global and connection listener and asks for the game, user and seek-config lists. Each
 * list that arrives is kept in a field for the fragments' getters and pushed to its page when that
 * page has a view. Observing a game or the start of one's own game opens IgsBoardActivity with the
 * game number and a new-game flag, and a closed connection shows the error and finishes the
 * screen.
 */
package zalneza.games.ego.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import zalneza.games.ego.R;
import zalneza.games.ego.client.IgsConnectionListener;
import zalneza.games.ego.client.IgsError;
import zalneza.games.ego.client.models.GameRow;
import zalneza.games.ego.client.models.MatchRequest;
import zalneza.games.ego.client.models.PlayerStats;
import zalneza.games.ego.client.models.SeekConfig;
import zalneza.games.ego.client.models.UserRow;
import zalneza.games.ego.fragments.IgsRoomGameListFragment;
import zalneza.games.ego.fragments.IgsRoomPlayerListFragment;
import zalneza.games.ego.fragments.IgsRoomSeekFragment;
import zalneza.games.ego.services.IgsService;
import zalneza.games.ego.services.IgsServiceGlobalListener;
import zalneza.games.ego.services.IgsServiceRoomListener;

import net.zalneza.gogame.android.activities.BaseActivity2;

/**
 * The IGS room: tabs with the game list (a tap observes the game), the player list (a tap shows the
 * player's stats) and the seek panel. A match offer is taken while a game is sought, and a game that
 * starts opens the game screen.
 */
public final class IgsRoomActivity extends BaseActivity2 implements IgsServiceRoomListener, IgsServiceGlobalListener,
        IgsConnectionListener, IgsRoomGameListFragment.Listener, IgsRoomPlayerListFragment.Listener, IgsRoomSeekFragment.Listener {

    /**
     * Set on the first onServiceConnected and not cleared in onStop, so the null checks below only
     * cover the time before the first bind.
     */
    private IgsService _service;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStop unregisters and
     * unbinds only while it is true.
     */
    private boolean _bound;
    /**
     * The three lists stay null until the service's first reply, so the getters can return null to
     * the fragments.
     */
    private List<GameRow> _gameList;
    private List<UserRow> _userList;
    private List<SeekConfig> _seekConfigs;
    /**
     * Index 0 holds the game list, 1 the player list and 2 the seek page, matching getItem; a slot
     * stays null until the pager creates that page.
     */
    private final Fragment[] _pages = new Fragment[3];

    private final ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Set before the connection check, so onStop still unbinds when the screen finishes at
            // once because the server connection is gone.
            _bound = true;
            _service = ((IgsService.LocalBinder) binder).getService();
            // Without a live server connection the room has nothing to show, so the screen closes
            // before any listener is registered.
            if (!_service.isConnected()) {
                finish();
                return;
            }
            _service.setRoomListener(IgsRoomActivity.this);
            _service.addGlobalListener(IgsRoomActivity.this);
            _service.addConnectionListener(IgsRoomActivity.this);
            // The listeners are registered before the requests, so the replies to these requests
            // reach this activity.
            _service.setInRoom();
            _service.requestGameList();
            _service.requestUserList();
            _service.requestSeekConfigList();
            // The seek page can be created before the bind completes, so its seeking status is set
            // here, once the service can report it.
            IgsRoomSeekFragment seek = (IgsRoomSeekFragment) _pages[2];
            if (seek != null && seek.getView() != null)
                seek.setSeekingGameStatus(_service.isSeekingGame());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            _bound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_igs_room);
        setTitle(R.string.igs_room_title);

        final int[] titles = {R.string.igs_tab_games, R.string.igs_tab_players, R.string.igs_tab_seek};
        ViewPager pager = (ViewPager) findViewById(R.id.igs_room_pager);
        // With three pages a limit of two keeps every page's fragment alive, so list updates also
        // reach tabs that are not shown.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return IgsRoomGameListFragment.Companion.newInstance();
                if (position == 1)
                    return IgsRoomPlayerListFragment.Companion.newInstance();
                return IgsRoomSeekFragment.Companion.newInstance();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // also the fragments the manager restored, so the lists reach the shown ones
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // Filled for every page the adapter hands out, including restored ones; position
                // is 0 to 2 because getCount returns 3.
                _pages[position] = fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.igs_room_tabs)).setupWithViewPager(pager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later in
        // onServiceConnected.
        bindService(new Intent(this, IgsService.class), _connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listeners are removed before unbinding, so no service callback reaches a stopped
        // activity.
        if (_bound) {
            _service.setRoomListener(null);
            _service.removeGlobalListener(this);
            _service.removeConnectionListener(this);
            unbindService(_connection);
            _bound = false;
        }
    }

    private boolean hasView(Fragment fragment) {
        // A page without a view is not laid out yet; the update is skipped and the list stays in
        // the field its getter returns.
        return fragment != null && fragment.getView() != null;
    }

    /**
     * isNewGame is true for one's own game that has just started and false for a game only
     * observed.
     */
    private void openGame(int gameNumber, boolean isNewGame) {
        Intent intent = new Intent(this, IgsBoardActivity.class);
        intent.putExtra(IgsBoardActivity.EXTRA_GAME_NUMBER, gameNumber);
        intent.putExtra(IgsBoardActivity.EXTRA_IS_NEW_GAME, isNewGame);
        startActivity(intent);
    }

    // Fragment listeners

    @Override
    public List<GameRow> getGameList() {
        return _gameList;
    }

    @Override
    public void requestObserveGame(int gameNumber) {
        openGame(gameNumber, false);
    }

    @Override
    public List<UserRow> getUserList() {
        return _userList;
    }

    @Override
    public void requestPlayerStats(String name) {
        // Before the first bind the tap is ignored.
        if (_service != null)
            _service.requestPlayerStats(name);
    }

    @Override
    public List<SeekConfig> getSeekConfigList() {
        return _seekConfigs;
    }

    @Override
    public boolean isSeekingGame() {
        // Reports false before the first bind.
        return _service != null && _service.isSeekingGame();
    }

    @Override
    public void createSeek(int configNo, int maxHandi, int boardSize) {
        _service.createSeek(configNo, maxHandi, boardSize);
    }

    @Override
    public void cancelSeek() {
        _service.cancelSeek();
    }

    // Service listeners

    @Override
    public void onUserListReceived(ArrayList<UserRow> users) {
        // The field is set before the update, so a fragment that reads getUserList during
        // updatePlayerList gets the new list.
        _userList = users;
        if (hasView(_pages[1]))
            ((IgsRoomPlayerListFragment) _pages[1]).updatePlayerList();
    }

    @Override
    public void onGameListReceived(ArrayList<GameRow> games) {
        _gameList = games;
        if (hasView(_pages[0]))
            ((IgsRoomGameListFragment) _pages[0]).updateGameList();
    }

    @Override
    public void onSeekConfigListReceived(ArrayList<SeekConfig> seekConfigs) {
        _seekConfigs = seekConfigs;
        // Unlike the two lists, the seek page is handed the configs directly as well as through
        // getSeekConfigList.
        if (hasView(_pages[2]))
            ((IgsRoomSeekFragment) _pages[2]).updateSeeks(seekConfigs);
    }

    @Override
    public void onStoredGamesReceived(ArrayList<String> games) {
    }

    @Override
    public void onNewGameStarted(int gameId) {
        // A started game ends the seek, so the seek tab is reset before the board screen opens.
        if (hasView(_pages[2]))
            ((IgsRoomSeekFragment) _pages[2]).setSeekingGameStatus(false);
        openGame(gameId, true);
    }

    @Override
    public boolean onMatchRequest(MatchRequest match) {
        // The offer answers one's own seek; other offers are declined.
        return _service != null && _service.isSeekingGame();
    }

    @Override
    public void onPlayerStatsReceived(PlayerStats stats) {
        // The dialog fills R.string.igs_player_stats from the stats fields; the OK button has no
        // listener and only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(stats.name)
                .setMessage(getString(R.string.igs_player_stats, stats.name, stats.rank, stats.ratedGames, stats.wins,
                        stats.losses, stats.getWinningPercentage(), stats.idleTime))
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onConnectionClosed(IgsError error) {
        // The error's resource id supplies the toast text; the room cannot work without a
        // connection, so the screen closes.
        Toast.makeText(this, error.getMessageResId(), Toast.LENGTH_LONG).show();
        finish();
    }
}
