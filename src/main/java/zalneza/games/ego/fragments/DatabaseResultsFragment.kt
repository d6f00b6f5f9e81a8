/*
 * Shows one page of game search results from a database file and pages through them in steps of
 * RESULTS_PER_PAGE. The query comes from saved state or the fragment arguments. View creation, the
 * paging buttons and executeQuery each start a QueryTask with the current offset. The task opens
 * the database off the main thread, runs either a board pattern search or a parameter query, and
 * closes it. On completion it stores the rows, rebuilds the adapter, sets the paging buttons and
 * reports the shown range or an error to the host, which must implement Listener.
 */
package zalneza.games.ego.fragments

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import java.io.File

import zalneza.games.ego.R
import zalneza.games.ego.activities.BoardReviewActivity
import zalneza.games.ego.activities.DatabaseResultsActivity
import zalneza.games.ego.data.GameDB
import zalneza.games.ego.data.GameDBQueryParams

import net.zalneza.commonlib.extensions.android.withArguments

class DatabaseResultsFragment : Fragment(), View.OnClickListener {
    /**
     * Set while a task runs; onStop and onPostExecute dismiss it and reset it to null.
     */
    private var _progressDialog: ProgressDialog? = null

    /**
     * Assigned by casting the host context in onAttach, so a host that does not implement Listener
     * fails with ClassCastException.
     */
    private lateinit var _listener: Listener

    private var _query: DatabaseResultsActivity.QueryInfo? = null

    /**
     * Rows of the page on screen; the adapter reads rows here by position, so this must match the
     * data last given to populateListView. Null after an error.
     */
    private var _listData: List<GameDB.ResultRow>? = null
    /**
     * Zero-based index of the first row of the page; Previous and Next move it by
     * RESULTS_PER_PAGE.
     */
    private var _currentOffset: Int = 0

    private lateinit var _lv: ListView
    private lateinit var _btnNext: Button
    private lateinit var _btnPrev: Button

    override fun onAttach(context: Context) {
        super.onAttach(context)
        _listener = context as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state is read first, so a recreated fragment keeps its query and page, for example
        // offset 80 rather than 0.
        savedInstanceState?.let {
            _currentOffset = it.getInt(KEY_CURRENT_OFFSET, 0)
            _query = it.getParcelable(KEY_QUERY)
        }

        if (_query == null) {
            // Arguments must exist when no query was saved; if they hold no query, _query stays
            // null and no search runs.
            val args = arguments!!
            _query = args.getParcelable(ARG_QUERY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_db_results, container, false)

        _lv = rootView.findViewById(android.R.id.list)
        _btnNext = rootView.findViewById(R.id.btn_next)
        _btnPrev = rootView.findViewById(R.id.btn_previous)

        _btnNext.setOnClickListener(this)
        _btnPrev.setOnClickListener(this)

        // Both buttons stay disabled until a task reports how many rows came back.
        setButtonEnabled(_btnPrev, false)
        setButtonEnabled(_btnNext, false)

        // Runs on every view creation, including after a restore, so the saved page is fetched
        // again.
        executeCurrentQuery()

        return rootView
    }

    override fun onStop() {
        super.onStop()
        _progressDialog?.dismiss()
        _progressDialog = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable(KEY_QUERY, _query)
        outState.putInt(KEY_CURRENT_OFFSET, _currentOffset)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_next -> {
                // Nothing bounds the offset here; Next is only enabled after a full page came
                // back.
                _currentOffset += RESULTS_PER_PAGE
                executeCurrentQuery()
            }
            R.id.btn_previous ->
                if (_currentOffset > 0) {
                    _currentOffset -= RESULTS_PER_PAGE
                    executeCurrentQuery()
                }
        }
    }

    /**
     * Replaces the search and starts again from the first page.
     */
    fun executeQuery(query: DatabaseResultsActivity.QueryInfo) {
        _query = query
        _currentOffset = 0
        executeCurrentQuery()
    }

    private fun executeCurrentQuery() {
        _query?.let { QueryTask(it).execute(_currentOffset) }
    }

    private fun populateListView() {
        // Keys and view ids pair up by position: "black" fills black_name, "event" fills event,
        // and so on.
        val from = arrayOf("black", "white", "date", "result", "event")
        val to = intArrayOf(R.id.black_name, R.id.white_name, R.id.game_date, R.id.game_result, R.id.event)

        val data = ArrayList<HashMap<String, String>>()

        _listData?.forEach {
            val d = HashMap<String, String>()

            d["black"] = it.blackName
            d["white"] = it.whiteName
            d["date"] = ""  // the date is left empty
            d["result"] = it.result
            d["event"] = it.event

            data.add(d)
        }

        val adapter = ResultsAdapter(data, R.layout.row_list_db_results, from, to)

        _lv.setAdapter(adapter)
    }

    private fun setButtonEnabled(btn: Button, enabled: Boolean) {
        btn.isEnabled = enabled
        btn.isClickable = enabled
    }

