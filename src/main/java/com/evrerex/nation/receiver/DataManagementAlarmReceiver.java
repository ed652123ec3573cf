/*
 * Relays an alarm broadcast to DataMgtService, copying the EXTRA_NAME string across unchanged so
 * the service gets the day count the alarm carried.
 */
package com.evrerex.nation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrerex.nation.Constants;
import com.evrerex.nation.service.DataMgtService;

public class DataManagementAlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startDataMgtIntent=new Intent(context,DataMgtService.class);
		startDataMgtIntent.putExtra(Constants.EXTRA_NAME, intent.getStringExtra(Constants.EXTRA_NAME));
		context.startService(startDataMgtIntent);
	}

}
