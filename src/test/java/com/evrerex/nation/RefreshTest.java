/*
 * Drives refresh from the menu and the scheduled download against SiteStub, then checks
 * NationProvider's rows, the posted notifications and the first list page. Services the app starts
 * are run here by hand with handleIntent, so their stores finish before the assertions read the
 * provider. setUp gives each test a French locale and a zone ten hours behind GMT. So the feed's
 * GMT pubDates must be converted correctly for the hour checks to pass.
 */
package com.evrerex.nation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.ListFragment;

import com.evrerex.nation.activity.MainActivity;
import com.evrerex.nation.provider.NationProvider;
import com.evrerex.nation.receiver.DownloadAlarmReceiver;
import com.evrerex.nation.service.DownloaderService;
import com.evrerex.nation.service.RefreshIntentService;

import stubs.SiteStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    private SiteStub site;
    private Application app;
    private ShadowNotificationManager notifications;
    /**
     * Initializers run when JUnit creates the instance for each test, before setUp changes the
     * defaults, so these keep the originals for tearDown.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // A device in another language and time zone than the site's feeds.
        Locale.setDefault(Locale.FRANCE);
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        site = TestSite.start();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        site.stop();
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /** How long before now the post is dated, in hours. */
    private double hoursAgo(Uri category, String title) {
        Cursor c = app.getContentResolver().query(category, null, "title=?", new String[] {title}, null);
        assertTrue(c.moveToFirst());
        // Takes the date column as Unix seconds: a post dated 7200 s back gives 7200 / 3600.0 =
        // 2.0 hours.
        double hours = (System.currentTimeMillis() / 1000 - c.getLong(Constants.COLUMN_DATE_INDEX)) / 3600.0;
        c.close();
        return hours;
    }

    private List<String> titles(Uri category) {
        List<String> titles = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(category, null, null, null, "date desc");
        while (c.moveToNext())
            titles.add(c.getString(Constants.COLUMN_TITLE_INDEX));
        c.close();
        return titles;
    }

    @Test
    public void refreshStoresTheShownCategorysRecentPostsOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Polled rather than read at once, which allows the start to arrive through a posted
        // message.
        TestSite.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RefreshIntentService.class.getName(), intent.getComponent().getClassName());

        // Two service instances run on one intent; the second finds the rows the first run stored,
        // which the duplicate check relies on.
        Robolectric.buildIntentService(RefreshIntentService.class, intent).create().handleIntent();
        Robolectric.buildIntentService(RefreshIntentService.class, intent).create().handleIntent();

        // The item older than a day is left out, and the second run stores nothing again.
        List<String> news = titles(NationProvider.CONTENT_URI_NEWS);
        assertEquals(2, news.size());
        assertTrue(news.contains("Senate passes the budget") && news.contains("New bridge opens in the capital"));
        // The tolerance is 0.1 h, six minutes; reading the GMT pubDate in the device zone would
        // put it about ten hours off.
        assertEquals(2, hoursAgo(NationProvider.CONTENT_URI_NEWS, "Senate passes the budget"), 0.1);

        Cursor c = app.getContentResolver().query(NationProvider.CONTENT_URI_NEWS, null, null, null, null);
        while (c.moveToNext()) {
            assertTrue(c.getString(Constants.COLUMN_CONTENT_INDEX).contains("The full story follows here."));
            // Column 0 is taken as the row id; the post's own URI is expected to open its stored
            // picture.
            Uri post = Uri.withAppendedPath(NationProvider.CONTENT_URI_NEWS, c.getString(0));
            InputStream picture = app.getContentResolver().openInputStream(post);
            // 160 is the width of every PNG SiteStub draws, so this shows the picture came from
            // the article page.
            assertEquals(160, BitmapFactory.decodeStream(picture).getWidth());
            picture.close();
        }
        c.close();

        // Refresh success is expected under id 1; 0 belongs to the scheduled download and 2 to a
        // failed fetch, as the other tests check.
        assertNull(notifications.getNotification(0));
        assertNotNull(notifications.getNotification(1));
        assertNull(notifications.getNotification(2));

        final ListFragment list = (ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // The list updates asynchronously after the stores, so its count is polled.
        TestSite.waitFor(() -> list.getListView().getCount() == 2);
    }

    @Test
    public void refreshReportsAFeedThatCannotBeFetched() throws Exception {
        // With the server stopped, the proxy port no longer answers, so every feed request fails.
        site.stop();
        Intent intent = new Intent(app, RefreshIntentService.class).putExtra(Constants.EXTRA_NAME, 1);
        Robolectric.buildIntentService(RefreshIntentService.class, intent).create().handleIntent();
        assertNotNull(notifications.getNotification(2));
        assertNull(notifications.getNotification(1));
        assertTrue(titles(NationProvider.CONTENT_URI_SPORTS).isEmpty());
    }

    @Test
    public void scheduledDownloadStoresEveryCategoryThenNotifies() throws Exception {
        new DownloadAlarmReceiver().onReceive(app, new Intent());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloaderService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(DownloaderService.class, intent).create().handleIntent();

        // Everything is stored before the service returns and may be stopped.
        String[] expected = {"New bridge opens in the capital", "Home side wins the derby",
                "Parties agree on election timetable", "The cost of waiting", "Letters from the north",
                "Markets close higher", "A wedding to remember", "Exam results released",
                "Weekend recipes", "A day at the museum"};
        // CONTENT_URIS_NATION is taken in the same order as expected, one title per category.
        for (int i = 0; i < 10; i++)
            assertTrue(expected[i], titles(NationProvider.CONTENT_URIS_NATION[i]).contains(expected[i]));
        // Still two news posts: the older-than-a-day item is dropped by the scheduled download
        // too.
        assertEquals(2, titles(NationProvider.CONTENT_URI_NEWS).size());
        assertEquals(3, hoursAgo(NationProvider.CONTENT_URI_SPORTS, "Home side wins the derby"), 0.1);

        final String done = app.getString(R.string.notification_info_success);
        // The completion notification may come after handleIntent returns, so the text of id 0 is
        // polled until it is the success string.
        TestSite.waitFor(() -> {
            Notification n = notifications.getNotification(0);
            return n != null && done.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
    }
}
