/*
 * Lists the downloadable games that are not yet in the private "SGF" folder and shows live
 * progress for those being fetched. Rows are rebuilt from the downloads manager on view creation,
 * on start when a download is tracked, and on completion. Progress and error callbacks change only
 * the matching row's views in place. Request ids returned by the download helper are mapped to row
 * positions in a shared map. Every rebuild clears and refills that map, so it stays in step with
 * the adapter data. The fragment listens only between onStart and onStop.
 */
package zalneza.games.ego.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ListFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Stack

import zalneza.games.ego.BaseApp
import zalneza.games.ego.R
import zalneza.games.ego.data.DownloadsManager
import zalneza.games.ego.events.DownloadCompletedEvent
import zalneza.games.ego.services.DownloadServiceHelper
import zalneza.games.ego.services.DownloadServiceListener

import net.zalneza.commonlib.CommonApplication
import net.zalneza.gogame.android.util.FileUtils

class ReviewDownloadsFragment : ListFragment(), DownloadServiceListener {

    companion object {

        @JvmStatic
        private val TAG = ReviewDownloadsFragment::class.java.simpleName

        fun newInstance(): ReviewDownloadsFragment {
            return ReviewDownloadsFragment()
        }
    }

    /**
     * Shared download helper; it starts downloads and reports progress to registered listeners.
     */
    private lateinit var _helper: DownloadServiceHelper
    private var _adapter: DownloadListAdapter? = null
    /**
     * Private "SGF" folder; a file here under an entry's internal name counts as already
     * downloaded.
     */
    private lateinit var _internalGamesDir: File
    private val _handler = Handler()
    /**
     * Maps a download request id to the adapter position of its row; filled on click and rebuilt
     * by updateDownloadList.
     */
    private val _pendingDownloads = HashMap<Long, Int>()
    /**
     * One map per row, with "title", "filesize" and the "item" download entry.
     */
    private var _adapterData: MutableList<HashMap<String,Any>> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _helper = DownloadServiceHelper.instance
        _internalGamesDir = activity!!.getDir("SGF", Context.MODE_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_list_with_empty_textview, container, false) as ViewGroup
        val lv = layout.findViewById<ListView>(android.R.id.list)
        lv.itemsCanFocus = true

        val emptyView = layout.findViewById<View>(android.R.id.empty)

