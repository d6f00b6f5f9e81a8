/*
 * Holds a Go game result as a type character and a score. It is built either directly or by
 * parsing an SGF result string such as "B+7.5", and toString writes it back in that form. Negative
 * scores stand for non-numeric outcomes: -1, -2 and -3 for the R, T and F suffixes, and -9 when no
 * score could be read.
 */
package net.zalneza.gogame.lrf

class GameResult2 {
    var type: Char = ' '
        private set
    var score: Double = 0.0
        private set

    constructor(type: Char, score: Double) {
        this.type = type
        this.score = score
    }

    private constructor(sgfResult: String) {
        parseSgf(sgfResult)
    }

    private fun parseSgf(sgf: String) {
        // Only the first and third characters are examined. An empty string throws here, which
        // parse turns into null.
        when (sgf[0]) {
            '0', 'D', 'J' -> {
                type = '0'
                return
            }
            '?' -> {
                type = '?'
                return
            }
            'V' -> {
                type = 'V'
                return
            }
            'B', 'W' -> type = sgf[0]
            else -> type = '?'
        }
        // Only B, W and unrecognised types reach this point. An unrecognised type such as "X+5"
        // becomes '?' but still gets the score 5.
        score = -9.0
        if (sgf.length > 2) {
            if (sgf[2] == 'R') {
                score = -1.0
                return
            }
            if (sgf[2] == 'T') {
                score = -2.0
                return
            }
            if (sgf[2] == 'F') {
                score = -3.0
                return
            }
            if (!sgf[2].isDigit()) {
                return
            }
            try {
                val scoreString = sgf.substring(2)
                score = SgfCodec.parseDouble(scoreString, '.')
            } catch (e: NumberFormatException) {
                // An unreadable score keeps the unknown-score marker
            }
        }
    }

    override fun toString(): String {
        return when (type) {
            '0' -> "0"
            'V' -> "Void"
            '?' -> "?"
            else -> {
                val scoreString = when {
                    // For 7.5 this gives "7" + "." + 75 % 10, so "7.5". A score of zero or -9
                    // gives an empty suffix, as in "B+".
                    score > 0 -> score.toInt().toString() + "." + Math.round(score * 10).toInt() % 10
                    score == -1.0 -> "R"
                    score == -2.0 -> "T"
                    score == -3.0 -> "F"
                    else -> ""
                }
                "$type+$scoreString"
            }
        }
    }

    companion object {
        fun parse(sgfResult: String): GameResult2? {
            return try {
                GameResult2(sgfResult)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
