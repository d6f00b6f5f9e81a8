/*
 * Shows the players of an IGS room as a list with a fixed header row, drawing its data from the
 * host activity through the Listener interface, which the host must implement. updatePlayerList
 * copies the listener's current user rows into _listItems and tells PlayersAdapter to redraw; it
 * runs on every resume and the host may call it again when the list changes. Until rows arrive,
 * the empty view shows a loading message and spinner. Tapping a player row asks the listener for
 * that player's stats by name.
 */
package zalneza.games.ego.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import zalneza.games.ego.R
import zalneza.games.ego.client.models.UserRow

/**
 * List of the players in the IGS room
 */
class IgsRoomPlayerListFragment : ListFragment() {
    /**
     * Created in onViewCreated, so calling updatePlayerList before the view exists would throw;
     * onResume always comes later, so its call is fine.
     */
    private lateinit var _adapter: PlayersAdapter
    private var _listener: Listener? = null
    /**
     * Backing data for PlayersAdapter, rebuilt in full on every update rather than merged.
     */
    private val _listItems = ArrayList<ListItem>()

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Throws ClassCastException if the host activity does not implement Listener.
        _listener = activity as Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_list_with_empty_textview, container, false)
        val header = LayoutInflater.from(activity).inflate(R.layout.igs_room_playerlist_header, null)
        val listView = v.findViewById<ListView>(android.R.id.list)
        // The header takes ListView position 0, so ListView positions are one ahead of adapter
        // positions.
        listView.addHeaderView(header)
        return v
    }

    override fun onViewCreated(root: View, instanceState: Bundle?) {
        super.onViewCreated(root, instanceState)

        // Show the loading indicator in the empty view of the players list
        val lv = listView
        val emptyView = lv.emptyView
        if (emptyView != null) {
            val txtView = emptyView.findViewById<TextView>(R.id.empty_text)
            val progressBar = emptyView.findViewById<ProgressBar>(R.id.refreshing_indicator)
            if (txtView != null)
                txtView.text = resources.getString(R.string.igs_room_list_players_empty)
            // The spinner is only ever made visible here; it shows whenever the list is empty,
            // including after an update that returned no users.
            progressBar?.visibility = View.VISIBLE
        }
        _adapter = PlayersAdapter()
        listAdapter = _adapter
    }

    override fun onResume() {
        super.onResume()
        updatePlayerList()
    }

    fun updatePlayerList() {
        // Clearing first means a null user list leaves the list empty, so the empty view appears
        // again.
        _listItems.clear()
        val users = _listener!!.userList
        if (users == null) {
            _adapter.notifyDataSetChanged()
            return
        }
        for (info in users) {
            val item = ListItem()
            item.user = info
            _listItems.add(item)
        }
        _adapter.notifyDataSetChanged()
    }

    override fun onListItemClick(lv: ListView, view: View?, position: Int, id: Long) {
        super.onListItemClick(lv, view, position, id)
        // The header row has no list item
        val listItem = lv.getItemAtPosition(position) as? ListItem ?: return
        // user is always set when updatePlayerList builds the item.
        _listener?.requestPlayerStats(listItem.user!!.name)
    }

    private inner class PlayersAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            // Reuses a recycled row when the ListView offers one, inflating a new one only
            // otherwise.
            v = if (convertView != null) convertView
            else LayoutInflater.from(activity).inflate(R.layout.igs_room_item_userlist, null)
            val txtName = v.findViewById<TextView>(R.id.igs_userlist_name)
            val txtRank = v.findViewById<TextView>(R.id.igs_userlist_rank)
            val txtResults = v.findViewById<TextView>(R.id.igs_userlist_results)
            val txtPlaying = v.findViewById<TextView>(R.id.igs_userlist_playing)
            val txtFlags = v.findViewById<TextView>(R.id.igs_userlist_flags)
            // position here is the adapter position, so the header offset does not apply.
            val item = getItem(position) as ListItem
            txtName.text = item.user!!.name
            txtRank.text = item.user!!.rank
            // Wins and losses are joined with a slash, e.g. 12 wins and 5 losses show as "12/5".
            txtResults.text = String.format("%d/%d", item.user!!.wins, item.user!!.losses)
            // A negative playedGame shows a blank; zero or more shows "Y".
            txtPlaying.text = if (item.user!!.playedGame >= 0) "Y" else ""
            txtFlags.text = item.user!!.flags
            return v
        }

        override fun getCount(): Int {
            return _listItems.size
        }

        override fun getItem(position: Int): Any {
            return _listItems[position]
        }

        override fun getItemId(position: Int): Long {
            // Ids are just positions, so they change whenever the list is rebuilt.
            return position.toLong()
        }
    }

    interface Listener {
        val userList: List<UserRow>?
        fun requestPlayerStats(name: String)
    }

    private class ListItem {
        var user: UserRow? = null
    }

    companion object {
        fun newInstance(): IgsRoomPlayerListFragment {
            return IgsRoomPlayerListFragment()
        }
    }
}
