/*
 * Binds to the store's billing service in startSetup and keeps the binder in service once the
 * connection reports billing v3 support. Every later call fetches the binder through service(),
 * which refuses to run before set-up or after a disconnect. The inventory query and the purchase
 * flow both claim the single asynchronous slot through flagStartAsync. The inventory query makes
 * its remote calls on a new thread and posts the outcome to the main looper. The purchase flow
 * hands off to an activity and finishes when the host forwards onActivityResult to
 * handleActivityResult, and store response codes are normalised by responseCode and named by
 * getResponseDesc.
 */
package net.zalneza.commonlib.billing.iab

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import com.android.vending.billing.IInAppBillingService
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import net.zalneza.commonlib.Exceptions

/**
 * In-app billing client (In-app Billing v3) over the Play Store's billing service: set-up, the owned
 * items and their listings, and the purchase flow. One asynchronous operation runs at a time; the
 * caller ends it with flagEndAsync from its listener. A purchase counts only when its signature
 * verifies against the app's public key (base64, X.509).
 */
class BillingHelper(context: Context, private val base64PublicKey: String?) {
    /**
     * Only the application context is kept; it supplies the package name for every store call and
     * is the one bindService is called on.
     */
    private val context: Context = context.applicationContext
    /**
     * Set on connect and cleared on disconnect; service(operation) throws while it is null, even
     * after a successful set-up.
     */
    private var service: IInAppBillingService? = null
    /**
     * asyncInProgress guards the single asynchronous slot, and asyncOperation names its holder for
     * flagStartAsync's error message; only flagEndAsync resets both.
     */
    private var asyncInProgress = false
    private var asyncOperation = ""
    /**
     * Set by launchPurchaseFlow just before the purchase activity starts; handleActivityResult
     * claims a result only when its request code matches this one.
     */
    private var purchaseRequestCode = 0
    /**
     * Non-null only while a purchase flow is waiting for its activity result; handleActivityResult
     * treats null as no flow running.
     */
    private var purchaseListener: ((IabResult, Purchase?) -> Unit)? = null

    /**
     * Becomes true only after the connected service reports in-app billing support, and nothing
     * sets it back to false.
     */
    var isSetupDone = false
        private set

