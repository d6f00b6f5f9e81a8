package net.zalneza.commonlib.billing.iab

import org.json.JSONObject

/**
 * One owned item as the store reports it: its signed purchase JSON and the signature of that JSON.
 */
class Purchase(val itemType: String?, val originalJson: String, val signature: String) {
    val sku: String? = JSONObject(originalJson).optString("productId", null)
}
