/*
 * Keeps one int per sku in SharedPreferences under the key "PKlast_" plus the sku. An sku that was
 * never stored reads as 0.
 */
package net.zalneza.problemappslib;

import android.content.SharedPreferences;

public class LastProblemStore {

    private final SharedPreferences prefs;

    public LastProblemStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public int getLastProblem(int sku) {
        return prefs.getInt("PKlast_" + sku, 0);
    }

    public void setLastProblem(int sku, int problemIndex) {
        // apply commits the value in memory at once and writes it to disk later in the background.
        prefs.edit().putInt("PKlast_" + sku, problemIndex).apply();
    }

}
