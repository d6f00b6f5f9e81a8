/*
 * Keeps a GDPR status string in the given SharedPreferences and fills it in once from a remote
 * endpoint while it is still unknown. The status reads "?" until a fetch succeeds, then becomes
 * "yes" or "no". refreshStatus starts a StatusFetchTask. Its background step reads the JSON reply
 * through Gson into GdprResponse and writes the status. Its main-thread step then runs a callback
 * that posts PrivacyStatusChangedEvent on the application event bus.
 */
package net.zalneza.commonlib.helpers

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.net.HttpURLConnection
import java.net.URL
import net.zalneza.commonlib.CommonApplication
import net.zalneza.commonlib.DebugLog
import net.zalneza.commonlib.events.PrivacyStatusChangedEvent
import net.zalneza.commonlib.util.StreamUtils

class PrivacyHelper(private val context: Context, private val prefs: SharedPreferences) {

    companion object {
        private val TAG = PrivacyHelper::class.java.simpleName
    }

    /**
     * Reads "?" when nothing is stored. Only applyResponse writes it, through the private setter,
     * and apply() saves asynchronously.
     */
    var status: String?
        get() = prefs.getString("gdpr_status", "?")
        private set(status) {
            prefs.edit().putString("gdpr_status", status).apply()
        }

    fun isGdprApplicable(): Boolean {
        // Both "?" and "yes" count as inside the EEA, so GDPR stops applying only after a fetch
        // stores "no".
        return status != "no"
    }

    fun refreshStatus() {
        // Captured before the fetch. The fetch branch runs only when this is "?", and a fetch
        // stores "yes" or "no", so the comparison in the callback succeeds after every successful
        // fetch.
        val status = this.status
        if (status != "?") {
            DebugLog.logVerbose(TAG, "Do not update GDPR status, as it is already defined ($status)")
        } else {
            StatusFetchTask(this, "https://privacy-api.example/api/privacy/gdpr-status") {
                // Notify listeners only when the fetched status differs from the previous one
                if (status != this.status) {
                    CommonApplication.getEventBus().post(PrivacyStatusChangedEvent())
                }
            }.execute()
        }
    }

    private class GdprResponse {
        @SerializedName("is_in_eea_or_unknown")
        var eea = true
            private set
    }

    private class StatusFetchTask(
        private val privacyHelper: PrivacyHelper,
        private val url: String,
        private val onSuccess: () -> Unit
    ) : AsyncTask<Void?, Void?, Boolean>() {

        override fun doInBackground(vararg unused: Void?): Boolean {
            return try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Any status other than 200 counts as a failure, so the stored status stays
                    // "?" and a later refreshStatus tries again.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        false
                    } else {
                        val response = StreamUtils.readToString(connection.inputStream)
                        applyResponse(response)
                        true
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any failure, including a bad URL, a network error or an unparseable reply,
                // leaves the stored status untouched and skips the callback.
                false
            }
        }

        override fun onPostExecute(result: Boolean) {
            if (result) {
                onSuccess()
            }
        }

        private fun applyResponse(response: String) {
            val gdprResponse = Gson().fromJson(response, GdprResponse::class.java)
            val oldStatus = privacyHelper.status
            val newStatus = if (gdprResponse.eea) "yes" else "no"
            privacyHelper.status = newStatus
            DebugLog.logVerbose(TAG, "Received GDPR Status update: ${privacyHelper.status} (was $oldStatus)")
        }
    }
}
