/*
 * A Runnable that queries the post's uri and reads title and link by fixed column indexes from the
 * first row. It then starts a plain-text send chooser with the title as subject and the title and
 * link on two lines as body. When the query has no row, it closes the cursor and starts nothing.
 */
package com.evrerex.nation.menu;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.evrerex.nation.Constants;

/**
 * Sends the title and link of one post through a chooser.
 */
public class ShareTask implements Runnable {

	private final Activity activity;
	private final Uri uri;

	public ShareTask(Activity activity, Uri uri) {
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public void run() {
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		String title = cursor.getString(Constants.COLUMN_TITLE_INDEX);
		String link = cursor.getString(Constants.COLUMN_LINK_INDEX);
		// Only the two strings are needed, so the cursor is closed before the chooser starts.
		cursor.close();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + link);
		activity.startActivity(Intent.createChooser(intent, "Share via"));
	}
}
