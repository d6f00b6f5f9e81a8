/*
 * Keeps an in-memory set of purchased SKU names that mirrors SharedPreferences, where each
 * purchase is saved as the int 1. The set is rebuilt from every preference entry at construction,
 * and count returns its size.
 */
package net.zalneza.commonlib.billing

import android.content.SharedPreferences
import net.zalneza.commonlib.ErrorLogger

class PurchaseStore(private val prefs: SharedPreferences) {
    private val skus: MutableSet<String> = HashSet()

    init {
        loadPurchases()
    }

    private fun loadPurchases() {
        skus.clear()
        for ((key, value) in prefs.all) {
            try {
                // A non-Int value throws on the cast and is logged and skipped. Zero or negative
                // values are left out.
                if (value as Int > 0)
                    skus.add(key)
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorLogger.logException(e)
            }

        }
    }

    fun addPurchase(sku: String) {
        skus.add(sku)
        prefs.edit().putInt(sku, 1).apply()
    }

    fun count(): Int {
        return skus.size
    }
}
