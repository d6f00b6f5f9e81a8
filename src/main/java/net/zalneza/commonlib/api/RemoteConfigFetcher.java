/*
 * Fetches remote settings at most once per interval and copies each received key/value pair into
 * SharedPreferences as strings. The constructor builds a Retrofit client with a Gson converter for
 * LRServerApi and computes a client code from the app version. fetchRemoteSettingsIfDue compares
 * the current time with a stored last-fetch timestamp, enqueues an asynchronous request when due,
 * and records the new timestamp at once. The callback writes into the same SharedPreferences that
 * hold that timestamp, then posts a RemoteSettingsUpdatedEvent on the application event bus.
 */
package net.zalneza.commonlib.api;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.zalneza.commonlib.CommonApplication;
import net.zalneza.commonlib.DebugLog;
import net.zalneza.commonlib.api.models.RemoteConfigData;
import net.zalneza.commonlib.events.RemoteSettingsUpdatedEvent;
import net.zalneza.commonlib.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RemoteConfigFetcher {

    public static final Companion companion = new Companion(null);
    private static final String tag = RemoteConfigFetcher.class.getSimpleName();
    private final Context context;
    private final String appId;
    /**
     * Set once at construction and sent with every request as the ct query parameter.
     */
    private final int clientCode;
    private final LRServerApi serverApi;
    private final SharedPreferences prefs;

    public RemoteConfigFetcher(final Context context, final SharedPreferences prefs, final String serverUrl,
                               final String appId) {
        // These checks throw at once for a null context, prefs or serverUrl; appId is not checked
        // here because fetchRemoteSettingsIfDue treats null or empty as no app ID.
        Intrinsics.checkParameterIsNotNull(context, "_context");
        Intrinsics.checkParameterIsNotNull(prefs, "_prefs");
        Intrinsics.checkParameterIsNotNull(serverUrl, "serverUrl");
        this.context = context;
        this.prefs = prefs;
        this.appId = appId;
        // Scales the app version by 100 and truncates, so a version of 2.5 gives 250 and
        // clientCode becomes 251.
        final int version = (int) (CommonApplication.Companion.getAppVersion() * 100);
        this.clientCode = version + 1;
        // Retrofit rejects a base URL whose path does not end in a slash, so serverUrl must end
        // with one if it has path segments.
        final LRServerApi api = new Retrofit.Builder().baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(LRServerApi.class);
        Intrinsics.checkExpressionValueIsNotNull(api, "retrofit.create(LRServerApi::class.java)");
        this.serverApi = api;
    }

    /**
     * Returns immediately and does its network work in the background; nothing is fetched while
     * appId is null or empty. An interval of 0 makes every call due; with 3600 and a last fetch
     * 1,800,000 ms ago, 1,800,000 is below 3,600,000, so no request is sent.
     */
    public final void fetchRemoteSettingsIfDue(final int intervalSeconds) {
        final String appId = this.appId;
        if (appId == null || appId.length() == 0) {
            DebugLog.logVerbose(RemoteConfigFetcher.tag, "No app ID set, will not fetch remote settings");
        } else {
            final long currentTimeMillis = System.currentTimeMillis();
            // A missing timestamp reads as 0, so the first call on a fresh install is always due.
            final long lastFetch = this.prefs.getLong("__lrrc_last_fetch", 0L);
            // A negative interval falls back to 12 hours
            if (currentTimeMillis - lastFetch < ((intervalSeconds >= 0) ? intervalSeconds : 43200) * 1000L) {
                DebugLog.logVerbose(RemoteConfigFetcher.tag, "Not enough time elapsed since last fetch (" + (currentTimeMillis - lastFetch) + "), will not fetch again yet");
            } else {
                DebugLog.logVerbose(RemoteConfigFetcher.tag, "Fetch remote settings now");
                this.serverApi.fetchRemoteSettings(appId, AppUtils.INSTANCE.getLanguageCode(this.context),
                        this.clientCode, AppUtils.INSTANCE.getVersionName(this.context))
                        .enqueue(new Callback<RemoteConfigData>() {
                            @Override
                            public void onFailure(final Call<RemoteConfigData> call, final Throwable t) {
                                Intrinsics.checkParameterIsNotNull(call, "call");
                                Intrinsics.checkParameterIsNotNull(t, "t");
                                DebugLog.logVerbose(RemoteConfigFetcher.tag,
                                        "RC fetch failed: " + t + ": " + t.getMessage());
                            }

                            @Override
                            public void onResponse(final Call<RemoteConfigData> call, final Response<RemoteConfigData> response) {
                                Intrinsics.checkParameterIsNotNull(call, "call");
                                Intrinsics.checkParameterIsNotNull(response, "response");
                                // A non-2xx status leaves the stored settings untouched and posts
                                // no event.
                                if (!response.isSuccessful()) {
                                    DebugLog.logVerbose(RemoteConfigFetcher.tag,
                                            "RC fetch failed: HTTP " + response.code());
                                    return;
                                }
                                final RemoteConfigData remoteConfigData = response.body();
                                // A null body or an empty list writes nothing and posts no event.
                                if (remoteConfigData != null && !remoteConfigData.getSettings().isEmpty()) {
                                    for (final RemoteConfigData.Entry entry : remoteConfigData.getSettings()) {
                                        // Each entry is applied through its own editor, so entries
                                        // land one at a time, and a key repeated later in the list
                                        // overwrites the earlier value.
                                        final SharedPreferences.Editor editor = RemoteConfigFetcher.this.prefs.edit();
                                        Intrinsics.checkExpressionValueIsNotNull(editor, "editor");
                                        editor.putString(entry.getK(), entry.getV());
                                        editor.apply();
                                        DebugLog.logVerbose(RemoteConfigFetcher.tag, "Received remote setting: " + entry.getK() + " = " + entry.getV());
                                    }
                                    // Posted once, after all entries have been written.
                                    CommonApplication.Companion.getEventBus().post(new RemoteSettingsUpdatedEvent());
                                }
                            }
                        });
                // Stored right after enqueueing, before any response arrives, so a failed or
                // pending request still counts as a fetch and repeated calls inside the interval
                // send nothing more.
                final SharedPreferences.Editor editor = this.prefs.edit();
                Intrinsics.checkExpressionValueIsNotNull(editor, "editor");
                editor.putLong("__lrrc_last_fetch", currentTimeMillis);
                editor.apply();
            }
        }
    }

    /**
     * Carries no state or methods; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }
}
