/*
 * DisplayImage first records in imageViews which uri the view now wants. It then either sets a
 * bitmap from the shared cache at once or queues a PhotoLoader on a fixed pool of five worker
 * threads. The worker decodes the picture, stores it in the cache and posts the result to the main
 * looper. Both the worker and the UI thread check imageViews against their own uri, so a view
 * rebound to another post in the meantime is left alone.
 */
package com.evrerex.nation.cursoradapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the picture of a post in a row. Pictures are read from the provider and decoded on worker
 * threads as NationCursorAdapter.getBitmap scales them, kept in the shared ImageMemoryCache, and
 * shown only if the view still belongs to the same uri.
 */
public class ImageLoader {
	/**
	 * Weak keys let discarded ImageViews drop out of the map. Each value is the latest uri
	 * requested for that view, which is used to spot reuse.
	 */
	private Map<ImageView, Uri> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Uri>());
	private ImageMemoryCache memoryCache = new ImageMemoryCache();
	private ExecutorService executor;
	private Context context;
	/**
	 * Views may only be changed on the main thread, so finished bitmaps are posted through this
	 * handler.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		// The loader outlives single rows, so it keeps the application context rather than the
		// activity passed in.
		this.context = context.getApplicationContext();
		// With more than five pictures pending, the extra requests wait in the pool's queue.
		executor = Executors.newFixedThreadPool(5);
	}

	public void DisplayImage(Uri uri, ImageView imageView) {
		// The entry is recorded first so that queued work for this view can compare against it.
		imageViews.put(imageView, uri);
		Bitmap bitmap = memoryCache.get(uri);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// A recycled row must not keep the picture of the post it showed before.
			imageView.setImageDrawable(null);
			executor.submit(new PhotoLoader(new PhotoToLoad(uri, imageView)));
		}
	}

	/**
	 * True when the view now maps to a different uri or to none.
	 */
	boolean imageViewReused(PhotoToLoad photoToLoad) {
		Uri tag = imageViews.get(photoToLoad.imageView);
		// A view with no entry also counts as reused, so its stale work is dropped.
		return tag == null || !tag.equals(photoToLoad.uri);
	}

	private class PhotoToLoad {
		public Uri uri;
		public ImageView imageView;

		public PhotoToLoad(Uri uri, ImageView imageView) {
			this.uri = uri;
			this.imageView = imageView;
		}
	}

	private class PhotoLoader implements Runnable {
		PhotoToLoad photoToLoad;

		public PhotoLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		public void run() {
			// Checked here on the worker thread and again on the UI thread, because the view can
			// be rebound in between.
			if (imageViewReused(photoToLoad))
				return;
			final Bitmap bitmap = NationCursorAdapter.getBitmap(context, photoToLoad.uri);
			// A failed decode caches nothing and leaves the view blank, so a later DisplayImage
			// for that uri tries again.
			if (bitmap == null)
				return;
			// The bitmap is cached before the UI-thread check, so a load that finished for a
			// reused view still serves later rows with that uri.
			memoryCache.put(photoToLoad.uri, bitmap);
			handler.post(new Runnable() {
				public void run() {
					if (!imageViewReused(photoToLoad))
						photoToLoad.imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
