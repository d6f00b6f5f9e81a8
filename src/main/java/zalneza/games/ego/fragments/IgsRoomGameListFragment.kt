/*
 * Lists the games of an online Go server room in a ListView, one row per GameRow with both
 * players' names and ranks and the move number, and passes a tapped game's number back to the
 * host. The host activity must implement Listener; it supplies the current list through gameList
 * and receives observe requests. updateGameList copies that list into private ListItem wrappers
 * and notifies the inner GamesAdapter, which reads those items to fill each row. The list is
 * refreshed on every resume, and the host can call updateGameList again when it gets new data.
 */
package zalneza.games.ego.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import zalneza.games.ego.R
import zalneza.games.ego.client.IgsClient
import zalneza.games.ego.client.models.GameRow

class IgsRoomGameListFragment : ListFragment() {

    private lateinit var _adapter: GamesAdapter
    /**
     * Holds the adapter's data; it is only changed in updateGameList, which always calls
     * notifyDataSetChanged right after.
     */
    private val _listItems = ArrayList<IgsRoomGameListFragment.ListItem>()
    private var _listener: Listener? = null

    interface Listener {
        fun requestObserveGame(gameNumber: Int)

        val gameList: List<GameRow>?
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // The cast to a nullable type still throws ClassCastException when the activity does not
        // implement Listener.
        _listener = activity as Listener?
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_list_with_empty_textview, container, false)

        // Add a header
        val layoutInflater = LayoutInflater.from(activity)
        // Inflated with no parent because the ListView takes ownership when it is added as a
        // header; the header takes list position 0.
        val header = layoutInflater.inflate(R.layout.igs_room_gamelist_header, null)
        val lv = root.findViewById(android.R.id.list) as ListView
        lv.addHeaderView(header)

        return root
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)

        val lv = listView
        // The empty view shows a message with a visible progress bar, so an empty room looks like
        // it is still loading.
        val empty = lv.emptyView
        if (empty != null) {
            val textView = empty.findViewById<TextView>(R.id.empty_text)
            val progressBar = empty.findViewById<ProgressBar>(R.id.refreshing_indicator)
            if (textView != null) {
                textView.text = resources.getString(R.string.igs_room_list_games_empty)
            }
            if (progressBar != null) {
                progressBar.visibility = View.VISIBLE
            }
        }

        _adapter = GamesAdapter()
        listAdapter = _adapter
    }

    override fun onResume() {
        super.onResume()
        updateGameList()
    }

    /**
     * Rebuilds the whole list each call. A null gameList still empties the rows, so stale games
     * never stay on screen. It must run after onViewCreated, since _adapter is lateinit.
     */
    fun updateGameList() {
        _listItems.clear()
        // Throws if the fragment is not attached, because _listener is only set in onAttach.
        val igsGameList = _listener!!.gameList
        if (igsGameList == null) {
            _adapter.notifyDataSetChanged()
            return
        }
        for (game in igsGameList) {
            _listItems.add(ListItem(game))
        }
        _adapter.notifyDataSetChanged()
    }

    override fun onListItemClick(lv: ListView, v: View?, position: Int, id: Long) {
        super.onListItemClick(lv, v, position, id)
        // Any runtime error from a tap is logged together with the client's history and then
        // rethrown, so the crash still happens but with context.
        try {
            // The header row has no list item
            val li = lv.getItemAtPosition(position) as? ListItem ?: return
            _listener!!.requestObserveGame(li.game.gameNumber)
        } catch (e: RuntimeException) {
            Log.e(TAG, "Err, data = " + IgsClient.getLastInstance()?.historyAsString)
            throw e
        }
    }

    /**
     * Wraps one GameRow so that list positions can be told apart from the header row, whose item
     * is not a ListItem.
     */
    private class ListItem internal constructor(var game: GameRow)

    private inner class GamesAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return _listItems.size
        }

        override fun getItem(position: Int): Any {
            return _listItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView

            // Inflates a row only when the ListView has no recycled view to pass in; recycled rows
            // get all five fields overwritten below.
            if (view == null) {
                val inflater = LayoutInflater.from(activity)
                view = inflater.inflate(R.layout.igs_room_item_gamelist, null)
            }

            val txtWhiteName = view.findViewById<TextView>(R.id.igs_gamelist_wname)
            val txtBlackName = view.findViewById<TextView>(R.id.igs_gamelist_bname)
            val txtWhiteRank = view.findViewById<TextView>(R.id.igs_gamelist_wrank)
            val txtBlackRank = view.findViewById<TextView>(R.id.igs_gamelist_brank)
            val txtMoveNumber = view.findViewById<TextView>(R.id.igs_gamelist_move)

            // The position here is an adapter position that the ListView has already shifted past
            // the header, so it indexes _listItems directly.
            val li = getItem(position) as ListItem
            txtWhiteName.text = li.game.whiteName
            txtBlackName.text = li.game.blackName
            txtWhiteRank.text = li.game.whiteRank
            txtBlackRank.text = li.game.blackRank
            txtMoveNumber.text = li.game.moveNumber.toString()

            return view
        }

    }

    companion object {
        private val TAG = IgsRoomGameListFragment::class.java.simpleName

        fun newInstance(): IgsRoomGameListFragment {
            return IgsRoomGameListFragment()
        }
    }
}
