/*
 * Shows a scrollable grid of go problem thumbnails from one of three sources: a subfolder of a
 * document tree, a single package file given by URI, or an installed pack looked up through the
 * application's binder and problem database. onStart opens a TsumegoPack for the first two
 * sources. onResume asks the application for solved flags and redraws. onStop remembers the scroll
 * position and closes the pack, so the adapter reads the pack only between start and stop.
 * Positions at or past the lock index draw a locked overlay and answer taps with a dialog; any
 * other tap opens the board activity with the source and position as extras.
 */
package net.zalneza.gogame.android.fragments

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.provider.DocumentFile
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import java.io.IOException

import net.zalneza.commonlib.ErrorLogger
import net.zalneza.commonlib.extensions.android.withArguments
import net.zalneza.commonlib.util.StreamUtils
import net.zalneza.gogame.R
import net.zalneza.gogame.android.GoCommonBinder
import net.zalneza.gogame.android.activities.TsumegoBoardActivity
import net.zalneza.gogame.android.solver.ProblemStatusListener
import net.zalneza.gogame.android.solver.ProblemSolver
import net.zalneza.gogame.android.solver.TsumegoPack
import net.zalneza.gogame.android.views.TsumegoThumbnailView
import net.zalneza.gogame.lrf.Board

/**
 * onCreate picks the mode from the arguments, and the mode properties below recompute it from the
 * folder and URI fields on every read.
 */
class TsumegoBrowserFragment : Fragment() {
    private lateinit var gridView: GridView
    private lateinit var adapter: GridAdapter
    private lateinit var commonBinder: GoCommonBinder

    /**
     * Open pack for folder and URI modes; null in pack mode, after onStop, and when opening
     * failed.
     */
    private var loader: TsumegoPack? = null
    private lateinit var numberFormat: String
    /**
     * Solved flag per position as returned by the status listener; it may be shorter than the
     * problem count, see isSolved.
     */
    private var solvedFlags: BooleanArray? = null

    private var baseFolder: DocumentFile? = null
    private var subfolder: DocumentFile? = null
    private var subfolderName: String? = null

    private var packageId: String? = null
    private var packageUri: Uri? = null

    private var lastSelection: Int = 0
    /**
     * First locked position, or -1 (the default when the argument is absent) for no lock; e.g. 10
     * locks positions 10 and up.
     */
    private var lockFrom: Int = 0
    private var hasAdditionalLock: Boolean = false

    /**
     * Reset in onStart so the first onResume after a start skips reloading the pack that onStart
     * just opened.
     */
    private var resumedOnce: Boolean = false

    private var statusProvider: ProblemStatusListener? = null

    /**
     * Same count the adapter reports: pack mode reads the rank of the pack found by its id, the
     * other modes read the open loader, and 0 when none is open.
     */
    private val problemCount: Int
        get() = when {
            isPackMode -> commonBinder.packs!!.findBySku(packageId!!)!!.rank
            loader != null -> loader!!.problemCount
            else -> 0
        }

    private val hasFolder: Boolean
        get() = subfolder != null

    private val isPackMode: Boolean
        get() = !hasFolder && packageUri == null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The application must implement GoCommonBinder; being a status listener is optional.
        commonBinder = activity!!.application as GoCommonBinder
        numberFormat = getString(R.string.problem_number)

        val app = activity!!.application
        if (app is ProblemStatusListener)
            statusProvider = app

        val baseFolderUri = arguments!!.getParcelable<Uri>(EXT_BASE_FOLDER)
        subfolderName = arguments!!.getString(EXT_SUBFOLDER_NAME)

        lockFrom = arguments!!.getInt(EXT_DOWNLOAD_LOCK_FROM, -1)
        hasAdditionalLock = arguments!!.getBoolean(EXT_HAS_ADDITIONAL_LOCK, false)

        // Folder arguments take precedence; the package id and URI are read only when no base
        // folder was given.
        if (baseFolderUri != null) {
            baseFolder = DocumentFile.fromTreeUri(context!!, baseFolderUri)
            subfolder = baseFolder!!.findFile(subfolderName!!)
        } else {
            packageId = arguments!!.getString(EXT_PACKAGE_ID)
            packageUri = arguments!!.getParcelable(EXT_PACKAGE_URI)
        }

