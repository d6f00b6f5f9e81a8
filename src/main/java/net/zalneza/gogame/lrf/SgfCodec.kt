/*
 * Parses SGF text into GameTree objects and writes a GameTree back out as SGF. Reading loads the
 * whole stream into text and moves the shared cursor pos through it: read finds each game's
 * opening parenthesis, readSequence recurses once per nested variation, readNode turns each ';'
 * into a node, and readValue pulls out each bracketed value. Writing fills a StringBuilder: format
 * puts out the header and game info, then writeChildren walks the tree, writing each node through
 * writeNode and writeNodeProps. Because text and pos are fields, an instance holds the cursor of
 * one parse at a time.
 */
package net.zalneza.gogame.lrf

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Reads and writes SGF (FF[4], UTF-8). Each game of a collection becomes a GameTree at its start
 * position: variations are the nodes' children, AB/AW/AE the nodes' setup labels, TR/SQ/CR/MA/LB
 * their marks, root properties the GameInfo (unknown ones as its properties).
 *
 * Read as a problem, each leaf gets the level 1 when its comment says it is right ("RIGHT",
 * "Correct"), else 0, and the levels are passed up the tree, as the LRF reader does.
 */
class SgfCodec @JvmOverloads constructor(private val asProblem: Boolean = false) {
    /**
     * The whole input and the index of the next unread character; every reading method advances
     * pos.
     */
    private var text = ""
    private var pos = 0

    /** All the games of the stream. */
    @Throws(IOException::class)
    fun read(stream: InputStream): Array<GameTree> {
        // The stream is read to its end before parsing, and pos restarts at 0 so the same instance
        // can be reused.
        text = String(stream.readBytes(), Charsets.UTF_8)
        pos = 0
        val games = ArrayList<GameTree>()
        while (skipTo('(')) {
            // start marks the '(' and pos++ steps past it; readSequence returns just after the
            // matching ')', so originalSgf keeps the game with both parentheses.
            val start = pos
            val info = GameInfo()
            val root = GameNode()
            // A one-element array lets a PL value found deep in readNode come back out here; 0
            // means there was no PL.
            val nextColor = ByteArray(1)
            pos++
            readSequence(root, null, info, nextColor)
            info.originalSgf = text.substring(start, pos)
            // A game without SZ gets the standard 19.
            if (info.boardSize == 0) info.boardSize = 19
            if (asProblem) setLevels(root)
            val tree = GameTree(info, root)
            // The colour to play: PL, else the first move's colour
            val first = root.children.firstOrNull()
            // Example: PL[W] gives 2 whatever the first move is; without PL, a first child B[dd]
            // gives 1; a first child of type 0 leaves nextColor as GameTree set it.
            if (nextColor[0] != 0.toByte()) tree.nextColor = nextColor[0]
            else if (first != null && first.type != 0.toByte()) tree.nextColor = first.type
            games.add(tree)
        }
        return games.toTypedArray()
    }

    /**
     * Same result as read, under another name.
     */
    @Throws(IOException::class)
    fun parseAll(stream: InputStream): Array<GameTree> = read(stream)

    /** The first game of the stream. */
    @Throws(IOException::class)
    fun parse(stream: InputStream): GameTree = read(stream).firstOrNull() ?: throw IOException("No game in the SGF data")

    /** The game as SGF text; without variations only the selected line is written. */
    fun format(tree: GameTree, withVariations: Boolean): String {
        // The header is fixed, so FF, GM and CA from a read file are not carried over;
        // readRootProperty drops them on reading.
        val out = StringBuilder("(;FF[4]GM[1]CA[UTF-8]")
        val info = tree.info
        val size = info.boardSize
        prop(out, "SZ", size.toString())
        // KM is written even at zero, since formatNumber never returns an empty string: 6.5 gives
        // 6.5, 7.0 gives 7.
        prop(out, "KM", formatNumber(info.komi))
        if (info.handicap > 0) prop(out, "HA", info.handicap.toString())
        prop(out, "RU", info.rules)
        prop(out, "PB", info.blackName)
        prop(out, "BR", info.blackRank)
        prop(out, "PW", info.whiteName)
        prop(out, "WR", info.whiteRank)
        prop(out, "EV", info.event)
        prop(out, "DT", info.date)
        prop(out, "PC", info.place)
        prop(out, "AN", info.annotator)
        prop(out, "CP", info.copyright)
        prop(out, "SO", info.source)
        prop(out, "TM", info.timeLimit)
        prop(out, "GC", info.comment)
        if (info.result != null) prop(out, "RE", info.result.toString())
        // Only the root's setup, marks and comment are written here; readNode never puts a move on
        // the root itself, and moves start with its children.
        writeNodeProps(out, tree.rootNode, size)
        writeChildren(out, tree.rootNode, size, withVariations)
        return out.append(")\n").toString()
    }