    fun startSetup(listener: (IabResult) -> Unit) {
        // Only a completed set-up blocks another call; after a failed one, startSetup may be
        // called again.
        check(!isSetupDone) { "IAB helper is already set up." }
        val connection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
            }

            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                val billing = IInAppBillingService.Stub.asInterface(binder)
                service = billing
                // A remote failure during the support check becomes IABHELPER_REMOTE_EXCEPTION
                // instead of escaping the connection callback.
                val response = try {
                    billing.isBillingSupported(API_VERSION, context.packageName, ITEM_TYPE_INAPP)
                } catch (e: Exception) {
                    IABHELPER_REMOTE_EXCEPTION
                }
                // When billing is unsupported the binder stays stored but isSetupDone stays false,
                // so service() still refuses every operation.
                if (response != OK) {
                    listener(IabResult(response, "Error checking for billing v3 support."))
                    return
                }
                isSetupDone = true
                listener(IabResult(OK, "Setup successful."))
            }
        }
        // Setting the package makes the intent explicit, so only the store app's billing service
        // can be bound.
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        // The listener is called here, synchronously, only when the bind cannot start; otherwise
        // it is called later from onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener(IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."))
        }
    }

    /**
     * Resets both flags unconditionally, so it may be called even when no operation is running.
     */
    fun flagEndAsync() {
        asyncOperation = ""
        asyncInProgress = false
    }

    private fun flagStartAsync(operation: String) {
        // A second operation before flagEndAsync throws IllegalStateException naming both, e.g.
        // "Can't start launchPurchaseFlow: refresh inventory is in progress."
        check(!asyncInProgress) { "Can't start $operation: $asyncOperation is in progress." }
        asyncOperation = operation
        asyncInProgress = true
    }

    private fun service(operation: String): IInAppBillingService {
        // Set-up is checked first (IllegalStateException), then the binder (Exceptions.IException
        // with IABHELPER_REMOTE_EXCEPTION).
        check(isSetupDone) { "IAB helper is not set up. Can't perform operation: $operation" }
        return service ?: throw Exceptions.IException(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.")
    }

    /** Runs on a worker thread; the listener gets the result on the main thread. */
    fun queryInventoryAsync(querySkuDetails: Boolean, moreItemSkus: List<String>?, moreSubsSkus: List<String>?,
                            listener: (IabResult, Inventory?) -> Unit) {
        // The service is fetched before the slot is claimed, so a missing set-up or binder throws
        // to the caller without leaving the slot taken.
        val billing = service("queryInventory")
        flagStartAsync("refresh inventory")
        val handler = Handler(Looper.getMainLooper())
        Thread {
            var result = IabResult(OK, "Inventory refresh successful.")
            // Starts empty and becomes null on any failure, so the listener gets either a fully
            // queried inventory or none.
            var inventory: Inventory? = Inventory()
            try {
                // subscriptions only when the caller names some
                for ((itemType, moreSkus) in listOf(ITEM_TYPE_INAPP to moreItemSkus, ITEM_TYPE_SUBS to moreSubsSkus)) {
                    if (itemType == ITEM_TYPE_SUBS && moreSkus == null) continue
                    // Owned items are read before details so querySkuDetails can include their
                    // SKUs; in-app items are handled before subscriptions.
                    queryPurchases(billing, inventory!!, itemType)
                    if (querySkuDetails) querySkuDetails(billing, inventory, itemType, moreSkus)
                }
            } catch (e: Exceptions.IException) {
                result = e.error
                inventory = null
            } catch (e: Exception) {
                result = IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: $e")
                inventory = null
            }
            // Posted on success and on failure alike, so the listener is called exactly once per
            // query.
            handler.post { listener(result, inventory) }
        }.start()
    }

    private fun queryPurchases(billing: IInAppBillingService, inventory: Inventory, itemType: String) {
        // Pages through owned items: the first request passes null, and each reply may carry a
        // token for the next page; a null or empty token ends the loop.
        var continuationToken: String? = null
        do {
            val owned = billing.getPurchases(API_VERSION, context.packageName, itemType, continuationToken)
            val response = responseCode(owned.get(RESPONSE_CODE))
            // A non-OK code aborts the whole inventory query through the IException caught in
            // queryInventoryAsync.
            if (response != OK) throw Exceptions.IException(response, "Error refreshing inventory (querying owned items).")
            // Missing lists are read as empty, so a reply without items adds nothing.
            val data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST") ?: arrayListOf()
            val signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST") ?: arrayListOf()
            for (i in data.indices) {
                // an item whose signature does not verify is not owned
                if (verifyPurchase(data[i], signatures.getOrElse(i) { "" })) {
                    // signatures[i] is reached only when verification passed, which needs a
                    // non-empty signature at index i, so the index exists here.
                    inventory.addPurchase(Purchase(itemType, data[i], signatures[i]))
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN")
        } while (!continuationToken.isNullOrEmpty())
    }

    private fun querySkuDetails(billing: IInAppBillingService, inventory: Inventory, itemType: String, moreSkus: List<String>?) {
        // Details are requested for this type's owned SKUs plus the caller's extra ones, each
        // once; e.g. owned [a, b] and extra [b, c] give [a, b, c].
        val skus = (inventory.getSkusOfType(itemType) + moreSkus.orEmpty()).distinct()
        // the store answers at most 20 items per query
        for (chunk in skus.chunked(20)) {
            // With 45 SKUs the loop sends three queries, of 20, 20 and 5 items.
            val query = Bundle()
            query.putStringArrayList("ITEM_ID_LIST", ArrayList(chunk))
            val details = billing.getSkuDetails(API_VERSION, context.packageName, itemType, query)
            val response = responseCode(details.get(RESPONSE_CODE))
            if (response != OK) throw Exceptions.IException(response, "Error refreshing inventory (querying prices of items).")
            // A reply without DETAILS_LIST adds nothing; each entry is parsed into a SkuDetails.
            details.getStringArrayList("DETAILS_LIST")?.forEach { inventory.addSkuDetails(SkuDetails(it)) }
        }
    }

    /** The result comes back through the activity's onActivityResult to handleActivityResult. */
    fun launchPurchaseFlow(act: Activity, sku: String, requestCode: Int, listener: (IabResult, Purchase?) -> Unit,
                           extraData: String = "") {
        val billing = service("launchPurchaseFlow")
        flagStartAsync("launchPurchaseFlow")
        try {
            // Purchases started here are always of in-app type, and extraData goes to the store as
            // the developer payload.
            val buyIntentBundle = billing.getBuyIntent(API_VERSION, context.packageName, sku, ITEM_TYPE_INAPP, extraData)
            val response = responseCode(buyIntentBundle.get(RESPONSE_CODE))
            // On a refused buy intent the listener is called directly, and no purchase listener is
            // stored.
            if (response != OK) {
                listener(IabResult(response, "Unable to buy item"), null)
                return
            }
            // A missing BUY_INTENT makes the !! throw, which the catch below reports as a
            // send-intent failure.
            val pendingIntent = buyIntentBundle.getParcelable<PendingIntent>("BUY_INTENT")!!
            // The code and listener are stored before the activity starts, so the result can be
            // matched in handleActivityResult.
            purchaseRequestCode = requestCode
            purchaseListener = listener
            act.startIntentSenderForResult(pendingIntent.intentSender, requestCode, Intent(), 0, 0, 0)
        } catch (e: Exception) {
            // Drops the listener stored above, so a later activity result with the same code is
            // not claimed.
            purchaseListener = null
            listener(IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null)
        }
    }

    /** True when the result belongs to the running purchase flow. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The listener is read once into a local so it can be cleared before it is called.
        val listener = purchaseListener
        // Another request code, or no running flow, returns false so the host can handle the
        // result itself.
        if (requestCode != purchaseRequestCode || listener == null) return false
        // Cleared before any callback, so each flow reports at most once.
        purchaseListener = null
        if (data == null) {
            listener(IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null)
            return true
        }
        // The store code comes from the result's extras; with no extras or no code it counts as
        // OK.
        val response = responseCode(data.extras?.get(RESPONSE_CODE))
        val purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA")
        val signature = data.getStringExtra("INAPP_DATA_SIGNATURE")
        when {
            // Success needs RESULT_OK, an OK store code and signed data that verifies; a missing
            // data or signature extra is reported as a verification failure.
            resultCode == Activity.RESULT_OK && response == OK ->
                if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
                    listener(IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null)
                } else {
                    listener(IabResult(OK, "Success"), Purchase(ITEM_TYPE_INAPP, purchaseData, signature))
                }
            // RESULT_OK with a store error reports that store code, e.g. 7 (Item Already Owned).
            resultCode == Activity.RESULT_OK -> listener(IabResult(response, "Problem purchasing item."), null)
            resultCode == Activity.RESULT_CANCELED -> listener(IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null)
            else -> listener(IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null)
        }
        // True for every result this flow claimed, failures included.
        return true
    }

    private fun verifyPurchase(signedData: String, signature: String): Boolean {
        // Without a public key or a signature the check fails at once, before any decoding.
        if (base64PublicKey.isNullOrEmpty() || signature.isEmpty()) return false
        return try {
            // The key is decoded from base64 and rebuilt as an X.509 RSA public key on every call.
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            // The signed data is the purchase JSON text as UTF-8 bytes, Kotlin's default for
            // toByteArray.
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }

    /** The store sends the code as an Int or a Long; none means OK. */
    private fun responseCode(value: Any?): Int = when (value) {
        null -> OK
        is Int -> value
        is Long -> value.toInt()
        else -> IABHELPER_BAD_RESPONSE
    }

    companion object {
        /**
         * API version sent with every store call.
         */
        private const val API_VERSION = 3
        private const val RESPONSE_CODE = "RESPONSE_CODE"
        private const val ITEM_TYPE_INAPP = "inapp"
        private const val ITEM_TYPE_SUBS = "subs"
        /**
         * Store codes are 0 and up; the helper's own codes are negative, so they can't clash with
         * store codes 0 to 8.
         */
        private const val OK = 0
        private const val BILLING_UNAVAILABLE = 3
        private const val IABHELPER_REMOTE_EXCEPTION = -1001
        private const val IABHELPER_BAD_RESPONSE = -1002
        private const val IABHELPER_VERIFICATION_FAILED = -1003
        private const val IABHELPER_SEND_INTENT_FAILED = -1004
        private const val IABHELPER_USER_CANCELLED = -1005
        private const val IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006

        /**
         * Names a store code from 0 to 8 or one of the helper's negative codes; any other code
         * gets its number, e.g. "Unknown response code 12".
         */
        fun getResponseDesc(code: Int): String = when (code) {
            0 -> "OK"
            1 -> "User Canceled"
            2 -> "Service Unavailable"
            3 -> "Billing Unavailable"
            4 -> "Item Unavailable"
            5 -> "Developer Error"
            6 -> "Error"
            7 -> "Item Already Owned"
            8 -> "Item Not Owned"
            IABHELPER_REMOTE_EXCEPTION -> "Remote exception"
            IABHELPER_BAD_RESPONSE -> "Bad response received"
            IABHELPER_VERIFICATION_FAILED -> "Purchase signature verification failed"
            IABHELPER_SEND_INTENT_FAILED -> "Send intent failed"
            IABHELPER_USER_CANCELLED -> "User cancelled"
            IABHELPER_UNKNOWN_PURCHASE_RESPONSE -> "Unknown purchase response"
            else -> "Unknown response code $code"
        }
    }
}
