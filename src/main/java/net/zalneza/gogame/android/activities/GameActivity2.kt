/*
 * Plays Go between the user and a bot whose class the subclass supplies. A move made on the board
 * updates the local GameTree at once and is then sent to the bot through runOnBot. runOnBot queues
 * each call on one background thread, so the bot sees calls in the order they were made, and posts
 * answers back to the UI thread, dropping them once the screen is destroyed. While a genMove or
 * finalScore answer is awaited, botThinking locks the board and blocks buttons and new games. A
 * double pass asks the bot for the score, and a resignation by either side ends the game with
 * "B+R" or "W+R".
 */
package net.zalneza.gogame.android.activities

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import net.zalneza.gogame.Point
import net.zalneza.gogame.R
import net.zalneza.gogame.android.views.PrisonersView
import net.zalneza.gogame.lrf.GameTree

/**
 * Game against a bot: the bot class comes from the subclass and is created with its no-arg
 * constructor. Every bot call runs in order on one background thread; its answers come back on
 * the UI thread. The game's settings (board size, komi, handicap, the player's colour, the bot's
 * level) are default preferences, chosen in the new-game dialog.
 */
abstract class GameActivity2 : BaseActivity(), View.OnClickListener {

    /** What the game screen asks of a bot. Colours are 1 = black, 2 = white; x < 0 is a pass. */
    interface Bot {
        /**
         * startNewGame passes the black stones that GameTree put on the empty board as the
         * handicap stones.
         */
        @Throws(IOException::class)
        fun newGame(size: Int, komi: Double, handicapStones: List<Point>)
        @Throws(IOException::class)
        fun setLevel(level: Int)
        /**
         * Reports a move already played locally; the pass button sends (-1, -1).
         */
        @Throws(IOException::class)
        fun play(color: Byte, x: Int, y: Int)
        /** The bot's move for [color]: a point, (-1, -1) for a pass, or null when it resigns. */
        @Throws(IOException::class)
        fun genMove(color: Byte): Point?
        @Throws(IOException::class)
        fun undo()
        /** The final score as "B+6.5", "W+2.5" or "0". */
        @Throws(IOException::class)
        fun finalScore(): String
        /**
         * onDestroy calls this on the bot thread, queued behind every bot call submitted before
         * it.
         */
        fun close()
    }

    /**
     * Must name a class that implements Bot and has a no-arg constructor, because onCreate builds
     * it by reflection and casts it to Bot.
     */
    protected abstract fun getBotClass(): Class<*>

