/*
 * Robolectric tests of the per-post actions in Politics, category index 2. A long press on a row
 * opens the contextual bar, the test finds the bar's menu by walking the window's views, and the
 * chosen action changes the post through the provider. The list then reloads and shows the result
 * through bold titles. A second test archives a post and checks that the archive list shows it and
 * opens the viewer with a one-item uri list at position 0.
 */
package com.evrerex.nation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerex.nation.activity.ArchiveListActivity;
import com.evrerex.nation.activity.MainActivity;
import com.evrerex.nation.activity.ViewerActivity;
import com.evrerex.nation.provider.NationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {
    private Application app;
    private Uri older, newer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        older = TestSite.insert(NationProvider.CONTENT_URI_POLITICS, "Older", now - 100, null);
        // Lists sort newest first, so row 0 is "Newer" and row 1 is "Older".
        newer = TestSite.insert(NationProvider.CONTENT_URI_POLITICS, "Newer", now, null);
    }

    /** The contextual bar's menu: the one that holds the post's actions. */
    private static Menu actions(View view) {
        // Recursive search that returns the first ActionMenuView holding the mark_read item, or
        // null when no bar is open.
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(R.id.mark_read) != null)
            return ((ActionMenuView) view).getMenu();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu found = actions(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Long-presses the row and picks the action from the contextual bar. */
    private void act(MainActivity main, ListView list, int row, int action) {
        // Calls the list's listener directly; true means a mode was started for that row.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row,
                list.getItemIdAtPosition(row)));
        ShadowLooper.idleMainLooper();
        // The action runs through the bar's own menu, as a tap on its item would.
        assertTrue(actions(main.getWindow().getDecorView()).performIdentifierAction(action, 0));
        ShadowLooper.idleMainLooper();
    }

    private boolean bold(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textViewTitle)).getTypeface().isBold();
    }

    @Test
    public void longPressMarksReadAndUnreadAndArchives() throws Exception {
        // The extra opens the pager at Politics.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(Constants.EXTRA_NAME_CAT_INDEX, 2)).setup().get();
        ShadowLooper.idleMainLooper();
        final ListView list = ((ListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2")).getListView();
        TestSite.waitFor(() -> list.getChildCount() == 2);
        // Newly inserted posts are unread, so "Older" is bold.
        assertTrue(bold(list, 1));

        act(main, list, 1, R.id.mark_read);
        TestSite.waitFor(() -> !bold(list, 1));
        // Only the row acted on changed.
        assertTrue(bold(list, 0));
        // The mode ended with the action, so another long press opens a new one.
        act(main, list, 1, R.id.mark_unread);
        TestSite.waitFor(() -> bold(list, 1));

        // A second long press while a mode is open is refused.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0)));
        ShadowLooper.idleMainLooper();
        // While that mode is open, the press on row 1 returns false, so the archive below applies
        // to "Newer".
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1)));
        assertTrue(actions(main.getWindow().getDecorView()).performIdentifierAction(R.id.archive, 0));
        ShadowLooper.idleMainLooper();

        Cursor c = app.getContentResolver().query(newer, null, null, null, null);
        c.moveToFirst();
        // The archive column of "Newer" is now 1.
        assertEquals(1, c.getInt(Constants.COLUMN_ARCHIVE_INDEX));
        c.close();
    }

    @Test
    public void archiveListShowsArchivedPostsAndOpensThem() throws Exception {
        NationProvider.archiveItem(app, older);
        final ArchiveListActivity archive = Robolectric.buildActivity(ArchiveListActivity.class,
                new Intent().putExtra(Constants.EXTRA_NAME_CAT_INDEX, 2)).setup().get();
        final ListView list = (ListView) archive.findViewById(R.id.list);
        TestSite.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Older", ((TextView) list.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        TestSite.waitFor(() -> shadowOf(archive).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(archive).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        ArrayList<Uri> uris = (ArrayList<Uri>) viewer.getSerializableExtra(Constants.EXTRA_NAME_URI_LIST);
        assertEquals(1, uris.size());
        assertEquals(older, uris.get(0));
        // The viewer opens at the tapped post's place in the list it was given.
        assertEquals(0, viewer.getIntExtra(Constants.EXTRA_NAME_POSITION, -1));
    }
}
