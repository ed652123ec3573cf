/*
 * Robolectric test of the main screen with a SiteStub from TestSite.start. It seeds posts into
 * three categories, builds MainActivity and checks the ten tab titles. It then opens Sports and
 * checks that the newer post comes first, is bold as unread, shows "About" plus its title and the
 * locale date, and gets its picture while the older row stays blank. It also checks the empty
 * Politics page and that jumping to Editorial loads that category.
 */
package com.evrerex.nation;

import static org.junit.Assert.*;

import android.support.v4.app.ListFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerex.nation.activity.MainActivity;
import com.evrerex.nation.provider.NationProvider;
import com.viewpagerindicator.TabPageIndicator;

import stubs.SiteStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private SiteStub site;

    @Before
    public void setUp() throws Exception {
        site = TestSite.start();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void mainScreenListsEachCategorysPostsNewestFirst() throws Exception {
        // Dates are stored in seconds, and the date check below multiplies by 1000 for Date.
        long now = System.currentTimeMillis() / 1000;
        // Two hours older than "Cup final", so it must be the second row.
        TestSite.insert(NationProvider.CONTENT_URI_SPORTS, "Older match", now - 7200, null);
        TestSite.insert(NationProvider.CONTENT_URI_SPORTS, "Cup final", now,
                "<p><img src=\"" + TestSite.picture(3) + "\"></p>");
        TestSite.insert(NationProvider.CONTENT_URI_NEWS, "Budget", now, null);
        TestSite.insert(NationProvider.CONTENT_URI_EDITORIAL, "Opinion", now, null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main thread so the pager, its fragments and their loaders
        // start.
        ShadowLooper.idleMainLooper();

        // The indicator's first child holds one view per tab, in CATEGORIES order.
        LinearLayout tabs = (LinearLayout) ((TabPageIndicator) activity.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(10, tabs.getChildCount());
        String[] titles = {"News", "Sports", "Politics", "Editorial", "Columnists", "Business",
                "Society", "Education", "Saturday Magazine", "Sunday Magazine"};
        for (int i = 0; i < 10; i++)
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i).findViewById(android.R.id.text1)).getText());

        tabs.getChildAt(1).performClick();
        final ListView list = ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getListView();
        TestSite.waitFor(() -> list.getChildCount() == 2);
        final android.view.View row = list.getChildAt(0);
        TextView title = (TextView) row.findViewById(R.id.textViewTitle);
        assertEquals("Cup final", title.getText().toString());
        assertTrue(title.getTypeface().isBold());
        assertEquals("About Cup final", ((TextView) row.findViewById(R.id.textViewDesc)).getText().toString());
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(new Date(now * 1000)),
                ((TextView) row.findViewById(R.id.textViewDate)).getText().toString());
        // The picture arrives through a background load, so the test polls for it.
        TestSite.waitFor(() -> ((ImageView) row.findViewById(R.id.imageViewRow)).getDrawable() != null);
        // Runs any bitmap still posted to the UI thread before the blank row is checked.
        ShadowLooper.idleMainLooper();
        // "Older match" has no image in its content, so its row must stay empty.
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.imageViewRow)).getDrawable());

        // A category with no posts shows the empty text.
        TextView empty = (TextView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.emptyTextView);
        // Position 2, Politics, has no seeded posts.
        assertEquals(android.view.View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.empty_text), empty.getText().toString());

        // A tab two pages away shows its own category's posts.
        tabs.getChildAt(3).performClick();
        final ListView far = ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3")).getListView();
        // Editorial holds just the one seeded post.
        TestSite.waitFor(() -> far.getChildCount() == 1);
        assertEquals("Opinion", ((TextView) far.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());
    }
}
