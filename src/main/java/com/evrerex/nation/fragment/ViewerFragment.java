package com.evrerex.nation.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.evrerex.nation.Constants;
import com.evrerex.nation.R;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Shows one post. Text and image are fetched separately, then posted to views through a Handler.
 */
public class ViewerFragment extends SherlockFragment implements Loader.OnLoadCompleteListener<Void> {
	
	private static final String DEBUG_TAG = "ViewerFragment";
	
	private static final String URI = "uri";
	
	// uri of the post
	private Uri uri;
	
	// corresponding category name
	private String cat;
	
	// the text fields and image view
	private TextView textViewDate, textViewTitle, textViewContent, textViewLink;
	private ImageView imageView;
	
	// the layout shown while loading
	private LinearLayout linearLoading;
	
	/**
	 * Construct with the uri given as an argument
	 * @param uri the uri to load
	 * @return the viewer fragment
	 */
	public static Fragment newInstance(final Uri uri) {
		ViewerFragment fragment = new ViewerFragment();
		Bundle args = new Bundle();
		args.putParcelable(URI, uri);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Initialize the uri and setup the correct action bar title
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get the uri
		uri = getArguments().getParcelable(URI);
				
		// get the category
		cat = uri.getPathSegments().get(0);
		
		// set the category capitalized
		this.getSherlockActivity().getSupportActionBar().setTitle(WordUtils.capitalize(cat));
	}

	/**
	 * Initialize the views
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.viewer_fragment, container, false);
		
		// initialized the text views and image view
		textViewDate = (TextView) v.findViewById(R.id.textViewDate);
		textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
		textViewContent = (TextView) v.findViewById(R.id.textViewViewer);
		textViewLink = (TextView) v.findViewById(R.id.textViewLink);
		linearLoading = (LinearLayout) v.findViewById(R.id.linearLoading);
		imageView = (ImageView) v.findViewById(R.id.imageViewViewer);
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				createShareIntent();
				return true;
			}
		});
		return v;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initialize the handler
		Handler handler = new Handler();
		
		// Start the text loader
		final TextLoader textLoader = new TextLoader(getActivity(), handler, uri);
		// loadInBackground is called directly, so it runs on this thread. The views are filled
		// later through the handler's posted runnable.
		textLoader.loadInBackground();
		
		// start the image loader
		final BitmapLoader bitmapLoader = new BitmapLoader(getActivity(), handler, uri);
		bitmapLoader.loadInBackground();
	}
	
	/**
	 * Creates an intent to share the image displayed in the viewer
	 */
	private void createShareIntent() {
		new Thread() {
			public void run() {
				final Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
				shareImageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareImageIntent.setType("image/*");
				// The read grant lets the receiving app open the content uri.
				shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareImageIntent.setData(uri);
				// The uri is sent both as data and as EXTRA_STREAM.
				shareImageIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareImageIntent.setType("image/*");
				startActivity(shareImageIntent);
			}
		}.start();
	}

	public void onLoadComplete(Loader<Void> loader, Void data) {
		
	}

	/**
	 * Loads the image as a bitmap and passes it to the image handler class
	 *
	 */
	private class BitmapLoader extends AsyncTaskLoader<Void> {
		
		private final Handler handler;
		
		private final Uri uri;
		
		private Activity activity;
		
		public BitmapLoader(final Activity activity, final Handler handler, final Uri uri) {
			super(activity);
			this.handler = handler;
			this.uri = uri;
			this.activity = activity;
		}

		public Void loadInBackground() {
			Bitmap bitmap = imageFromFile(activity);
			// The handler was created in onActivityCreated, so ImageRunnable runs on that thread
			// and may touch views.
			handler.post(new ImageRunnable(bitmap));
			return null;
		}

