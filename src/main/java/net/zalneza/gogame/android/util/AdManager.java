/*
 * Shows AdMob banner and interstitial ads, each enabled by a bit in flags. Those bits must be set
 * through setFlags before attachBanner or resumeAds do anything. An interstitial is loaded on
 * resume and again each time one closes, and showInterstitialIfReady counts actions and shows the
 * ad only when the gating rules allow. The timing counters are static, so every AdManager in the
 * process shares them, while the loaded ad and the banner belong to one instance.
 */
package net.zalneza.gogame.android.util;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import net.zalneza.gogame.R;

public class AdManager extends AdListener {
    private static final String tag = "AdManager";
    public static final int FLAG_INTERSTITIAL_FULLSCREEN     = 0x0001;
    public static final int FLAG_BANNER_BOTTOM               = 0x0002;

    /**
     * lastShownTime is epoch milliseconds, or 0 until the first interstitial load. shownCount
     * counts opened interstitials, and actionCount counts calls to showInterstitialIfReady.
     */
    private static long lastShownTime = 0;
    private static int shownCount = 0;
    private static int actionCount = 0;

    private int flags;
    private InterstitialAd interstitial;
    private AdView banner;
    private Context context;

    public AdManager(Context context) {
	   this.context = context;
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addTestDevice("6BA6CFE9225DA2B41CF3AB0302C9E79E")
            .build();

    }

    public void resumeAds() {
        if (banner != null)
            banner.resume();
        if ((flags & FLAG_INTERSTITIAL_FULLSCREEN) > 0)
            loadInterstitial();
    }

    public void pauseAds() {
        if (banner != null)
            banner.pause();
    }

    public void destroyBanner() {
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void attachBanner(ViewGroup viewGroup, AdSize adSize) {
        String adId = context.getString(R.string.admob_banner_id);
        // An empty banner id or an unset bottom-banner flag leaves banner null, so pauseAds,
        // resumeAds and destroyBanner skip it.
        if (adId == null || adId.length() <= 0 || (flags & FLAG_BANNER_BOTTOM) <= 0) {
            return;
        }

        banner = new AdView(context);
        banner.setAdSize(adSize);
        banner.setAdUnitId(adId);

        viewGroup.addView(banner);

        banner.loadAd(buildAdRequest());
    }

    // Interstitial
    //region

    private void loadInterstitial() {
        String adId = context.getString(R.string.admob_interstitial_id);

        // KLUDGE: Set this value to prevent the ad to be displayed immediately.
        if (lastShownTime <= 0)
            lastShownTime = System.currentTimeMillis();

        // An interstitial already held is kept, so repeated resumes don't request a second one.
        if (adId != null && adId.length() > 0 && interstitial == null) {
            interstitial = new InterstitialAd(context);
            interstitial.setAdListener(this);
            interstitial.setAdUnitId(adId);
            interstitial.loadAd(buildAdRequest());
        }
    }

    public boolean shouldShowInterstitial() {
        // At least 10 actions must have been counted, and no more ads are shown after four. The
        // wait grows with each shown ad: 210 s before the first, 285 s after one, and 360 s after
        // two.
        if ((flags & FLAG_INTERSTITIAL_FULLSCREEN) <= 0 || actionCount < 10 || interstitial == null || !interstitial.isLoaded() || shownCount >= 4)
            return false;

        long timeout = (shownCount * 75) + 210;
        if ((System.currentTimeMillis() - lastShownTime) >= (timeout * 1000))
            return true;
        else
            return false;
    }

    public void showInterstitialIfReady() {
        actionCount++;
        if (shouldShowInterstitial()) {
            interstitial.show();
            // Once the shown ad is dropped, the next one only arrives through the load in
            // onAdClosed.
            interstitial = null;
        }
    }

    @Override
    public void onAdOpened() {
        lastShownTime = System.currentTimeMillis();
        shownCount++;
    }

    @Override
    public void onAdClosed() {
        loadInterstitial();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.w(tag, "Can't load ad : " + errorCode);
        // Cleared so the next loadInterstitial requests a new one.
        interstitial = null;
    }

    //endregion

}
