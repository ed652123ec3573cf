/*
 * Common base for the app's action-bar screens. Subclasses call initActionBar to show the home
 * icon, every screen gets the shared main menu, and the three page-change callbacks are empty so a
 * subclass overrides only the ones it needs.
 */
package com.evrerex.nation.activity;

import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.evrerex.nation.R;

/**
 * Base of the screens with the action bar and the options menu. It listens to page changes so that
 * a subclass can hand itself to a page indicator.
 */
public abstract class NationBaseActivity extends SherlockFragmentActivity
		implements ViewPager.OnPageChangeListener {

	/**
	 * Tab titles, in the order of NationProvider.CONTENT_URIS_NATION.
	 */
	protected static final String[] CATEGORIES = {"News", "Sports", "Politics", "Editorial",
			"Columnists", "Business", "Society", "Education", "Saturday Magazine", "Sunday Magazine"};

	protected void initActionBar() {
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
