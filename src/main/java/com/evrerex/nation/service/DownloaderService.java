/*
 * Downloads ten RSS feeds, keeps items published within about a day, fetches each item's article
 * body and inserts it into the matching NationProvider category. onCreate builds a spinning
 * progress notification. onHandleIntent posts it, turns Constants.newsFeedUrl entries 0 to 9 into
 * URLs, and runs DownloaderTask while blocking on its result. The task parses the feeds in order
 * and writes feed index i to CONTENT_URIS_NATION[i]. onPostExecute then replaces the progress
 * notification with a success or failure notice under the same id 0.
 */
package com.evrerex.nation.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.evrerex.nation.Constants;
import com.evrerex.nation.R;
import com.evrerex.nation.Utils;
import com.evrerex.nation.activity.MainActivity;
import com.evrerex.nation.provider.NationProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DownloaderService extends IntentService{
	
	private static final String DEBUG_TAG="downloader_service";
	private static final int START_NOTIFICATION=0;

	private NotificationManager manager;
	private Notification start_notification;
	private RemoteViews remoteView;
	
	/**
	 * Built in onCreate from an empty Intent with request code 0; it serves as the progress
	 * notification's content intent.
	 */
	PendingIntent pendingIntent;

	public DownloaderService() {
		super("DownloaderService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();	
		pendingIntent=PendingIntent.getActivity(this,0,new Intent(),0);
		
		remoteView=new RemoteViews(getPackageName(), R.layout.progress);
		remoteView.setTextViewText(R.id.status_text, "Downloading..");
		// A max of 0 with indeterminate set to true draws an animated bar, since no progress count
		// is reported.
		remoteView.setProgressBar(R.id.progressBar1, 0, 0, true);
		
		manager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		start_notification=new Notification();
		
		start_notification.icon=android.R.drawable.ic_popup_sync;
		start_notification.tickerText="The Nation";
		start_notification.when=System.currentTimeMillis();
		// Auto-cancel removes the notification once the user taps it.
		start_notification.flags=Notification.FLAG_AUTO_CANCEL;
		start_notification.contentIntent=pendingIntent;
		start_notification.contentView=remoteView;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Posted under id 0; onPostExecute later posts under the same id, which replaces this
		// progress notification.
		manager.notify(START_NOTIFICATION, start_notification);
		URL[] feedUrl=new URL[11];

		try {
			// A malformed entry throws before the task is created, so no feed is fetched in that
			// run.
			feedUrl[0]=new URL(Constants.newsFeedUrl[0]);
			feedUrl[1]=new URL(Constants.newsFeedUrl[1]);
			feedUrl[2]=new URL(Constants.newsFeedUrl[2]);
			feedUrl[3]=new URL(Constants.newsFeedUrl[3]);
			feedUrl[4]=new URL(Constants.newsFeedUrl[4]);
			feedUrl[5]=new URL(Constants.newsFeedUrl[5]);
			feedUrl[6]=new URL(Constants.newsFeedUrl[6]);
			feedUrl[7]=new URL(Constants.newsFeedUrl[7]);
			feedUrl[8]=new URL(Constants.newsFeedUrl[8]);
			feedUrl[9]=new URL(Constants.newsFeedUrl[9]);
			
			DownloaderTask downloaderTask=new DownloaderTask();
			// Parsing runs on the AsyncTask thread, and onHandleIntent waits for it, so the
			// service is not stopped before the feeds are stored.
			downloaderTask.execute(
					feedUrl[0],feedUrl[1],
					feedUrl[2],feedUrl[3],
					feedUrl[4],feedUrl[5],
					feedUrl[6],feedUrl[7],
					feedUrl[8],feedUrl[9]).get();
			
		} catch (MalformedURLException e1) {
			Log.e(DEBUG_TAG, "Bad URL",e1);
			
		} catch (InterruptedException | ExecutionException e) {
			Log.e(DEBUG_TAG, "Download did not finish",e);
		}

	}
	
	/**
	 * Runs the ten-feed parse off the calling thread and reports the combined outcome through a
	 * notification.
	 */
	private class DownloaderTask extends AsyncTask<URL, Void, Boolean>{
		/**
		 * Shadows the outer DEBUG_TAG so that log lines from the task carry their own tag.
		 */
		private static final String DEBUG_TAG = "DownloaderService$DownloaderTask";

		/**
		 * Has the same value as START_NOTIFICATION, so the result notification takes the progress
		 * notification's place.
		 */
		private static final int LIST_UPDATE_NOTIFICATION=0;
		

		@Override
		protected Boolean doInBackground(URL... params) {
			boolean succeeded=true;
			// One failed feed makes the whole download fail.
			for(int i=0; i<params.length; i++){
				URL feedUrl = params[i];
				Log.v("urls", params[i].toString());
				
				if(feedUrl!=null)
					succeeded&=xmlParse(feedUrl,i);
			}
			return succeeded;
		}
		
		/**
		 * Streams one feed through a pull parser and inserts each fresh item into
		 * CONTENT_URIS_NATION[i]. Returns true only when the document is read to its end without
		 * an XML or IO error.
		 */
		private boolean xmlParse(URL feedUrl, int i) {
			boolean succeeded = false;
			InputStream stream = null;
			try {
				XmlPullParserFactory factory=XmlPullParserFactory.newInstance();
				XmlPullParser parser=factory.newPullParser();		
				
				// With namespace processing on, getName returns local names, so prefixed tags are
				// matched by their local part.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,true);
				stream=feedUrl.openStream();
				// A null encoding lets the parser detect the encoding from the stream or the XML
				// declaration.
				parser.setInput(stream, null);

				// -1 matches no event type, so the first pass only advances to the first real
				// event.
				int eventType=-1;
				
				 while(eventType!=XmlPullParser.END_DOCUMENT){
		        	  // Tags before an item opens, such as a channel-level title or link, are
		        	  // passed over by this outer scan.
		        	  if(eventType==XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("item")){
		        		  
		        		  // Holds fresh values for each item; fields missing from the item are
		        		  // simply absent from the insert.
		        		  ContentValues cv=new ContentValues();
		        		  	
		        		  // Collects child elements until the item's closing tag; each break
		        		  // leaves this loop and hands control back to the outer scan.
		        		  while(eventType!=XmlPullParser.END_DOCUMENT){
				        	  	
				        	  	if(eventType==XmlPullParser.START_TAG){		//open tag
				        	  		
					        		if(parser.getName().equalsIgnoreCase("pubDate")){
					        				// Steps onto the text event so that getText returns
					        				// the tag's content instead of null.
					        				eventType=parser.next();
						        			// Feeds write English names and their own zone.
						        			DateFormat formatter= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
						        			try {
												Date date=formatter.parse(parser.getText());
												Calendar articleDate=Calendar.getInstance();
												articleDate.setTimeInMillis(date.getTime());
												// An item that Utils.daysBetween puts more than one
												// day back is dropped. The break leaves the item
												// loop before any insert and discards the values
												// collected so far.
												if(Utils.daysBetween(articleDate)>1){
													Log.i(DEBUG_TAG, ""+Utils.daysBetween(articleDate));
													break;
												}
												// Stored as whole seconds, so 1,700,000,000,123 ms
												// becomes 1,700,000,000, which DataMgtService
												// multiplies back by 1000.
												cv.put("date", date.getTime()/1000);
											} catch (ParseException e) {
												// An unparsable date leaves the item without a date
												// value, but the item is still inserted at its
												// closing tag.
												Log.e(DEBUG_TAG,"error parsing date: "+parser.getText());
												e.printStackTrace();
											}	
					        			
						        	}else if(parser.getName().equalsIgnoreCase("title")){
						        			eventType=parser.next();
						        			cv.put("title", parser.getText());
						        	}else if(parser.getName().equalsIgnoreCase("description")){
					        				eventType=parser.next();
					        				Log.d(DEBUG_TAG, "description: "+parser.getText());
				        					cv.put("description", parser.getText());
					        		}else if(parser.getName().equalsIgnoreCase("link")){
					        				eventType=parser.next();
					        				cv.put("link", parser.getText());
					        		}	        			
				        		}else if(eventType==XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("item")){
				        		  
				        			// The article body is fetched from the item's link only at the
				        			// closing item tag, once all of the item's children have been
				        			// read.
				        			try{
				        				cv.put("content", HtmlDownload.downloadNationContent(cv.getAsString("link")));
				        			 }catch(NullPointerException e){
				        				 Log.e(DEBUG_TAG, "unable to download content");
				        				 
				        			 }
				        			
				        			// Index i ties the feed to its category URI, so the feed order
				        			// must match CONTENT_URIS_NATION.
				        			DownloaderService.this.getContentResolver().insert(NationProvider.CONTENT_URIS_NATION[i],cv);
				        			
				        			// Leaves the item loop; the outer scan then advances past the
				        			// closing tag.
				        			break;
				        		}
				        		eventType=parser.next();
		        		  	}	//end of while
				  }
				   
				  // Also moves past whatever event the item loop stopped on.
				  eventType=parser.next();
			}
				succeeded=true;
		} catch (XmlPullParserException e) {
			Log.e(DEBUG_TAG, "Error during parsing",e);
			
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "IO Error during parsing",e);
			
		} finally {
			if(stream!=null)
				try{ stream.close(); }catch(IOException e){ }
		}
			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread once doInBackground has returned its combined result.
			Context context=getApplicationContext();
			NotificationManager notificationManager=
					(NotificationManager) DownloaderService.this.getSystemService(NOTIFICATION_SERVICE);
			
			Notification updateComplete=new Notification();
			
			updateComplete.icon=R.drawable.sync_icon;
			updateComplete.tickerText="The Nation";
			updateComplete.when=System.currentTimeMillis();
			updateComplete.defaults=Notification.DEFAULT_LIGHTS;
			updateComplete.flags=Notification.FLAG_AUTO_CANCEL;
			
			
			Intent notificationIntent=new Intent(context,MainActivity.class);
			// REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
			// stacking a new one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			PendingIntent contentIntent=PendingIntent
					.getActivity(context, 0, notificationIntent, 0);

			String contentTitle="The Nation";
			String contentText=null;
			
			// This is false when any feed failed.
			if(!result){
				Log.w(DEBUG_TAG, "XML download and parse had errors");
				contentText=context.getText(R.string.notification_info_fail).toString();
			}else{
				contentText=context.getText(R.string.notification_info_success).toString();
			}
			
			// Fills the standard notification layout with the title, the text and the tap action.
			updateComplete.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			notificationManager.notify(LIST_UPDATE_NOTIFICATION,updateComplete);	
		}
		
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, not bound; returning null refuses binding.
		return null;
	}
}
