/*
 * Shows a browsable list of go game records and databases, either from the app's private "SGF"
 * folder plus bundled asset databases, or from a user-picked document tree on external storage,
 * chosen by a creation argument. updateCurrentUri sets the root folder and clears the parent
 * stack, then updateListData rebuilds and sorts ListItem rows into FileBrowserAdapter. Row taps
 * come back through _itemClickListener, which either moves between folders or opens
 * DatabaseActivity or BoardReviewActivity. _currentFolder and _parentUriStack are shared by
 * navigation and list building. Between onStart and onStop the fragment listens to the event bus
 * and, in internal mode, to the asset loader, whose progress drives a blocking dialog.
 */
package zalneza.games.ego.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.provider.DocumentFile
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import java.util.Stack

import zalneza.games.ego.AppError
import zalneza.games.ego.BaseApp
import zalneza.games.ego.R
import zalneza.games.ego.activities.BoardReviewActivity
import zalneza.games.ego.activities.DatabaseActivity
import zalneza.games.ego.data.AssetFileProvider
import zalneza.games.ego.events.DownloadCompletedEvent
import zalneza.games.ego.events.NewDatabaseCreatedEvent

import net.zalneza.commonlib.CommonApplication
import net.zalneza.commonlib.extensions.android.withArguments
import net.zalneza.gogame.android.util.UriPermissionHelper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FileBrowserFragment : Fragment(),
        View.OnClickListener,
        AssetFileProvider.DBLoaderListener {

    /**
     * Set in onViewCreated; updateListData writes to it, and onStart runs only after the view
     * exists.
     */
    private lateinit var _adapter: FileBrowserAdapter
    /**
     * Read once from the arguments in onCreate; it picks the layout and the root folder, and
     * decides whether asset databases appear and whether the asset loader listener is attached.
     */
    private var _useExternalStorage: Boolean = false
    /**
     * Non-null only while a dialog made by showProgressDialog is tracked; onLoadingProgress uses
     * null to tell whether a dialog must still be shown.
     */
    private var _progressDialog: ProgressDialog? = null
    /**
     * Folder whose children are listed; in external mode it stays null until a tree URI is stored,
     * which leaves the list empty.
     */
    private var _currentFolder: DocumentFile? = null
    /**
     * Folders entered before the current one: pushed on opening a subfolder and popped by the
     * go-back row, which appears only while this stack is non-empty.
     */
    private val _parentUriStack = Stack<DocumentFile?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes a fragment built without newInstance arguments throw here.
        _useExternalStorage = arguments?.getBoolean(ARG_USE_EXTERNAL_STORAGE)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = if (_useExternalStorage)
            R.layout.fragment_file_browser_external
        else
            R.layout.fragment_file_browser_internal

        return inflater.inflate(layoutId,container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val lvItems = view.findViewById<ListView>(android.R.id.list)
        val emptyView = view.findViewById<View>(android.R.id.empty)
        val tvEmptyText = view.findViewById<TextView>(R.id.empty_text)
        val btnCreate = view.findViewById<View>(R.id.btn_create)
        val btnPickFolderUri = view.findViewById<View>(R.id.btn_pick_folder_uri)

        tvEmptyText.text = getString(R.string.review_list_sdcard_empty)
        lvItems.emptyView = emptyView
        // The ?. and the null check let one body serve both layouts, whichever of these buttons
        // each contains.
        btnCreate?.setOnClickListener(this)

        if (btnPickFolderUri != null) {
            // Without the full edition the folder picker is hidden, so external mode then lists
            // only a tree URI already stored in dataManager.
            if (BaseApp.instance().isFull)
                btnPickFolderUri.setOnClickListener(this)
            else
                btnPickFolderUri.visibility = View.GONE
        }

        _adapter = FileBrowserAdapter(activity!!)
        _adapter.itemClickListener = _itemClickListener
        lvItems.adapter = _adapter

        // Sets the root folder and fills the list; the adapter must exist before this call.
        updateCurrentUri()
    }

    override fun onStart() {
        super.onStart()
        if (!_useExternalStorage)
            // These registrations pair with the removals in onStop, so callbacks stop while the
            // fragment is stopped.
            BaseApp.assetFileProvider.addDBLoaderListener(this)
        CommonApplication.eventBus().register(this)

        // Refreshes the list in case files changed while stopped, since bus events are not
        // received then.
        updateListData()

        // Restores the dialog if a load began earlier and is still running.
        showProgressDialog(BaseApp.assetFileProvider.isLoadingInProgress)
    }

    override fun onStop() {
        // onStart shows the dialog again if the loading still runs.
        showProgressDialog(false)
        super.onStop()
        if (!_useExternalStorage)
            BaseApp.assetFileProvider.removeDBLoaderListener(this)
        CommonApplication.eventBus().unregister(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_pick_folder_uri -> requestStorageUri()

            // Creating a database needs the full edition; otherwise only an explanatory alert is
            // shown.
            R.id.btn_create -> if (BaseApp.instance().isFull) {
                CreateNewDatabaseFragment.newInstance().show(fragmentManager!!, "new_database")
            } else {
                AlertDialog.Builder(activity)
                        .setMessage(R.string.create_db_full_only)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            }
        }
    }

    override fun onLoadingProgress(progress: Double) {
        // Progress only ensures that a dialog exists; the dialog is indeterminate, so the value
        // itself is not used.
        if (_progressDialog == null)
            showProgressDialog(true)
    }

    override fun onLoadingFinished(e: AppError?) {
        showProgressDialog(false)
        // A failure with no message resource (messageResId of 0 or less) ends without any notice.
        if (e != null) {
            if (e.messageResId > 0) {
                Toast.makeText(activity, e.messageResId, Toast.LENGTH_SHORT).show()
            }
        } else {
            val loadedDb = BaseApp.assetFileProvider.loadedDbFile
            // Success without a loaded file is reported as an internal error instead of opening
            // anything.
            if (loadedDb == null) {
                Toast.makeText(activity, R.string.err_internal, Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(activity, DatabaseActivity::class.java)
                intent.data = Uri.fromFile(loadedDb.destFile)
                intent.putExtra(DatabaseActivity.INTENT_DBNAME, getString(loadedDb.nameResId))
                // Bundled databases open from their extracted destFile with the read-only flag
                // set.
                intent.putExtra(DatabaseActivity.INTENT_READONLY, true)
                startActivity(intent)
            }
        }
    }

    private fun requestStorageUri() {
        // The system picker returns a document tree URI to onActivityResult under
        // RC_REQUEST_STORAGE_URI.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(intent, RC_REQUEST_STORAGE_URI)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        when (requestCode) {
            // A cancelled picker leaves the current folder and the stored URI unchanged.
            RC_REQUEST_STORAGE_URI -> if (resultCode == Activity.RESULT_OK) {
                val treeUri = resultData!!.data
                // Persisting the grant keeps the tree readable after restarts; the URI string is
                // saved so that updateCurrentUri can reopen it.
                UriPermissionHelper.takePersistablePermission(context, treeUri)
                BaseApp.dataManager.externalStorageUri = treeUri!!.toString()
                updateCurrentUri()
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    private fun showProgressDialog(show: Boolean) {
        if (show) {
            // A new dialog is made when none is tracked or the tracked one was dismissed
            // elsewhere, so repeated calls do not stack dialogs.
            if (_progressDialog == null || !_progressDialog!!.isShowing) {
                _progressDialog = ProgressDialog(activity)
                _progressDialog!!.setMessage(resources.getString(R.string.loading_in_progress))
                _progressDialog!!.setCancelable(false)
                _progressDialog!!.isIndeterminate = true
                _progressDialog!!.show()
            }
        } else {
            if (_progressDialog != null) {
                _progressDialog!!.dismiss()
                // Clearing the field lets a later onLoadingProgress show a fresh dialog.
                _progressDialog = null
            }
        }
    }

    private fun updateCurrentUri() {
        if (_useExternalStorage) {
            val uriString = BaseApp.dataManager.externalStorageUri
            // With no stored URI, _currentFolder and the stack keep their old values.
            if (!uriString.isNullOrEmpty()) {
                val treeUri = Uri.parse(uriString)
                // Permission is taken again for the stored URI on each refresh, before the tree is
                // opened.
                UriPermissionHelper.takePersistablePermission(context, treeUri)
                _currentFolder = DocumentFile.fromTreeUri(context, treeUri)
                _parentUriStack.clear()
            }
        } else {
            // getDir returns the private "SGF" directory and creates it if absent; internal mode
            // always restarts at this root.
            _currentFolder = DocumentFile.fromFile(context!!.getDir("SGF", Context.MODE_PRIVATE))
            _parentUriStack.clear()
        }
        updateListData()
    }

    /**
     * Rebuilds every row from scratch: an optional go-back row, then asset databases in internal
     * mode, then the supported children of _currentFolder.
     */
    fun updateListData() {
        val items = mutableListOf<ListItem>()

        if (_currentFolder != null) {
            var item: ListItem

            if (!_parentUriStack.isEmpty()) {
                item = ListItem()
                item.isGoBackItem = true
                items.add(item)
            }
            if (!_useExternalStorage) {
                for (db in BaseApp.assetFileProvider.assetsGameDatabases) {
                    item = ListItem()
                    item.assetDb = db
                    items.add(item)
                }
            }

            // The ?. adds nothing when listFiles yields null; directories skip the type check, so
            // every subfolder is listed.
            _currentFolder!!.listFiles()?.forEach { f ->
                if (f.isFile) {
                    val fn = f.name
                    if (!isFileTypeSupported(fn))
                        return@forEach
                }
                item = ListItem()
                item.file = f
                items.add(item)
            }

            // Sorting reorders rows by ListItem.compareTo, whatever order they were added in.
            items.sort()
        }
        // With no folder the adapter gets an empty list, so the layout's empty view appears.
        _adapter.setItems(items)
    }

    // Files without any extension are accepted as well
    private fun isFileTypeSupported(fn: String): Boolean {
        // For "Game.SGF", fnl is "game.sgf" and matches ".sgf"; "notes.txt" fails both types and
        // returns false; "README" has no dot and passes on the first loop turn.
        val fnl = fn.lowercase()
        for (type in SUPPORTED_FILE_TYPES) {
            if (fn.indexOf('.') < 0 || fnl.endsWith(".$type"))
                return true
        }
        return false
    }

    /**
     * Both events are delivered on the main thread, so the list is rebuilt where views may be
     * touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(event: DownloadCompletedEvent) {
        updateListData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(event: NewDatabaseCreatedEvent) {
        updateListData()
    }

    /**
     * Binds ListItem rows to item_file_browser views and forwards taps to itemClickListener
     * instead of handling them itself.
     */
    private class FileBrowserAdapter(private val _context: Context) : BaseAdapter() {
        var itemClickListener: ItemClickListener? = null

        private val _layoutInflater: LayoutInflater = LayoutInflater.from(_context)
        /**
         * Null until the first setItems call; until then getCount reports 0.
         */
        private var _items: List<ListItem>? = null

        fun setItems(items: List<ListItem>) {
            this._items = items
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return if (_items == null) 0 else _items!!.size
        }

        override fun getItem(position: Int): Any? {
            return _items!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows keep their old listeners, so every listener below is set again on each
            // bind.
            val view = convertView ?: _layoutInflater.inflate(R.layout.item_file_browser, null)
            val item = getItem(position) as ListItem

            val tvTitle = view.findViewById(R.id.lv_title) as TextView
            val ivIcon = view.findViewById(R.id.lv_row_image) as ImageView
            val rlTitleHolder: View = view.findViewById(R.id.lv_title_block)
            val btnDelete: View = view.findViewById(R.id.lv_button_delete)

            // The go-back row is titled here because it has neither a file nor an assetDb for
            // getTitle to use.
            tvTitle.text = if (item.isGoBackItem) "<Parent folder>" else item.getTitle(_context)
            rlTitleHolder.setOnClickListener { v ->
                itemClickListener?.onListItemClick(item)
            }

            // Only plain storage files can be deleted; folders and asset databases hide the
            // button.
            val showDeleteButton = item.isStorageFile && !item.file!!.isDirectory
            btnDelete.visibility = if (showDeleteButton) View.VISIBLE else View.GONE
            if (showDeleteButton) {
                btnDelete.setOnClickListener { v ->
                    itemClickListener?.onRequestDeleteItem(item)
                }
            }

            when {
                // Case order matters: a storage entry ending ".db" gets the database icon before
                // the directory check is reached.
                item.isDatabase -> {
                    ivIcon.visibility = View.VISIBLE
                    ivIcon.setImageResource(R.drawable.ic_action_database_light)
                }
                item.isGoBackItem -> {
                    ivIcon.visibility = View.VISIBLE
                    ivIcon.setImageResource(R.drawable.ic_action_folder)
                }
                item.isStorageFile && item.file!!.isDirectory -> {
                    ivIcon.visibility = View.VISIBLE
                    ivIcon.setImageResource(R.drawable.ic_action_folder)
                }
                else -> {
                    // Plain game files show no icon.
                    ivIcon.visibility = View.GONE
                }
            }

            return view
        }
    }

    /**
     * Each item carries exactly one of file, assetDb or isGoBackItem.
     */
    private class ListItem : Comparable<ListItem> {
        var file: DocumentFile? = null
        var assetDb: AssetFileProvider.AssetGameDB? = null
        var isGoBackItem = false

        val isStorageFile: Boolean
            get() = file != null

        val isAssetDB: Boolean
            get() = assetDb != null

        /**
         * Asset databases always count; storage entries count when the name ends in ".db" in any
         * letter case, e.g. "Games.DB".
         */
        val isDatabase: Boolean
            get() = if (isAssetDB) true
            else isStorageFile && file!!.name.lowercase().endsWith(".db")

        /**
         * True when downloadsManager knows the file name; such files get a display name and open
         * read-only.
         */
        val isDownloadedFile: Boolean
            get() = isStorageFile && BaseApp.downloadsManager.hasDownload(file!!.name)

        /**
         * Precedence: the download display name, then the file name, then the asset's localized
         * name; it must not be called for the go-back row.
         */
        fun getTitle(context: Context?): String? {
            return if (isDownloadedFile)
                BaseApp.downloadsManager.getDisplayName(file!!.name)
            else
                if (isStorageFile) file!!.name else assetDb!!.getLocalizedName(context!!)
        }

        /**
         * Non-storage items (asset databases, the go-back row) sort before storage files, since
         * false < true for Boolean; the go-back row, without an asset path, comes first. Storage
         * files sort by case-sensitive name, so "Z.sgf" comes before "a.sgf".
         */
        override fun compareTo(other: ListItem): Int {
            val tFirst = isStorageFile
            val oFirst = other.isStorageFile
            return if (tFirst != oFirst) {
                if (tFirst < oFirst) -1 else 1
            } else if (isStorageFile)
                file!!.name.compareTo(other.file!!.name)
            else
                (assetDb?.assetsPath ?: "").compareTo(other.assetDb?.assetsPath ?: "")
        }
    }

    /**
     * Lets the adapter, a nested class without access to the fragment instance, report taps back
     * to the fragment.
     */
    private interface ItemClickListener {
        fun onListItemClick(item: ListItem)

        fun onRequestDeleteItem(item: ListItem)
    }

    /**
     * Holds the fragment's reaction to row taps and delete requests; it reads and changes
     * _currentFolder and _parentUriStack.
     */
    private val _itemClickListener = object : ItemClickListener {
        override fun onListItemClick(item: ListItem) {

            if (item.isGoBackItem) {
                // Popping restores the folder that was current when this subfolder was entered.
                _currentFolder = _parentUriStack.pop()
                updateListData()
            } else if (item.isAssetDB) {
                // The loaded database is opened from onLoadingFinished, not here.
                BaseApp.assetFileProvider.loadAssetById(item.assetDb!!.assetId)
            } else if (item.isStorageFile) {
                val file = item.file!!
                // Directories are checked before isDatabase, so a folder named like "x.db" is
                // entered rather than opened.
                if (file.isDirectory) {
                    _parentUriStack.push(_currentFolder)
                    _currentFolder = item.file
                    updateListData()
                } else if (item.isDatabase) {
                    val intent = Intent(context, DatabaseActivity::class.java)
                    intent.data = item.file!!.uri
                    intent.putExtra(DatabaseActivity.INTENT_DBNAME, item.getTitle(context))
                    startActivity(intent)
                } else if (item.file!!.isFile) {
                    val intent = Intent(context, BoardReviewActivity::class.java)
                    // The sgf MIME type is sent with the document URI, so the review screen gets
                    // the file type as well as its location.
                    intent.setDataAndType(item.file!!.uri, "application/x-go-sgf")

                    val title = item.getTitle(context)
                    if (title != null && title.isNotEmpty())
                        intent.putExtra(BoardReviewActivity.EXTRA_GAME_NAME, title)
                    if (item.isDownloadedFile) {
                        intent.putExtra(BoardReviewActivity.EXTRA_GAME_READONLY, true)
                    }
                    startActivity(intent)
                }
            }
        }

        override fun onRequestDeleteItem(item: ListItem) {
            // Deletion waits for confirmation; choosing No closes the dialog with no change.
            AlertDialog.Builder(context)
                    .setTitle(R.string.delete_game_dialog_title)
                    .setMessage(getString(R.string.delete_game_dialog_content, item.getTitle(context)))
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        if (item.isStorageFile && item.file != null) {
                            // The title is read before deletion so the toast can still name the
                            // file.
                            val title = item.getTitle(context)
                            if (item.file!!.delete()) {
                                // The list is rebuilt only when delete reports success; on failure
                                // the row stays.
                                updateListData()
                                Toast.makeText(context, getString(R.string.game_deleted, title), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, getString(R.string.err_game_delete_failed, title), Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(context, R.string.err_internal, Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(android.R.string.no, null)
                    .show()
        }
    }

    companion object {
        /**
         * Argument key, read back in onCreate.
         */
        private const val ARG_USE_EXTERNAL_STORAGE = "ues"
        /**
         * Request code that onActivityResult matches for the folder picker result.
         */
        private const val RC_REQUEST_STORAGE_URI = 373
        /**
         * Extensions without the dot, compared against lowercased names in isFileTypeSupported.
         */
        private val SUPPORTED_FILE_TYPES = arrayOf("sgf", "db")

        /**
         * Supplies the storage-mode argument that onCreate requires.
         */
        fun newInstance(useExternalStorage: Boolean): FileBrowserFragment {
            return withArguments(FileBrowserFragment()) {
                putBoolean(ARG_USE_EXTERNAL_STORAGE, useExternalStorage)
            }
        }
    }
}
