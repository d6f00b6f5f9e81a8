/*
 * Shows a dialog that names and saves a game tree as an SGF file, either in the private "SGF"
 * folder or in a stored external document tree. The listings of both folders are read once at the
 * start of show into fields. The overwrite check and the save button both use those fields, so
 * show must run first and each call replaces them. As the name is typed or the checkbox toggled, a
 * warning appears when a file with that name already exists. Saving writes the game through a file
 * descriptor. When a file would be overwritten, the data goes to a temporary file, the old file is
 * deleted and the temporary one takes its name.
 */
package zalneza.games.ego.fragments

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.support.v4.provider.DocumentFile
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import java.io.FileOutputStream
import java.io.IOException

import zalneza.games.ego.BaseApp
import zalneza.games.ego.R

import net.zalneza.commonlib.util.StreamUtils
import net.zalneza.gogame.android.util.FileUtils
import net.zalneza.gogame.lrf.GameTree

class SaveGameDialogHelper {

    /**
     * Stays null when no external folder URI is stored; it is read only when saving externally.
     */
    private var _existingFilesExternal: Array<DocumentFile>? = null
    private lateinit var _existingFilesInternal: Array<DocumentFile>
    private lateinit var _internalRootFolder: DocumentFile
    private var _externalRootFolder: DocumentFile? = null
    private lateinit var _warningView: View

    fun show(context: Context, game: GameTree, defaultName: String, forceSaveExternal: Boolean) {

        val intDir = context.getDir("SGF", Context.MODE_PRIVATE)

        // mkdirs returns true only when it created a missing folder, so the log appears only then.
        if (intDir.parentFile.mkdirs()) {
            Log.v(TAG, "Directories recreated");
        }

        val externalUri = BaseApp.dataManager.externalStorageUri

        if (externalUri != null) {
            _externalRootFolder = DocumentFile.fromTreeUri(context, Uri.parse(externalUri))
            _existingFilesExternal = _externalRootFolder!!.listFiles()
        }

        _internalRootFolder = DocumentFile.fromFile(intDir)
         _existingFilesInternal = _internalRootFolder.listFiles()

        val inflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)

        val view = inflater.inflate(R.layout.dialog_save_file, null)

        val edtFileName = view.findViewById<EditText>(R.id.txt_filename)
        val chkSaveSd = view.findViewById<CheckBox>(R.id.chk_save_sd)
        _warningView = view.findViewById(R.id.txt_warning_file_overwrite)

        // A forced external save hides the checkbox, but the external folder check below can still
        // turn it off.
        if (forceSaveExternal) {
            chkSaveSd.isChecked = true
            chkSaveSd.visibility = View.GONE
        }

        if (_externalRootFolder == null) {
            chkSaveSd.isChecked = false
            chkSaveSd.visibility = View.GONE
        }

        edtFileName.filters = arrayOf(FileUtils.fileNameFilter())
        edtFileName.setText(defaultName)

        edtFileName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                val gameName = edtFileName.text.toString()
                // Uses the same rule as the save button, so the warning matches the folder that
                // will actually be written.
                val saveExternal = _externalRootFolder != null && (forceSaveExternal || chkSaveSd.isChecked)
                checkFileExists(gameName, saveExternal)
            }
        })

        chkSaveSd.setOnCheckedChangeListener { _, isChecked ->
            checkFileExists(edtFileName.text.toString(), isChecked)
        }

        // Sets the warning for the default name before the user types anything.
        checkFileExists(edtFileName.text.toString(), chkSaveSd.isChecked)

        AlertDialog.Builder(context)
            .setView(view)
            .setTitle(R.string.dialog_title_save)
            .setMessage(R.string.enter_game_name)
            .setPositiveButton(R.string.save) { _, _ ->

                val gameName = edtFileName.text.toString()
                // Without a stored external folder the game goes to the internal one, even when forced.
                val saveExternal = _externalRootFolder != null && (forceSaveExternal || chkSaveSd.isChecked)

                // The dialog closes anyway; the empty name only produces a toast and no file.
                if (gameName.isEmpty()) {
                    Toast.makeText(context, R.string.err_filename_short, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                val curRootFolder = if (saveExternal) _externalRootFolder else _internalRootFolder

                val existingFilesArray = if (saveExternal) _existingFilesExternal!! else _existingFilesInternal

                // The existing file with the same name, or the same name plus .sgf, is replaced
                // only once the new file is written under a temporary name.
                val existingFile = this.findFile(existingFilesArray, gameName)

                // With no clash the file gets the plain name; otherwise, for "game1", a new
                // "game1.tmp" is written first.
                val sgfFile = curRootFolder!!.createFile("application/x-go-sgf", if (existingFile == null) gameName else "$gameName.tmp")
                var pfd: ParcelFileDescriptor?

                var fout: FileOutputStream? = null

                try {
                    pfd = context.contentResolver.openFileDescriptor(sgfFile.uri, "rw")!!
                    // Closing this stream closes the descriptor too.
                    fout = ParcelFileDescriptor.AutoCloseOutputStream(pfd)
                    // On an IOException the partial file is deleted in the catch, and any existing
                    // file is left untouched because it is deleted only after a successful write.
                    game.writeSgf(fout)
                    fout.flush()
                    if (existingFile != null) {
                        val name = existingFile.name
                        existingFile.delete()
                        // Takes the old file's exact name, so an existing "game1.sgf" keeps its
                        // .sgf suffix.
                        sgfFile.renameTo(name)
                    }
                    Toast.makeText(context, context.getString(R.string.game_saved, gameName), Toast.LENGTH_SHORT).show()

                } catch (ex: IOException) {
                    ex.printStackTrace()
                    Log.v(TAG, "Exception, delete file (" + sgfFile.delete() + ")")
                    Toast.makeText(context, R.string.err_save_game, Toast.LENGTH_SHORT).show()
                } finally {
                    // Runs on success and failure; fout is null if opening the descriptor failed.
                    StreamUtils.closeQuietly(fout)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun checkFileExists(fileName: String, external: Boolean) {

        // An empty name leaves the warning as it was.
        if (fileName.isEmpty()) {
            return
        }

        // The listings are the ones captured when show ran, so files created after that are not
        // seen.
        val existingFiles = if (external) _existingFilesExternal!! else _existingFilesInternal

        _warningView.visibility = if (findFile(existingFiles, fileName) == null) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Returns the first file named exactly fileName or fileName plus ".sgf"; "game1" matches
     * "game1" or "game1.sgf", and null means no match.
     */
    private fun findFile(documentFiles: Array<DocumentFile>, fileName: String): DocumentFile? {
        var f: DocumentFile
        val it = documentFiles.iterator()
        while(it.hasNext()) {
            f = it.next()
            val name = f.name
            if (name == fileName || name == "$fileName.sgf") {
                return f
            }
        }
        return null
    }

    companion object {
        private val TAG = SaveGameDialogHelper::class.java.simpleName
    }
}
