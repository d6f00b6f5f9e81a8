/*
 * Gives every download a numeric request id, starts the download service with an intent, and turns
 * the result codes the service sends back into calls on the registered listeners. Each request
 * gets its own result receiver bound to its id, and the receiver's callbacks run on the thread of
 * the Handler passed to startDownload. A URI that is already being downloaded is refused with -1
 * until its success or error arrives.
 */
package zalneza.games.ego.services

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import net.zalneza.gogame.android.EventListenerList

class DownloadServiceHelper private constructor() {
    companion object {
        @JvmStatic
        val instance = DownloadServiceHelper()
    }

    /**
     * It is incremented before use, so the first id is 1 and -1 can never be a real id.
     */
    private var _nextId: Long = 0
    private val _listeners = EventListenerList()

    /**
     * Maps each request id to its URI string, and an entry stays until that request reports
     * success or error.
     */
    val pendingDownloads = ConcurrentHashMap<Long, String>()

    fun registerListener(listener: DownloadServiceListener) {
        _listeners.add(DownloadServiceListener::class.java, listener)
    }

    fun unregisterListener(listener: DownloadServiceListener) {
        _listeners.remove(DownloadServiceListener::class.java, listener)
    }

    private fun fireProgressEvent(requestId: Long, percent: Double) {
        for (listener in _listeners.getListeners(DownloadServiceListener::class.java)) {
            listener.onProgressUpdate(requestId, percent)
        }
    }

    private fun fireCompleteEvent(requestId: Long) {
        for (listener in _listeners.getListeners(DownloadServiceListener::class.java)) {
            listener.onComplete(requestId)
        }
    }

    private fun fireErrorEvent(requestId: Long) {
        for (listener in _listeners.getListeners(DownloadServiceListener::class.java)) {
            listener.onError(requestId)
        }
    }

    /**
     * The service's result bundles carry no request id, so each receiver holds the id of the one
     * request it serves.
     */
    private inner class DownloadResultReceiver(handler: Handler, private val _requestId: Long) :
        ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            super.onReceiveResult(resultCode, resultData)
            when (resultCode) {
                DownloadService.CODE_UPDATE_PROGRESS -> fireProgressEvent(
                    _requestId, resultData.getDouble("progress", 0.0)
                )

                DownloadService.CODE_DOWNLOAD_ERROR -> {
                    pendingDownloads.remove(_requestId)
                    fireErrorEvent(_requestId)
                }

                DownloadService.CODE_DOWNLOAD_SUCCESS -> {
                    pendingDownloads.remove(_requestId)
                    // A final 100 is sent before completion, so listeners see a full bar even when
                    // the server gave no length and no progress was reported.
                    fireProgressEvent(_requestId, 100.0)
                    fireCompleteEvent(_requestId)
                }

                else -> {}
            }
        }
    }

    fun startDownload(
        context: Context,
        handler: Handler,
        fileUri: Uri,
        destFile: File,
        name: String
    ): Long {
        // Duplicates are found by comparing URI strings against the pending values, which takes a
        // linear scan.
        if (pendingDownloads.values.contains(fileUri.toString())) return -1

        // Incrementing here hands out a new id that is then used for the map key, the intent extra
        // and the return value.
        val resultReceiver = DownloadResultReceiver(handler, ++_nextId)

        pendingDownloads[_nextId] = fileUri.toString()

        val intent = Intent(context, DownloadService::class.java).apply {
            data = fileUri
            putExtra(DownloadService.INTENT_DESTINATION_FILE, destFile.absolutePath)
            putExtra(DownloadService.INTENT_REQUEST_ID, _nextId)
            putExtra(DownloadService.INTENT_RESULT_RECEIVER, resultReceiver)
            putExtra(DownloadService.INTENT_DOWNLOAD_NAME, name)
        }
        context.startService(intent)

        return _nextId
    }
}
