/*
 * Turns an alarm broadcast into a start of DownloaderService; no extras are passed, so every such
 * alarm runs the same ten-feed download.
 */
package com.evrerex.nation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrerex.nation.service.DownloaderService;

public class DownloadAlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startDownloadIntent=new Intent(context,DownloaderService.class);
		context.startService(startDownloadIntent);
	}

}
