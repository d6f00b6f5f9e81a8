/*
 * Base Application that, at process start, builds the app-wide services: event bus, privacy
 * helper, Firebase analytics, rating prefs, a custom remote config fetcher, an optional
 * interstitial manager, billing and Firebase Remote Config. Subclasses supply ids, options and
 * hooks, and onCreate calls them in a fixed order: server app id and ad options, then privacy
 * settings are applied, then willInitializePurchaseManager, the product provider, and last the
 * remote config defaults. Afterward everything is reached through the Companion or the static
 * wrappers, which read the fields of the single instance stored in onCreate. Privacy is reapplied
 * whenever a PrivacyStatusChangedEvent is posted, and remote settings are refetched on each
 * activity start.
 */
package net.zalneza.commonlib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalneza.commonlib.api.RemoteConfigFetcher;
import net.zalneza.commonlib.billing.BillingBase;
import net.zalneza.commonlib.billing.BillingManager;
import net.zalneza.commonlib.billing.BillingStub;
import net.zalneza.commonlib.billing.ProductProvider;
import net.zalneza.commonlib.rating.RateDialogPrefs;
import net.zalneza.commonlib.events.PrivacyStatusChangedEvent;
import net.zalneza.commonlib.helpers.InterstitialManager;
import net.zalneza.commonlib.helpers.PrivacyHelper;
import net.zalneza.commonlib.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class CommonApplication extends Application {

    /**
     * Key in the default preferences, not in one of the named files below, under which the install
     * id float is kept.
     */
    private static final String PREF_KEY_NORMALIZED_INSTALL_ID = "_nrminsid";
    /**
     * Each component gets its own private preferences file by these names, so their keys cannot
     * clash.
     */
    private static final String PREFS_NAME_GPLAY_PURCHASE_MANAGER = "_gppm";
    private static final String PREFS_NAME_LRAPPSLIB = "_lrlib";
    private static final String PREFS_NAME_LR_REMOTE_CONFIG = "_lrrc";
    private static final String PREFS_NAME_ADMOB_HELPER = "_admhlp";
    private static final String PREFS_NAME_PRIVACY_HELPER = "_prvhlp";

    /**
     * Switches a subclass returns from getPrivacyOptions; updatePrivacy applies each one only
     * where GDPR applies.
     */
    protected static final class PrivacyOptions {
        private boolean personalizedAdsDisabled;
        private boolean analyticsDisabled;

        public final boolean isPersonalizedAdsDisabled() {
            return personalizedAdsDisabled;
        }

        public final boolean isAnalyticsDisabled() {
            return analyticsDisabled;
        }
    }

    /**
     * Returning null, the default, makes updatePrivacy treat both switches as off.
     */
    protected PrivacyOptions getPrivacyOptions() { return null; };
    /**
     * Passed to RemoteConfigFetcher as this app's id on the config server.
     */
    protected String getLRServerAppId() { return null; };
    protected boolean getGDPR_AlwaysDisallowPersonalizedAds() { return false; };

    /**
     * Returning null leaves the app without an interstitial manager, so getHasAdmob reports false.
     */
    protected abstract InterstitialManager.Options getAdmobOptions();
    /**
     * Returning null skips billing setup and leaves getPurchaseManager returning null.
     */
    protected abstract ProductProvider getProductProvider();

    /**
     * Subclasses put local fallback values here; onCreate hands the filled map to setDefaults.
     */
    protected void initRemoteConfigDefaults(Map<String, Object> defaults) {
    }

    /**
     * Called after privacy settings are applied and before getProductProvider is read.
     */
    protected void willInitializePurchaseManager() {
    }

    protected int getRemoteConfigCacheExpirationSeconds() {
        // 43200 seconds (12 hours); both fetches in fetchRemoteConfig use it unless developer mode
        // is on.
        return 12*60*60;
    }

    private static final String LR_REMOTE_CONFIG_SERVER_URL =
            "https://config-server.example/api/";

    /**
     * Single holder of the app-wide accessors; its getters read the fields of the stored instance.
     */
    public static final Companion Companion = new Companion();

    /**
     * Drawn anew on each process start, unlike the install id, which persists across starts.
     */
    private double _sessionRandomValue;
    /**
     * Null until getNormalizedInstallId first runs; then caches the stored value.
     */
    private Float _normalizedInstallId;
    private EventBus _eventBus;
    private BillingBase _purchaseManager;
    private RemoteConfigFetcher _lrRemoteConfig;
    private FirebaseRemoteConfig _remoteConfig;
    private RateDialogPrefs _lrDataManager;
    private InterstitialManager _admobHelper;
    private PrivacyHelper _privacyHelper;

    /**
     * One generator for the process, shared through Companion.getRandom and used for the install
     * id.
     */
    private static final Random random;

    private static CommonApplication instance;

    static {
        random = new Random();
    }


    @Override public void onCreate() {
        super.onCreate();

        // Set first: the Companion getters and static wrappers dereference this field and throw
        // NullPointerException until it is assigned.
        instance = this;

        _sessionRandomValue = random.nextDouble();

        _eventBus = EventBus.getDefault();
        // Reruns updatePrivacy on the main thread whenever a PrivacyStatusChangedEvent is posted.
        _eventBus.register(new PrivacyUpdateSubscriber());

        // Must be built before updatePrivacy below reads it.
        _privacyHelper = new PrivacyHelper(this, getSharedPreferences(PREFS_NAME_PRIVACY_HELPER, Context.MODE_PRIVATE));

        // A Firebase failure is logged and startup carries on without the analytics property.
        try {
            FirebaseApp.initializeApp(this);
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            // isGooglePlayStore is fixed at true, so the property is always google_play.
            analytics.setUserProperty("app_store", Companion.isGooglePlayStore() ? "google_play" : "amazon");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }

        _lrDataManager = new RateDialogPrefs(getSharedPreferences(PREFS_NAME_LRAPPSLIB, Context.MODE_PRIVATE));
        _lrRemoteConfig = new RemoteConfigFetcher(this, getSharedPreferences(PREFS_NAME_LR_REMOTE_CONFIG, Context.MODE_PRIVATE), LR_REMOTE_CONFIG_SERVER_URL, getLRServerAppId());

        // No options means no ad manager; updatePrivacy and getHasAdmob both handle the null.
        InterstitialManager.Options admobOptions = getAdmobOptions();
        if (admobOptions != null) {
            _admobHelper = new InterstitialManager(this, admobOptions, getSharedPreferences(PREFS_NAME_ADMOB_HELPER, Context.MODE_PRIVATE));
        }

        // Runs after the ad manager exists so its privacy state is set at startup, not only on a
        // later event.
        updatePrivacy();

        willInitializePurchaseManager();

        final ProductProvider productProvider = getProductProvider();
        if (productProvider != null) {
            // With isGooglePlayStore fixed at true, BillingManager is the one built; BillingStub
            // takes no preferences file.
            if (Companion.isGooglePlayStore()) {
                _purchaseManager = new BillingManager(this, getSharedPreferences(PREFS_NAME_GPLAY_PURCHASE_MANAGER, Context.MODE_PRIVATE), productProvider);
            } else {
                _purchaseManager = new BillingStub(this, productProvider);
            }
            _purchaseManager.startSetup();
        }

        try {
            HashMap<String, Object> defaults = new HashMap<>();
            // The subclass fills the map before it reaches Firebase, so these values serve until a
            // fetch is activated.
            initRemoteConfigDefaults(defaults);

            _remoteConfig = FirebaseRemoteConfig.getInstance();
            // Developer mode is fixed off, so the Firebase setting is off too.
            _remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(Companion.isDeveloperModeEnabled()).build());
            _remoteConfig.setDefaults(defaults);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    /**
     * Inner, not static, so onEvent can call the enclosing app's updatePrivacy.
     */
    public final class PrivacyUpdateSubscriber {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public final void onEvent(PrivacyStatusChangedEvent event) {
            updatePrivacy();
        }
    }

    private void updatePrivacy() {
        // When this is false, setChildDirected gets false and analytics collection is enabled,
        // whatever the options say.
        boolean disableDueToGDPR = _privacyHelper.isGdprApplicable();
        DebugLog.logVerbose(TAG, "** Updating privacy settings (GDPR applies: " + disableDueToGDPR + ")**");

        // Ads and analytics sit in separate try blocks so a failure in one still lets the other
        // apply.
        try {
            // True only where GDPR applies and the subclass options ask for it; null options leave
            // it false.
            boolean disableAds = disableDueToGDPR && getPrivacyOptions() != null && getPrivacyOptions().isPersonalizedAdsDisabled();
            if (_admobHelper != null) {
                _admobHelper.setChildDirected(disableAds);
            }
            DebugLog.logVerbose(TAG, "Admob: Disable personalized ads = " + disableAds);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }

        try {
            boolean disableAnalytics = disableDueToGDPR && getPrivacyOptions() != null && getPrivacyOptions().isAnalyticsDisabled();
            // Collection is the inverse of the flag: GDPR applying with analyticsDisabled set
            // turns it off; every other case turns it on.
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(!disableAnalytics);
            DebugLog.logVerbose(TAG, "Firebase Analytics: Disabled = " + disableAnalytics);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    // Random value in [0, 1) that stays the same for an installation; computed once and kept in the default preferences
    private synchronized float getNormalizedInstallId() {
        // The method is synchronized, so two first calls cannot each generate and store a
        // different value.
        if (_normalizedInstallId == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // -1 marks a missing value; nextFloat gives [0, 1), so a saved value never looks
            // missing.
            float installId = -1.0f;
            try {
                // If the key holds another type, getFloat throws, the value stays -1 and is
                // replaced below.
                installId = prefs.getFloat(PREF_KEY_NORMALIZED_INSTALL_ID, -1.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (installId < 0) {
                installId = Companion.getRandom().nextFloat();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat(PREF_KEY_NORMALIZED_INSTALL_ID, installId);
                // apply writes in the background; the cached field serves reads in this process
                // meanwhile.
                editor.apply();
            }

            _normalizedInstallId = installId;
        }

        return _normalizedInstallId;
    }

    /**
     * The static wrappers below forward to Companion and share its precondition that onCreate has
     * run.
     */
    public static final InterstitialManager getAdmobHelper() {
        return Companion.getAdmobHelper();
    }

    public static final EventBus getEventBus() {
        return Companion.getEventBus();
    }

    public static final boolean getHasAdmob() {
        return Companion.getHasAdmob();
    }

    public static final RateDialogPrefs getLRDataManager() {
        return Companion.getLRDataManager();
    }

    public static final RemoteConfigFetcher getLRRemoteConfig() {
        return Companion.getLRRemoteConfig();
    }

    public static final BillingBase getPurchaseManager() {
        return Companion.getPurchaseManager();
    }

    public static final FirebaseRemoteConfig getRemoteConfig() {
        return Companion.getRemoteConfig();
    }

    // Statics for Kotlin callers, which cannot reach the Companion's methods.
    public static final CommonApplication instance() {
        return instance;
    }

    public static final EventBus eventBus() {
        return Companion.getEventBus();
    }

    public static final boolean isAmazonBuild() {
        return Companion.isAmazonBuild();
    }

    public static final boolean isGooglePlayBuild() {
        return Companion.isGooglePlayStore();
    }

    public static final boolean isAdMobEnabled() {
        return Companion.getHasAdmob();
    }

    public static final InterstitialManager getInterstitialManager() {
        return Companion.getAdmobHelper();
    }

    /**
     * Runs on every start of a BaseActivity: the remote settings are fetched when due (both
     * fetchers keep to the cache expiration).
     */
    public static final void onActivityStart() {
        Companion.fetchRemoteConfig();
    }

    private static final String TAG = "LRApp";

    public static final class Companion {

        private Companion() {
        }

        public final CommonApplication getInstance() {
            return instance;
        }

        public final Application getApp() {
            return instance;
        }

        /** True in a debuggable build; false before onCreate. */
        public final boolean isDebug() {
            return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        public final boolean isDebugMode() {
            return isDebug();
        }

        public final boolean isAmazonBuild() {
            return isAmazonStore();
        }

        /**
         * Returns the same object as getLRDataManager.
         */
        public final RateDialogPrefs getRatePreference() {
            return getInstance()._lrDataManager;
        }

        /** The major.minor part of the version name as a number ("5.10.1" gives 5.1); 0 if it has none. */
        public final float getAppVersion() {
            // Only a leading match counts: "v2.0" has none and gives 0, while "7" gives 7.0.
            Matcher matcher = Pattern.compile("^\\d+(\\.\\d+)?").matcher(AppUtils.INSTANCE.getVersionName(getInstance()));
            return matcher.find() ? Float.parseFloat(matcher.group()) : 0f;
        }

        public final void fetchRemoteConfig() {
            // Developer mode would shrink both expirations to one second; otherwise both use
            // getRemoteConfigCacheExpirationSeconds.
            getLRRemoteConfig().fetchRemoteSettingsIfDue(isDeveloperModeEnabled() ? 1 : getInstance().getRemoteConfigCacheExpirationSeconds());
            // Fetched values take effect only when RemoteConfigFetchListener activates them.
            getRemoteConfig().fetch(!isDeveloperModeEnabled() ? getInstance().getRemoteConfigCacheExpirationSeconds() : 1).addOnCompleteListener(RemoteConfigFetchListener.INSTANCE);
        }

        public final float getNormalizedInstallId() {
            return getInstance().getNormalizedInstallId();
        }

        public final Random getRandom() {
            return random;
        }

        public final EventBus getEventBus() {
            return getInstance()._eventBus;
        }

        public final BillingBase getPurchaseManager() {
            return getInstance()._purchaseManager;
        }

        public final RateDialogPrefs getLRDataManager() {
            return getInstance()._lrDataManager;
        }

        public final RemoteConfigFetcher getLRRemoteConfig() {
            return getInstance()._lrRemoteConfig;
        }

        public final FirebaseRemoteConfig getRemoteConfig() { return getInstance()._remoteConfig; }

        public final InterstitialManager getAdmobHelper() {
            return getInstance()._admobHelper;
        }

        /**
         * True exactly when getAdmobOptions returned non-null during onCreate.
         */
        public final boolean getHasAdmob() { return getInstance()._admobHelper != null; }

        /**
         * Fixed value; isAmazonStore returns its opposite, and onCreate's billing and analytics
         * choices follow it.
         */
        public final boolean isGooglePlayStore() {
            return true;
        }

        public final boolean isAmazonStore() {
            return false;
        }

        public final boolean isDeveloperModeEnabled() {
            return false;
        }
    }
}
