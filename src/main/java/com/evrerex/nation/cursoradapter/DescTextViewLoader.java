/*
 * Puts description text into TextViews: non-null text is set at once, and a null description is
 * queued as a DescLoader on a five-thread pool. textViews records the latest description requested
 * for each view, and textViewReused compares a queued request against that record. DescLoader
 * checks the record on a worker thread and then posts a DescDisplayer to the UI thread through the
 * view's Activity. DescDisplayer checks the record again before setting text.
 */
package com.evrerex.nation.cursoradapter;

import android.app.Activity;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DescTextViewLoader {
	/**
	 * Weak keys let discarded views be collected, and the map is synchronized because pool threads
	 * read it.
	 */
	private Map<TextView, String> textViews = Collections.synchronizedMap(new WeakHashMap<TextView, String>());
	private ExecutorService executor;
	
	public DescTextViewLoader() {
		executor = Executors.newFixedThreadPool(5);
	}
	
	public void displayDesc(TextView descTextView, String desc) {
		// Recorded before branching, so any task still pending for this view sees the newer
		// request.
		textViews.put(descTextView, desc);
		if (desc != null) {
			descTextView.setText(desc);
		} else {
			queueDesc(descTextView, desc);
		}
	}
	
	private void queueDesc(TextView textview, String desc) {
		DescToLoad descToLoad = new DescToLoad(textview, desc);
		executor.submit(new DescLoader(descToLoad));
	}
	
	/**
	 * True means the request is stale and should be dropped. For example, a view asked for "A" and
	 * later rebound to "B" leaves a task carrying "A" that finds "B" and stops. A null record also
	 * counts as stale.
	 */
	boolean textViewReused(DescToLoad descToLoad) {
		String tag = textViews.get(descToLoad.textview);
		if (tag == null || !tag.equals(descToLoad.desc))
			return true;
		return false;
	}
	
	private class DescToLoad {
		public String desc;
		public TextView textview;

		public DescToLoad(TextView textview, String desc) {
			this.desc = desc;
			this.textview = textview;
		}
	}
	
	public class DescDisplayer implements Runnable {
		DescToLoad descToLoad;
		String desc;
		TextView textview;
		
		public DescDisplayer(String desc, DescToLoad descToLoad) {
			this.desc = desc;
			this.descToLoad = descToLoad;
		}
		
		public void run() {
			// Checked again on the UI thread, because the view may be rebound between posting and
			// running.
			if(textViewReused(descToLoad))
                return;
			if (desc != null)
				descToLoad.textview.setText(desc);
		}
	}
	
	public class DescLoader implements Runnable {
		DescToLoad descToLoad;
		private String desc;
		private TextView textview;
		
		public DescLoader(TextView descTextView, String desc) {
			textview = descTextView;
			this.desc = desc;
		}
		public DescLoader(DescToLoad descToLoad) {
			this.descToLoad = descToLoad;
		}
		
		public void run() {
			if (textViewReused(descToLoad))
				return;
			// Setting text must happen on the UI thread, so the view's context is cast to Activity
			// to post there.
			Activity activity = (Activity)textview.getContext();
			activity.runOnUiThread(new DescDisplayer(desc, descToLoad));
		}
	}
}