        if (savedInstanceState != null) {
            lastSelection = savedInstanceState.getInt(STATE_LAST_SELECTION, 0)

            // A saved subfolder URI replaces the one found by name above.
            val folderUri = savedInstanceState.getString(STATE_FOLDER)
            if (folderUri != null) {
                val u = Uri.parse(folderUri)
                subfolder = DocumentFile.fromTreeUri(context!!, u)
            }
        } else {
            // Fresh creation takes the scroll target from the arguments, -1 when the factory did
            // not set it, as newFolderInstance does not.
            lastSelection = arguments!!.getInt(EXT_SCROLL_TO, -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tsumego_browser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        gridView = view.findViewById(R.id.grid_view) as GridView

        adapter = GridAdapter()
        gridView.adapter = adapter

        // Column count depends on the screen width in dp
        val dm = resources.displayMetrics
        // Width in dp; e.g. 1080 px at density 3 gives 360 dp and 3 columns, while 600 dp gives 5.
        val spd = dm.widthPixels / dm.density
        val cols: Int
        when {
            spd <= 400 -> cols = 3
            spd <= 560 -> cols = 4
            spd <= 730 -> cols = 5
            else -> cols = 6
        }
        gridView.numColumns = cols

        gridView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (isPositionLocked(position)) {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.dialog_item_locked_title)
                        .setMessage(R.string.dialog_item_locked_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            } else {
                val i = Intent(activity, TsumegoBoardActivity::class.java)
                // Folder mode passes the base tree URI, the subfolder name and the open pack's id;
                // the other modes pass the package URI, which is null in pack mode, plus the id
                // and lock index.
                if (hasFolder) {
                    val f = baseFolder!!
                    i.data = f.uri
                    i.putExtra("net.zalneza.android.go.BTBA_H", loader!!.packId.toString())
                    i.putExtra("net.zalneza.android.go.BTBA_G", subfolderName)
                    i.putExtra("net.lrstudio.android.go.BTBA_F", position)
                } else {
                    i.data = packageUri
                    i.putExtra("net.lrstudio.android.go.BTBA_B", packageId)
                    i.putExtra("net.lrstudio.android.go.BTBA_E", lockFrom)
                    i.putExtra("net.lrstudio.android.go.BTBA_F", position)
                }

                startActivity(i)
            }
        }
    }

    /**
     * Opens the pack each time the fragment becomes visible, pairing with the close in onStop.
     */
    override fun onStart() {
        super.onStart()
        loadLoader()
        resumedOnce = false
    }

    override fun onResume() {
        super.onResume()

        // Only a resume without a stop in between reloads the pack; solved flags are refreshed on
        // every resume.
        if (resumedOnce)
            refreshLoader()
        refreshStatuses()
        resumedOnce = true
    }

    override fun onStop() {
        super.onStop()

        // Kept so that loadLoader on the next onStart scrolls back to the same cell.
        lastSelection = gridView.firstVisiblePosition
        releaseLoader()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(STATE_LAST_SELECTION, gridView.firstVisiblePosition)
        if (subfolder != null)
            // Only folder mode saves a location; the other modes rebuild theirs from the
            // arguments.
            outState.putString(STATE_FOLDER, subfolder!!.uri.toString())
    }

    private fun refreshStatuses() {
        if (statusProvider != null) {
            // Folder mode has no package id, so the pack id comes from the loader opened in
            // onStart; none is open when that load failed.
            val packId = packageId ?: loader?.packId?.toString() ?: return
            // The listener is asked for as many flags as the grid has cells.
            solvedFlags = statusProvider!!.requestProblemStatuses(packId, problemCount)
            adapter.notifyDataSetChanged()
        }
    }

    private fun refreshLoader() {
        try {
            if (loader != null)
                loader!!.reload()
            // Redraws so thumbnails come from the reloaded pack; any failure is logged rather than
            // thrown, and then the redraw is skipped.
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorLogger.logException(e)
        }
    }

    private fun isSolved(position: Int): Boolean {
        // Positions outside the flag array, or no flags yet, count as unsolved.
        return solvedFlags != null && position < solvedFlags!!.size && solvedFlags!![position]
    }

    private fun loadLoader() {
        if (!isPackMode) {
            try {
                // With the extra lock, the pack is given the index just before lockFrom, e.g. 10
                // gives 9; otherwise it gets -1.
                val lockAfter = if (hasAdditionalLock) lockFrom - 1 else -1

                if (hasFolder)
                    loader = TsumegoPack.createPack("folder", context!!, subfolder!!)
                else
                    loader = TsumegoPack.createPack("lrp", context!!, DocumentFile.fromSingleUri(context!!, packageUri!!)!!, 0, lockAfter)
            } catch (ex: IOException) {
                ex.printStackTrace()
                Toast.makeText(activity, R.string.err_loading_package, Toast.LENGTH_SHORT).show()
                // Only package files go to the error log; in every failed case the host activity
                // is closed and the selection and subtitle steps are skipped.
                if (!hasFolder)
                    ErrorLogger.logException(ex)
                if (activity != null)
                    activity!!.finish()
                return
            }

        }

        // Also runs in pack mode, which needs no loader.
        gridView.setSelection(lastSelection)

        (activity as AppCompatActivity).supportActionBar!!.subtitle = getString(R.string.problems_count, problemCount)
    }

    private fun releaseLoader() {
        if (loader != null) {
            // Clearing the field and notifying makes getCount return 0 in folder and URI modes
            // until the next onStart.
            StreamUtils.closeQuietly(loader!!)
            loader = null
            adapter.notifyDataSetChanged()
        }
    }

