/*
 * Wraps a SharedPreferences store and keeps the single on/off flag for the rating dialog under the
 * key show_rate_dialog. The flag reads as true until setEnabled has written a value.
 */
package net.zalneza.commonlib.rating;

import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RateDialogPrefs {

    public static final Companion companion = new Companion(null);
    private final SharedPreferences prefs;

    public RateDialogPrefs(final SharedPreferences prefs) {
        Intrinsics.checkParameterIsNotNull(prefs, "_prefs");
        this.prefs = prefs;
    }

    public final boolean isEnabled() {
        return this.prefs.getBoolean("show_rate_dialog", true);
    }

    public final void setEnabled(final boolean show) {
        // apply writes asynchronously, but isEnabled on the same SharedPreferences sees the new
        // value immediately.
        this.prefs.edit().putBoolean("show_rate_dialog", show).apply();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }
}
