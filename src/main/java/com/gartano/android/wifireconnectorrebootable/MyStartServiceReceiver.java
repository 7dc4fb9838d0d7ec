/*
 * The target of the repeating alarm: on each alarm it starts ServiceBGChecker when the enable
 * preference is true, with true as the default when the key is missing. A "MyIntentPending" extra
 * on the incoming broadcast is copied onto the start intent.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class MyStartServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (myPrefs.getBoolean("Prefs9420_ServiceEnable", true) == true) {
			Intent myIntent = new Intent(context, ServiceBGChecker.class);
        Bundle bundle = intent.getExtras();
        // The extra is copied only when the broadcast carries extras, so a plain alarm broadcast
        // starts the service without it.
        if (bundle != null) myIntent.putExtra("MyIntentPending", (PendingIntent)bundle.get("MyIntentPending"));	
			context.startService(myIntent);
		}
	}
}
