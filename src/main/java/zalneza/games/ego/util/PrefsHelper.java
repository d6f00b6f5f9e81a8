/*
 * Keeps a launch counter in the default SharedPreferences under "load_count".
 */
package zalneza.games.ego.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class PrefsHelper {
    public static final Companion Companion = new Companion();
    private final SharedPreferences _prefs;
    private static final String PREF_LOAD_COUNT = "load_count";

    public PrefsHelper(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        this._prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the stored value and then saves it plus one. The first call returns 0 and stores 1;
     * the next returns 1 and stores 2. apply() writes to disk in the background, but the in-memory
     * preferences update at once, so a following call already sees the new count.
     */
    public final int getAndIncrementLoadCount() {
        int loadCount = this._prefs.getInt(PREF_LOAD_COUNT, 0);
        this._prefs.edit().putInt(PREF_LOAD_COUNT, loadCount + 1).apply();
        return loadCount;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
