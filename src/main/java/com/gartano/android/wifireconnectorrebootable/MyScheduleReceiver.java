/*
 * On every broadcast it receives, re-registers the repeating wake-up alarm that fires about every
 * 120 seconds, starting 120 seconds from now, and broadcasts to MyStartServiceReceiver.
 * FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so repeated broadcasts leave
 * one alarm rather than stacking several.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class MyScheduleReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	
	    AlarmManager aManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent sens = PendingIntent.getBroadcast(context, 0, new Intent(context, MyStartServiceReceiver.class), 
    			PendingIntent.FLAG_CANCEL_CURRENT);
   	// Only the received intent gets this extra; the alarm's own intent never carries it.
   	intent.putExtra("MyIntentPending", sens);
    	
    	Calendar time = Calendar.getInstance();
    	time.add(Calendar.SECOND, 120);
    	aManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), 120000, sens);
	}
}
