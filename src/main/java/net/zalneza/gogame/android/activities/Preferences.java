/*
 * Shows the settings screen built from the preferences XML resource and removes the "rateTheApp"
 * entry if it exists. While the activity is started it listens for preference changes, and a
 * change to the notification setting is passed to NotificationHelper. The listener is registered
 * in onStart and removed in onStop.
 */
package net.zalneza.gogame.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.zalneza.commonlib.notifications.NotificationHelper;
import net.zalneza.gogame.R;

public final class Preferences extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreate, which runs before any change callback can arrive.
	 */
	private String notificationKey;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		notificationKey = getString(R.string.pref_key_notification_enabled);

		Preference pref = getPreferenceScreen().findPreference("rateTheApp");
		// The entry is removed only when found, so a missing key does nothing.
		if (pref != null)
			getPreferenceScreen().removePreference(pref);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with the registration in onStart, so a stopped activity gets no callbacks.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(notificationKey)) {
			// If the preference was removed rather than set, the default of true applies.
			NotificationHelper.INSTANCE.setEnabled(this, sharedPreferences.getBoolean(key, true));
		}
	}
}
