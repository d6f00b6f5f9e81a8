/*
 * Shows one IGS game held by IgsService and sends this player's actions to the server through the
 * service's client. onStart binds the service; once connected, the activity registers as game and
 * connection listener, and showGameNumber tells the service which game is shown, starting
 * observation when it is not the player's own game. The service then calls back: game info, moves,
 * clocks, scoring and results update the board, the two player lines and the status text. onStop
 * removes the listeners and unbinds again.
 */
package zalneza.games.ego.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import zalneza.games.ego.R;
import zalneza.games.ego.client.AndroidIgsClient;
import zalneza.games.ego.client.IgsConnectionListener;
import zalneza.games.ego.client.IgsError;
import zalneza.games.ego.client.models.GameResult;
import zalneza.games.ego.client.models.GameResultType;
import zalneza.games.ego.client.models.TimeInfo;
import zalneza.games.ego.services.IgsService;
import zalneza.games.ego.services.IgsServiceGameListener;

import net.zalneza.gogame.android.activities.BaseActivity;
import net.zalneza.gogame.lrf.GameTree;

/**
 * An IGS game on the board: an observed game (GAME_NUMBER) or one's own (IS_NEW_GAME), with both players'
 * clocks and captures. In one's own game a tap plays (in scoring, marks a dead group); pass, resign, undo,
 * add time and done go to the server; the message box says (own game) or kibitzes (observed game).
 */
