/*
 * Lists tsumego packs from one of two sources: the packs manager's bundled packs, or the
 * subfolders of a document tree the user picks, with the choice fixed by an argument flag. Each
 * row opens its pack in a browser or board activity. onViewCreated wires the list and adapter,
 * then calls updateExternalFolderUri, which resolves the stored tree URI into _externalFolder and
 * ends in updateListData. updateListData rebuilds _tsumegoList and notifies the adapter. Picking a
 * folder saves its URI in dataManager and reruns that same path, and deleting a pack ends in
 * updateListData.
 */
package zalneza.games.ego.fragments

import android.app.Activity
import android.app.AlertDialog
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
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.io.IOException

import zalneza.games.ego.BaseApp
import zalneza.games.ego.R
import zalneza.games.ego.data.TsumegoPacksManager

import net.zalneza.commonlib.ErrorLogger
import net.zalneza.commonlib.extensions.android.withArguments
import net.zalneza.gogame.android.activities.TsumegoBoardActivity
import net.zalneza.gogame.android.activities.TsumegoBrowserActivity
import net.zalneza.gogame.android.util.UriPermissionHelper

class TsumegoListFragment : Fragment(), View.OnClickListener
{
    // Set in onViewCreated; updateListData calls notifyDataSetChanged on it, so calling
    // updateListData before the view exists throws.
    private lateinit var _adapter: TsumegoListAdapter
    // Read once in onCreate; it picks the layout, the pack source, whether rows show delete or
    // level, and which activity a row tap opens.
    private var _useExternalStorage = false
    // Backing store for the adapter; it is cleared and refilled only by updateListData.
    private val _tsumegoList = ArrayList<ListItem>()
    // Stays null until a stored tree URI is resolved; while it is null in external mode, the list
    // is left empty.
    private var _externalFolder: DocumentFile? = null