        if (emptyView != null) {
            val emptyText = layout.findViewById<TextView>(R.id.empty_text)
            if (emptyText != null) {
                emptyText.text = resources.getString(R.string.review_list_no_downloads)
            }
            // The empty view is used only when the layout has one; the text is set only if that
            // view has the text child.
            lv.emptyView = emptyView
        }

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateDownloadList()
    }

    override fun onStart() {
        super.onStart()

        // Registered here and dropped in onStop, so callbacks reach this fragment only while it is
        // started.
        _helper.registerListener(this)

        // Downloads may have finished or failed while stopped: the list is rebuilt, which drops
        // the finished ones and keeps the positions of those still pending.
        if (_pendingDownloads.size > 0) {
            updateDownloadList()
        }
    }

    override fun onStop() {
        super.onStop()

        DownloadServiceHelper.instance.unregisterListener(this)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        val item = l!!.getItemAtPosition(position)

        // Rows whose data is not a map holding a DownloadsManager.Entry under "item" are ignored.
        val dlEntry = (item as? HashMap<String, Any>)?.let {
            (it["item"] as? DownloadsManager.Entry)
        } ?: return

        val newFile = File(_internalGamesDir, dlEntry.internalName)

        // Guards against starting a second download of a file that already exists.
        if (newFile.exists()) {
            Toast.makeText(activity, R.string.err_download_already_done, Toast.LENGTH_SHORT).show()
            Log.w(TAG, "This download was already done.")
            return
        }

        AlertDialog.Builder(activity)
          .setMessage(getString(R.string.review_start_download, dlEntry.name, getString(R.string.review_tab_gamelist)))
          .setPositiveButton(android.R.string.ok) { _, _ ->
              val requestId = DownloadServiceHelper.instance.startDownload(activity!!, _handler, dlEntry.uri, newFile, dlEntry.name)
              Log.i(TAG, "Request [" + requestId + "] download " + dlEntry.uri + " to " + newFile.absolutePath)
              // The tapped position is stored so later callbacks for this id can find the row.
              _pendingDownloads[requestId] = position
              // Shows the row at 0% at once, before the first callback from the helper.
              onProgressUpdate(requestId, 0.0)
          }
          .setNegativeButton(android.R.string.cancel, null)
          .show()
    }

    override fun onProgressUpdate(requestId: Long, progressPercentage: Double) {
        updateDownloadItem(requestId, progressPercentage)
    }

    override fun onComplete(requestId: Long) {
        // A rebuild drops the finished entry, because its file now exists, and renumbers the
        // remaining pending rows.
        updateDownloadList()

        // Other screens can react to the new game file through the event bus.
        CommonApplication.eventBus().post(DownloadCompletedEvent())
    }

    override fun onError(requestId: Long) {
        // A negative percentage marks the download as failed.
        updateDownloadItem(requestId, -1.0)
    }

    private fun updateDownloadList() {
        _adapterData.clear()
        // Positions from an earlier build are invalid once rows are filtered again, so the map is
        // refilled below.
        _pendingDownloads.clear()

        val dlList = BaseApp.downloadsManager.downloadsList

        val oldPendingDownloads = HashMap<String, Long>()

        // The helper keys pending downloads by request id with the URI string as value; the map is
        // inverted to look ids up by URI.
        for ((key, value) in _helper.pendingDownloads) {
            oldPendingDownloads[value] = key
        }

        val from = arrayOf("title", "filesize")
        val to = intArrayOf(R.id.lv_title, R.id.lv_description)

        _adapterData = ArrayList()

        // Entries whose file already exists are skipped, so a row's position is its index among
        // the remaining entries only.
        for (dlEntry in dlList.values) {
            if (File(_internalGamesDir, dlEntry.internalName).exists())
                continue

            val item = HashMap<String, Any>()

            val fileSize = dlEntry.fileSize

            item["title"] = dlEntry.name
            item["filesize"] = FileUtils.formatFileSize(fileSize)
            item["item"] = dlEntry
            _adapterData.add(item)

            // Check if the item is pending download.
            // Replace old indices in _pendingDownloads.
            val requestId = oldPendingDownloads[dlEntry.uri.toString()]

            if (requestId != null) {
                // Example: if the third kept entry has request 42 pending, 42 maps to position 2.
                _pendingDownloads[requestId] = _adapterData.size - 1
            }
        }

        // A new adapter is made on each rebuild rather than notifying the old one.
        _adapter = DownloadListAdapter(activity!!, _adapterData, R.layout.row_list_review_download, from, to)
        listAdapter = _adapter
    }

    private fun updateDownloadItem(requestId: Long, progressPercentage: Double) {

        val position = _pendingDownloads[requestId]

        // A missing id means the request is not tracked by this fragment, for example after a
        // rebuild that did not see it as pending.
        if (position == null) {
            Log.e(TAG, "Unable to find the pending download with request id [$requestId]")
            return
        }

        // Only the visible rows have views, counted from the first visible one. A missing row view
        // means this update is skipped, and the next callback tries again.
        val root = listView.getChildAt(position - listView.firstVisiblePosition)

        if (root == null) {
            Log.e(TAG, "Unable to find ListView item at position $position")
            return
        }

        // Values over 100 are capped; negative values are kept because they mark an error.
        val percentage = if (progressPercentage > 100) 100.0 else progressPercentage

        // Update progress.
        val progressBar = root.findViewById<ProgressBar>(R.id.lv_progress_bar)
        val progressIndet = root.findViewById<ProgressBar>(R.id.lv_dl_progress_indeterminate)
        val errorIcon = root.findViewById<ImageView>(R.id.lv_dl_image)
        val percentTextView = root.findViewById<TextView>(R.id.lv_dl_percentage)

        // On error the indeterminate spinner and progress bar hide and the error icon shows;
        // otherwise the reverse.
        if (progressIndet != null)
            progressIndet.visibility = if (percentage < 0) View.GONE else View.VISIBLE

        if (errorIcon != null)
            errorIcon.visibility = if (percentage < 0) View.VISIBLE else View.GONE

        if (progressBar != null) {
            if (percentage < 0) {
                progressBar.visibility = View.GONE
            } else {
                progressBar.visibility = View.VISIBLE
                // The value is scaled by ten, so 42.5% sets 425.
                progressBar.progress = (10 * percentage).toInt()
            }
        }

        if (percentTextView != null) {
            if (percentage < 0) {
                percentTextView.visibility = View.GONE
            } else {
                percentTextView.visibility = View.VISIBLE
                // Rounded to a whole number, so 42.5 becomes "43 %".
                percentTextView.text = Math.round(percentage).toString() + " %"
            }
        }
    }

    private fun removeItemAtPosition(position: Int) {

        try {
            val item = listView.getItemAtPosition(position) as HashMap<String, Any>
            _adapterData.remove(item)
            _adapter!!.notifyDataSetChanged()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Passes a null convertView to SimpleAdapter, so each row is inflated afresh instead of
     * reusing a recycled view.
     */
    inner class DownloadListAdapter(context: Context, data: List<Map<String, *>>, resource: Int, from: Array<String>, to: IntArray)
        : SimpleAdapter(context, data, resource, from, to) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return super.getView(position, null, parent)
        }

    }

}