    @Throws(IOException::class)
    fun write(tree: GameTree, stream: OutputStream) {
        stream.write(format(tree, true).toByteArray(Charsets.UTF_8))
        stream.flush()
    }

    /**
     * Follows one line in a loop; at a node with several children and withVariations set, each
     * child opens its own parenthesized subtree and the loop stops, since the rest of the game
     * lies inside those subtrees.
     */
    private fun writeChildren(out: StringBuilder, node: GameNode, size: Int, withVariations: Boolean) {
        var n = node
        while (n.children.isNotEmpty()) {
            if (n.children.size > 1 && withVariations) {
                for (child in n.children) {
                    out.append("\n(")
                    writeNode(out, child, size)
                    writeChildren(out, child, size, true)
                    out.append(")")
                }
                return
            }
            // Without variations the child taken is the one at index flag when it is in range:
            // flag 1 with three children takes the second; a negative or too large flag takes the
            // first.
            n = n.children[if (n.flag >= 0 && n.flag < n.children.size) n.flag.toInt() else 0]
            writeNode(out, n, size)
        }
    }

    private fun writeNode(out: StringBuilder, node: GameNode, size: Int) {
        out.append(';')
        if (node.type == 1.toByte() || node.type == 2.toByte()) {
            // A pass (x below 0) is written as an empty B[] or W[], which prop lets through for
            // these two keys only.
            prop(out, if (node.type == 1.toByte()) "B" else "W", if (node.x < 0) "" else point(node.x.toInt(), node.y.toInt()))
        }
        writeNodeProps(out, node, size)
    }

    private fun writeNodeProps(out: StringBuilder, node: GameNode, size: Int) {
        for ((key, color) in listOf("AB" to 1, "AW" to 2, "AE" to 0)) {
            // Nodes without labels skip all three keys; AB holds color 1, AW 2 and AE 0, the codes
            // readNode gives them.
            val stones = node.labels?.filter { it.color.toInt() == color } ?: continue
            if (stones.isNotEmpty()) out.append(key).append(stones.joinToString("") { "[" + point(it.x.toInt(), it.y.toInt()) + "]" })
        }
        node.marks?.let { marks ->
            for ((key, type) in MARKS) {
                val list = marks.filter { it.type.toInt() == type }
                if (list.isNotEmpty()) out.append(key).append(list.joinToString("") { "[" + point(it.x.toInt(), it.y.toInt()) + "]" })
            }
            // A label is written as point:character, e.g. a label A at (2,3) as LB[cd:A].
            val labels = marks.filter { it.type.toInt() == LABEL }
            if (labels.isNotEmpty()) out.append("LB").append(labels.joinToString("") {
                "[" + point(it.x.toInt(), it.y.toInt()) + ":" + escape(it.symbol.toString()) + "]"
            })
        }
        if (node.comment.isNotEmpty()) prop(out, "C", node.comment)
    }

    private fun prop(out: StringBuilder, key: String, value: String?) {
        // && binds before ||, so a value is written when it is non-empty, and B or W always, with
        // null taken as empty.
        if (value != null && value.isNotEmpty() || key == "B" || key == "W") out.append(key).append('[').append(escape(value ?: "")).append(']')
    }

    // One sequence of nodes and the variations after it; returns when its ')' is read
    private fun readSequence(root: GameNode, parent: GameNode?, info: GameInfo, nextColor: ByteArray) {
        // current starts at the node the variation branches from (null at the top), so the
        // sequence's first node becomes its child, or fills the root.
        var current: GameNode? = parent
        while (pos < text.length) {
            when (text[pos]) {
                ';' -> {
                    pos++
                    current = readNode(root, current, info, nextColor)
                }
                '(' -> {
                    // A nested '(' branches from the last node read so far, so sibling variations
                    // share that parent.
                    pos++
                    readSequence(root, current, info, nextColor)
                }
                ')' -> {
                    pos++
                    return
                }
                else -> pos++
            }
        }
        // Running out of text before this sequence's ')' means the SGF is cut off.
        throw IOException("Unexpected end of the SGF data")
    }

