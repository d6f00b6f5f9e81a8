/*
 * Fetches info messages for one app from a server, picks the first one the user may still see, and
 * notifies listeners. SharedPreferences hold a launch counter and one view counter per message id,
 * and both decide whether a message qualifies. A caller increments the launch count and calls
 * checkForUpdates. After a listener fires, the caller calls popNextMessageToDisplay, which counts
 * the view and clears the waiting message.
 */
package net.zalneza.api;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import net.zalneza.api.models.InfoMessage;
import net.zalneza.api.models.InfoMessageList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class InfoMessageManager {
	public interface Listener {
		public void onNewMessageToDisplay();
	}
	
	private static final String TAG = InfoMessageManager.class.getSimpleName();
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_VIEW_COUNT_PREFIX = "vc_";
	
	private List<Listener> _listeners = new ArrayList<Listener>();
	private final SharedPreferences _prefs;
	private final String _appId;
	private final AppServerApi _api;
	/**
	 * Holds at most one message between a successful check and the next pop; a later qualifying
	 * check overwrites it.
	 */
	private InfoMessage _waitingMessage;

	public InfoMessageManager(SharedPreferences prefs, String appId) {
		_prefs = prefs;
		_appId = appId;
		
		// Maps snake_case JSON keys onto the camelCase model fields, e.g.
		// first_display_after_launches to firstDisplayAfterLaunches.
		Gson gson = new GsonBuilder()
		        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
		        .create();

		Retrofit retrofit = new Retrofit.Builder()
			.baseUrl("https://app-server.example/")
			.addConverterFactory(GsonConverterFactory.create(gson))
			.build();
		_api = retrofit.create(AppServerApi.class);
	}
	
	public void incrementLaunchCount() {
		int launchCount = _prefs.getInt(PREF_LAUNCH_COUNT, 0);
		// commit writes synchronously, so the new count is on disk before any check that follows.
		_prefs.edit().putInt(PREF_LAUNCH_COUNT, launchCount + 1).commit();
	}
	
	public void checkForUpdates(final boolean checkDebugMessages) {
		if (checkDebugMessages)
			Log.d(TAG, "Checking for updates (including debug)");
		
		// The server gets debug=1 or debug=0; failures and non-2xx replies are only logged and
		// leave the waiting message unchanged.
		_api.getAppMessages(_appId, checkDebugMessages ? "1" : "0")
				.enqueue(new Callback<InfoMessageList>() {
					@Override
					public void onResponse(Call<InfoMessageList> call, Response<InfoMessageList> response) {
						if (!response.isSuccessful()) {
							Log.w(TAG, "RECEIVED_ERR: " + response.code());
							return;
						}
						pushFirstValidMessage(response.body().messages);
					}
					
					@Override
					public void onFailure(Call<InfoMessageList> call, Throwable t) {
						t.printStackTrace();
					}
				});
	}

	private boolean isValidMessage(InfoMessage msg) {
		final int launchCount = _prefs.getInt(PREF_LAUNCH_COUNT, 0);
		final int viewCount = _prefs.getInt(PREF_VIEW_COUNT_PREFIX + msg.id, 0);
		
		// Example: at launch count 3, a message with firstDisplayAfterLaunches 3 and maxViewCount
		// 2 qualifies after one view, and stops qualifying after its second.
		return (launchCount >= msg.firstDisplayAfterLaunches &&
				viewCount < msg.maxViewCount);
	}
	
	private void pushFirstValidMessage(List<InfoMessage> messages) {
		// The server's list order sets the priority; if none qualify, no listener fires and any
		// earlier waiting message stays.
		for (InfoMessage msg : messages) {
			if (isValidMessage(msg)) {
				_waitingMessage = msg;
				fireOnNewMessageToDisplay();
				return;
			}
		}
	}

	public InfoMessage popNextMessageToDisplay() {
		if (_waitingMessage == null) {
			return null;
		} else {
			final String key = PREF_VIEW_COUNT_PREFIX + _waitingMessage.id;
			final int viewCount = _prefs.getInt(key, 0);
			// The view is counted when the message is popped, not when it arrives, so a message
			// that is fetched but never popped can be offered again.
			_prefs.edit().putInt(key, viewCount + 1).apply();
			
			InfoMessage msg = _waitingMessage;
			_waitingMessage = null;
			return msg;
		}
	}
	
	public void addListener(Listener listener) {
		// Duplicates are ignored, so each listener is called once per message.
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		_listeners.remove(listener);
	}

	private void fireOnNewMessageToDisplay() {
		for (Listener listener : _listeners) {
			listener.onNewMessageToDisplay();
		}
	}
}
