/*
 * Binds article rows from a cursor: SimpleCursorAdapter maps the date, title, description and read
 * columns to text views, and NationViewBinder formats the date and sets the title weight. bindView
 * then fills the title and description by column index and passes an item Uri to ImageLoader for
 * the thumbnail. The Uri uses the category index the listener reports at bind time, so the
 * listener must be set before any row is bound. getBitmap decodes a Uri's image downsampled by a
 * power of two, and ViewHolder caches each row's view lookups.
 */
package com.evrerex.nation.cursoradapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerex.nation.Constants;
import com.evrerex.nation.R;
import com.evrerex.nation.interfac.OnCategorySelectedListener;
import com.evrerex.nation.provider.NationProvider;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class NationCursorAdapter extends SimpleCursorAdapter {
	private static final String DEBUG_TAG = "NationCursorAdapter";
	private static final String[] from = new String[] {
		"date",
		"title",
		"description",
		"read"
	};
	/**
	 * "read" maps to the title view as well, so the title gets its text and its read-state
	 * typeface from separate columns; the binder tells them apart by column index.
	 */
	private static final int[] to = new int[] {
		R.id.textViewDate,
		R.id.textViewTitle,
		R.id.textViewDesc,
		R.id.textViewTitle
	};
	private int catIndex;
	private Context context;
	private OnCategorySelectedListener listener;
	private ImageLoader imgLoader;
	
	public NationCursorAdapter(Context context, int catIndex) {
		// Starts with no cursor; FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch whatever
		// cursor it is later given for content changes.
		super(context, R.layout.row, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
		this.catIndex = catIndex;
		imgLoader = new ImageLoader(context);
		this.context = context;
		setViewBinder(new NationViewBinder());
	}
	
	/**
	 * Sets the listener that tells which category is currently selected,
	 * used to build the item uri in bindView.
	 * @param listener 
	 */
	public void setOnCategoryChangedListener(OnCategorySelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.row, parent, false);
		ViewHolder holder = new ViewHolder(v);
		v.setTag(holder);
		return v;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The superclass runs the column mapping and view binder first; the title text is then set
		// again directly from the cursor.
		super.bindView(view, context, cursor);
		Cursor c = getCursor();
		// Columns are read by position, so this depends on the projection order.
		long id = c.getLong(Constants.COLUMN_ID_INDEX);
		ViewHolder holder = (ViewHolder)view.getTag();
		TextView descTextView = holder.getTextViewDesc();
		ImageView imgView = holder.getImageView();
		holder.getTextViewTitle().setText(c.getString(Constants.COLUMN_TITLE_INDEX));
		String desc = c.getString(Constants.COLUMN_DESCRIPTION_INDEX);
		if (desc != null)
			descTextView.setText(desc);
		// For example, category index 1 and id 42 give CONTENT_URIS_NATION[1] with "/42" appended.
		Uri uri = ContentUris.withAppendedId(NationProvider.CONTENT_URIS_NATION[listener.getCurrentCategoryIndex()], id);
		Log.i(DEBUG_TAG , "Category is: " + listener.getCurrentCategoryIndex());
		imgLoader.DisplayImage(uri, imgView);
	}
	
	static Bitmap getBitmap(Context context, Uri uri) {
		InputStream is = null;
		InputStream fis = null;
		try {
			fis = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions without allocating pixels; the stream is
			// then closed and opened again because decoding consumed it.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis , null, o);
			fis.close();
			
			// halve the sample size until either side would drop below 70px
			int scale = 1;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			// For example, 600x400 halves to 300x200 (scale 2) and then 150x100 (scale 4); the
			// next halving gives 75x50, and 50 < 70 stops the loop, so the image decodes at about
			// 150x100.
			while(true) {
				if(width_tmp/2 < 70 || height_tmp/2 < 70)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			
			is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			Bitmap bitmap = BitmapFactory.decodeStream(is , null, o2);
			is.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			Log.i(DEBUG_TAG, "file not found " + uri.toString());
		} catch (Exception e) { }
		return null;
	}
	
	private class ViewHolder {
		private final View root;
		private TextView textViewTitle;
		private TextView textViewDesc;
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
				// The drawing cache is enabled once, when the view is first looked up.
				imageView.setDrawingCacheEnabled(true);
			}
			return imageView;
		}
	}
	
	private class NationViewBinder implements ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int colIndex) {
			boolean result = false;
			// Uses the date format from the device's locale settings.
			DateFormat df = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
			switch (colIndex) {
			case Constants.COLUMN_DATE_INDEX:
				long unixTime = cursor.getLong(colIndex);
				// The column holds seconds, which are multiplied by 1000 for the millisecond Date;
				// for example, 1,000,000 becomes 1,000,000,000 ms.
				Date date = new Date(unixTime * 1000);
				((TextView)view).setText(df.format(date));
				result = true;
				break;
			case Constants.COLUMN_READ_INDEX:
				// 0 means unread and gives a bold title; any positive value shows the title in
				// normal weight.
				boolean read = cursor.getInt(colIndex) > 0;
				TextView title = (TextView)view;
				if (!read)
					title.setTypeface(Typeface.DEFAULT_BOLD,Typeface.NORMAL);
				else
					title.setTypeface(Typeface.DEFAULT);
				result = true;
				break;
			default:
				break;
			}
			// Returning false for other columns leaves them to SimpleCursorAdapter's default
			// binding.
			return result;
		}
	}
}
