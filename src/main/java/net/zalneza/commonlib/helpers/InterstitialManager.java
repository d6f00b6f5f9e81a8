/*
 * Loads AdMob banners and interstitials, and decides when an interstitial may be shown. The
 * constructor initializes Mobile Ads and registers activity lifecycle callbacks that start a new
 * Session once the app has stayed in the background for the session timeout. Slots made by
 * createSlot load banners into a container and keep one pending interstitial per slot id in the
 * manager's shared map. loadInterstitial requests an ad, and showInterstitial shows it only when
 * canShow passes, then frees the slot. canShow weighs the session's display count and start time,
 * the lifetime count kept in SharedPreferences, and the configured counter, intervals and delays.
 */
package net.zalneza.commonlib.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;

import net.zalneza.commonlib.CommonApplication;
import net.zalneza.commonlib.DebugLog;
import net.zalneza.commonlib.ErrorLogger;

public final class InterstitialManager {

    private static final String TAG = InterstitialManager.class.getSimpleName();

    /**
     * Used when intervals is null: every interstitial then needs 120 seconds since the session
     * start or the previous opened ad.
     */
    private static final int[] DEFAULT_INTERVALS = {120};

    /**
     * Each id is registered as a test device on every request built by buildAdRequest.
     */
    private static final String[] TEST_DEVICE_IDS = {
            "892C1E2E15D1121FD6E83205FBEBABC1"
    };

    private final Context context;
    private final Options options;
    private final SharedPreferences prefs;

    /**
     * canShow refuses until this reaches minCounter, unless forceShow is set.
     */
    private int counter;
    private int minCounter;
    /**
     * When true, canShow returns true as soon as an ad is loaded, skipping the disabled, counter,
     * session cap and timing checks.
     */
    private boolean forceShow;
    /**
     * Seconds added to the required interval only while no interstitial has ever been displayed,
     * as counted in preferences.
     */
    private int extraDelay;
    /**
     * Seconds required before each successive display in a session, indexed by that session's
     * display count, with the last entry reused for all later displays.
     */
    private int[] intervals;
    /**
     * canShow refuses once this session has opened this many interstitials.
     */
    private int maxSessionDisplays = 3;
    /**
     * How long, in seconds, the app must stay in the background before returning starts a fresh
     * Session.
     */
    private int sessionTimeoutSeconds = 1800; // 30 min

    private boolean childDirected;
    private boolean adsDisabled;
    /**
     * A one-shot bypass of the timing check, consumed by the next canShow that reaches it.
     */
    private boolean alwaysShowNext;

    public final int getCounter() {
        return counter;
    }

    public final int getMinCounter() {
        return minCounter;
    }

    public final boolean isForceShow() {
        return forceShow;
    }

    public final int getExtraDelay() {
        return extraDelay;
    }

    public final int[] getIntervals() {
        return intervals;
    }

    public final int getMaxSessionDisplays() {
        return maxSessionDisplays;
    }

    public final int getSessionTimeoutSeconds() {
        return sessionTimeoutSeconds;
    }

    public final void setChildDirected(boolean childDirected) {
        this.childDirected = childDirected;
    }

