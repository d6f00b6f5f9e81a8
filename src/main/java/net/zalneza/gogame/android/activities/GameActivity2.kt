package net.zalneza.gogame.android.activities

import java.io.IOException

import net.zalneza.gogame.Point

/**
 * Game against a bot: the bot class comes from the subclass and is created with its no-arg
 * constructor.
 */
abstract class GameActivity2 : BaseActivity() {

    /** What the game screen asks of a bot. Colours are 1 = black, 2 = white; x < 0 is a pass. */
    interface Bot {
        @Throws(IOException::class)
        fun newGame(size: Int, komi: Double, handicapStones: List<Point>)
        @Throws(IOException::class)
        fun setLevel(level: Int)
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
        fun close()
    }

    protected abstract fun getBotClass(): Class<*>

    override fun onPress(x: Int, y: Int) {
        throw UnsupportedOperationException("GameActivity2.onPress: job 7")
    }

    override fun onCursorMoved(x: Int, y: Int) {
    }
}
