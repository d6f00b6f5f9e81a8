/*
 * Lets the player create or cancel a game seek in an IGS room, using a time setting, a maximum
 * handicap and a board size chosen from spinners. The host activity must implement Listener; when
 * the view is built it fills the time-setting spinner with the listener's configs and sets the
 * button from the listener's seeking state. One button toggles between create and cancel according
 * to _waiting, and it switches its label and the waiting panel at once, without waiting for a
 * reply. The host can later push new configs through updateSeeks and the seeking state through
 * setSeekingGameStatus.
 */
package zalneza.games.ego.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import zalneza.games.ego.R
import zalneza.games.ego.client.models.SeekConfig

class IgsRoomSeekFragment : Fragment(), View.OnClickListener {
    private lateinit var _seekConfigsSpinner: Spinner
    private lateinit var _seekMaxHandiSpinner: Spinner
    private lateinit var _seekBoardSizeSpinner: Spinner
    private lateinit var _waitingOpponentBlock: ViewGroup
    private lateinit var _createSeekButton: Button
    private var _listener: Listener? = null
    /**
     * True while the button reads "cancel" and the waiting-opponent panel is visible.
     */
    private var _waiting = false

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Throws ClassCastException if the host activity does not implement Listener.
        _listener = activity as Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_igs_room_seek, container, false) as ViewGroup
        _createSeekButton = v.findViewById<View>(R.id.btn_igs_create_seek) as Button
        _seekConfigsSpinner = v.findViewById<View>(R.id.igs_room_seek_config) as Spinner
        _seekMaxHandiSpinner = v.findViewById<View>(R.id.igs_room_seek_maxHandi) as Spinner
        _seekBoardSizeSpinner = v.findViewById<View>(R.id.igs_room_seek_boardsize) as Spinner
        _waitingOpponentBlock = v.findViewById<View>(R.id.igs_seek_waiting_opponent) as ViewGroup
        _createSeekButton.setOnClickListener(this)
        // Depends on onAttach having set _listener, which happens before onCreateView.
        updateSeeks(_listener!!.getSeekConfigList())
        setSeekingGameStatus(_listener!!.isSeekingGame())
        return v
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_igs_create_seek -> {
                if (_listener == null)
                    Toast.makeText(activity, R.string.err_internal, Toast.LENGTH_SHORT).show()
                else if (_waiting) {
                    _listener!!.cancelSeek()
                    setSeekButtonEnabled(true)
                } else {
                    // The config is sent as the spinner index, so it must match the order of the
                    // list given to updateSeeks.
                    val config = _seekConfigsSpinner.selectedItemPosition
                    // The handicap and board size spinners must hold numeric text, or toInt
                    // throws.
                    val maxHandi = _seekMaxHandiSpinner.selectedItem.toString().toInt()
                    val boardSize = _seekBoardSizeSpinner.selectedItem.toString().toInt()
                    // A handicap of zero or less is sent as 1, e.g. "0" becomes 1.
                    _listener!!.createSeek(config, if (maxHandi <= 0) 1 else maxHandi, boardSize)
                    setSeekButtonEnabled(false)
                }
            }
        }
    }

    fun updateSeeks(configs: List<SeekConfig>?) {
        // A null list leaves the current spinner contents and enabled states unchanged.
        if (configs == null) return
        val adapter = ArrayAdapter<CharSequence>(activity!!, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        for (cfg in configs) {
            // Main and byo-yomi times are divided by 60 with integer division, e.g. 600 becomes 10
            // and 90 becomes 1; the text is parsed as HTML.
            val config = getString(R.string.igs_seek_config, cfg.mainTime / 60, cfg.byoTime / 60, cfg.byoStones)
            adapter.add(Html.fromHtml(config))
        }
        _seekConfigsSpinner.adapter = adapter
        // The spinner and button are enabled only once configs have arrived.
        _seekConfigsSpinner.isEnabled = true
        _createSeekButton.isEnabled = true
    }

    fun setSeekingGameStatus(seeking: Boolean) {
        setSeekButtonEnabled(!seeking)
    }

    /**
     * The name is misleading: true means "create" mode and false means "waiting" mode; the button
     * stays clickable in both.
     */
    private fun setSeekButtonEnabled(enabled: Boolean) {
        if (enabled) {
            _createSeekButton.setText(R.string.igs_btn_create_seek)
            _waitingOpponentBlock.visibility = View.GONE
            _waiting = false
        } else {
            _createSeekButton.setText(R.string.igs_btn_cancel_seek)
            _waitingOpponentBlock.visibility = View.VISIBLE
            _waiting = true
        }
    }

    interface Listener {
        fun getSeekConfigList(): List<SeekConfig>?
        fun isSeekingGame(): Boolean
        /**
         * configNo is the index into the list from getSeekConfigList.
         */
        fun createSeek(configNo: Int, maxHandi: Int, boardSize: Int)
        fun cancelSeek()
    }

    companion object {
        fun newInstance(): IgsRoomSeekFragment {
            return IgsRoomSeekFragment()
        }
    }
}
