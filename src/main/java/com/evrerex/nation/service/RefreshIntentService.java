/*
 * Refreshes a single news category on demand. The EXTRA_NAME int picks which Constants.newsFeedUrl
 * entry to download, and fresh items go into the CONTENT_URIS_NATION entry at the same index.
 * onCreate builds a spinning progress notification; onHandleIntent clears old notifications, posts
 * it and calls xmlParse. One RemoteViews is reused throughout: on success it switches to a full
 * bar and is posted under id 1, while xmlParse posts the failure notice under id 2 from its catch
 * blocks.
 */
package com.evrerex.nation.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.evrerex.nation.Constants;
import com.evrerex.nation.R;
import com.evrerex.nation.Utils;
import com.evrerex.nation.provider.NationProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class RefreshIntentService extends IntentService {
	private static final String DEBUG_TAG = "RefreshIntent";

	private NotificationManager manager;
	private RemoteViews remoteView;

	private Notification start_notification;

	PendingIntent pendingIntent;

	/**
	 * Distinct ids let progress, success and failure notifications be cancelled or replaced one by
	 * one.
	 */
	private static final int START_NOTIFICATION = 0;
	private static final int SUCCESS_NOTIFICATION = 1;
	private static final int FAILURE_NOTIFICATION = 2;

	public RefreshIntentService() {
		super("refreshIntent");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

		remoteView = new RemoteViews(getPackageName(), R.layout.progress);
		remoteView.setTextViewText(R.id.status_text, "Downloading..");
		remoteView.setProgressBar(R.id.progressBar1, 0, 0, true);

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		start_notification = new Notification();

		start_notification.icon = android.R.drawable.ic_popup_sync;
		start_notification.tickerText = "The Nation";
		start_notification.when = System.currentTimeMillis();
		start_notification.flags = Notification.FLAG_AUTO_CANCEL;
		start_notification.contentIntent = pendingIntent;
		start_notification.contentView = remoteView;
	}
	

	@Override
	public IBinder onBind(Intent intent) {return null;}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean success = false;
		// Clearing everything first removes any success or failure notice left by an earlier
		// refresh.
		manager.cancelAll();
		manager.notify(START_NOTIFICATION, start_notification);
		// A missing extra defaults to category 0; the index must be valid in both
		// Constants.newsFeedUrl and CONTENT_URIS_NATION.
		int catIndex = intent.getIntExtra(Constants.EXTRA_NAME, 0);
		success = xmlParse(catIndex);

		// On failure nothing more happens here, because xmlParse has already replaced the progress
		// notification.
		if (success) {
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

			// A max of 100 at 100 with indeterminate off draws a full bar.
			remoteView.setProgressBar(R.id.progressBar1, 100, 100, false);
			remoteView.setTextViewText(R.id.status_text,
					"The Nation Update complete");

			// Removing the progress entry first leaves only the completion notice visible.
			manager.cancel(START_NOTIFICATION);

			Notification success_notification = new Notification(
					R.drawable.sync_icon, "Download Complete",
					System.currentTimeMillis());

			success_notification.contentView = remoteView;
			success_notification.contentIntent = pendingIntent;
			success_notification.flags = Notification.FLAG_AUTO_CANCEL;

			manager.notify(SUCCESS_NOTIFICATION, success_notification);

		}

	}

	/**
	 * Parses items the same way as DownloaderService's task, for one feed. Items dated more than a
	 * day back are skipped, dates are stored in seconds, and the linked page's body is saved as
	 * content.
	 */
	private boolean xmlParse(int catIndex) {
		boolean succeeded = false;
		InputStream stream = null;
		try {

			// MalformedURLException is an IOException subclass, so a bad URL also reaches the
			// failure notification below.
			URL url = new URL(Constants.newsFeedUrl[catIndex]);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			stream = url.openStream();
			parser.setInput(stream, null);

			int eventType = -1;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equalsIgnoreCase("item")) {

					ContentValues cv = new ContentValues();

					while (eventType != XmlPullParser.END_DOCUMENT) {

						if (eventType == XmlPullParser.START_TAG) { // open tag

							if (parser.getName().equalsIgnoreCase("pubDate")) {
								eventType = parser.next();
								DateFormat formatter = new SimpleDateFormat(
										"EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
								try {
									Date date = formatter.parse(parser
											.getText());
									Calendar articleDate = Calendar
											.getInstance();
									articleDate.setTimeInMillis(date.getTime());

									if (Utils.daysBetween(articleDate) > 1) {
										Log.i(DEBUG_TAG,
												""
														+ Utils.daysBetween(articleDate));
										// Leaves the item loop without inserting, which discards
										// this item.
										break;
									}

									cv.put("date",
											date.getTime() / 1000);

								} catch (ParseException e) {
									Log.e(DEBUG_TAG, "error parsing date: "
											+ parser.getText());
									e.printStackTrace();
								}
							} else if (parser.getName()
									.equalsIgnoreCase("title")) {
								eventType = parser.next();
								Log.d(DEBUG_TAG,"Title: "+ parser.getText());
								cv.put("title",
										parser.getText());
							} else if (parser.getName().equalsIgnoreCase(
									"description")) {
								eventType = parser.next();
								cv.put("description",
										parser.getText());
							} else if (parser.getName().equalsIgnoreCase(
									"link")) {
								eventType = parser.next();
								cv.put("link", parser.getText());
							}

						} else if (eventType == XmlPullParser.END_TAG
								&& parser.getName().equalsIgnoreCase("item")) {

							try {
								cv.put("content", HtmlDownload
										.downloadNationContent(cv
												.getAsString("link")));
							} catch (NullPointerException e) {
								e.printStackTrace();
							}

							// Rows go into the URI at catIndex, the same index used to pick the
							// feed.
							getApplicationContext()
									.getContentResolver()
									.insert(NationProvider.CONTENT_URIS_NATION[catIndex],
											cv);

							break;
						}
						eventType = parser.next();
					}
				}

				eventType = parser.next();
			}

			// Reached only when the document ended without an XML or IO error.
			succeeded = true;
		} catch (XmlPullParserException e) {
			Log.e(DEBUG_TAG, "Error during parsing", e);
			setFailureNotification();
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "IO Error during parsing", e);
			setFailureNotification();
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				}
		}
		
		return succeeded;
	}

	/**
	 * Replaces the progress notification with a failure notice. It reuses remoteView and
	 * pendingIntent, so the shared layout now shows a full bar and the failure text.
	 */
	private void setFailureNotification() {
		manager.cancel(START_NOTIFICATION);

		Notification failure_notification = new Notification(
				R.drawable.ic_menu_refresh, "Update Failed",
				System.currentTimeMillis());

		remoteView.setProgressBar(R.id.progressBar1, 100, 100, false);
		remoteView.setTextViewText(R.id.status_text,
				"The Nation Update failed");

		failure_notification.contentIntent = pendingIntent;
		failure_notification.contentView = remoteView;
		failure_notification.flags = Notification.FLAG_AUTO_CANCEL;

		manager.notify(FAILURE_NOTIFICATION, failure_notification);
	}
}
