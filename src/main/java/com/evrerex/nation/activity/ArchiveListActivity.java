/*
 * Lists the archived articles of one category, using a CursorLoader on that category's provider
 * URI and filtering on the archive column. A tap hands the work to a pooled thread. That thread
 * restarts the loader on the UI thread and blocks on a shared monitor until onLoadFinished
 * publishes the new cursor. It then returns to the UI thread, builds the list of row URIs and
 * opens ViewerActivity at the tapped position. The cursor field is the state shared between the
 * loader callbacks and the waiting thread.
 */
package com.evrerex.nation.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evrerex.nation.Constants;
import com.evrerex.nation.R;
import com.evrerex.nation.fragment.MainFragment;
import com.evrerex.nation.provider.NationProvider;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArchiveListActivity extends SherlockFragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private ExecutorService executor = Executors.newCachedThreadPool();
    private SimpleCursorAdapter adapter;
    private int catIndex;
    /**
     * Monitor that guards the cursor field. onLoadFinished notifies on it and startViewer waits on
     * it.
     */
    private Object object = new Object();
    private Cursor cursor;
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.archive);
        // A saved bundle takes priority over the launching intent. The index must be valid for
        // NationProvider.CONTENT_URIS_NATION, or the array lookup below throws.
        catIndex = (savedInstanceState != null) ? savedInstanceState.getInt(
                Constants.EXTRA_NAME_CAT_INDEX) :
                getIntent().getIntExtra(Constants.EXTRA_NAME_CAT_INDEX, 0);
        uri = NationProvider.CONTENT_URIS_NATION[catIndex];
        getSupportLoaderManager().initLoader(0, null, this);
        // Reuses MainFragment's cursor adapter and view binder, so archived rows are shown the
        // same way as rows in the main lists.
        adapter = new MainFragment.NationCursorAdapter(this, catIndex);
        adapter.setViewBinder(new MainFragment.NationViewBinder());
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = new CursorLoader(this);
        // The archive flag is compared as the text '1', and no selection arguments are used.
        String where = Constants.COLUMN_ARCHIVE + "='1'";
        loader.setUri(uri);
        loader.setSelection(where);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        // The cursor is published under the monitor, and notifyAll wakes any startViewer thread
        // waiting for a fresh load.
        synchronized (object) {
            this.cursor = cursor;
            object.notifyAll();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter and the field drop the old cursor, so neither keeps using it after the
        // loader releases it.
        adapter.swapCursor(null);
        cursor = null;
    }

    /**
     * Carries the clicked position and category to the executor, because startViewer blocks and
     * must not run on the UI thread.
     */
    private class ViewerRunnable implements Runnable {

        private int position;
        private int catIndex;

        public ViewerRunnable(int position, int catIndex) {
            this.position = position;
            this.catIndex = catIndex;
        }

        @Override
        public void run() {
            startViewer(position, catIndex);
        }
    }

    /**
     * Builds one content URI per row, in cursor order, by appending each row's _id to the category
     * URI. i always equals the list size, so add(i, ...) appends. An empty cursor gives an empty
     * list. The cursor's position is moved as the rows are read.
     */
    private ArrayList<Uri> initUriList(Cursor cursor) {
        ArrayList<Uri> table = new ArrayList<Uri>();
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(Constants.COLUMN_ID_INDEX);
                table.add(i, ContentUris.withAppendedId(uri, id));
                i++;
            } while (cursor.moveToNext());
        }
        return table;
    }

    private void startViewer(final int position, final int catIndex) {
        // Clearing the field first makes the wait below block until the restarted loader delivers
        // a new cursor, instead of returning the old one at once.
        cursor = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // restartLoader runs on the UI thread, and onLoadFinished is also delivered there.
                // Waiting on the UI thread itself would therefore never end.
                getSupportLoaderManager().restartLoader(0, null, ArchiveListActivity.this);
            }
        });
        // Wait until the restarted loader delivers a fresh cursor
        synchronized (object) {
            // The loop re-checks the field after every wake-up. An interrupt is ignored and the
            // wait goes on.
            while (cursor == null) {
                try {
                    object.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // The cursor is captured now, so the UI-thread task uses this delivery even if the field
        // changes before it runs.
        final Cursor loaded = cursor;
        // The list binds its rows from the same cursor on the UI thread, so it is walked there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Uri> uriList = initUriList(loaded);
                Intent intent = new Intent(ArchiveListActivity.this, ViewerActivity.class);
                intent.putExtra(Constants.EXTRA_NAME_URI_LIST, uriList);
                // The tapped position indexes into uriList because the list rows and the URIs
                // follow the same cursor order.
                intent.putExtra(Constants.EXTRA_NAME_POSITION, position);
                intent.putExtra(Constants.EXTRA_NAME_CAT_INDEX, catIndex);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
        // Clicks are handed off because startViewer blocks while waiting for the loader.
        executor.submit(new ViewerRunnable(position, catIndex));
    }

}