    /**
     * SimpleAdapter fills the text views from the maps; getView then adds underlining and a click
     * handler using the row in _listData at the same position.
     */
    private inner class ResultsAdapter(
            data: List<Map<String, *>>, layout: Int, from: Array<String>, to: IntArray
    ) : SimpleAdapter(activity, data, layout, from, to) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)

            if (view != null && _listData != null) {
                val row = _listData!![position]
                val result = row.result

                val mainBlock = view.findViewById<ViewGroup>(R.id.lv_block_main)

                val blackName = view.findViewById<TextView>(R.id.black_name)
                val whiteName = view.findViewById<TextView>(R.id.white_name)

                // Only the first character of the result decides the winner: 'B' underlines the
                // black name, 'W' the white name, and anything else or an empty result underlines
                // neither.
                val isBlackWonGame = result.isNotEmpty() && result[0] == 'B'
                val isWhiteWonGame = result.isNotEmpty() && result[0] == 'W'

                // Underline the winner's name
                if (isBlackWonGame) {
                    val str = SpannableString(row.blackName)
                    str.setSpan(UnderlineSpan(), 0, row.blackName.length, 0)

                    blackName.text = str
                } else if (isWhiteWonGame) {
                    val str = SpannableString(row.whiteName)
                    str.setSpan(UnderlineSpan(), 0, row.whiteName.length, 0)

                    whiteName.text = str
                }

                // Opens the board review screen with this game's SGF, the database path of the
                // query and the game id.
                mainBlock.setOnClickListener {
                    val intent = Intent(activity, BoardReviewActivity::class.java)
                    intent.putExtra(BoardReviewActivity.EXTRA_SGF_STRING, row.sgf)
                    intent.putExtra(BoardReviewActivity.EXTRA_DB_PATH, _query!!.dbPath)
                    intent.putExtra(BoardReviewActivity.EXTRA_GAME_ID, row.id)
                    startActivity(intent)
                }
            }

            return view
        }
    }

    /**
     * Failures are returned as the task result rather than thrown, so onPostExecute on the main
     * thread can report them.
     */
    private inner class QueryTask(private val _info: DatabaseResultsActivity.QueryInfo) : AsyncTask<Any, Void, Exception?>() {
        private var _newData: List<GameDB.ResultRow>? = null

        override fun onPreExecute() {
            _progressDialog = ProgressDialog.show(activity, "", getString(R.string.search_in_progress), true)
        }

        override fun doInBackground(vararg params: Any): Exception? {
            // The offset is taken from the execute call, so it is the value of _currentOffset when
            // the task started.
            val offset = params[0] as Int
            var gameDB: GameDB? = null

            try {
                gameDB = GameDB.openFromFile(File(_info.dbPath))

                // A query with a board runs a pattern search; player, event, date and order fields
                // are used only in the other branch.
                if (_info.board != null) {
                    _newData = gameDB!!.patternSearch(_info.board, offset)
                } else {
                    val params = GameDBQueryParams().apply {
                        language = resources.configuration.locale.language
                        player1 = _info.player1
                        player2 = _info.player2
                        event = _info.event
                        startDate = _info.startDate
                        endDate = _info.endDate
                        randomOrder = _info.randomOrder
                        startOffset = offset
                    }

                    _newData = gameDB!!.query(params)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                return e
            } finally {
                // Runs on success and failure alike; gameDB is still null if opening the file
                // threw.
                gameDB?.close()
            }

            return null
        }

        override fun onPostExecute(error: Exception?) {
            // Without an activity the fragment is detached, so no dialog, toast or view is
            // touched.
            if (activity == null) {
                return
            }

            _progressDialog?.dismiss()
            _progressDialog = null

            if (error != null) {
                Toast.makeText(activity, R.string.err_internal, Toast.LENGTH_SHORT).show()

                // Clearing the rows empties the list instead of leaving the previous page on
                // screen.
                _listData = null
                populateListView()
                setButtonEnabled(_btnPrev, false)
                setButtonEnabled(_btnNext, false)

                _listener.onSearchError()
            } else {
                _listData = _newData

                populateListView()

                setButtonEnabled(_btnPrev, _currentOffset > 0)
                // A full page enables Next. For example, offset 40 with 17 rows enables Previous,
                // disables Next, and reports rows 41 to 57.
                setButtonEnabled(_btnNext, _newData!!.size == RESULTS_PER_PAGE)

                // The range is one-based; with no rows at offset 0 it is reported as 1 to 0.
                _listener.onNewResults(_currentOffset + 1, _currentOffset + _newData!!.size)
            }
        }
    }

    interface Listener {
        fun onNewResults(firstIndex: Int, lastIndex: Int)
        fun onSearchError()
    }

    companion object {
        /**
         * KEY_QUERY and ARG_QUERY share a string but are stored in different bundles, the saved
         * state and the arguments.
         */
        private const val KEY_QUERY = "query"
        private const val KEY_CURRENT_OFFSET = "current_offset"

        private const val ARG_QUERY = "query"

        private const val RESULTS_PER_PAGE = 40

        /**
         * A null query is allowed; no search then runs until executeQuery supplies one.
         */
        fun newInstance(query: DatabaseResultsActivity.QueryInfo? = null) =
                DatabaseResultsFragment()
                        .withArguments { putParcelable(ARG_QUERY, query) }
    }
}
