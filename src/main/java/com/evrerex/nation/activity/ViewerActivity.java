/*
 * Shows articles in a swipeable pager, one fragment per content Uri, and records reads, shares and
 * archives through the content provider on a background thread pool. onCreate takes the Uri list,
 * category index and start page from saved state when there is one, and otherwise from the
 * launching intent. initPager then attaches a ViewerPagerAdapter and a circle indicator whose
 * page-selected callback marks each newly shown item read. Back and Up both return the page the
 * user ended on under the "position" extra with RESULT_OK. All background tasks share one
 * executor, which is shut down in onDestroy.
 */
package com.evrerex.nation.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evrerex.nation.Constants;
import com.evrerex.nation.R;
import com.evrerex.nation.Utils;
import com.evrerex.nation.fragment.ViewerFragment;
import com.evrerex.nation.menu.ShareTask;
import com.evrerex.nation.preference.NationPref;
import com.evrerex.nation.provider.NationProvider;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewerActivity extends NationBaseActivity
		implements LoaderManager.LoaderCallbacks<List<Fragment>>{
	/**
	 * Start page index; 0 when the intent carries none. Swipes do not update it, so saving and
	 * returning use the pager's current item instead.
	 */
	private int position;
	private  ViewPager pager;
	/**
	 * One content Uri per page, in page order: page n always maps to uriList.get(n).
	 */
	private ArrayList<Uri> uriList;
	/**
	 * Threads are created on demand, so several provider writes can run at the same time.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private int catIndex;
	private ViewerFragmentAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_activity);
		initActionBar();
		final Intent intent = getIntent();
		// Saved state is checked first so a recreated activity reopens on the page the user had
		// reached, not the one it was launched with.
		uriList = (ArrayList<Uri>) (savedInstanceState != null ? savedInstanceState
				.getSerializable(Constants.EXTRA_NAME_URI_LIST) : intent
				.getSerializableExtra(Constants.EXTRA_NAME_URI_LIST));
		catIndex = savedInstanceState != null ? savedInstanceState.getInt(Constants.EXTRA_NAME_CAT_INDEX) : intent
				.getIntExtra(Constants.EXTRA_NAME_CAT_INDEX, 0);
		position = savedInstanceState != null ? savedInstanceState
				.getInt(Constants.EXTRA_NAME_POSITION) : intent.getIntExtra(
				Constants.EXTRA_NAME_POSITION, 0);
		// Must run after position is set, because the indicator and the initial read-marking both
		// use it.
		initPager(uriList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Of the inherited menu items, only share is shown here; archive, refresh and show-archive
		// are hidden.
		menu.findItem(R.id.share).setVisible(true);
		menu.findItem(R.id.archive_item).setVisible(false);
		menu.findItem(R.id.refresh).setVisible(false);
		menu.findItem(R.id.show_archive).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case android.R.id.home:
			// The caller learns where the user stopped; for example, launched at page 2 and swiped
			// right twice returns 4.
			intent.putExtra("position", pager.getCurrentItem());
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.share:
			shareArticle();
			break;
		case R.id.archive_item:
			archiveItem();
			break;
		case R.id.settings:
			intent.setClass(this, NationPref.class);
			// Hands the preference screen the list, the current page and the category index, so
			// the viewer's state travels with the intent before this activity finishes.
			intent.putExtra(Constants.EXTRA_NAME_ID, 'v');
			intent.putExtra(Constants.EXTRA_NAME_URI_LIST, uriList);
			intent.putExtra(Constants.EXTRA_NAME_POSITION, pager.getCurrentItem());
			intent.putExtra(Constants.EXTRA_NAME_CAT_INDEX, catIndex);
			startActivity(intent);
			finish();
			break;
		default:
			// Returning false leaves unhandled items to the rest of the menu handling.
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Gives the same result as Up, and finishes directly instead of calling the superclass.
		intent.putExtra("position", pager.getCurrentItem());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Binds the indicator to the pager at the start page and marks each selected page read; it is
	 * called once the loader has delivered fragments.
	 */
	private void initIndicator() {
		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager, position);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				// The provider write runs off the UI thread. The selected index is captured as
				// final, so the task reads the Uri of that page even if the user swipes again
				// before it runs.
				executor.submit(new Runnable() {
					@Override
					public void run() {
						Uri uri = uriList.get(position);
						NationProvider.markItemRead(ViewerActivity.this, uri);
					}
				});
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
	}

	/**
	 * Builds the adapter from the Uri list, binds the indicator, jumps to the start page and
	 * queues a read-mark for that page.
	 */
	private void initPager(final ArrayList<Uri> uriList) {
		pager = (ViewPager)findViewById(R.id.pager);
		ViewerPagerAdapter adapter = new ViewerPagerAdapter(getSupportFragmentManager(), uriList);
		pager.setAdapter(adapter);
		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		// Passing position makes the indicator's dots start on the same page as the pager.
		indicator.setViewPager(pager, position);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				executor.submit(new Runnable() {
					@Override
					public void run() {
						Uri uri = uriList.get(position);
						NationProvider.markItemRead(ViewerActivity.this, uri);
					}
				});
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
		});
		pager.setCurrentItem(position);
		// the initially shown item counts as read as well
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// Here position is the field, the initial page index, not a callback parameter.
				Uri uri = uriList.get(position);
				NationProvider.markItemRead(ViewerActivity.this, uri);
				
			}
		});
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the live page rather than the field, so a restore reopens where the user is now.
		savedInstanceState.putInt(Constants.EXTRA_NAME_POSITION, pager.getCurrentItem());
		savedInstanceState.putInt(Constants.EXTRA_NAME_CAT_INDEX, catIndex);
		savedInstanceState.putSerializable(Constants.EXTRA_NAME_URI_LIST, uriList);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Shuts the shared executor down before the base class teardown.
		Utils.shutdownAndAwaitTermination(executor);
		super.onDestroy();
	}

	private void shareArticle() {
		// The Uri is taken on the UI thread when share is tapped, so the task shares the page
		// visible at that moment.
		executor.submit(new ShareTask(this, uriList
				.get(pager.getCurrentItem())));
	}

	public void archiveItem() {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// The current page is read inside run on a worker thread, so the archived item is
				// the one current when the task executes.
				NationProvider.archiveItem(ViewerActivity.this, uriList.get(pager.getCurrentItem()));
			}
		});	
	}
	
	@Override
	public Loader<List<Fragment>> onCreateLoader(int id, Bundle args) {
		FragmentLoader loader = new FragmentLoader(this);
		loader.setUriList(uriList);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<Fragment>> loader, List<Fragment> data) {
		mAdapter.setData(data);
		pager.setAdapter(mAdapter);
		pager.setCurrentItem(position);
		initIndicator();
	}

	@Override
	public void onLoaderReset(Loader<List<Fragment>> loader) {
		mAdapter.setData(null);
	}
	
	/**
	 * Builds one ViewerFragment per Uri in the background and keeps the last delivered list so a
	 * restart can redeliver it without rebuilding.
	 */
	private static class FragmentLoader extends AsyncTaskLoader<List<Fragment>> {
		private List<Fragment> list;
		private ArrayList<Uri> uriList;
		
		public FragmentLoader(Context context) {
			super(context);
		}
		
		public void setUriList(ArrayList<Uri> uriList) {
			this.uriList = uriList;
		}

		@Override
		public List<Fragment> loadInBackground() {
			List<Fragment> list = new ArrayList<Fragment>();
			for (Uri uri : uriList) {
				list.add(ViewerFragment.newInstance(uri));
			}
			return list;
		}
		
		@Override
		public void deliverResult(List<Fragment> data) {
			list = data;
			super.deliverResult(data);
		}
		
		@Override
		protected void onStartLoading() {
			// A cached list is delivered at once; a new load starts only when content changed or
			// nothing is cached yet.
			if (list != null) {
				deliverResult(list);
			}
			if (takeContentChanged() || list == null) {
				forceLoad();
			}
		}
		
		@Override
		protected void onStopLoading() {
			// Cancels any load in flight; the cached list is kept.
			cancelLoad();
		}
		
		@Override
		public void onCanceled(List<Fragment> data) {
			super.onCanceled(data);
		}
		
		@Override
		protected void onReset() {
			super.onReset();
		}
	}
	
	/**
	 * Creates each page's fragment on demand from its Uri; the page count is the list size.
	 */
	private static class ViewerPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Uri> uriList;
		public ViewerPagerAdapter(FragmentManager fm, ArrayList<Uri> uriList) {
			super(fm);
			this.uriList = uriList;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			return ViewerFragment.newInstance(uriList.get(position));
		}

		@Override
		public int getCount() {
			return uriList.size();
		}
		
	}
	
	/**
	 * Serves fragments that were already built; setData swaps the list and tells the pager to
	 * refresh.
	 */
	private static class ViewerFragmentAdapter extends FragmentPagerAdapter {
		private List<Fragment> list;
		
		public ViewerFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
		public void setData(List<Fragment> data) {
			list = data;
			notifyDataSetChanged();
		}
		
	}
}