    // Reads one node's properties into a new child of parent (or into root, the first node)
    private fun readNode(root: GameNode, parent: GameNode?, info: GameInfo, nextColor: ByteArray): GameNode {
        // Keeps properties in the order written; a key repeated within one node adds its values to
        // the same list.
        val props = LinkedHashMap<String, ArrayList<String>>()
        while (true) {
            while (pos < text.length && text[pos].isWhitespace()) pos++
            if (pos >= text.length || !text[pos].isLetter()) break
            val start = pos
            while (pos < text.length && text[pos].isLetter()) pos++
            // FF[3] keys may hold lower-case letters, which are not part of the name
            val key = text.substring(start, pos).filter { it.isUpperCase() }
            val values = props.getOrPut(key) { ArrayList() }
            while (true) {
                while (pos < text.length && text[pos].isWhitespace()) pos++
                if (pos >= text.length || text[pos] != '[') break
                values.add(readValue())
            }
        }
        // Points are checked against the size already known, else this node's SZ (a 19:13 value
        // gives 19 from the part before ':'), else 19.
        val size = if (info.boardSize > 0) info.boardSize else (props["SZ"]?.firstOrNull()?.substringBefore(':')?.trim()?.toIntOrNull() ?: 19)
        // When a node holds both B and W, B is taken.
        val move = props["B"]?.let { 1.toByte() to it } ?: props["W"]?.let { 2.toByte() to it }
        // A node without a move adds its setup, marks and comment to the node before it; a move
        // in the first node becomes the root's first child
        val node = move?.let { m ->
            val p = parsePoint(m.second.firstOrNull() ?: "", size)
            // A pass or unreadable point gives a move at -1,-1.
            GameNode(p?.first ?: -1, p?.second ?: -1, m.first).also { (parent ?: root).attachChild(it) }
        } ?: parent ?: root
        // B and W were used above; keys other than setup, comment and marks are game info, read
        // only when parent is null (the game's first node) and dropped elsewhere.
        for ((key, values) in props) {
            // Single-valued properties use the first value; a key with no values gives the empty
            // string.
            val v = values.firstOrNull() ?: ""
            when (key) {
                "B", "W" -> {}
                "AB", "AW", "AE" -> for (value in values) for (p in parsePoints(value, size))
                    // A range value such as aa:bb adds four stones.
                    node.addLabel(p.first, p.second, (if (key == "AB") 1 else if (key == "AW") 2 else 0).toByte())
                "C" -> node.comment = if (node.comment.isEmpty()) v else node.comment + "\n" + v
                "LB" -> for (value in values) parsePoint(value.substringBefore(':'), size)?.let {
                    // LB[cd:Ab] keeps only the first character A; a value with no ':' or nothing
                    // after it gets a blank label.
                    node.addMark(LabelMark(it.first, it.second, value.substringAfter(':', " ").firstOrNull() ?: ' '))
                }
                "TR", "SQ", "CR", "MA" -> for (value in values) for (p in parsePoints(value, size))
                    node.addMark(BoardMark(p.first, p.second, MARKS.first { it.first == key }.second.toByte()))
                else -> if (parent == null) readRootProperty(key, v, size, info, nextColor)
            }
        }
        // Returned so the next ';' chains onto it as the current node.
        return node
    }

    private fun readRootProperty(key: String, v: String, size: Int, info: GameInfo, nextColor: ByteArray) {
        // SZ stores the size readNode worked out; KM and HA fall back to 0 when unreadable; a PL
        // value starting with W gives 2, any other 1; FF, GM, CA, AP and ST are dropped because
        // format writes its own header; other keys go to setProperty.
        when (key) {
            "SZ" -> info.boardSize = size
            "KM" -> info.komi = try { parseDouble(v, '.') } catch (e: NumberFormatException) { 0.0 }
            "HA" -> info.handicap = v.trim().toIntOrNull() ?: 0
            "RU" -> info.rules = v
            "PB" -> info.blackName = v
            "PW" -> info.whiteName = v
            "BR" -> info.blackRank = v
            "WR" -> info.whiteRank = v
            "EV" -> info.event = v
            "DT" -> info.date = v
            "PC" -> info.place = v
            "AN" -> info.annotator = v
            "CP" -> info.copyright = v
            "SO" -> info.source = v
            "TM" -> info.timeLimit = v
            "GC" -> info.comment = v
            "RE" -> info.result = GameResult2.parse(v)
            "PL" -> nextColor[0] = (if (v.trim().uppercase().startsWith("W")) 2 else 1).toByte()
            "FF", "GM", "CA", "AP", "ST" -> {}
            else -> info.setProperty(key, v)
        }
    }

