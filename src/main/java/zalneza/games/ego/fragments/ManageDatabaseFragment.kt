/*
 * Lets the user delete a game database file, or import games into it from a document they pick.
 * The database path and a flag arrive as fragment arguments from newInstance and are read in
 * onCreate; if the flag is false, the import button is hidden. Delete asks for confirmation,
 * removes the file and its ".npat" sibling, then closes the host activity. Import is a chain: the
 * button opens the system document picker, onActivityResult gets the Uri, startImportUri asks for
 * confirmation, and ImportTask copies and imports the document off the UI thread behind a progress
 * dialog, then posts DatabaseGamesChangedEvent on success.
 */
package zalneza.games.ego.fragments

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.provider.DocumentFile
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import java.io.File

import zalneza.games.ego.R
import zalneza.games.ego.data.GameDB
import zalneza.games.ego.data.SimpleGameDB
import zalneza.games.ego.events.DatabaseGamesChangedEvent

import net.zalneza.commonlib.CommonApplication
import net.zalneza.commonlib.extensions.android.withArguments
import net.zalneza.gogame.android.Files

class ManageDatabaseFragment : Fragment() {
    /**
     * Set from the path argument; the delete handler and ImportTask both assume it is non-null.
     */
    private var _dbFile: File? = null
    private var _fullFeatures: Boolean = false

    /**
     * Assigned in onCreateView, so it must not be touched before the view exists.
     */
    protected lateinit var btnImport: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requires arguments, as supplied by newInstance; a missing flag reads as false, which
        // hides import.
        val path = arguments!!.getString(KEY_DB_PATH)
        _fullFeatures = arguments!!.getBoolean(KEY_FULL_FEATURES, false)
        if (path != null)
            _dbFile = File(path)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_db_manage, container, false) as ViewGroup

        rootView.findViewById<View>(R.id.btn_delete).setOnClickListener(_clickListener)
        btnImport = rootView.findViewById(R.id.btn_import)
        btnImport.setOnClickListener(_clickListener)

        if (!_fullFeatures)
            btnImport.visibility = View.GONE

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only the picker's request code is handled here; if no Intent comes back nothing is
            // imported, otherwise the chosen Uri goes on to the confirmation dialog.
            RC_REQUEST_FILE -> data?.let { startImportUri(data.data) }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private val _clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.btn_delete -> AlertDialog.Builder(activity)
                        .setTitle(R.string.confirm_dialog_title)
                        .setMessage(R.string.db_delete_dialog_content)
                        .setPositiveButton(android.R.string.yes) { dialog, which ->
                            if (_dbFile!!.delete()) {
                                // The sibling is removed only after the database itself was
                                // deleted, and its own delete result is ignored.
                                File(_dbFile!!.path + ".npat").delete()
                                Toast.makeText(activity, R.string.db_deleted, Toast.LENGTH_SHORT).show()
                                // The screen manages a database that no longer exists, so the host
                                // activity is closed.
                                activity!!.finish()
                            } else {
                                Toast.makeText(activity, R.string.err_db_delete, Toast.LENGTH_SHORT).show()
                            }
                        }
                        .setNegativeButton(android.R.string.no, null)
                        .show()
                R.id.btn_import -> {
                    // An openable document of any type can be chosen through the storage access
                    // framework; the answer returns to onActivityResult under RC_REQUEST_FILE.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
                    startActivityForResult(intent, RC_REQUEST_FILE)
                }
            }
        }
    }

    private fun startImportUri(fileUri: Uri?) {
        AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_dialog_title)
                .setMessage(R.string.import_dialog_confirm)
                .setPositiveButton(android.R.string.yes) { dialog, which ->
                    ImportTask().execute(fileUri)
                }
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    /**
     * Takes the Uri as its single parameter, reports Int progress, and returns the caught
     * exception or null, so failures reach the UI thread as a value rather than a throw.
     */
    private inner class ImportTask : AsyncTask<Any?, Int, Exception?>() {
        private var _allImported = false
        private var _dialog: ProgressDialog? = null
        private var _filesCount = 0
        /**
         * Start and progress share one Int channel: the total is sent negated so it can be told
         * apart, e.g. onStart(40) publishes -40 and a later progress of 12 publishes 12.
         */
        private val _listener = object : SimpleGameDB.ImportListener {
            override fun onProgressUpdate(progress: Int) {
                publishProgress(progress)
            }
            override fun onStart(max: Int) {
                publishProgress(-max)
            }
        }

        override fun onPreExecute() {
            // Reset for each run; if an exception hits before importZip it stays true, and the
            // non-null exception decides the outcome instead.
            _allImported = true

            // Built here but shown only once the negative total arrives, so the bar has its
            // maximum first; it cannot be cancelled.
            _dialog = ProgressDialog(activity).apply {
                setMessage(getString(R.string.import_in_progress))
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                setCancelable(false)
                isIndeterminate = false
            }
        }

        override fun doInBackground(vararg fileUri: Any?): Exception? {
            var ex: Exception? = null
            var database: SimpleGameDB? = null
            try {
                val uri = fileUri[0] as Uri
                // The opened database must be a SimpleGameDB; any other type throws a
                // ClassCastException, which is caught below like every other failure.
                database = GameDB.openFromFile(_dbFile!!) as SimpleGameDB
                database.setImportListener(_listener)

                val sourceDocumentFile = DocumentFile.fromSingleUri(context, uri)
                // importZip takes a File, so the picked document is first copied into a fixed-name
                // file in the app cache.
                val destination = File(context!!.cacheDir, "tmp_imp_tsumego")
                Files.copy(context!!, sourceDocumentFile, destination)

                _allImported = database.importZip(destination)
                // the pattern index is built again with the new games on the next pattern search
                File(_dbFile!!.path + ".npat").delete()
            } catch (e: Exception) {
                // Kept so onPostExecute can report it on the UI thread.
                ex = e
                e.printStackTrace()
            } finally {
                // Runs on success and on failure, whenever the database was opened.
                database?.close()
            }
            return ex
        }

        override fun onProgressUpdate(vararg progress: Int?) {
            val p = progress[0]!!
            // A negative value is the start signal: -40 sets the maximum to 40 and shows the
            // dialog; zero and above are progress.
            if (p < 0) {
                _filesCount = -p
                _dialog!!.max = _filesCount
                _dialog!!.show()
            } else
                _dialog!!.progress = p
        }

        override fun onPostExecute(e: Exception?) {
            _dialog?.dismiss()

            // Any exception or a file that failed to import gets the same generic error toast. On
            // success the count shown is the total reported through onStart, or 0 if onStart was
            // never called.
            if (e != null || !_allImported)
                Toast.makeText(activity, R.string.err_internal, Toast.LENGTH_SHORT).show()
            else {
                AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.import_success, _filesCount))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()

                // Posted only on a full success, so listeners reload the database's games.
                CommonApplication.eventBus().post(DatabaseGamesChangedEvent())
            }
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the picker's result.
         */
        private const val RC_REQUEST_FILE = 821
        private const val KEY_DB_PATH = "db_path"
        private const val KEY_FULL_FEATURES = "fft"

        /**
         * Builds the fragment with the arguments that onCreate reads.
         */
        fun newInstance(dbFile: File, fullFeatures: Boolean) = ManageDatabaseFragment().withArguments {
            putString(KEY_DB_PATH, dbFile.path)
            putBoolean(KEY_FULL_FEATURES, fullFeatures)
        }
    }
}
