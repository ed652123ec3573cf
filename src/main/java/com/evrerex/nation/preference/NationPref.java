/*
 * Preference screen built from R.xml.preferences that listens only to the download and retention
 * keys. Each change reschedules an AlarmManager broadcast: either a wake-up download to
 * DownloadAlarmReceiver every half day, or a daily cleanup to DataManagementAlarmReceiver that
 * carries the day count. Other code reads the only-unread flag through getOnlyUnreadFlag. Pressing
 * back on a screen launched with 'v' reopens ViewerActivity with the extras it came with.
 */
package com.evrerex.nation.preference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.evrerex.nation.Constants;
import com.evrerex.nation.R;
import com.evrerex.nation.activity.ViewerActivity;
import com.evrerex.nation.receiver.DataManagementAlarmReceiver;
import com.evrerex.nation.receiver.DownloadAlarmReceiver;

/**
 * The settings: only unread posts in the lists, automatic download and how long posts are kept.
 * The last two schedule their alarms when they change. Opened from the viewer ('v'), leaving
 * reopens the viewer at the same page.
 */
public class NationPref extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final String KEY_ONLY_UNREAD = "only_unread";
	private static final String KEY_AUTO_DOWNLOAD = "auto_download";
	private static final String KEY_KEEP_DAYS = "keep_days";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference(KEY_AUTO_DOWNLOAD).setOnPreferenceChangeListener(this);
		findPreference(KEY_KEEP_DAYS).setOnPreferenceChangeListener(this);
	}

	public static boolean getOnlyUnreadFlag(Context context) {
		// Until the user sets it, the flag reads false, so lists show all posts.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ONLY_UNREAD, false);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (KEY_AUTO_DOWNLOAD.equals(preference.getKey())) {
			// An identical intent yields a matching PendingIntent, so the cancel below removes the
			// alarm set here earlier.
			PendingIntent download = PendingIntent.getBroadcast(this, 0,
					new Intent(this, DownloadAlarmReceiver.class), 0);
			// The first download fires half a day after the switch is turned on, not at once.
			if ((Boolean) newValue)
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, download);
			else
				alarmManager.cancel(download);
		} else {
			// The number of days travels as text, as DataManagementAlarmReceiver hands it on.
			Intent cleanup = new Intent(this, DataManagementAlarmReceiver.class);
			// Any key other than auto download reaches this branch, and only keep days is
			// registered besides it.
			cleanup.putExtra(Constants.EXTRA_NAME, (String) newValue);
			alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()
					+ AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(
					this, 0, cleanup, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// True lets the preference store the new value.
		return true;
	}

	@Override
	public void onBackPressed() {
		// A missing extra reads as 'm', so only an explicit 'v' reopens the viewer.
		if (getIntent().getCharExtra(Constants.EXTRA_NAME_ID, 'm') == 'v') {
			// The viewer finished itself when it opened the settings, so it is opened again with
			// the same list, page and category.
			Intent viewer = new Intent(this, ViewerActivity.class);
			viewer.putExtras(getIntent());
			startActivity(viewer);
		}
		// The settings screen still finishes after the viewer has been started.
		super.onBackPressed();
	}
}
