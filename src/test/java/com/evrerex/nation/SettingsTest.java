/*
 * Checks the NationPref screen through real taps: its effect on the stored flag, on the filtered
 * main list, on the AlarmManager schedule and on the way back to the viewer. Activities are built
 * and moved through their lifecycle with Robolectric. The main looper is idled after each tap so
 * posted work is done before the checks.
 */
package com.evrerex.nation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.evrerex.nation.activity.MainActivity;
import com.evrerex.nation.activity.ViewerActivity;
import com.evrerex.nation.preference.NationPref;
import com.evrerex.nation.provider.NationProvider;
import com.evrerex.nation.receiver.DataManagementAlarmReceiver;
import com.evrerex.nation.receiver.DownloadAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Taps the settings screen's row, as a person would. */
    private static void tap(NationPref settings, int row) {
        ListView list = settings.getListView();
        // A click needs its row laid out as a list child; the tests take row 0 as the only-unread
        // flag, 1 as the download schedule and 2 as the cleanup period.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // Runs the click handlers and anything they posted, so the preference and alarms are in
        // place before the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void onlyUnreadSettingFiltersTheListOnReturn() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Uri read = TestSite.insert(NationProvider.CONTENT_URI_NEWS, "Seen", now, null);
        // Dates are in seconds; Fresh is 60 s older than Seen, and once Seen is marked read it is
        // the only row the filter should keep.
        TestSite.insert(NationProvider.CONTENT_URI_NEWS, "Fresh", now - 60, null);
        NationProvider.markItemRead(app, read);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = ((ListFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0")).getListView();
        TestSite.waitFor(() -> list.getCount() == 2);

        shadowOf(main.get()).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NationPref.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping main matches it being covered by settings, so the restart below is
        // what must make it reload with the new flag.
        main.pause().stop();
        NationPref settings = Robolectric.buildActivity(NationPref.class, intent).setup().get();
        tap(settings, 0);
        assertTrue(NationPref.getOnlyUnreadFlag(app));
        // Back from settings opened by main finishes it without starting an activity, unlike the
        // viewer case below.
        settings.onBackPressed();
        assertNull(shadowOf(settings).getNextStartedActivity());

        main.restart().start().resume();
        TestSite.waitFor(() -> list.getCount() == 1);
        assertEquals("Fresh", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());
    }

    @Test
    public void downloadAndCleanupSettingsScheduleTheirAlarms() {
        NationPref settings = Robolectric.buildActivity(NationPref.class).setup().get();
        tap(settings, 1);
        // The first tap turns the schedule on, and its PendingIntent must target
        // DownloadAlarmReceiver; the second tap turns it off and must cancel it, leaving no alarm.
        ShadowAlarmManager.ScheduledAlarm download = alarms.getNextScheduledAlarm();
        assertEquals(DownloadAlarmReceiver.class.getName(),
                shadowOf(download.operation).getSavedIntent().getComponent().getClassName());
        tap(settings, 1);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        tap(settings, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView days = dialog.getListView();
        // Picks the dialog's second entry, which the test expects to put "3" under EXTRA_NAME in
        // the cleanup alarm's intent.
        days.performItemClick(days.getChildAt(1), 1, days.getItemIdAtPosition(1));
        ShadowLooper.idleMainLooper();
        Intent cleanup = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(DataManagementAlarmReceiver.class.getName(), cleanup.getComponent().getClassName());
        assertEquals("3", cleanup.getStringExtra(Constants.EXTRA_NAME));
    }

    @Test
    public void settingsOpenedFromTheViewerReturnToIt() {
        Uri post = TestSite.insert(NationProvider.CONTENT_URI_BUSINESS, "Shares", System.currentTimeMillis() / 1000, null);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(post);
        Intent open = new Intent(app, ViewerActivity.class).putExtra(Constants.EXTRA_NAME_URI_LIST, uris)
                .putExtra(Constants.EXTRA_NAME_POSITION, 0).putExtra(Constants.EXTRA_NAME_CAT_INDEX, 5);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, open).setup().get();

        shadowOf(viewer).clickMenuItem(R.id.settings);
        // Opening settings finishes the viewer, so on back, settings must start a new viewer
        // carrying the same URI list, category index and position.
        assertTrue(viewer.isFinishing());
        NationPref settings = Robolectric.buildActivity(NationPref.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        settings.onBackPressed();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(uris, back.getSerializableExtra(Constants.EXTRA_NAME_URI_LIST));
        assertEquals(5, back.getIntExtra(Constants.EXTRA_NAME_CAT_INDEX, -1));
        assertEquals(0, back.getIntExtra(Constants.EXTRA_NAME_POSITION, -1));
    }
}
