/*
 * Keeps decoded bitmaps keyed by Uri in one static, synchronized map of soft references, so every
 * instance shares the same entries and the garbage collector may reclaim the bitmaps under memory
 * pressure.
 */
package com.evrerex.nation.cursoradapter;

import android.graphics.Bitmap;
import android.net.Uri;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageMemoryCache {
	private static Map<Uri, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<Uri, SoftReference<Bitmap>>());
	
	public Bitmap get(Uri uri) {
		Bitmap bitmap;
		if (!cache.containsKey(uri)) {
			bitmap = null;
		} else {
			SoftReference<Bitmap> ref = cache.get(uri);
			// Null when the bitmap has been reclaimed; the Uri stays in the map.
			bitmap = ref.get();
		}
		return bitmap;
	}
	
	public void put(Uri uri, Bitmap bitmap) {
		cache.put(uri, new SoftReference<Bitmap>(bitmap));
	}
	
	public static void clear() {
		cache.clear();
	}
}
