/*
 * Lets the user draw a stone pattern on an editable board and search a game database for it.
 * onCreateView sets up a board with every cell filled with 8 and illegal moves allowed, and keeps
 * the tool button disabled until the board reports its theme is loaded. onThemeLoaded then renders
 * one icon per TOOLS entry and selects the first tool. A press writes the current tool's value
 * into the tapped cell, the change button cycles tools, clear refills the board with 8, and search
 * hands the board and the database path to DatabaseResultsActivity.
 */
package zalneza.games.ego.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import java.io.File

import zalneza.games.ego.R
import zalneza.games.ego.activities.DatabaseResultsActivity

import net.zalneza.commonlib.extensions.android.withArguments
import net.zalneza.gogame.android.stones.BoardRenderer
import net.zalneza.gogame.android.views.BoardView
import net.zalneza.gogame.lrf.GameTree

class PatternSearchFragment : Fragment(), BoardView.BoardListener, BoardView.InitListener {
    private lateinit var _boardView: BoardView
    private lateinit var _btnChange: Button

    private var _dbPath: File? = null
    private var _game: GameTree? = null
    private var _toolDrawables: Array<Drawable>? = null
    private var _currentToolPos: Int = 0
    /**
     * Pixel size read from a dimension resource in onCreateView and used for every tool icon.
     */
    private var _iconSize: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val path = arguments!!.getString(ARG_DB_PATH)
        // Requires ARG_DB_PATH in the arguments, which newInstance always puts there.
        _dbPath = File(path!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_pattern_search, container, false) as ViewGroup

        _boardView = rootView.findViewById(R.id.boardView)

        _btnChange = rootView.findViewById<Button>(R.id.btn_change).apply {
            setOnClickListener(_clickListener)
        }
        rootView.findViewById<View>(R.id.btn_search).setOnClickListener(_clickListener)
        rootView.findViewById<View>(R.id.btn_clear).setOnClickListener(_clickListener)
        // Stays disabled until onThemeLoaded, because setNextTool needs _toolDrawables, which
        // depend on the loaded renderer.
        _btnChange.isEnabled = false

        _game = GameTree(19, 0.0, 0)
        _game!!.board.fill(8)
        _boardView.apply {
            setBoardTheme("standard")
            setBoard(_game!!, false)
            setBoardListener(this@PatternSearchFragment)
            setInitListener(this@PatternSearchFragment)
            setAllowIllegalMoves(true)
        }

        _iconSize = resources.getDimension(R.dimen.pattern_btn_icon_size).toInt()

        return rootView
    }

    private fun loadToolDrawables() {
        val renderer = _boardView.theme
        val resources = this@PatternSearchFragment.resources
        _toolDrawables = Array(TOOLS.size) { i ->
            BitmapDrawable(resources, when (TOOLS[i].toInt()) {
                0 -> BoardRenderer.renderToBitmap(renderer.blackCrossMarker!!, _iconSize, _iconSize, Bitmap.Config.ARGB_8888)
                1 -> renderer.renderBlackStone(_iconSize)
                2 -> renderer.renderWhiteStone(_iconSize)
                else -> BoardRenderer.renderToBitmap(renderer.lastMoveMarker!!, _iconSize, _iconSize, Bitmap.Config.ARGB_8888)
            }).apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }
        }
    }

    private fun setNextTool() {
        // Wraps around: with four tools, position 3 goes back to 0, and the -1 set in
        // onThemeLoaded advances to 0.
        if (_currentToolPos + 1 < TOOLS.size) {
            _currentToolPos++
        } else
            _currentToolPos = 0

        _btnChange.setCompoundDrawablesWithIntrinsicBounds(_toolDrawables!![_currentToolPos], null, null, null)
        // The game's next colour is kept in step with the selected tool value.
        _game!!.nextColor = TOOLS[_currentToolPos]
    }

    // region listeners
    override fun onPress(x: Int, y: Int) {
        // The value goes straight into the cell, and invalidate redraws the board to show it.
        _game!!.board.setCell(x, y, TOOLS[_currentToolPos])
        _boardView.invalidate()
    }

    override fun onCursorMoved(x: Int, y: Int) { }

    override fun onThemeLoaded(theme: BoardRenderer) {
        // Set to -1 so the following setNextTool lands on position 0, tool value 1, and also puts
        // its icon on the button.
        _currentToolPos = -1
        loadToolDrawables()
        setNextTool()
        _btnChange.isEnabled = true
    }

    private val _clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.btn_change -> {
                setNextTool()
                _boardView.invalidate()
            }
            R.id.btn_search -> {
                val intent = Intent(activity, DatabaseResultsActivity::class.java)
                intent.putExtra(DatabaseResultsActivity.INTENT_QUERY_DATA, DatabaseResultsActivity.QueryInfo().apply {
                    board = _game!!.board
                    dbPath = _dbPath!!.absolutePath
                })
                startActivity(intent)
            }
            R.id.btn_clear -> {
                // Uses the same fill value as onCreateView, so clear returns the board to its
                // starting state.
                _game!!.board.fill(8)
                _boardView.invalidate()
            }
        }
    }
    // endregion listeners

    companion object {
        private const val ARG_DB_PATH = "db_path"
        /**
         * The order gives the cycle order and the first tool; each byte is written into board
         * cells as is.
         */
        private val TOOLS = byteArrayOf(1, 2, 0, 8)

        fun newInstance(dbPath: String) = PatternSearchFragment().withArguments {
            putString(ARG_DB_PATH, dbPath)
        }
    }
}
