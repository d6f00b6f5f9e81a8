/*
 * Keeps per-user settings in the app's default SharedPreferences: two storage URI strings and, for
 * each sku, the last problem position and a record of problem statuses. Statuses are stored per
 * sku as one string of '0'/'1' characters, one character per problem position. That string is read
 * into a BooleanArray and updated one character at a time. All writes use apply, so they are saved
 * asynchronously.
 */
package zalneza.games.ego.data

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import net.zalneza.gogame.util.StringPadder

class DataManager(context: Context) {
    companion object {
        private const val KEY_LAST_PROBLEM_PREFIX = "UD_last_"
        private const val KEY_PROBLEM_STATUSES_PREFIX = "UD_statuses_"
        private const val KEY_USER_PACKS_STORAGE_URI = "packs_storage_uri"
        private const val KEY_EXTERNAL_STORAGE_URI = "ext_storage_uri"
    }

    private val _prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    var userPacksStorageUri
        get() = _prefs.getString(KEY_USER_PACKS_STORAGE_URI, null)
        set(value) = _prefs.edit().putString(KEY_USER_PACKS_STORAGE_URI, value).apply()

    var externalStorageUri
        get() = _prefs.getString(KEY_EXTERNAL_STORAGE_URI, null)
        set(value) = _prefs.edit().putString(KEY_EXTERNAL_STORAGE_URI, value).apply()

    /**
     * Returns 0 when nothing has been stored for this sku.
     */
    fun getLastProblem(sku: String): Int = _prefs.getInt(KEY_LAST_PROBLEM_PREFIX + sku, 0)

    fun setLastProblem(sku: String, position: Int) {
        _prefs.edit().putInt(KEY_LAST_PROBLEM_PREFIX + sku, position).apply()
    }

    fun resetProblemStatuses(sku: String) {
        _prefs.edit().remove(KEY_PROBLEM_STATUSES_PREFIX + sku).apply()
    }

    /**
     * A missing key gives an empty string, so every entry stays false, and positions beyond the
     * stored string are false too; e.g. stored "101" with numProblems 5 gives true, false, true,
     * false, false.
     */
    fun getProblemStatuses(sku: String, numProblems: Int): BooleanArray {
        val string = _prefs.getString(KEY_PROBLEM_STATUSES_PREFIX + sku, "")!!

        var i = 0
        val strLength = string.length
        val boolStates = BooleanArray(numProblems)
        while (i < strLength) {
            boolStates[i] = (string[i] == '1')
            ++i
        }

        return boolStates
    }

    fun setProblemStatus(sku: String, position: Int, value: Boolean) {
        var values = _prefs.getString(KEY_PROBLEM_STATUSES_PREFIX + sku, "")!!
        // Pads with '0' to position + 1 characters so the substrings below stay in range; e.g. "1"
        // with position 3 becomes "1000" before index 3 is set.
        if (position >= values.length) {
            values = StringPadder.padRight(values, '0', position + 1)
        }

        val charValue = if (value) '1' else '0'
        // Replaces only the character at position; substring(position + 1) is empty when position
        // is the last index.
        values = values.substring(0, position) + charValue + values.substring(position + 1)
        _prefs.edit().putString(KEY_PROBLEM_STATUSES_PREFIX + sku, values).apply()
    }
}
