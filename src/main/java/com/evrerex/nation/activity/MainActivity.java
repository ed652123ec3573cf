/*
 * Main screen: a ViewPager of ten MainFragment pages, one per category, with a tab indicator whose
 * starting page comes from the launching intent. The options menu starts RefreshIntentService for
 * the current page, opens NationPref, or opens ArchiveListActivity. A long press on an item starts
 * a contextual action mode. The mActionMode field keeps at most one such mode open; NActionMode
 * clears the field when the mode ends, and a page change or pause finishes the mode. On destroy,
 * the cache directory is deleted on the executor before the executor is shut down.
 */
package com.evrerex.nation.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evrerex.nation.Constants;
import com.evrerex.nation.R;
import com.evrerex.nation.Utils;
import com.evrerex.nation.fragment.MainFragment;
import com.evrerex.nation.interfac.OnCategorySelectedListener;
import com.evrerex.nation.interfac.OnNationItemLongClickListener;
import com.evrerex.nation.interfac.OnReturnFromSettingsListener;
import com.evrerex.nation.menu.NationActionMode;
import com.evrerex.nation.preference.NationPref;
import com.evrerex.nation.service.RefreshIntentService;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MainActivity extends NationBaseActivity implements OnCategorySelectedListener,
        OnNationItemLongClickListener {

    static private final String DEBUG_TAG = "MainActivity";
    private int catIndex;
    private ViewPager pager;
    public ExecutorService executor = Executors.newCachedThreadPool();
    private ActionMode mActionMode;
    private OnReturnFromSettingsListener mf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        initActionBar();
        catIndex = 0;
        // The intent's extra wins whenever an intent exists, defaulting to 0. The saved bundle is
        // read only when getIntent() returns null.
        if (getIntent() != null) {
            catIndex = getIntent().getIntExtra(Constants.EXTRA_NAME_CAT_INDEX, 0);
        } else {
            catIndex = (savedInstanceState != null) ?
                    savedInstanceState.getInt(Constants.EXTRA_NAME_CAT_INDEX) : catIndex;
        }
        // Must run after catIndex is set, because the pager and the indicator open on that page.
        initPager();


    }

    @Override
    protected void onPause() {
        // An open action mode is finished before the activity leaves the foreground.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The delete task is submitted before shutdown(), since a shut-down executor rejects new
        // tasks. shutdown() still lets it run, and the wait gives it up to 15 seconds.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Utils.DeleteRecursive(getCacheDir());
            }
        });

        executor.shutdown();
        try {
            executor.awaitTermination(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * Called when a fragment is first attached to his activity.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Only fragments that implement OnReturnFromSettingsListener are kept. For any other
        // fragment the cast throws, the exception is swallowed, and the previous value stays, so
        // the last matching fragment attached wins.
        try {
            mf = (OnReturnFromSettingsListener) childFragment;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The archive item is hidden after super.onCreateOptionsMenu builds the menu. Its case
        // below is still handled if it is ever shown.
        menu.findItem(R.id.show_archive).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One Intent is shared by the settings and archive branches. Each branch sets its own
        // target class.
        Intent i = new Intent();
        switch (item.getItemId()) {
            case R.id.refresh:
                // The current page is read when the task runs on the executor. It is sent under
                // EXTRA_NAME as the category to refresh.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        Intent mRefreshIntent = new Intent(MainActivity.this,
                                RefreshIntentService.class);
                        mRefreshIntent.putExtra(Constants.EXTRA_NAME, pager.getCurrentItem());
                        startService(mRefreshIntent);
                    }
                });
                break;
            case R.id.settings:
                i.setClass(this, NationPref.class);
                // putExtra with a char stores a char extra, so the receiver has to read it with
                // getCharExtra.
                i.putExtra(Constants.EXTRA_NAME_ID, 'm');
                i.putExtra(Constants.EXTRA_NAME_CAT_INDEX, pager.getCurrentItem());
                startActivity(i);
                break;
            case R.id.show_archive:
                i.setClass(this, ArchiveListActivity.class);
                i.putExtra(Constants.EXTRA_NAME_CAT_INDEX, pager.getCurrentItem());
                startActivity(i);
                break;
            default:
                // Returning false leaves unknown items unhandled by this method.
                return false;
        }
        return true;
    }

    private void initPager() {
        pager = (ViewPager) findViewById(R.id.pager);
        FragmentPagerAdapter adapter = new NationFragmentPageAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(catIndex);
        TabPageIndicator tabPageIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        // The indicator starts on the same page as the pager. Page-change callbacks are registered
        // on the indicator because setViewPager makes it the pager's listener, and it forwards
        // events to this activity.
        tabPageIndicator.setViewPager(pager, catIndex);
        tabPageIndicator.setOnPageChangeListener(this);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private class NationFragmentPageAdapter extends FragmentPagerAdapter
            implements TitleProvider {

        public NationFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for positions that have no fragment in the
            // manager yet. Fragments it already created are reused.
            return MainFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // The ten pages match the ten category tables. getTitle indexes CATEGORIES with the
            // same positions, so it needs at least ten entries.
            return 10;
        }

        @Override
        public String getTitle(int position) {
            return CATEGORIES[position];
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current page is stored under the same key that onCreate reads.
        outState.putInt(Constants.EXTRA_NAME_CAT_INDEX, pager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getCurrentCategoryIndex() {
        return pager.getCurrentItem();
    }

    @Override
    public void onPageSelected(int position) {
        // The action mode was started for an item on the previous page, so changing page ends it.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private final class NActionMode extends NationActionMode {


        public NActionMode(Activity activity, int catIndex, long id) {
            super(activity, catIndex, id);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field when the mode ends lets the next long press start a new one.
            mActionMode = null;
            super.onDestroyActionMode(mode);
        }
    }

    @Override
    public boolean onNationItemLongClick(long id, View v) {
        // While a mode is open, further long presses are not consumed, so only one mode exists at
        // a time.
        if (mActionMode != null) {
            return false;
        }
        mActionMode = startActionMode(new NActionMode(this, pager.getCurrentItem(), id));
        return true;
    }

    public interface OnShowArchiveSelectedListener {
        public void onShowArchiveSelected(Bundle bundle);
    }
}