    public final void setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
    }

    public final boolean isAdsDisabled() {
        return adsDisabled;
    }

    public final void setAlwaysShowNext(boolean alwaysShowNext) {
        this.alwaysShowNext = alwaysShowNext;
    }

    public final boolean isAlwaysShowNext() {
        return alwaysShowNext;
    }

    /**
     * Lifetime count across launches, raised in onAdOpened, which decides whether the first-ad
     * extra delay applies.
     */
    public final int getInterstitialsDisplayed() {
        return prefs.getInt("lft_interstitials_displayed", 0);
    }

    public interface Listener {
        void onAdClosed();
    }

    /**
     * Belongs to one manager instance and reads its session, prefs and settings directly, so it is
     * created through createSlot. Slots with the same slot id share one pending interstitial.
     */
    public final class AdSlot {
        private ViewGroup adContainer;
        private AdView banner;
        private boolean bannerHidden;
        private boolean displayed;
        private Listener listener;

        /**
         * Banner ad unit; when null or empty, loadBanner does nothing.
         */
        private final String adUnitId;
        /**
         * Interstitial ad unit and key into the shared interstitials map; when null or empty, no
         * interstitial is ever stored or loaded.
         */
        private final String slotId;

        private final AdListener adListener = new AdListener() {
            // Counts one more displayed interstitial, for this session and overall
            @Override
            public void onAdOpened() {
                // Restarting the clock here makes canShow's elapsed time count from the most
                // recently opened ad.
                session.setStartTime(System.currentTimeMillis());
                session.setDisplayCount(session.getDisplayCount() + 1);
                prefs.edit().putInt("lft_interstitials_displayed", getInterstitialsDisplayed() + 1).apply();
            }

            @Override
            public void onAdClosed() {
                Listener listener = getListener();
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                DebugLog.logWarning(TAG, "Can't load ad: " + errorCode);
                // Frees the slot so the next loadInterstitial requests a new one.
                setInterstitial(null);
            }
        };

        public AdSlot(String adUnitId, String slotId) {
            this.adUnitId = adUnitId;
            this.slotId = slotId;
        }

        public final Listener getListener() {
            return listener;
        }

        public final InterstitialAd getInterstitial() {
            return (slotId == null || slotId.length() == 0) ? null : interstitials.get(slotId);
        }

        /**
         * A null argument empties the slot, which is what lets loadInterstitial request again.
         */
        public final void setInterstitial(InterstitialAd interstitial) {
            if (slotId != null && slotId.length() != 0) {
                interstitials.put(slotId, interstitial);
            }
        }

        public final void pauseBanner() {
            if (banner != null) {
                banner.pause();
            }
        }

        public final void resumeBanner() {
            if (banner != null) {
                banner.resume();
            }
        }

        public final void destroyBanner() {
            if (banner != null) {
                banner.destroy();
            }
            // Cleared even if there was no banner, so a later loadBanner can build a new one.
            banner = null;
        }

        public final void loadBanner(Context context, ViewGroup adContainer, AdSize adSize) {
            // Loads at most one banner per slot; a second call is ignored until destroyBanner
            // resets it.
            if (!isAdsDisabled() && !bannerHidden && banner == null && adUnitId != null && adUnitId.length() > 0) {
                try {
                    this.adContainer = adContainer;
                    banner = new AdView(context);
                    banner.setAdSize(adSize);
                    banner.setAdUnitId(adUnitId);
                    adContainer.addView(banner);
                    banner.loadAd(buildAdRequest());
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.logException(e);
                    // Detaching and clearing the banner after a failure lets a later call retry
                    // from scratch.
                    adContainer.removeView(banner);
                    banner = null;
                }
            }
        }

        /**
         * Checks run in a fixed order: a loaded ad, then forceShow, then the disabled and
         * displayed flags, the counter, the session cap, alwaysShowNext, and finally time. For
         * example, with intervals {60, 120, 300} and two displays this session, the index is
         * min(2, 2) = 2, so 300000 ms must have passed; if no ad was ever shown and extraDelay is
         * 30, that grows to 330000 ms.
         */
        public final boolean canShow() {
            InterstitialAd interstitial = getInterstitial();
            if (interstitial == null || !interstitial.isLoaded()) {
                DebugLog.logVerbose(TAG, "IAd not loaded yet (nil: " + (interstitial == null) + ")");
                return false;
            }

            if (forceShow) return true;

            if (isAdsDisabled() || displayed) {
                DebugLog.logVerbose(TAG, "Can't display interstitials");
                return false;
            }

            if (counter < minCounter) {
                DebugLog.logVerbose(TAG, "Counter not reached");
                return false;
            }

            if (session.getDisplayCount() >= maxSessionDisplays) {
                DebugLog.logVerbose(TAG, "Too many displays this session");
                return false;
            }

            // Checked after the cap, so it cannot exceed maxSessionDisplays, and it is reset here
            // so only one display skips the timing check.
            if (alwaysShowNext) {
                DebugLog.logVerbose(TAG, "Always show next ad == true");
                alwaysShowNext = false;
                return true;
            }

            long elapsed = System.currentTimeMillis() - session.getStartTime();
            int[] requiredIntervals = intervals != null ? intervals : DEFAULT_INTERVALS;
            // Clamping the index keeps a short array in range; with the default {120} every
            // display uses 120.
            int requiredInterval = requiredIntervals[Math.min(session.getDisplayCount(), requiredIntervals.length - 1)];
            long requiredDelay = requiredInterval * 1000L;

            // if is first interstitial, add extra delay
            if (getInterstitialsDisplayed() == 0) {
                requiredDelay += extraDelay * 1000L;
            }

            if (elapsed < requiredDelay) {
                DebugLog.logVerbose(TAG, "Not enough time elapsed (" + elapsed + " ms), needs at least " + requiredDelay + " ms (sessionDisplays = " + session.getDisplayCount() + ")");
                return false;
            }

            DebugLog.logVerbose(TAG, "counter = " + counter + ", sessionDisplays = " + session.getDisplayCount() + ", elapsedTime = " + elapsed);
            return true;
        }

        /**
         * Returns early with a log when ads are off, the slot has no id, or an ad is already
         * pending.
         */
        public final void loadInterstitial() {
            InterstitialAd interstitial = getInterstitial();
            // A pending interstitial is never replaced; a new one is requested only after
            // showInterstitial or a failed load has cleared the previous one.
            if (isAdsDisabled() || displayed || interstitial != null || slotId == null || slotId.length() == 0) {
                DebugLog.logVerbose(TAG, "lI() Failed to load interstitial: dI=" + displayed + ", dAA=" + isAdsDisabled() + ", nil=" + (interstitial == null) + ", id=" + slotId);
                return;
            }

            InterstitialAd newIntersitial = new InterstitialAd(context);
            newIntersitial.setAdListener(adListener);
            newIntersitial.setAdUnitId(slotId);
            // Stored before loading, so a failure reported during loadAd clears it.
            setInterstitial(newIntersitial);
            newIntersitial.loadAd(buildAdRequest());
            DebugLog.logVerbose(TAG, "Loading interstitial");
        }

        /**
         * The null check in canShow means getInterstitial cannot return null here. Clearing the
         * slot right after show lets the next loadInterstitial fetch a replacement.
         */
        public final boolean showInterstitial() {
            if (canShow()) {
                getInterstitial().show();
                setInterstitial(null);
                return true;
            }
            return false;
        }
    }

    private final HashMap<String, AdSlot> slots = new HashMap<>();

    public static final class Options {
        private String appId;
        private String maxAdContentRating;

        public final String getAppId() {
            return appId;
        }

        public final String getMaxAdContentRating() {
            return maxAdContentRating;
        }
    }

    /**
     * Per-session state: displays so far and the time the interval clock was last restarted, set
     * at session start and on each opened ad.
     */
    public static final class Session {
        private int displayCount;
        private long startTime;

        public Session(long startTime) {
            this.startTime = startTime;
        }

        public final long getStartTime() {
            return startTime;
        }

        public final void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public final void setDisplayCount(int displayCount) {
            this.displayCount = displayCount;
        }

        public final int getDisplayCount() {
            return displayCount;
        }
    }

    /**
     * Replaced by the lifecycle callbacks after a long background stay, which resets the display
     * count to zero and restarts the clock.
     */
    private Session session = new Session(System.currentTimeMillis());
    /**
     * Keyed by slot id and shared by all slots of this manager.
     */
    private final HashMap<String, InterstitialAd> interstitials = new HashMap<>();
    /**
     * Set when the last started activity stops, and cleared on the next return to the foreground.
     */
    private Long backgroundedAt;

    public InterstitialManager(Context _context, Options _options, SharedPreferences _prefs) {
        this.context = _context;
        this.options = _options;
        this.prefs = _prefs;

        // An initialization failure is logged so that construction still finishes and the
        // lifecycle callbacks get registered.
        try {
            MobileAds.initialize(context, options.getAppId());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }

        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            // Number of activities between start and stop; zero means the app is in the
            // background.
            private int startedActivities;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                --startedActivities;
                if (startedActivities == 0) {
                    DebugLog.logVerbose(TAG, "App went to background");
                    backgroundedAt = System.currentTimeMillis();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Checked before the increment, so only the first activity started after a
                // background stay tests the timeout.
                if (startedActivities == 0) {
                    DebugLog.logVerbose(TAG, "App went to foreground");
                    // if app went to background for...
                    if (backgroundedAt != null) {
                        // ...longer than session timeout,
                        long timeInBackground = System.currentTimeMillis() - backgroundedAt;

                        // With the default 1800 seconds the threshold is 1800000 ms; a shorter
                        // absence keeps the current session and its display count.
                        if (timeInBackground >= getSessionTimeoutSeconds() * 1000) {
                            // then start a new session
                            session = new Session(System.currentTimeMillis());
                            DebugLog.logVerbose(TAG, "App remained in background for too long (" + timeInBackground + " >= " + (getSessionTimeoutSeconds() * 1000) + "), new session started");
                        }

                        // Cleared even when no new session starts, so a later return measures only
                        // its own background stay.
                        backgroundedAt = null;
                    }
                }
                ++startedActivities;
            }
        };

        // Callbacks go on the application object, so they see activities from the whole app, not
        // only from the passed context.
        CommonApplication.Companion.getApp().registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Builds the request for every banner and interstitial, so test devices, the content rating
     * and the non-personalized flag apply to all of them.
     */
    public final AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        // test devices
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        for (String deviceId : TEST_DEVICE_IDS) {
            builder.addTestDevice(deviceId);
        }

        Bundle extras = new Bundle();
        String maxAdContentRating = options.getMaxAdContentRating();
        // The rating extra is sent only when one is configured; an empty string counts as none.
        if (maxAdContentRating != null && maxAdContentRating.length() != 0) {
            extras.putString("max_ad_content_rating", options.getMaxAdContentRating());
            DebugLog.logInfo(TAG, "NOTE: Ad request with max content rating of " + options.getMaxAdContentRating());
        }
        // Set by updatePrivacy when the privacy options turn off personalized ads.
        if (childDirected) {
            // The value "1" in the AdMob "npa" extra asks for non-personalized ads.
            extras.putString("npa", "1");
        }
        // Attached even when empty, since extras only reach AdMob through its adapter class.
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

        return builder.build();
    }

    public final AdSlot createSlot(String adUnitId, String slotId) {
        return new AdSlot(adUnitId, slotId);
    }

}