		/**
		 * Loads the image as a bitmap
		 * @param activity the activity calling for it
		 * @return the bitmap, or null on failure
		 */
		private Bitmap imageFromFile(final Activity activity) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Bitmap bitmap;
			try {
				InputStream o = this.getContext().getContentResolver().openInputStream(uri);
				// Decode bounds
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				// This pass reads only the dimensions and allocates no pixels. The consumed stream
				// is closed, and a fresh one is opened later.
				o2.inJustDecodeBounds = true;
				o2.inDensity = metrics.densityDpi;

				BitmapFactory.decodeStream(o, null, o2);
				o.close();

				// Find the correct scale value. It should be the power of 2.
				// Downsample by powers of 2 and not some arbitrary integer

				// max width or height is 20px
				int width_tmp = 20, height_tmp = 20;
				// realtive scale
				int scale = 1;
				// only downsample if bigger than 20px
				if (o2.outHeight > height_tmp || o2.outWidth > width_tmp) {
					// round the scale to a power of 2
					scale = (int) Math.pow(2, Math.round(Math.log(20 / (double) Math.max(o2.outHeight, o2.outWidth)) / Math.log(0.5)));
				}

				// decode the whole inputStream again
				BitmapFactory.Options o3 = new BitmapFactory.Options();
				// scale is 2^round(log2(largest side / 20)). A 640px side gives 32, a 100px side
				// gives 4, and 20px or less keeps 1.
				o3.inSampleSize = scale;
				o3.inPurgeable = true;
				o3.inInputShareable = true;
				InputStream i = this.getContext().getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(i);
				i.close();
			} catch (final Exception e) {
				// Any open or decode failure gives null, which ImageRunnable ignores.
				bitmap = null;
			}

			return bitmap;
		}

	}
	
	/**
	 * Runnable that handles the loaded bitmap
	 *
	 */
	private class ImageRunnable implements Runnable {

		private Bitmap bitmap;
		
		public ImageRunnable(final Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public void run() {
			// With no bitmap, the image view keeps its visibility from the layout.
			if (bitmap != null) {
				imageView.setVisibility(ImageView.VISIBLE);
				imageView.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Loads the texts from the Database
	 *
	 */
	private class TextLoader extends AsyncTaskLoader<Void> {

		private final Handler handler;

		private final Uri uri;
		
		private Activity activity;

		public TextLoader(final Activity activity, final Handler handler, final Uri uri) {
			super(activity);
			this.handler = handler;
			this.uri = uri;
			this.activity = activity;
		}

		public Void loadInBackground() {
			// The uri names a single post. Columns are read by position.
			final Cursor cursor= this.getContext().getContentResolver().query(uri, null, null, null, null);
			
			// With no row, nothing is posted and the loading layout stays visible.
			if (cursor.moveToFirst()) {
				final long date = cursor.getLong(Constants.COLUMN_DATE_INDEX);
				final String title = cursor.getString(Constants.COLUMN_TITLE_INDEX);
				final String desc = cursor.getString(Constants.COLUMN_DESCRIPTION_INDEX);
				final String content = cursor.getString(Constants.COLUMN_CONTENT_INDEX);
				final String link = cursor.getString(Constants.COLUMN_LINK_INDEX);
				cursor.close();
				handler.post(new TextRunnable(date, title, desc, content,
						link, activity));
				return null;
			}
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Handles the loaded texts
	 *
	 */
	private class TextRunnable implements Runnable {

		private Long date;
		private String title, desc, content, link;
		private Activity activity;

		public TextRunnable(final long date, final String title,
				final String desc, final String content, final String link,
				final Activity activity) {
			this.date = date;
			this.title = title;
			this.desc = desc;
			this.content = content;
			this.link = link;
			this.activity = activity;
		}

		public void run() {
			if (title != null) {
				textViewTitle.setText(title);
				textViewTitle.setVisibility(LinearLayout.VISIBLE);
			}
			if (content != null) {
				// content is rendered as HTML. Without content, the plain description is shown.
				textViewContent.setText(Html.fromHtml(content));
				textViewContent.setVisibility(LinearLayout.VISIBLE);
			} else {
				textViewContent.setText(desc);
				textViewContent.setVisibility(LinearLayout.VISIBLE);
			}
			if (date != null) {
				final DateFormat formatter = android.text.format.DateFormat.getDateFormat(activity);
				// Stored seconds are converted to milliseconds for Date.
				final Date dateObj = new Date(date * 1000);
				textViewDate.setText(formatter.format(dateObj));
				textViewDate.setVisibility(LinearLayout.VISIBLE);
			}
			if (link != null) {
				textViewLink.setText("Read Online:\n" + link);
			}
			// The loading layout is hidden once the texts are shown. The image arrives on its own.
			if (linearLoading != null)
				linearLoading.setVisibility(LinearLayout.GONE);
		}
	}
}
