/*
 * Contextual bar for a single post. It is built with the activity, a category index and the post's
 * row id, and inflates the action_mode menu. On a tap it turns the index into that category's
 * content uri through NationProvider.CONTENT_URIS_NATION and calls the matching provider helper.
 * Mark read and mark unread pass the id separately, while archive passes a uri with the id
 * appended.
 */
package com.evrerex.nation.menu;

import android.app.Activity;
import android.content.ContentUris;
import android.net.Uri;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evrerex.nation.R;
import com.evrerex.nation.provider.NationProvider;

/**
 * Contextual actions on one post of a category: mark read, mark unread and archive. Each action
 * finishes the mode.
 */
public class NationActionMode implements ActionMode.Callback {

	private final Activity activity;
	private final int catIndex;
	private final long id;

	public NationActionMode(Activity activity, int catIndex, long id) {
		this.activity = activity;
		this.catIndex = catIndex;
		this.id = id;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.action_mode, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False reports that the menu was not changed, since its items never vary.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		Uri uri = NationProvider.CONTENT_URIS_NATION[catIndex];
		switch (item.getItemId()) {
		case R.id.mark_read:
			NationProvider.markItemRead(activity, uri, id);
			break;
		case R.id.mark_unread:
			NationProvider.markItemUnread(activity, uri, id);
			break;
		case R.id.archive:
			NationProvider.archiveItem(activity, ContentUris.withAppendedId(uri, id));
			break;
		default:
			// Items this mode does not know are not consumed, and the mode stays open.
			return false;
		}
		// The mode ends only after one of the three actions has run.
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
