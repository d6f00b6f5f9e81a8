package net.zalneza.commonlib.billing.iab

import org.json.JSONObject

/**
 * A product's store listing; price is the formatted price, e.g. "€1.99".
 */
class SkuDetails(json: String) {
    private val data = JSONObject(json)
    val sku: String = data.optString("productId")
    val price: String? = data.optString("price", null)
}