    companion object {
        private const val RC_PACK_FOLDER_PICKER = 333
        private const val ARG_USE_EXTERNAL_STORAGE = "ues"

        /**
         * onCreate reads the arguments with !!, so the fragment must be built here or given
         * arguments some other way.
         */
        fun newInstance(useExternalStorage: Boolean) =
            TsumegoListFragment().withArguments {
                putBoolean(ARG_USE_EXTERNAL_STORAGE, useExternalStorage)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent key reads as false, giving the bundled-pack mode.
        _useExternalStorage = arguments!!.getBoolean(ARG_USE_EXTERNAL_STORAGE)
    }

    // Only the external layout has the pick-folder button, which is why onViewCreated looks it up
    // as nullable.
    override fun onCreateView(inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(if (_useExternalStorage)
                R.layout.fragment_tsumego_list_external
            else R.layout.fragment_list_with_empty_textview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listView: ListView = view.findViewById(android.R.id.list)
        val txtEmpty: TextView = view.findViewById(R.id.empty_text)
        val btnPickFolderUri: View? = view.findViewById(R.id.btn_pick_folder_uri)
        txtEmpty.text = getString(R.string.tsumego_sd_card_empty)
        listView.emptyView = view.findViewById(android.R.id.empty)
        btnPickFolderUri?.setOnClickListener(this)
        _adapter = TsumegoListAdapter()
        listView.adapter = _adapter
        // Must come after the adapter assignment, because this call chain ends in
        // _adapter.notifyDataSetChanged.
        updateExternalFolderUri()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == RC_PACK_FOLDER_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the intent and its data are taken as present; the !! lines throw if
                // either is null.
                val uri: Uri? = intent!!.data
                UriPermissionHelper.takePersistablePermission(context, uri)
                // The URI is stored as a string and then re-read and parsed by
                // updateExternalFolderUri, the same path used when the view is created.
                BaseApp.dataManager.userPacksStorageUri = uri!!.toString()
                updateExternalFolderUri()
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    // If no URI is stored, _externalFolder keeps whatever it held before, and the list is still
    // rebuilt.
    private fun updateExternalFolderUri() {
        if (_useExternalStorage) {
            val uriStr = BaseApp.dataManager.userPacksStorageUri
            uriStr?.let {
                val uri = Uri.parse(uriStr)
                UriPermissionHelper.takePersistablePermission(context, uri)
                _externalFolder = DocumentFile.fromTreeUri(context, uri)
            }
        }
        updateListData()
    }

    fun updateListData() {
        _tsumegoList.clear()
        // The list is cleared first, so external mode without a folder shows the empty view
        // instead of stale rows.
        if (!_useExternalStorage || _externalFolder != null) {
            try {
                val packs = if (_useExternalStorage)
                    // The check above guarantees _externalFolder is non-null in this branch.
                    BaseApp.tsumegoPacksManager.getSubfoldersAsPackList(_externalFolder!!)
                else BaseApp.tsumegoPacksManager.allPacks

                for (pack in packs) {
                    val level = pack.packInfo!!.level!!.levelNumber
                    val problemsCount = pack.packInfo!!.problemCount

                    val li = ListItem().apply {
                        title = pack.getTitle(context!!)
                        description = getString(R.string.problems_count, problemsCount)
                        this.pack = pack
                        // A level of 3 gives the level_abbr string formatted with 3; zero or a
                        // negative value gives an empty string.
                        this.level = if (level > 0) getString(R.string.level_abbr, level) else ""
                    }
                    _tsumegoList.add(li)
                }
            }
            catch (ex: IOException) {
                ex.printStackTrace()
                ErrorLogger.logException(ex)
                Toast.makeText(context, R.string.err_internal, Toast.LENGTH_SHORT).show()
            }
        }
        _adapter.notifyDataSetChanged()
    }

    private fun requestStorageUri() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(intent, RC_PACK_FOLDER_PICKER)
    }

    // The list is reloaded whether the delete succeeded or failed; only the toast differs.
    fun showDeletePackageDialog(pkgFile: DocumentFile?) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.confirm_dialog_title)
            .setMessage(R.string.delete_package_confirm)
            .setPositiveButton(android.R.string.ok
            ) { _, _ ->
                if (pkgFile!!.delete())
                    Toast.makeText(activity, R.string.delete_package_success, Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(activity, R.string.err_internal, Toast.LENGTH_SHORT).show()
                updateListData()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // Inner, so it reads the fragment's list, mode flag and folder directly.
    inner class TsumegoListAdapter : BaseAdapter()
    {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView

            // Rows are recycled, so every view and listener below is set again on each call.
            if (v == null) {
                val vi = LayoutInflater.from(activity)
                v = vi.inflate(R.layout.lv_tsumego_row, null)
            }

            val txtTitle = v!!.findViewById<TextView>(R.id.lv_title)
            val txtDescription = v.findViewById<TextView>(R.id.lv_description)
            val txtLevel = v.findViewById<TextView>(R.id.lv_level)
            val btnDelete = v.findViewById<View>(R.id.lv_btn_delete)
            val btnGrid = v.findViewById<View>(R.id.btn_grid)

            val mainPanel = v.findViewById<View>(R.id.main_panel)

            val item = getItem(position) as ListItem

            txtTitle.text = item.title
            txtDescription.text = item.description
            txtLevel.text = item.level

            // External mode passes the pack's folder name with the tree URI. Bundled mode passes a
            // file URI under the private "problems" directory plus the pack id. Both pass the
            // title.
            btnGrid.setOnClickListener {
                val intent = Intent(activity, TsumegoBrowserActivity::class.java)
                if (_useExternalStorage) {
                    intent.putExtra("net.zalneza.android.go.TBA_G", item.pack!!.folderFile!!.name)
                    intent.data = _externalFolder!!.uri
                }
                else {
                    intent.data = Uri.fromFile(File(context!!.getDir("problems", Context.MODE_PRIVATE), item.pack!!.path!!))
                    intent.putExtra("net.zalneza.android.go.TBA_F", item.pack!!.packInfo!!.packId.toString())
                }
                intent.putExtra("net.zalneza.android.go.TBA_E", item.pack!!.getTitle(context!!))
                startActivity(intent)
            }

            // Both branches set visibility and the listener, so a recycled row does not keep the
            // other mode's state.
            if (_useExternalStorage) {
                btnDelete.visibility = View.VISIBLE
                btnDelete.setOnClickListener { showDeletePackageDialog(item.pack!!.folderFile) }
                txtLevel.visibility = View.GONE
            }
            else {
                btnDelete.visibility = View.GONE
                btnDelete.setOnClickListener(null)
                txtLevel.visibility = View.VISIBLE
            }

            mainPanel.setOnClickListener {
                // Stays 0 if the last-problem lookup throws for any reason.
                var fromProblem = 0
                try {
                    fromProblem = BaseApp.dataManager.getLastProblem(item.pack!!.packInfo!!.packId.toString())
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // fromProblem is passed only to the board activity; external packs go to the
                // browser without it.
                if (_useExternalStorage) {
                    val intent = Intent(activity, TsumegoBrowserActivity::class.java)
                    intent.putExtra("net.zalneza.android.go.TBA_G", item.pack!!.folderFile!!.name)
                    intent.putExtra("net.zalneza.android.go.TBA_E", item.pack!!.getTitle(context!!))
                    intent.data = _externalFolder!!.uri
                    startActivity(intent)
                }
                else {
                    val intent = Intent(activity, TsumegoBoardActivity::class.java)
                    intent.data = Uri.fromFile(File(context!!.getDir("problems", Context.MODE_PRIVATE), item.pack!!.path!!))
                    // Concatenating with an empty string passes the pack id as a String extra.
                    intent.putExtra("net.lrstudio.android.go.BTBA_B", "" + item.pack!!.packInfo!!.packId)
                    intent.putExtra("net.lrstudio.android.go.BTBA_A", true)
                    intent.putExtra("net.lrstudio.android.go.BTBA_F", fromProblem)
                    startActivity(intent)
                }
            }
            return v
        }

        override fun getCount() = _tsumegoList.size

        override fun getItem(position: Int): Any = _tsumegoList[position]

        /**
         * Ids are plain positions, so they change whenever the list is rebuilt.
         */
        override fun getItemId(position: Int) = position.toLong()
    }

    // A display holder filled by updateListData, where level is an empty string for packs without
    // a positive level.
    class ListItem {
        internal var title: String? = null
        internal var description: String? = null
        internal var level: String? = null
        internal var pack: TsumegoPacksManager.Pack? = null
    }

    // Only the pick-folder button is registered with this listener, and it exists only in the
    // external layout.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_pick_folder_uri ->{
                requestStorageUri()
            }
        }
    }
}
