/*
 * Sets up the toolbar, banner and interstitial ads, and the in-app purchase flow for every
 * activity that extends this base. onCreate makes an ad slot when AdMob is enabled. setContentView
 * then finds the toolbar and banner container and calls updateAds, which loads the banner or, once
 * any purchase exists, destroys and hides it. Between onStart and onStop the activity listens on
 * the application event bus: MessageText shows a toast, Title starts a purchase, and LoadingEvent
 * reruns updateAds. A pending interstitial Runnable runs either at once, when no ad is shown, or
 * at the next onResumeFragments.
 */
package net.zalneza.commonlib.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.gms.ads.AdSize
import net.zalneza.commonlib.CommonApplication
import net.zalneza.commonlib.R
import net.zalneza.commonlib.billing.BillingManager
import net.zalneza.commonlib.events.LoadingEvent
import net.zalneza.commonlib.events.MessageText
import net.zalneza.commonlib.events.Title
import net.zalneza.commonlib.helpers.InterstitialManager
import net.zalneza.commonlib.views.DrawShadowFrameLayout
import org.greenrobot.eventbus.Subscribe

abstract class BaseActivity : AppCompatActivity() {
    protected var toolbar: Toolbar? = null
        private set

    /**
     * Null when AdMob was disabled in onCreate. updateAds reaches its !! uses only after checking
     * isAdMobEnabled, the same condition under which the slot was made.
     */
    protected var admobScreenHelper: InterstitialManager.AdSlot? = null
        private set

    protected open fun showBackIcon(): Boolean {
        return true
    }

    protected open fun showToolbarShadow_Api21(): Boolean {
        return true
    }

    protected open fun noAdsIfPurchaseCompleted(): Boolean {
        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The banner and interstitial ids come from the subclass hooks, which return null by
        // default.
        admobScreenHelper = if (CommonApplication.isAdMobEnabled()) {
            CommonApplication.getInterstitialManager().createSlot(
                admobBannerId(),
                admobInterstitialId()
            )
        } else {
            null
        }
        super.onCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        // A layout without a toolbar view leaves toolbar null, so the action bar and shadow setup
        // is skipped.
        toolbar = findViewById(R.id.toolbar)
        toolbar?.let {
            setSupportActionBar(it)

            // set up the drop shadow below the toolbar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && showToolbarShadow_Api21()) {
                (findViewById(R.id.toolbar_shadow_overlay) as? DrawShadowFrameLayout)?.setShadowVisible(false, false)
            }
        }

        // Taps on the up arrow reach onOptionsItemSelected, which finishes the activity.
        if (showBackIcon()) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // A layout with no banner container leaves this null, and updateAds then returns without
        // touching the ads.
        _admobBannerAdContainer = findViewById(R.id.admob_banner_ad_container)

        // The subclass hook runs before the first updateAds, so it can prepare the slot before a
        // banner loads.
        initializeAdmobScreenHelper()
        updateAds()
    }



    override fun onStart() {
        super.onStart()
        // This pairs with the unregister in onStop, so the onEvent handlers fire only while the
        // activity is started.
        CommonApplication.getEventBus().register(this)
        CommonApplication.onActivityStart()

        // This runs again on every start, so a purchase made on another screen hides the banner on
        // return.
        updateAds()

        // The cast requires the purchase manager to be a BillingManager on Play builds.
        if (CommonApplication.isGooglePlayBuild() && CommonApplication.getPurchaseManager() != null) {
            (CommonApplication.getPurchaseManager() as BillingManager).refreshInventory(true, true)
        }
    }

    override fun onResume() {
        super.onResume()
        admobScreenHelper?.resumeBanner()
    }

    override fun onPause() {
        super.onPause()
        admobScreenHelper?.pauseBanner()
    }

    override fun onStop() {
        super.onStop()
        CommonApplication.getEventBus().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        admobScreenHelper?.destroyBanner()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // When showInterstitial returned true, the stored Runnable waits until fragments resume,
        // which happens when the activity comes back to the front.
        tryCallInterstitialOnFinished()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Pass on the activity result to the helper for handling
        if (requestCode == RC_PURCHASE_FLOW && CommonApplication.isGooglePlayBuild()) {
            (CommonApplication.getPurchaseManager() as BillingManager).inventoryHelper?.handleActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun loadInterstitial() {
        admobScreenHelper?.loadInterstitial()
    }

    fun showInterstitialIfReady(intentOnFinished: Intent) {
        // Wrapping the Intent lets the next screen open either after the ad or at once when none
        // is shown.
        showInterstitialIfReady(Runnable { startActivity(intentOnFinished) })
    }

    fun showInterstitialIfReady(interstitialOnFinished: Runnable) {
        // The Runnable is stored before the ad shows so onResumeFragments can run it. A second
        // call before then replaces the first Runnable.
        _interstitialOnFinished = interstitialOnFinished

        // A null slot counts as not shown. After an ad is shown, the next one is preloaded.
        val result = admobScreenHelper?.showInterstitial() ?: false
        if (result)
            loadInterstitial()
        else
            tryCallInterstitialOnFinished()
    }

    private fun tryCallInterstitialOnFinished() {
        // Clearing after the run means each stored Runnable runs at most once.
        _interstitialOnFinished?.run()
        _interstitialOnFinished = null
    }

    private var _admobBannerAdContainer: ViewGroup? = null
    private var _interstitialOnFinished: Runnable? = null

    protected open fun initializeAdmobScreenHelper() {

    }

    protected open fun admobBannerId(): String? {
        return null
    }

    protected open fun admobInterstitialId(): String? {
        return null
    }

    private fun updateAds() {
        if (_admobBannerAdContainer == null || !CommonApplication.isAdMobEnabled()) {
            return
        }

        val purchaseStore = CommonApplication.getPurchaseManager()
        val hasPurchases = purchaseStore != null && purchaseStore.hasPurchases()

        // Example: if the purchase store reports purchases, ads are disabled app-wide, the banner
        // is destroyed and the container becomes GONE.
        CommonApplication.getInterstitialManager().setAdsDisabled(hasPurchases)
        if (hasPurchases) {
            admobScreenHelper!!.destroyBanner()
            _admobBannerAdContainer!!.visibility = View.GONE
        } else {
            admobScreenHelper!!.loadBanner(this, _admobBannerAdContainer!!, AdSize.SMART_BANNER)
            _admobBannerAdContainer!!.visibility = View.VISIBLE
        }
    }

    @Subscribe
    fun onEvent(event: MessageText) {
        Toast.makeText(this, event.resolve(this), Toast.LENGTH_SHORT).show()
    }


    @Subscribe
    fun onEvent(event: Title) {
        CommonApplication.getPurchaseManager()?.let {
            // The event text names the item to buy. The request code routes the result back
            // through onActivityResult.
            it.launchPurchase(this, event.text, RC_PURCHASE_FLOW)
        }
    }

    @Subscribe
    fun onEvent(event: LoadingEvent) {
        updateAds()
    }

    companion object {
        /**
         * Request code shared by launchPurchase and the check in onActivityResult.
         */
        const val RC_PURCHASE_FLOW = 799
    }
}