    private fun isPositionLocked(position: Int): Boolean {
        // A negative lockFrom disables locking.
        return lockFrom >= 0 && position >= lockFrom
    }

    /**
     * Number label and board snapshot for one cell.
     */
    private class ListItem(val name: String, val board: Board)

    private inner class GridAdapter : BaseAdapter() {

        /**
         * Pack mode counts by the pack's rank without any open loader.
         */
        override fun getCount(): Int {
            if (isPackMode) {
                val packInfo = commonBinder.packs!!.findBySku(packageId!!)
                return packInfo!!.rank
            } else
                return if (loader == null) 0 else loader!!.problemCount
        }

        override fun getItem(position: Int): Any? {
            // Labels are 1-based: position 0 is formatted with 1.
            val num = String.format(numberFormat, position + 1)
            if (isPackMode) {
                val packInfo = commonBinder.packs!!.findBySku(packageId!!)
                val packId = packInfo!!.productId
                // Pack mode reads problems from the shared database by the pack's product id
                // rather than by the id passed in.
                val solver = commonBinder.problemDatabase!!.loadProblem(packId, position) as ProblemSolver
                return ListItem(num, solver.game.toBoard())
            } else {
                try {
                    val solver = loader!!.loadProblem(position)
                    return ListItem(num, solver.game.toBoard())
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    return null
                }
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled cell and its cached holder when the grid supplies one, else
            // inflates a new cell and tags it.
            var v = convertView
            val h: TsumegoBrowserFragment.ViewHolder
            if (v == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.item_tsumego_grid, parent, false)
                h = ViewHolder(v!!)
                v.tag = h
            } else {
                h = v.tag as TsumegoBrowserFragment.ViewHolder
            }

            // A problem that fails to load shows as an empty cell with its number.
            val item = getItem(position) as ListItem?
            h.thumbnail.board = item?.board
            h.numberText.text = item?.name ?: String.format(numberFormat, position + 1)
            // Locked cells hide the board but keep its space, and show the overlay instead.
            h.thumbnail.visibility = if (isPositionLocked(position)) View.INVISIBLE else View.VISIBLE
            h.lockedOverlay.visibility = if (isPositionLocked(position)) View.VISIBLE else View.GONE

            h.solvedIcon.visibility = if (isSolved(position)) View.VISIBLE else View.GONE

            return v
        }
    }

    /**
     * Finds the cell's child views once so rebinding a recycled cell skips the lookups.
     */
    private class ViewHolder(root: View) {
        val lockedOverlay: View
        val thumbnail: TsumegoThumbnailView
        val solvedIcon: ImageView
        val numberText: TextView

        init {
            lockedOverlay = root.findViewById(R.id.panel_locked_overlay)
            thumbnail = root.findViewById(R.id.tsumego_thumbnail)
            solvedIcon = root.findViewById(R.id.img_problem_solved)
            numberText = root.findViewById(R.id.txt_problem_number)
        }
    }

    companion object {

        private val EXT_BASE_FOLDER = "base_folder"
        private val EXT_SUBFOLDER_NAME = "subfolder_name"
        private val EXT_PACKAGE_ID = "package_id"
        private val EXT_PACKAGE_URI = "package_uri"
        private val EXT_SCROLL_TO = "scroll_to"
        private val EXT_DOWNLOAD_LOCK_FROM = "_dl"
        private val EXT_HAS_ADDITIONAL_LOCK = "_hal"

        private val STATE_FOLDER = "folder"
        private val STATE_LAST_SELECTION = "last_selection"

        /**
         * Builds a fragment for an installed pack or a package file; a null packUri selects pack
         * mode, where problems come from the problem database.
         */
        fun newPackageInstance(pkgId: String, packUri: Uri?, downloadLockFrom: Int, hasAdditonalLock: Boolean, scrollTo: Int): TsumegoBrowserFragment
                = TsumegoBrowserFragment().withArguments {
            putString(EXT_PACKAGE_ID, pkgId)
            putParcelable(EXT_PACKAGE_URI, packUri)
            putInt(EXT_DOWNLOAD_LOCK_FROM, downloadLockFrom)
            putBoolean(EXT_HAS_ADDITIONAL_LOCK, hasAdditonalLock)
            putInt(EXT_SCROLL_TO, scrollTo)
        }

        /**
         * Builds a fragment for a subfolder of a document tree; the extra lock stays off and no
         * scroll target is set.
         */
        fun newFolderInstance(folderUri: Uri, subfolderName: String, downloadLockFrom: Int): TsumegoBrowserFragment
                = TsumegoBrowserFragment().withArguments {
            putParcelable(EXT_BASE_FOLDER, folderUri)
            putString(EXT_SUBFOLDER_NAME, subfolderName)
            putInt(EXT_DOWNLOAD_LOCK_FROM, downloadLockFrom)
        }
    }
}
