/*
 * Shows one Go game for review and editing, loaded by loadGame from the intent: a GameInfo starts
 * an empty game, else an SGF string (with an optional database path and row id) is parsed, else
 * the data URI is read. onCreate hands the GameTree to the board view; the navigation buttons and
 * board taps change the game, and updateViews redraws the move count, captures, variation count
 * and comment. saveGame writes back to the database row when there is a path, else opens the save
 * dialog.
 */
package zalneza.games.ego.activities

import android.content.ContentResolver
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import java.io.File

import zalneza.games.ego.R
import zalneza.games.ego.data.GameDB
import zalneza.games.ego.events.DatabaseGamesChangedEvent
import zalneza.games.ego.fragments.SaveGameDialogHelper

import net.zalneza.commonlib.CommonApplication
import net.zalneza.gogame.android.GameInfo
import net.zalneza.gogame.android.activities.BaseActivity
import net.zalneza.gogame.lrf.GameTree
import net.zalneza.gogame.lrf.SgfCodec

/**
 * Review board for one game: steps through the moves and variations, shows comments and
 * captures, plays new moves (a new variation where the move differs from the game) and saves.
 * Started with an SGF file URI, an SGF string (possibly a database game), or a new game's info.
 */
class BoardReviewActivity : BaseActivity(), View.OnClickListener {
    companion object {
        // The senders write these keys with a double dot, except GAME_INFO.
        const val EXTRA_GAME_NAME = "zalneza.games.ego..GAME_NAME"
        const val EXTRA_GAME_READONLY = "zalneza.games.ego..GAME_READONLY"
        const val EXTRA_SGF_STRING = "zalneza.games.ego..SGF_STRING"
        const val EXTRA_DB_PATH = "zalneza.games.ego..DB_PATH"
        const val EXTRA_GAME_ID = "zalneza.games.ego..GAME_ID"
        const val EXTRA_GAME_INFO = "zalneza.games.ego.GAME_INFO"
    }

    /**
     * Set once in onCreate; left unset when loading fails and the activity finishes.
     */
    lateinit var game: GameTree
        private set
    var isReadOnly = false
        private set
    private var _gameName: String? = null
    private var _dbPath: String? = null
    private var _gameId: Long = -1
    private var _externalFile = false
    private lateinit var _txtInfo: TextView
    private lateinit var _txtComment: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board_review)

        // Any failure to read or parse lands here and ends the activity with a message.
        val loaded = try {
            loadGame()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (loaded == null) {
            Toast.makeText(this, R.string.review_err_load, Toast.LENGTH_SHORT).show()
            finish()
            // Returning before the views are set up keeps the still unset game from being used.
            return
        }
        game = loaded
        title = _gameName ?: getString(R.string.review_board_title)

        _txtInfo = findViewById(R.id.txt_review_info)
        _txtComment = findViewById(R.id.txt_review_comment)
        for (id in intArrayOf(R.id.btn_review_first, R.id.btn_review_previous, R.id.btn_review_next,
                R.id.btn_review_last, R.id.btn_review_variation))
            findViewById<View>(id).setOnClickListener(this)

        // This activity receives the board's onPress and onCursorMoved.
        _boardView.setBoardListener(this)
        _boardView.showGame(game, false)
        updateViews()
    }

    private fun loadGame(): GameTree? {
        _gameName = intent.getStringExtra(EXTRA_GAME_NAME)
        isReadOnly = intent.getBooleanExtra(EXTRA_GAME_READONLY, false)
        val gameInfo = intent.getParcelableExtra<GameInfo>(EXTRA_GAME_INFO)
        val sgf = intent.getStringExtra(EXTRA_SGF_STRING)
        val uri = intent.data

        // Only the first source present is used: a GameInfo wins over an SGF string, which wins
        // over a URI.
        return when {
            gameInfo != null -> GameTree(gameInfo.width, gameInfo.komi, gameInfo.handicap, gameInfo.rules)
            sgf != null -> {
                _dbPath = intent.getStringExtra(EXTRA_DB_PATH)
                // -1 when no row id is passed.
                _gameId = intent.getLongExtra(EXTRA_GAME_ID, -1)
                // The extended (.dbx) databases cannot be written.
                if (_dbPath?.lowercase()?.endsWith(".dbx") == true)
                    isReadOnly = true
                SgfCodec().parse(sgf.byteInputStream())
            }
            uri != null -> {
                // A content URI comes from the picked external folder, so it is saved there.
                _externalFile = uri.scheme == ContentResolver.SCHEME_CONTENT
                if (_gameName == null)
                    _gameName = uri.lastPathSegment
                // use closes the stream once the game is parsed; a null stream throws here and is
                // caught in onCreate.
                contentResolver.openInputStream(uri)!!.use { SgfCodec().parse(it) }
            }
            else -> null
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_review_first -> game.undoAll()
            // Previous steps back by one; stepForward takes a signed count.
            R.id.btn_review_previous -> game.stepForward(-1)
            R.id.btn_review_next -> game.stepForward(1)
            R.id.btn_review_last -> game.redoAll()
            R.id.btn_review_variation -> game.nextVariation()
        }
        updateViews()
    }

    override fun onPress(x: Int, y: Int) {
        if (isReadOnly) {
            Toast.makeText(this, R.string.review_readonly, Toast.LENGTH_SHORT).show()
            return
        }
        // An existing move is followed; another one is added as a new variation.
        if (game.playMove(x, y))
            // The views are refreshed only when playMove reports a change.
            updateViews()
    }

    override fun onCursorMoved(x: Int, y: Int) {}

    private fun updateViews() {
        val node = game.currentNode
        // History size, then black and white captures, plus the number of variations when the
        // current node has two or more children.
        var info = getString(R.string.review_move_info, game.historySize, game.blackCaptures, game.whiteCaptures)
        if (node.children.size > 1)
            info += " " + getString(R.string.review_variations, node.children.size)
        _txtInfo.text = info
        _txtComment.text = node.comment
        _boardView.invalidate()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_board_review, menu)
        // Read-only games hide Save; saveGame checks again as well.
        menu.findItem(R.id.menu_review_save).isVisible = !isReadOnly
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_review_save) {
            saveGame()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveGame() {
        if (isReadOnly)
            return
        val dbPath = _dbPath
        if (dbPath == null) {
            // Games not from a database are saved through the dialog, which is told whether the
            // file came from a content URI.
            SaveGameDialogHelper().show(this, game, _gameName ?: "", _externalFile)
            return
        }
        // A database game is written back to its row.
        var db: GameDB? = null
        // Errors while opening or updating count as a failed save; the database is closed either
        // way.
        val saved = try {
            db = GameDB.openFromFile(File(dbPath))
            db.update(_gameId, game)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            db?.close()
        }
        if (saved) {
            Toast.makeText(this, getString(R.string.game_saved, title), Toast.LENGTH_SHORT).show()
            // Posted on the application event bus so subscribers can reload database games.
            CommonApplication.getEventBus().post(DatabaseGamesChangedEvent())
        } else {
            Toast.makeText(this, R.string.err_save_game, Toast.LENGTH_SHORT).show()
        }
    }
}
