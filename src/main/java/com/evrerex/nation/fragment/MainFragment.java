package com.evrerex.nation.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.evrerex.nation.Constants;
import com.evrerex.nation.R;
import com.evrerex.nation.activity.MainActivity;
import com.evrerex.nation.activity.ViewerActivity;
import com.evrerex.nation.cursoradapter.ImageLoader;
import com.evrerex.nation.interfac.OnNationItemLongClickListener;
import com.evrerex.nation.interfac.OnReturnFromSettingsListener;
import com.evrerex.nation.preference.NationPref;
import com.evrerex.nation.provider.NationProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the posts of one category, newest first, through loader id 0. The category index comes
 * from the arguments set by newInstance.
 */
public class MainFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
							MainActivity.OnShowArchiveSelectedListener, AdapterView.OnItemLongClickListener, OnReturnFromSettingsListener {
	
	private static final String DEBUG_TAG = "MainFragment";
	
	private static final String CAT_INDEX = "catIndex";
	
	private static final Uri[] categoryUris = NationProvider.CONTENT_URIS_NATION;
	/**
	 * from and to are parallel arrays. "read" maps to the title view a second time so
	 * NationViewBinder can set its typeface.
	 */
	private static final String[] from = { "date", "title", "description", "read" };
	private static final int[] to = { R.id.textViewDate, R.id.textViewTitle, R.id.textViewDesc, R.id.textViewTitle };

	public ActionMode mActionMode;
	
	private MainActivity mainActivity;
	private NationCursorAdapter adapter;
	private OnNationItemLongClickListener itemLongClickListener;
	/**
	 * -1 means no row has been clicked yet.
	 */
	private long lastItemClicked = -1L;
	private Object object = new Object();
	
	/**
	 * Holds the unread-only preference as it was at the last pause. onResume compares it with the
	 * current value and reloads only when it has changed.
	 */
	private boolean unreadFlag;
	
	/**
	 * Constructs the fragment with the Category index
	 * @param catIndex the index of the wanted category
	 * @return the new fragment
	 */
	public static Fragment newInstance(final int catIndex) {
		MainFragment frag = new MainFragment();
		Bundle args = new Bundle();
		args.putInt(CAT_INDEX, catIndex);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Initialize the loader manager
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Loader id 0 is the only loader here; onResume and restartLoader reuse it.
		getLoaderManager().initLoader(0, null, this);
	}
	
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// support-v4 starts a page not yet added from here, with a loader manager shared by such pages.
		if (isAdded())
			super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Initialize the list view
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}
	
	public void onResume() {
		super.onResume();
		if (unreadFlag != NationPref.getOnlyUnreadFlag(getSherlockActivity()))
			getLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * Save the current unreadFlag and dismiss the ActionMode
	 */
	public void onPause() {
		unreadFlag = NationPref.getOnlyUnreadFlag(getSherlockActivity());
		if (mActionMode != null)
			mActionMode.finish();
		super.onPause();
	}
	
	/**
	 * Handle clicking a row
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// get the category index
		int catIndex = getArguments().getInt(CAT_INDEX);
		
		// put a highlight around the clicked row
		lastItemClicked = id;
		// The highlight relies on CHOICE_MODE_SINGLE, which initListView sets.
		l.setItemChecked(position, true);
		
		// submit a job to the executor of the main activity
		mainActivity.executor.submit(new ViewerRunnable(this, position, catIndex));
	}
	
	/**
	 * Handles long clicking a row
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		return itemLongClickListener.onNationItemLongClick(id, v);
	}

	/**
	 * Set up the list view
	 */
	private void initListView() {
		
		getListView().setOnItemLongClickListener(this);
		getListView().setSmoothScrollbarEnabled(false);
		
		// set empty text view
		TextView empty = (TextView) LayoutInflater.from(getView().getContext()).inflate(R.layout.empty_view, (ViewGroup) getView(), true).findViewById(R.id.emptyTextView);
		empty.setText(getResources().getString(R.string.empty_text));
		getListView().setEmptyView(empty);
		
		// set the list view selection
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// set divider
		Drawable divider = getResources().getDrawable(R.drawable.divider);
		getListView().setDivider(divider);
		
		// add adapter
		adapter = new NationCursorAdapter(getSherlockActivity(), getArguments().getInt(CAT_INDEX));
		adapter.setViewBinder(new NationViewBinder());
		setListAdapter(adapter);
		
		// hide the list until initial cursor load
		setListShown(false);
	}
	
	/**
	 * Select the position returned by the viewer, if any
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the viewer finishes without a result. A missing "position" extra
		// selects row 0.
		if (data != null)
			getListView().setSelection(data.getIntExtra("position", 0));
	}

	/**
	 * Keeps the main activity and its {@link OnNationItemLongClickListener}
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts must succeed for row clicks and long clicks. A failed cast is ignored and
		// leaves the field null.
		try {
			mainActivity = (MainActivity) activity;
			itemLongClickListener = (OnNationItemLongClickListener) activity;
		} catch (Exception e) {}
	}
	
	/**
	 * Create a cursor loader for the proper URI, respecting the unread flag
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		
		// get the URI
		Uri uri = categoryUris[getArguments().getInt(CAT_INDEX)];
		
		// init the cursor loader
		CursorLoader cursorLoader = new CursorLoader(getActivity());
		// A null selection returns every row. With the flag set, only rows where read is 0 are
		// returned.
		String selection = null;
		
		// if we are only showing unread posts
		if (NationPref.getOnlyUnreadFlag(getActivity()))
			selection = "read='0'";
		
		// set the URI, sort order and selection
		cursorLoader.setUri(uri);
		// ViewerRunnable queries with the same order and selection, so a list position points to
		// the same row in its uri list.
		cursorLoader.setSortOrder("date desc");
		cursorLoader.setSelection(selection);
		
		return cursorLoader;
	}
	
	/**
	 * Load the cursor into the adapter and show the list
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
		// The fade animation is used only while the fragment is resumed.
		if (isResumed())
	        setListShown(true);
	    else
	        setListShownNoAnimation(true);
	}
	
	/**
	 * Erase loaded cursor
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so the loader can close the old cursor.
		adapter.swapCursor(null);
	}
	
	@Override
	public void onShowArchiveSelected(final Bundle savedInstanceState) {}
	
	/**
	 * The adapter is refreshed at once, before the new cursor arrives.
	 */
	public void restartLoader() {
		this.getLoaderManager().restartLoader(0, null, this);
		this.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Binds the rows and loads the image of each row
	 *
	 */
	public static class NationCursorAdapter extends SimpleCursorAdapter {
		
		private static final String DEBUG_TAG = "NationCursorAdapter";
		
		private ImageLoader imgLoader;
		private int catIndex;
		
		public NationCursorAdapter(Context context, int catIndex) {
			// The cursor stays null until the loader delivers one.
			super(context, R.layout.row, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
			imgLoader = new ImageLoader(context);
			this.catIndex = catIndex;
		}
		
		/**
		 * Every row view carries a ViewHolder tag, and bindView depends on it.
		 */
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			final View v = LayoutInflater.from(context).inflate(R.layout.row, parent, false);
			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
			return v;
		}
		
		public void bindView(View view, Context context, Cursor cursor) {
			// super binds the from/to columns through NationViewBinder first. The title text is
			// then set again from the title column.
			super.bindView(view, context, cursor);

			Cursor c = getCursor();
			long id = c.getLong(Constants.COLUMN_ID_INDEX);
		
			ViewHolder holder = (ViewHolder) view.getTag();
			
			TextView descTextView = holder.getTextViewDesc();
			ImageView imgView = holder.getImageView();
					
			holder.getTextViewTitle().setText(c.getString(Constants.COLUMN_TITLE_INDEX));
			String desc = c.getString(Constants.COLUMN_DESCRIPTION_INDEX);
			// A null description keeps the text that super.bindView set.
			if (desc != null)
				descTextView.setText(desc);
				
			
			// Each row's image is requested through its own content uri: the category uri plus the
			// row id.
			final Uri uri = ContentUris.withAppendedId(NationProvider.CONTENT_URIS_NATION[catIndex], id);
			
			imgLoader.DisplayImage(uri, imgView);
		}
	}
	
	/**
	 * Updates the read textView boolean and formats the date
	 *
	 */
	public static class NationViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * columnIndex is the position in the cursor. Returning false leaves
		 * binding to SimpleCursorAdapter's default.
		 */
		public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
			boolean result = false;
			final DateFormat formatter = android.text.format.DateFormat.getDateFormat(view.getContext());
			switch (columnIndex) {
			
			case Constants.COLUMN_READ_INDEX:
				// Unread rows (read 0) are shown in bold.
				final boolean read = (cursor.getInt(columnIndex) > 0);
				if (!read) {
					((TextView) view).setTypeface(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
				} else {
					((TextView) view).setTypeface(Typeface.DEFAULT);
				}

				result = true;
				break;
			// the date, stored in seconds
			case Constants.COLUMN_DATE_INDEX:
				final long date = cursor.getLong(columnIndex);
				// Converts seconds to milliseconds: 1500000000 s becomes 1500000000000 ms.
				final Date dateObj = new Date(date * 1000);
				((TextView) view).setText(formatter.format(dateObj));
				result = true;
				break;
			}

			return result;
		}

	}
	
	/**
	 * Opens up the viewer activity in a separate thread from main thread
	 *
	 */
	private static class ViewerRunnable implements Runnable {
	
		private int position, catIndex;
		private Fragment fragment;
		private Activity activity;
		private Uri uri;
		
		public ViewerRunnable(final Fragment fragment, final int position, final int catIndex) {
			// initialize the position, catIndex, fragment, activity and uri fields
			this.position = position;
			this.catIndex = catIndex;
			this.fragment = fragment;
			this.activity = fragment.getActivity();
			// The base category uri; row ids are appended to it in initUriList.
			this.uri = categoryUris[catIndex];
		}
		
		public void run() {
			startViewer();
		}

		/**
		 * Initialize intent and uri list and then start up the viewer activity
		 */
		private void startViewer() {
			// get only unread flag
			String selection = null;
			// The selection and sort must match onCreateLoader, or position would index a
			// different post.
			if (NationPref.getOnlyUnreadFlag(activity))
				selection = "read='0'";
			
			// get cursor from the unread flag
			Cursor cursor = activity.getContentResolver().query(uri, null, selection, null, "date desc");
			
			// Initialize the uri list
			ArrayList<Uri> uriList = initUriList(cursor);
			
			// close cursor
			cursor.close();
			
			// start viewer activity
			Intent intent = new Intent(activity, ViewerActivity.class);
			// ViewerActivity reads these extra keys.
			intent.putExtra(Constants.EXTRA_NAME_URI_LIST, uriList);
			intent.putExtra(Constants.EXTRA_NAME_POSITION, position);
			intent.putExtra(Constants.EXTRA_NAME_CAT_INDEX, catIndex);
			// Started from the fragment, so that its onActivityResult receives the position.
			fragment.startActivityForResult(intent, 0);
		}

		/**
		 * Returns an array list of uris going through the cursor and putting them in the list
		 * @param cursor the cursor to go through
		 * @return the uri array list
		 */
		private ArrayList<Uri> initUriList(final Cursor cursor) {
			ArrayList<Uri> table = new ArrayList<Uri>();

			int position = 0;
			// An empty cursor gives an empty list.
			if (cursor.moveToFirst() ) {
				do {
					final long id = cursor.getLong(Constants.COLUMN_ID_INDEX);
					// Each entry's index equals its row index in the cursor.
					table.add(position, ContentUris.withAppendedId(uri, id));
					position++;
				} while (cursor.moveToNext());
			}
			return table;
		}

	}
	
	/**
	 * Caches the views of each row
	 *
	 */
	public static class ViewHolder {
		
		/**
		 * Views are looked up on first access and cached afterwards.
		 */
		private final View root;
		
		private TextView textViewTitle, textViewDesc;
		private ImageView imageView;

		public ViewHolder(View root) {
			this.root = root;
		}

		public TextView getTextViewTitle() {
			if (textViewTitle == null)
				textViewTitle = (TextView) root.findViewById(R.id.textViewTitle);
			return textViewTitle;
		}

		public TextView getTextViewDesc() {
			if (textViewDesc == null)
				textViewDesc = (TextView) root.findViewById(R.id.textViewDesc);
			return textViewDesc;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) root.findViewById(R.id.imageViewRow);
				// The drawing cache is enabled only once, at the first lookup.
				imageView.setDrawingCacheEnabled(true);
			}
			return imageView;
		}
	}
}
