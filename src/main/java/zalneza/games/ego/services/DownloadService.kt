/*
 * Downloads a remote file on a background worker thread into a private temporary folder, then
 * moves it to the destination path the intent names. Zip archives take an extra step: they are
 * imported into a fresh game database, and that database file becomes the destination instead.
 * Progress, success and failure go back through the ResultReceiver carried in the intent, while
 * toasts for the user are posted through a Handler. The destination path must be present, and the
 * download name falls back to the last segment of the URI path.
 */
package zalneza.games.ego.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import zalneza.games.ego.R
import zalneza.games.ego.data.GameDB
import zalneza.games.ego.data.SimpleGameDB
import net.zalneza.commonlib.util.StreamUtils
import net.zalneza.commonlib.util.FolderCleaner

/**
 * IntentService runs onHandleIntent for one intent at a time on its own worker thread, so each
 * download finishes before the next one starts.
 */
class DownloadService : IntentService("DownloadService") {

    companion object {
        const val TEMP_FILES_DIRECTORY = "dsv_temp"
        const val INTENT_REQUEST_ID = "zalneza.games.ego.REQUEST_ID"
        const val INTENT_DESTINATION_FILE = "zalneza.games.ego.DESTINATION_FILE"
        const val INTENT_RESULT_RECEIVER = "zalneza.games.ego.RESULT_RECEIVER"
        const val INTENT_DOWNLOAD_NAME = "zalneza.games.ego.DOWNLOAD_NAME"

        const val CODE_UPDATE_PROGRESS = 1
        const val CODE_DOWNLOAD_SUCCESS = 2
        const val CODE_DOWNLOAD_ERROR = 3

        private const val TAG = "DownloadService"
    }

    /**
     * Replaced for every intent; when an intent carries no receiver it is null and every progress,
     * success and error send is skipped.
     */
    private var _resultReceiver: ResultReceiver? = null
    /**
     * Created together with the service rather than on the worker thread, so the toasts posted to
     * it are shown on the looper of the thread that built the service.
     */
    private val _handler = Handler()

    override fun onHandleIntent(intent: Intent) {
        val downloadUri = intent.data
        var total: Long = 0
        intent.getLongExtra(INTENT_REQUEST_ID, 0)

        val destFile = intent.getStringExtra(INTENT_DESTINATION_FILE)
        var downloadName = intent.getStringExtra(INTENT_DOWNLOAD_NAME)
        _resultReceiver = intent.getParcelableExtra(INTENT_RESULT_RECEIVER)

        if (destFile == null) {
            Log.e(TAG, "The intent doesn't provide a destination path")
            return
        }
        if (downloadName == null || downloadName.isEmpty()) {
            downloadName = File(downloadUri!!.path!!).name
        }

        val tempDir = getDir(TEMP_FILES_DIRECTORY, Context.MODE_PRIVATE)
        // Empties the folder first, which removes the files earlier runs left behind, such as the
        // raw archive and the database that remain after a zip import.
        FolderCleaner.deleteContents(tempDir)
        // A random name keeps the partial file separate from any earlier one.
        val out = File(tempDir, UUID.randomUUID().toString())
        var input: InputStream? = null
        var output: FileOutputStream? = null

        try {
            val url = URL(mapHost(downloadUri.toString()))
            // This connection is only used to read the reported length, and the body is read
            // through url.openStream() below.
            val urlConnection = url.openConnection()
            urlConnection.connect()

            val lengthOfFile = urlConnection.contentLength


            // Copies the remote file into the temporary file while reporting the progress
            input = BufferedInputStream(url.openStream())
            output = FileOutputStream(out)

            val data = ByteArray(2048)
            var count = input.read(data)
            while (count >= 0) {
                total += count.toLong()
                val result = Bundle()
                // Percentage of the reported length received so far, for example 1024 of 4096
                // bytes gives 25.0. An unknown length (-1) sends no progress.
                result.putDouble("progress", total * 100.0 / lengthOfFile)
                if (lengthOfFile > 0) _resultReceiver?.let {
                    it.send(CODE_UPDATE_PROGRESS, result)
                }
                output.write(data, 0, count)
                count = input.read(data)
            }

            output.flush()
            output.close()
            input.close()
        } catch (ex: UnknownHostException) {
            _handler.post(DisplayToast(getString(R.string.err_download_failed_connection, downloadName)))
            postError()
            return
        } catch (e: Exception) {
            e.printStackTrace()
            // Each failure path passes its own number into the same message: 3 for the transfer, 4
            // for the final rename and 5 for the zip import.
            _handler.post(DisplayToast(getString(R.string.err_download_failed_stage, downloadName, 3)))
            postError()
            return
        } finally {
            // On success both are closed already; a second close does nothing.
            StreamUtils.closeQuietly(input)
            StreamUtils.closeQuietly(output)
        }

        val outFile = File(destFile)

        // Zip archives are imported into a new game database, which then becomes the destination file
        if (downloadUri?.toString()?.lowercase(Locale.getDefault())?.endsWith(".zip") == true) {
            var outTemp: File? = null
            var simpleDb: SimpleGameDB? = null

            try {
                // The database is created next to the raw archive, which gives it the same random
                // name with ".db" added.
                outTemp = File(out.absolutePath + ".db")
                simpleDb = GameDB.openFromFile(outTemp) as SimpleGameDB
                if (!simpleDb.importZip(out)) {
                    _handler.post(DisplayToast(getString(R.string.err_download_failed_stage, downloadName, 5)))
                    postError()
                    // Setting this to null skips the rename below, so a failed import reports
                    // exactly one error and no success.
                    outTemp = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                postError()
                // This path posts an error but shows no toast.
                outTemp = null
            } finally {
                simpleDb?.close()
            }

            if (outTemp?.renameTo(outFile) == true) {
                _handler.post(DisplayToast(getString(R.string.download_success, downloadName)))
                postSuccess()
            } else if (outTemp != null) {
                _handler.post(DisplayToast(getString(R.string.err_download_failed_stage, downloadName, 4)))
                postError()
            }
        } else {
            if (out.renameTo(outFile)) {
                _handler.post(DisplayToast(getString(R.string.download_success, downloadName)))
                postSuccess()
            } else {
                _handler.post(DisplayToast(getString(R.string.err_download_failed_stage, downloadName, 4)))
                postError()
            }
        }
    }

    /**
     * The setting "download_host" (host or host:port, default SharedPreferences) sends the
     * downloads to another server than the one the URL names; unset, the URL stays.
     */
    private fun mapHost(url: String): String {
        val host = PreferenceManager.getDefaultSharedPreferences(this).getString("download_host", null)
        if (host.isNullOrEmpty()) return url
        val uri = Uri.parse(url)
        return uri.buildUpon().encodedAuthority(host).build().toString()
    }

    /**
     * The bundle is empty because the receiver acts on the result code alone.
     */
    private fun postSuccess() {
        val result = Bundle()
        _resultReceiver?.let {
            it.send(CODE_DOWNLOAD_SUCCESS, result)
        }
    }

    private fun postError() {
        val result = Bundle()
        _resultReceiver?.let {
            it.send(CODE_DOWNLOAD_ERROR, result)
        }
    }

    /**
     * Wraps a message so that it can be posted to the handler and shown as a short toast.
     */
    private inner class DisplayToast(internal var _text: String) : Runnable {
        override fun run() {
            Toast.makeText(this@DownloadService, _text, Toast.LENGTH_SHORT).show()
        }
    }
}