public final class IgsBoardActivity extends BaseActivity implements IgsServiceGameListener, IgsConnectionListener,
        View.OnClickListener {

    public static final String EXTRA_GAME_NUMBER = "zalneza.games.ego.GAME_NUMBER";
    public static final String EXTRA_IS_NEW_GAME = "zalneza.games.ego.IS_NEW_GAME";

    /**
     * Set once the service connects; _bound tells whether it may be used.
     */
    private IgsService _service;
    private boolean _bound;
    private int _gameNumber;
    private boolean _isNewGame;
    private GameTree _game;
    private TextView _whiteInfo, _blackInfo, _status;
    private EditText _message;

    private final ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // _bound is set before the connected check so onStop still unbinds when the activity
            // finishes here.
            _bound = true;
            _service = ((IgsService.LocalBinder) binder).getService();
            // Without a live server connection there is nothing to show, so the screen closes.
            if (!_service.isConnected()) {
                finish();
                return;
            }
            _service.setGameListener(IgsBoardActivity.this);
            _service.addConnectionListener(IgsBoardActivity.this);
            showGameNumber();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            _bound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_igs_board);
        _whiteInfo = (TextView) findViewById(R.id.igs_white_info);
        _blackInfo = (TextView) findViewById(R.id.igs_black_info);
        _status = (TextView) findViewById(R.id.igs_status);
        _message = (EditText) findViewById(R.id.igs_message);
        for (int id : new int[]{R.id.btn_igs_pass, R.id.btn_igs_resign, R.id.btn_igs_undo, R.id.btn_igs_add_time,
                R.id.btn_igs_done, R.id.btn_igs_say})
            findViewById(id).setOnClickListener(this);
        readExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
        // A new game number arriving while bound is applied at once; otherwise onServiceConnected
        // applies it.
        if (_bound)
            showGameNumber();
    }

    private void readExtras(Intent intent) {
        // -1 when no number is given; the title then reads IGS #-1.
        _gameNumber = intent.getIntExtra(EXTRA_GAME_NUMBER, -1);
        _isNewGame = intent.getBooleanExtra(EXTRA_IS_NEW_GAME, false);
        setTitle("IGS #" + _gameNumber);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, IgsService.class), _connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_bound) {
            // Only a finishing activity sends the service back to the room; a stop for another
            // reason keeps the game state.
            if (isFinishing()) {
                // back to the room: an observed game is left, one's own game goes on
                if (!_service.isPlayingGame())
                    _service.unobserveGame();
                _service.setInRoom();
            }
            // Listeners are removed on every stop, finishing or not, before unbinding.
            _service.setGameListener(null);
            _service.removeConnectionListener(this);
            unbindService(_connection);
            _bound = false;
        }
    }

    private void showGameNumber() {
        // The service learns the shown game first; an observed game is then requested, while for
        // one's own game the current game, if any, is shown at once.
        _service.setInGame(_gameNumber, _isNewGame);
        if (!_isNewGame && !_service.isPlayingGame())
            _service.observeGame(_gameNumber);
        else if (_service.getCurrentGame() != null) {
            onGameInfoUpdated();
            onClocksUpdated();
        }
        updateButtons();
    }

    private void updateButtons() {
        // Pass, resign, undo and add time show only while playing; Done only during scoring in
        // one's own game.
        int visibility = _service.isPlayingGame() ? View.VISIBLE : View.GONE;
        for (int id : new int[]{R.id.btn_igs_pass, R.id.btn_igs_resign, R.id.btn_igs_undo, R.id.btn_igs_add_time})
            findViewById(id).setVisibility(visibility);
        boolean scoring = _service.isPlayingGame() && _service.isScoringPhase();
        findViewById(R.id.btn_igs_done).setVisibility(scoring ? View.VISIBLE : View.GONE);
        _boardView.setScoring(scoring);
    }

    private AndroidIgsClient client() {
        return _service.getClient();
    }

    // Board

    @Override
    public void onPress(int x, int y) {
        // the server answers with the move list (or an error when it is not this player's turn)
        if (_bound && _service.isPlayingGame())
            client().play(x, y);
    }

    @Override
    public void onCursorMoved(int x, int y) {
    }

    @Override
    public void onClick(View v) {
        if (!_bound || client() == null)
            return;
        // A pass is sent as a play at (-1,-1).
        int id = v.getId();
        if (id == R.id.btn_igs_pass)
            client().play(-1, -1);
        else if (id == R.id.btn_igs_resign)
            client().resign();
        else if (id == R.id.btn_igs_undo)
            client().requestUndo();
        else if (id == R.id.btn_igs_add_time)
            client().addTime(1);
        else if (id == R.id.btn_igs_done)
            client().sendCommand("done");
        else if (id == R.id.btn_igs_say) {
            // Blank messages are ignored; a sent message clears the box.
            String text = _message.getText().toString().trim();
            if (text.isEmpty())
                return;
            if (_service.isPlayingGame())
                client().say(text);
            else
                client().kibitz(_gameNumber, text);
            _message.setText("");
        }
    }

    // Service

    @Override
    public void onGameInfoUpdated() {
        // Reread from the service each time, since it may hold a different game object; null
        // leaves the board as it is.
        _game = _service.getCurrentGame();
        if (_game == null)
            return;
        _boardView.showGame(_game, false);
        onClocksUpdated();
        updateButtons();
    }

    @Override
    public void onGameUpdated() {
        // A different game object (identity compare) is handled as new game info before redrawing.
        if (_service.getCurrentGame() != _game)
            onGameInfoUpdated();
        _boardView.invalidate();
        onClocksUpdated();
    }

    @Override
    public void onClocksUpdated() {
        if (_game == null)
            return;
        // Without server times both clocks show 0:00.
        TimeInfo times = _service.getLastServerTimes();
        _whiteInfo.setText(playerText(_game.info.whiteName, _game.info.whiteRank, times == null ? 0 : times.whiteTime, _game.getBlackCaptures()));
        _blackInfo.setText(playerText(_game.info.blackName, _game.info.blackRank, times == null ? 0 : times.blackTime, _game.getWhiteCaptures()));
    }

    private String playerText(String name, String rank, int seconds, int captures) {
        int s = Math.max(0, seconds);
        // Negative times show as 0; 125 seconds shows as 2 minutes and 5 seconds.
        return getString(R.string.igs_clock, name, rank == null ? "" : rank, s / 60, s % 60, captures);
    }

    @Override
    public void onMovePlayed(int x, int y) {
        if (_game != null) {
            // The move is shown and the sound played only when a game is loaded.
            _boardView.onMovePlayed(_game.getCurrentNode());
            playStoneSound(x, y);
        }
    }

    @Override
    public void onScoring(boolean isDone) {
        _status.setText(R.string.igs_scoring);
        updateButtons();
    }

    @Override
    public void onGameResult(GameResult result) {
        _status.setText(result.getWinningString());
        updateButtons();
    }

    @Override
    public void onPlayedGameResult(String loser, GameResultType type) {
        // The loser is named with a time or a resignation text, chosen by the result type.
        _status.setText(getString(type == GameResultType.TIME ? R.string.igs_result_time : R.string.igs_result_resign, loser));
        updateButtons();
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onConnectionClosed(IgsError error) {
        // A closed connection ends the screen after showing the error's message.
        Toast.makeText(this, error.getMessageResId(), Toast.LENGTH_LONG).show();
        finish();
    }
}