    protected lateinit var bot: Bot
    /**
     * Replaced by each startNewGame. Only the UI thread reads or changes it, because the tasks
     * sent to the bot thread touch only the bot and captured values.
     */
    lateinit var game: GameTree
        private set
    /** The player's colour: 1 = black, 2 = white. */
    protected var playerColor: Byte = 1
        private set
    /** The result once the game is over ("B+R", "W+6.5"), else null. */
    var result: String? = null
        private set
    /**
     * True while a genMove or finalScore answer is pending; onPress, onClick and the new-game
     * dialog's start do nothing then.
     */
    private var botThinking = false
    /**
     * A single thread runs bot calls one at a time in the order submitted, so play always reaches
     * the bot before the genMove that follows it.
     */
    private val botThread: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Carries bot answers back to the main thread, where the views and game may be touched.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private lateinit var txtStatus: TextView
    private lateinit var blackPrisoners: PrisonersView
    private lateinit var whitePrisoners: PrisonersView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_bot)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        txtStatus = findViewById(R.id.txt_status)
        blackPrisoners = findViewById(R.id.prisoners_black)
        whitePrisoners = findViewById(R.id.prisoners_white)
        for (id in intArrayOf(R.id.btn_pass, R.id.btn_undo, R.id.btn_resign)) {
            findViewById<View>(id).setOnClickListener(this)
        }

        // A class without a no-arg constructor, or one that is not a Bot, throws here, out of
        // onCreate.
        bot = getBotClass().getDeclaredConstructor().newInstance() as Bot
        startNewGame()
    }

    override fun onDestroy() {
        super.onDestroy()
        // close is queued behind any pending bot work. shutdown still runs the queued tasks but
        // accepts no new ones.
        botThread.execute { bot.close() }
        botThread.shutdown()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.actionbar_game_bot, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_new_game) {
            showNewGameDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Starts a game from the saved settings; the bot moves first when it has that turn. */
    protected fun startNewGame() {
        // These defaults match those the new-game dialog shows when nothing is saved: 9x9, komi
        // 6.5, no handicap, level 10, black.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val size = prefs.getInt(PREF_SIZE, 9)
        val komi = prefs.getFloat(PREF_KOMI, 6.5f).toDouble()
        val handicap = prefs.getInt(PREF_HANDICAP, 0)
        val level = prefs.getInt(PREF_LEVEL, 10)
        // Any stored colour other than "white" plays black.
        playerColor = if (prefs.getString(PREF_COLOR, "black") == "white") 2 else 1

        game = GameTree(size, komi, handicap)
        // Clearing result lets input through again after a finished game.
        result = null
        // The handicap stones GameTree placed are the black stones of the empty board.
        val stones = ArrayList<Point>()
        // Scans every point, 81 on a 9x9 board, and keeps those where getCell gives 1.
        for (y in 0 until size) for (x in 0 until size) {
            if (game.board.getCell(x, y).toInt() == 1) stones.add(Point(x, y))
        }
        _boardView.showGame(game, false)
        refresh()

        // newGame and setLevel run as one task queued ahead of any genMove below, so the bot has
        // the board before it is asked to move.
        runOnBot({ bot.newGame(size, komi, stones); bot.setLevel(level) }, {})
        // If the first turn is not the player's, the bot plays it straight away.
        if (game.nextColor != playerColor) requestBotMove()
    }

    override fun onPress(x: Int, y: Int) {
        // Ignored while the bot thinks, after the game has ended, or on the bot's turn.
        if (botThinking || result != null || game.nextColor != playerColor) return
        // An occupied point, suicide or ko is refused.
        if (!game.isLegal(x, y)) return
        // Read before playMove, so the colour sent to the bot is the one that made this move.
        val color = game.nextColor
        game.playMove(x, y)
        onMovePlayed()
        // play is queued ahead of the genMove that requestBotMove submits, so the bot answers a
        // position that includes this move.
        runOnBot({ bot.play(color, x, y) }, {})
        requestBotMove()
    }

    override fun onCursorMoved(x: Int, y: Int) {
    }

    override fun onClick(v: View) {
        if (botThinking || result != null) return
        when (v.id) {
            // Pass is accepted only on the player's turn. A pass right after the bot's pass ends
            // play and asks for the score instead of a move.
            R.id.btn_pass -> if (game.nextColor == playerColor) {
                val color = game.nextColor
                game.pass()
                refresh()
                runOnBot({ bot.play(color, -1, -1) }, {})
                if (game.isDoublePass) requestScore() else requestBotMove()
            }
            R.id.btn_undo -> undo()
            // Resigning gives the game to the other colour: a black player resigning yields "W+R".
            R.id.btn_resign -> endGame((if (playerColor.toInt() == 1) "W" else "B") + "+R")
        }
    }

    /** Takes back moves until the player's last move is gone; the bot then replays if it is its turn. */
    private fun undo() {
        // Counts the removed nodes so the bot can undo the same number. For example, after a
        // player move and a bot reply, the bot's node goes first, then the player's, and count is
        // 2.
        var count = 0
        while (game.currentNode.parent != null) {
            val node = game.undoMove(true)
            count++
            if (node!!.type == playerColor) break
        }
        // At the root there is nothing to take back, so the bot is left alone.
        if (count == 0) return
        refresh()
        // All of the bot's undos go in one queued task.
        runOnBot({ repeat(count) { bot.undo() } }, {})
        // When the loop reached the root with the bot to play, such as after its opening move was
        // undone, the bot moves again.
        if (game.nextColor != playerColor) requestBotMove()
    }

    private fun requestBotMove() {
        // Captured before the request, so the answer is played for the colour that was asked.
        val color = game.nextColor
        setThinking(true)
        // setThinking locks the board until the answer arrives. A failed call also clears it, in
        // runOnBot.
        runOnBot({ bot.genMove(color) }) { move ->
            setThinking(false)
            when {
                // A null move means the bot resigned, so the player's colour wins.
                move == null -> endGame((if (playerColor.toInt() == 1) "B" else "W") + "+R")
                // A negative x is the bot passing; two passes in a row end play and ask for the
                // score.
                move.x < 0 -> {
                    game.pass()
                    refresh()
                    if (game.isDoublePass) requestScore()
                }
                else -> {
                    // playStone places the bot's stone for the colour that was asked; a move the
                    // tree refuses is logged.
                    if (!game.playStone(move.x, move.y, color)) Log.w(TAG, "bot move refused: ${move.x},${move.y}")
                    onMovePlayed()
                }
            }
        }
    }

    private fun requestScore() {
        setThinking(true)
        // The bot's string, such as "B+6.5", becomes the result as it is.
        runOnBot({ bot.finalScore() }) { score ->
            setThinking(false)
            endGame(score)
        }
    }

    /**
     * A non-null result blocks all further input. The dialog repeats the status line into which
     * refresh has just put the result.
     */
    private fun endGame(score: String) {
        result = score
        refresh()
        AlertDialog.Builder(this)
                .setTitle(R.string.bot_game_over)
                .setMessage(txtStatus.text)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    /**
     * Plays the click, starts the ring on the last move, then updates the status line and the
     * prisoner counts.
     */
    private fun onMovePlayed() {
        _gameSounds.playMove()
        _boardView.onMovePlayed(game.lastMove)
        refresh()
    }

    private fun setThinking(thinking: Boolean) {
        botThinking = thinking
        // Locking the BoardView also clears its cursor, so no press is pending while the bot
        // works.
        if (thinking) _boardView.lock() else _boardView.unlock()
        refresh()
    }

    private fun refresh() {
        // A result takes precedence over the thinking notice, which takes precedence over whose
        // turn it is.
        txtStatus.text = when {
            result != null -> getString(R.string.bot_result, result)
            botThinking -> getString(R.string.bot_thinking)
            else -> getString(R.string.tsumego_player_to_play,
                    getString(if (game.nextColor.toInt() == 1) R.string.black_to_play else R.string.white_to_play))
        }
        // Each badge shows the stones of its colour taken off the board.
        blackPrisoners.setCapturedStones(game.blackCaptures)
        whitePrisoners.setCapturedStones(game.whiteCaptures)
        _boardView.invalidate()
    }

    /** Runs [work] on the bot thread, then [done] with its answer on the UI thread; a failure ends in a toast. */
    private fun <T> runOnBot(work: () -> T, done: (T) -> Unit) {
        // IOException, the only exception the Bot methods declare, becomes a log entry and a
        // toast. Both answers and errors are posted through uiHandler and dropped if the activity
        // was destroyed meanwhile.
        botThread.execute {
            try {
                val answer = work()
                uiHandler.post { if (!isDestroyed) done(answer) }
            } catch (e: IOException) {
                Log.e(TAG, "bot", e)
                uiHandler.post {
                    if (!isDestroyed) {
                        // Clearing botThinking unlocks the board, so the player can go on after a
                        // failed request.
                        setThinking(false)
                        Toast.makeText(this, getString(R.string.bot_error, e.message), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Preselects the saved values. On OK it stores the choices and starts a new game unless the
     * bot is busy.
     */
    private fun showNewGameDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_new_game_bot, null)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Size, handicap and level are integer spinners handled the same way: their item text is
        // parsed back with toInt on OK.
        val spinners = mapOf(
                PREF_SIZE to view.findViewById<Spinner>(R.id.spn_board_size),
                PREF_HANDICAP to view.findViewById<Spinner>(R.id.spn_handicap),
                PREF_LEVEL to view.findViewById<Spinner>(R.id.spn_level))
        val spnKomi = view.findViewById<Spinner>(R.id.spn_komi)
        val spnColor = view.findViewById<Spinner>(R.id.spn_color)
        val current = mapOf(PREF_SIZE to prefs.getInt(PREF_SIZE, 9), PREF_HANDICAP to prefs.getInt(PREF_HANDICAP, 0),
                PREF_LEVEL to prefs.getInt(PREF_LEVEL, 10))
        // Matching is on item text, so a saved 9 selects the item reading "9".
        for ((key, spinner) in spinners) select(spinner, current[key].toString())
        // The float is turned into text the same way, so 6.5f looks for an item reading "6.5".
        select(spnKomi, prefs.getFloat(PREF_KOMI, 6.5f).toString())
        // Position 1 is white and 0 is black, matching what OK stores.
        spnColor.setSelection(if (prefs.getString(PREF_COLOR, "black") == "white") 1 else 0)

        AlertDialog.Builder(this)
                .setTitle(R.string.bot_new_game)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val editor = prefs.edit()
                    // Each item's text must parse as a number, or toInt and toFloat throw.
                    for ((key, spinner) in spinners) editor.putInt(key, spinner.selectedItem.toString().toInt())
                    editor.putFloat(PREF_KOMI, spnKomi.selectedItem.toString().toFloat())
                    editor.putString(PREF_COLOR, if (spnColor.selectedItemPosition == 1) "white" else "black")
                    editor.apply()
                    // While the bot thinks, the new settings are saved but only take effect at the
                    // next startNewGame.
                    if (!botThinking) startNewGame()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * Selects the last item whose text equals value; with no match the selection stays as it was.
     */
    private fun select(spinner: Spinner, value: String) {
        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i).toString() == value) spinner.setSelection(i)
        }
    }

    companion object {
        private const val TAG = "GameActivity2"
        /**
         * Preference keys shared by startNewGame and the new-game dialog.
         */
        const val PREF_SIZE = "bot_board_size"
        const val PREF_KOMI = "bot_komi"
        const val PREF_HANDICAP = "bot_handicap"
        const val PREF_COLOR = "bot_color"
        const val PREF_LEVEL = "bot_level"
    }
}
