/*
 * Robolectric tests of the data layer that need no site. They cover the cleanup alarm's path
 * through DataManagementAlarmReceiver and DataMgtService, and the upgrade of a version one
 * database. They also cover the provider's refusal of unknown uris, escaping file paths and
 * duplicate links, Utils.daysBetween, and updates limited by a selection. Posts are seeded with
 * TestSite.insert and read back through the content resolver.
 */
package com.evrerex.nation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evrerex.nation.provider.NationProvider;
import com.evrerex.nation.receiver.DataManagementAlarmReceiver;
import com.evrerex.nation.service.DataMgtService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private boolean stored(Uri post) {
        Cursor c = app.getContentResolver().query(post, null, null, null, null);
        // True when the post's uri still returns a row.
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /** The picture file that NationProvider.openFile serves for the post. */
    private File picture(Uri post) throws Exception {
        // For a post uri whose first segment is "society" and last is "4", the file is
        // nation/society4.jpg under the files folder.
        File file = new File(app.getFilesDir(), "nation/" + post.getPathSegments().get(0) + post.getLastPathSegment() + ".jpg");
        file.getParentFile().mkdirs();
        // An empty file is enough, because only its existence is checked.
        file.createNewFile();
        return file;
    }

    @Test
    public void cleanupAlarmDeletesOldPostsThatAreNotArchivedWithTheirPictures() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Ten days old against the three-day limit below, so it must go.
        Uri old = TestSite.insert(NationProvider.CONTENT_URI_SOCIETY, "Old", now - 10 * 86400, null);
        Uri kept = TestSite.insert(NationProvider.CONTENT_URI_SOCIETY, "Kept", now - 10 * 86400, null);
        Uri recent = TestSite.insert(NationProvider.CONTENT_URI_SOCIETY, "Recent", now - 2 * 86400, null);
        // A different category at five days checks that cleanup covers every category table, not
        // just one.
        Uri otherCategory = TestSite.insert(NationProvider.CONTENT_URI_SUNDAY_MAG, "Old too", now - 5 * 86400, null);
        // Archived posts must outlive the age limit.
        NationProvider.archiveItem(app, kept);
        File oldPicture = picture(old), keptPicture = picture(kept);

        // The day count is sent as the string "3", the form NationPref puts in the alarm.
        new DataManagementAlarmReceiver().onReceive(app,
                new Intent(app, DataManagementAlarmReceiver.class).putExtra(Constants.EXTRA_NAME, "3"));
        // The receiver only starts the service, so the started intent is taken from the
        // application's shadow.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DataMgtService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on this thread, so the checks below see its result.
        Robolectric.buildIntentService(DataMgtService.class, intent).create().handleIntent();

        assertFalse(stored(old));
        assertFalse(oldPicture.exists());
        assertFalse(stored(otherCategory));
        assertTrue(stored(kept));
        assertTrue(keptPicture.exists());
        assertTrue(stored(recent));
    }

    @Test
    public void versionOneDatabaseKeepsItsPostsWhenUpgraded() {
        // The provider's database file name; its tables are created here in the version one
        // layout, without an archive column.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("nation"), null);
        for (String table : Constants.TABLES)
            db.execSQL("create table " + table + " ( _id integer primary key autoincrement,"
                    + " date integer DEFAULT (strftime('%s','now')), title text, description text,"
                    + " content text, _data text, link text unique, read integer not null default 0 );");
        // The date and read columns take their defaults.
        db.execSQL("insert into news (title, link) values ('Kept post', 'http://example.invalid/kept')");
        // Marking it version 1 makes the provider's helper upgrade it on first open.
        db.setVersion(1);
        db.close();

        // Filtering on archive fails unless the upgrade added the column, and the old row must get
        // 0 there.
        Cursor c = app.getContentResolver().query(NationProvider.CONTENT_URI_NEWS, null, "archive='0'", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Kept post", c.getString(Constants.COLUMN_TITLE_INDEX));
        assertEquals(0, c.getInt(Constants.COLUMN_ARCHIVE_INDEX));
        c.close();
        NationProvider.archiveItem(app, Uri.withAppendedPath(NationProvider.CONTENT_URI_NEWS, "1"));
        // Archiving changes a flag, so the upgraded row is still stored.
        assertTrue(stored(Uri.withAppendedPath(NationProvider.CONTENT_URI_NEWS, "1")));
    }

    @Test
    public void providerRefusesUnknownUrisAndFilesOutsideItsFolder() throws Exception {
        // The authority is right, but the "weather" path matches no table.
        Uri unknown = Uri.parse("content://com.evrerex.nation.provider.NationProvider/weather");
        try {
            app.getContentResolver().query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            app.getContentResolver().insert(unknown, null);
            fail();
        } catch (SQLException expected) {
        }
        try {
            app.getContentResolver().openInputStream(
                    Uri.parse("content://com.evrerex.nation.provider.NationProvider/news/%2F..%2F..%2Fsecret"));
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A second post with the same link is not stored.
        assertNotNull(TestSite.insert(NationProvider.CONTENT_URI_NEWS, "Same", 1, null));
        // A null uri means the insert was refused.
        assertNull(TestSite.insert(NationProvider.CONTENT_URI_NEWS, "Same", 2, null));
    }

    @Test
    public void daysBetweenCountsAnyPartOfADayAsOne() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        // One hour ago counts as one day.
        assertEquals(1, Utils.daysBetween(start));
        start.add(Calendar.HOUR_OF_DAY, -24);
        // Twenty-five hours ago counts as two.
        assertEquals(2, Utils.daysBetween(start));
        start.add(Calendar.DAY_OF_MONTH, 3);
        // Three days forward puts the start 47 hours ahead, and a future start gives 0.
        assertEquals(0, Utils.daysBetween(start));

        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.clear();
        to.clear();
        from.set(2023, Calendar.JUNE, 10);
        to.set(2024, Calendar.AUGUST, 1);
        // These three pairs check whole calendar-day counts across a change of year.
        assertEquals(418, Utils.daysBetween(from, to));
        from.set(2023, Calendar.JANUARY, 1);
        to.set(2024, Calendar.MARCH, 15);
        assertEquals(439, Utils.daysBetween(from, to));
        from.set(2023, Calendar.NOVEMBER, 20);
        to.set(2024, Calendar.FEBRUARY, 2);
        assertEquals(74, Utils.daysBetween(from, to));
        // A start late in a month is not moved to a shorter month's last day and counted again.
        from.set(2023, Calendar.JANUARY, 31);
        to.set(2023, Calendar.MAY, 31);
        // From a 31st to a 31st four months on, the count must be 28+31+30+31=120.
        assertEquals(120, Utils.daysBetween(from, to));
        Calendar late = Calendar.getInstance();
        late.add(Calendar.HOUR_OF_DAY, -1);
        int days = 0;
        // Walks back at least 100 days until it lands on a 31st, so the start is late in a month.
        while (days < 100 || late.get(Calendar.DAY_OF_MONTH) != 31) {
            late.add(Calendar.DAY_OF_MONTH, -1);
            days++;
        }
        // The extra day is the hour already gone today.
        assertEquals(days + 1, Utils.daysBetween(late));
    }

    @Test
    public void providerUpdatesOnlyTheSelectedRows() {
        TestSite.insert(NationProvider.CONTENT_URI_NEWS, "First", 1, null);
        TestSite.insert(NationProvider.CONTENT_URI_NEWS, "Second", 2, null);
        ContentValues archived = new ContentValues();
        archived.put("archive", "1");
        // Only the row that matches the selection is changed, so the count is 1.
        assertEquals(1, app.getContentResolver().update(NationProvider.CONTENT_URI_NEWS, archived,
                "title=?", new String[] {"First"}));
        Cursor c = app.getContentResolver().query(NationProvider.CONTENT_URI_NEWS, null, "archive='1'", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("First", c.getString(Constants.COLUMN_TITLE_INDEX));
        // The other post must keep its archive value.
        assertFalse(c.moveToNext());
        c.close();
    }
}
