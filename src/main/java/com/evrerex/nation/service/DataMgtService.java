/*
 * Deletes stale, unarchived articles and their cached pictures. The starting intent's EXTRA_NAME
 * holds a day count. onHandleIntent parses it and calls the inner loader's loadInBackground
 * directly on the service's worker thread, so the loader is not started here. For each category
 * URI in NationProvider.CONTENT_URIS_NATION, the loader removes rows that Utils.daysBetween puts
 * more than that many days back, then deletes the matching jpg.
 */
package com.evrerex.nation.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.evrerex.nation.Constants;
import com.evrerex.nation.Utils;
import com.evrerex.nation.provider.NationProvider;

import java.io.File;
import java.util.Calendar;

public class DataMgtService extends IntentService{
	
	public DataMgtService() {
		super("DataMgtService");
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		// Falls back to a one-day window only when no intent is delivered; a delivered intent must
		// carry a numeric string.
		String data=intent != null ? intent.getStringExtra(Constants.EXTRA_NAME) : "1";
		DataMgtTask dataMgtTask=new DataMgtTask(Integer.parseInt(data));
		dataMgtTask.loadInBackground();
	}

	@Override
	public IBinder onBind(Intent intent) {return null;}
	
	 private class DataMgtTask extends AsyncTaskLoader<Void>{
		 
		private final String DEBUG_TAG="DataMgtService";
		/**
		 * getContext already works in this field initializer, because field initializers run after
		 * the super constructor has set the context.
		 */
		private final String dirPath=getContext().getFilesDir().getAbsoluteFile()+"/nation/";
		
		private int duration;
		private final String[] projection={"_id","date"};

		public DataMgtTask(int duration) {
			super(DataMgtService.this.getApplicationContext());
			this.duration=duration;
		}

		public Void loadInBackground() {
			
			for(Uri articlesUri : NationProvider.CONTENT_URIS_NATION)
				deleteOldData(articlesUri);
			return null;
		}
				
		private void deleteOldPictures(Uri articleUri){
			String category=articleUri.getPathSegments().get(0);
			String id=articleUri.getPathSegments().get(1);
			// If articlesUri has one path segment, such as sports, then row 42 gives sports42.jpg
			// inside dirPath.
			String path=dirPath+category+id+".jpg";
			Log.v(DEBUG_TAG,path);
			File f=new File(path);
			if(f.exists()){
				boolean d=f.delete();
				Log.i(DEBUG_TAG, "file deleted: "+d);
			}
				
		}
		
		private void deleteOldData(Uri articlesUri){
			long sdate;
			Calendar cal=Calendar.getInstance();
			
			Cursor cursor=getContentResolver()
					.query(articlesUri, projection, "archive='0'", null, null);
			if(cursor.moveToFirst()){
				do{
					sdate=cursor.getLong(1);
					// The date column holds seconds, as DownloaderService stores it, so
					// 1,700,000,000 becomes 1,700,000,000,000 ms here.
					cal.setTimeInMillis(sdate*1000);
					long dayBetween=Utils.daysBetween(cal);
					
					if(dayBetween > duration){
						long id=cursor.getLong(0);
						Uri articleUri=ContentUris.withAppendedId(articlesUri, id);
						getContentResolver().delete(articlesUri, "_id="+id,null);
						deleteOldPictures(articleUri);
					}
					
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
	 }
}