    private fun readValue(): String {
        // Called with pos on the '['; the loop stops at the first unescaped ']' and pos ends just
        // past it.
        pos++
        val sb = StringBuilder()
        while (pos < text.length && text[pos] != ']') {
            // A backslash makes the next character literal, so \] stays in the value as ].
            if (text[pos] == '\\' && pos + 1 < text.length) {
                pos++
                // An escaped line break is a soft break and is dropped
                if (text[pos] == '\n' || text[pos] == '\r') {
                    // CRLF after a backslash counts as one break.
                    if (text[pos] == '\r' && pos + 1 < text.length && text[pos + 1] == '\n') pos++
                    pos++
                    continue
                }
            }
            sb.append(text[pos++])
        }
        pos++
        return sb.toString()
    }

    private fun skipTo(c: Char): Boolean {
        // Leaves pos on c, or at the end when c is absent, where the false result ends read's
        // loop.
        while (pos < text.length && text[pos] != c) pos++
        return pos < text.length
    }

    private fun setLevels(node: GameNode) {
        if (node.children.isEmpty()) {
            // Only leaves get a level; a root with no children (parent null) gets none.
            if (node.parent != null) node.setLevel(if (isRight(node.comment)) 1 else 0)
            return
        }
        for (child in node.children) setLevels(child)
    }

    companion object {
        /**
         * Mark type codes stored on BoardMark; on writing, LB entries are found by the type LABEL.
         */
        const val MARK_TRIANGLE = 4
        const val MARK_SQUARE = 5
        const val MARK_CIRCLE = 6
        const val MARK_CROSS = 7
        private const val LABEL = 9
        private val MARKS = listOf("TR" to MARK_TRIANGLE, "SQ" to MARK_SQUARE, "CR" to MARK_CIRCLE, "MA" to MARK_CROSS)
        /**
         * Word boundaries keep 'correctly' from matching; a WRONG word overrides, so 'Not correct'
         * counts as wrong.
         */
        private val RIGHT = Regex("\\b(right|correct)\\b", RegexOption.IGNORE_CASE)
        private val WRONG = Regex("\\b(wrong|incorrect|not)\\b", RegexOption.IGNORE_CASE)

        /** A number written with the given decimal separator; NumberFormatException when it isn't one. */
        fun parseDouble(s: String, decimalSeparator: Char): Double = s.trim().replace(decimalSeparator, '.').toDouble()

        /**
         * Example: parseFloat("6,5", ',') gives 6.5f.
         */
        fun parseFloat(s: String, decimalSeparator: Char): Float = parseDouble(s, decimalSeparator).toFloat()

        private fun isRight(comment: String) = RIGHT.containsMatchIn(comment) && !WRONG.containsMatchIn(comment)

        /**
         * Whole numbers lose the .0 that Double.toString adds.
         */
        private fun formatNumber(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else d.toString()

        /**
         * Backslashes are doubled first; escaping ']' first would get its new backslash doubled
         * too.
         */
        private fun escape(s: String) = s.replace("\\", "\\\\").replace("]", "\\]")

        private fun point(x: Int, y: Int) = "" + coordinate(x) + coordinate(y)

        /**
         * 0 to 25 map to a-z, 26 and up to A-Z: 27 gives B.
         */
        private fun coordinate(i: Int) = if (i < 26) 'a' + i else 'A' + (i - 26)

        /**
         * Inverse of coordinate; any other character gives -1, which parsePoint rejects.
         */
        private fun index(c: Char) = if (c in 'a'..'z') c - 'a' else if (c in 'A'..'Z') c - 'A' + 26 else -1

        // A point "cd"; empty, or "tt" on boards up to 19, is a pass (null)
        private fun parsePoint(s: String, size: Int): Pair<Int, Int>? {
            val v = s.trim()
            // tt is a pass only up to 19 lines; on larger boards t is column 19, a real point.
            // Characters past the second are ignored.
            if (v.length < 2 || (v == "tt" && size <= 19)) return null
            val x = index(v[0])
            val y = index(v[1])
            // Points off the board come back as null.
            return if (x < 0 || y < 0 || x >= size || y >= size) null else x to y
        }

        // A point, or a rectangle "aa:cc" of points
        private fun parsePoints(s: String, size: Int): List<Pair<Int, Int>> {
            val a = parsePoint(s.substringBefore(':'), size) ?: return emptyList()
            // A bad second corner falls back to the first, giving one point.
            val b = if (':' in s) parsePoint(s.substringAfter(':'), size) ?: a else a
            val result = ArrayList<Pair<Int, Int>>()
            // Corners may come in any order: cc:aa and aa:cc both give the nine points from a to c
            // in each direction.
            for (x in minOf(a.first, b.first)..maxOf(a.first, b.first))
                for (y in minOf(a.second, b.second)..maxOf(a.second, b.second)) result.add(x to y)
            return result
        }
    }
}
