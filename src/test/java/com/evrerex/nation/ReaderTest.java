/*
 * Robolectric tests of reading. From the News list, a tapped row starts ViewerActivity for a
 * result; the test builds the viewer from that intent and checks the page content and the read
 * marks. It then checks the list's reload and that the viewer's result scrolls the list to the
 * post reached. The second test covers sharing the post's text through a chooser and its picture
 * as a stream served by the provider.
 */
package com.evrerex.nation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerex.nation.activity.MainActivity;
import com.evrerex.nation.activity.ViewerActivity;
import com.evrerex.nation.provider.NationProvider;

import stubs.SiteStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private SiteStub site;
    private Application app;
    private Uri[] posts = new Uri[3];
    private Intent viewerIntent;

    @Before
    public void setUp() throws Exception {
        site = TestSite.start();
        app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        posts[0] = TestSite.insert(NationProvider.CONTENT_URI_NEWS, "First", now - 300, "<p>First body</p>");
        posts[1] = TestSite.insert(NationProvider.CONTENT_URI_NEWS, "Second", now - 200,
                "<p><img src=\"" + TestSite.picture(1) + "\"></p><p>Second body</p>");
        // Newest first, so list rows and viewer pages both run Third, Second, First.
        posts[2] = TestSite.insert(NationProvider.CONTENT_URI_NEWS, "Third", now - 100, null);
        // Older posts fill the list past the screen, so that coming back scrolls it.
        for (int i = 0; i < 12; i++)
            TestSite.insert(NationProvider.CONTENT_URI_NEWS, "Older " + i, now - 1000 - i, null);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private boolean read(Uri post) {
        Cursor c = app.getContentResolver().query(post, null, null, null, null);
        c.moveToFirst();
        boolean read = c.getInt(Constants.COLUMN_READ_INDEX) == 1;
        c.close();
        return read;
    }

    private static boolean bold(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textViewTitle)).getTypeface().isBold();
    }

    private View page(ViewerActivity viewer, int position) {
        Fragment page = viewer.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return page.getView();
    }

    /** Taps the list's row in the main screen and opens the viewer it asks for. */
    private ViewerActivity openFromList(MainActivity main, final int row) throws Exception {
        final ListView list = ((ListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0")).getListView();
        // Rows appear only after the loader finishes, so the test polls for enough of them.
        TestSite.waitFor(() -> list.getChildCount() > row);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        final ShadowActivity shadow = shadowOf(main);
        TestSite.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        // Kept so the same request can carry the viewer's result back to the main screen.
        viewerIntent = shadow.getNextStartedActivityForResult().intent;
        // Removes the application's record of this start, so later checks see only new starts.
        shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ViewerActivity.class, viewerIntent).setup().get();
    }

    @Test
    public void tappedPostOpensInTheViewerIsMarkedReadAndTheListComesBackAtThePageReached() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewerActivity viewer = openFromList(main, 1);
        ShadowLooper.idleMainLooper();

        // The viewer titles itself with the category name.
        assertEquals("News", viewer.getSupportActionBar().getTitle());
        View page = page(viewer, 1);
        assertEquals("Second", ((TextView) page.findViewById(R.id.textViewTitle)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.textViewViewer)).getText().toString().contains("Second body"));
        assertTrue(((TextView) page.findViewById(R.id.textViewLink)).getText().toString()
                .startsWith("Read Online:\nhttp://example.invalid/Second"));
        // The picture view is shown because the post's content holds an image.
        assertEquals(View.VISIBLE, page.findViewById(R.id.imageViewViewer).getVisibility());
        // Marking as read happens in the background, so the test polls.
        TestSite.waitFor(() -> read(posts[1]));
        // A post without content shows its description.
        assertEquals("About Third", ((TextView) page(viewer, 0).findViewById(R.id.textViewViewer)).getText().toString());

        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        TestSite.waitFor(() -> read(posts[0]));
        // Third, on page 0, was built next to the opening page but never selected, so building a
        // page does not mark a post read.
        assertFalse(read(posts[2]));

        // Meanwhile the list has reloaded: the posts shown are no longer bold.
        final ListView list = ((ListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0")).getListView();
        // Row 1 is Second and row 2 is First, both now read.
        TestSite.waitFor(() -> !bold(list, 1) && !bold(list, 2));
        // Third was never selected, so it stays bold.
        assertTrue(bold(list, 0));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();

        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        // Hands the viewer's result intent to the main screen, as the framework would after the
        // viewer finishes.
        shadowOf(main).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The list now starts at row 2, First, the last page reached.
        assertEquals(2, list.getFirstVisiblePosition());
    }

    @Test
    public void viewerSharesThePostAndItsPicture() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        final ViewerActivity viewer = openFromList(main, 1);
        ShadowLooper.idleMainLooper();

        // The share item in the viewer's menu.
        shadowOf(viewer).clickMenuItem(R.id.share);
        TestSite.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Second"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://example.invalid/Second"));

        // A long press on the picture shares the image itself.
        page(viewer, 1).findViewById(R.id.imageViewViewer).performLongClick();
        TestSite.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent image = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, image.getAction());
        // The stream is a content uri that the provider opens.
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        InputStream in = app.getContentResolver().openInputStream(stream);
        // Decoding to a bitmap shows that the provider served real image data.
        assertNotNull(BitmapFactory.decodeStream(in));
        in.close();
    }
}
