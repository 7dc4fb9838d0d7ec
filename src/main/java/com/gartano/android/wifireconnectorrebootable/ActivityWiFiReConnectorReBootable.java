/*
 * Runs the main screen, which switches a background Wi-Fi checking service on and off, shows that
 * service's logs and shows two elapsed-time labels. onCreate sizes the text from the screen
 * diagonal, creates timerHandler and binds the service if the "Prefs9420_ServiceEnable" preference
 * is set. Binding happens in onResume and is undone in onPause, so the field service is non-null
 * only between a bind and the next pause or disable. Binding or enabling also makes sure a
 * repeating 120-second wake-up alarm exists that broadcasts to MyStartServiceReceiver. The
 * Prefs9420_* keys in the default SharedPreferences are shared with that receiver and hold the
 * enable flag, the times, the counter and the logs saved while the service is off.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gartano.android.solution9420wifireconnectorbootable.R;

import java.util.Calendar;

public class ActivityWiFiReConnectorReBootable extends Activity {
		
	/**
	 * Kept so that onPause can dismiss the dialog if it is still showing.
	 */
	private AlertDialog aboutDialog;
		
	/**
	 * Null whenever the activity is not bound, and every use below checks for null first.
	 */
	ServiceBGChecker service;	
	/**
	 * Set to this in onCreate, and the alarm and button code uses it for system services and
	 * pending intents, so those calls need onCreate to have run.
	 */
	Context context;

 
	// All Inter-Process-Componants related Variable Decalaration
		private final ServiceConnection serviceConnection = new ActivityServiceConnection(this);
		/**
		 * Replaced with a new Intent on every call to bindServiceChecker.
		 */
		private Intent serviceIntent;

		Messenger messenger;

		/**
		 * Created in onCreate before any bind, because bindServiceChecker wraps it in the
		 * Messenger handed to the service; it also schedules and clears screen refreshes.
		 */
		ActivityHandler timerHandler;

		// Enterprise Wi-Fi configuration values
			final String enterpriseFieldClassName = "android.net.wifi.WifiConfiguration$EnterpriseField";
			final String eapMethod = "PEAP";
			final String caCertificate = "";
			final String clientCertificate = "";
			final String phase2Auth = "\"MSCHAPV2\"";
			final String anonymousIdentity = "";
			final String privateKey = "";
			final String identityValue = "\"my Username\"";
			final String passwordValue = "\"my Password\"";

		/**
		 * The number of log views that buttonShowServiceDataFail cycles through: 0 all events, 1
		 * failures only, 2 reconnect attempts.
		 */
		private int modeCount = 3;
		private int logMode = 0;
		
		/**
		 * Reused by formatElapsedTime for both labels, so each call clears it first and the caller
		 * copies the text out before the next call.
		 */
		private final StringBuilder elapsedBuilder = new StringBuilder(100);

	/**
	 * Returns the default display's horizontal dpi multiplied by 1.18.
	 */
	public static final float getScaledXdpi(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return 1.18f * metrics.xdpi;
	}

	/**
	 * Turns a pixel count into a physical length by dividing it by the scaled dpi from
	 * getScaledXdpi.
	 */
	private static final float pixelsToPhysical(Context context, float pixels){
		float defCompensation = 1.1811024f;
			return pixels * defCompensation / getScaledXdpi(context);
	}

	  public static int getScreenDiagonal(Context context) {
		  Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		  float w = display.getWidth();
		  float h = display.getHeight();
	      w = pixelsToPhysical(context, w);
	      h = pixelsToPhysical(context, h);
	      // Pythagoras on the converted width and height, then times 10 and rounded, so one
	      // decimal place is kept inside an int; the bands in scaleTextSize use these tenths.
	      return Math.round(10 * (float) Math.sqrt(Math.pow(w, 2) +
	                                                  Math.pow(h, 2)));
	  }

	/**
	 * Returns a pixel text size of m1MM times a factor picked from diagonal bands: below 34 it is
	 * 2.2, below 38 it is 2.4, below 43 it is 2.6, from 43 to 50 it is 2.8, above 50 it rises
	 * linearly, and from 100 up it is 3.9.
	 */
	private int scaleTextSize(int diagonal, float m1MM){
		int r;
		if (diagonal < 34) r = (int)(m1MM * 2.2f);
		else if (diagonal < 38) r = (int)(m1MM * 2.4f);
		else if (diagonal < 43) r = (int)(m1MM * 2.6f);
		else if (diagonal > 50) {
			if (diagonal < 100) {
				float x = diagonal;
				// A linear ramp from 2.8 at 50 toward 3.8 just below 100. For example, diagonal 75
				// gives 2.8 + 25/50 = 3.3.
				x = 2.8f + (x - 50f) / 50f * 1f;
				r = (int)(m1MM * x);
			}
			else r = (int)(m1MM * 3.9f);
		}
		else r = (int)(m1MM * 2.8f);
		return r;

	}

	// While the service is off, the logs are read from SharedPreferences.
	final void refreshLogView(){
		// Refreshes the time labels first. While enabled, the text comes from the bound service
		// according to logMode, and it stays empty until the service is bound.
		View viewTemp = findViewById(android.R.id.content);
		if (viewTemp != null) {
			updateTimeLabels(viewTemp);
			TextView bodyTextMessage = (TextView)viewTemp.findViewById(R.id.bodyText);
			if (bodyTextMessage != null) {
				String text = "";
				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				if (myPrefs.getBoolean("Prefs9420_ServiceEnable", true) == true) {
					if (service != null) {
						if (logMode == 1) text = service.getLogFailOnly();
						else if (logMode == 2) text = service.getLogAttempts();
						else text = service.getLogAll();
					}
					if (text != null)  bodyTextMessage.setText(text);
				}else {
					// Stored logs default to a single newline, the same value the clear menu item
					// writes back.
					if (logMode == 1) text = "[Log - Fail Only]\n" + myPrefs.getString("Prefs9420_LogFailOnly", "\n");
					else if (logMode == 2) text = "[Log - ReConnect Attemps]\n" + myPrefs.getString("Prefs9420_LogAttemp", "\n");
					else text = "[Log - All Events]\n" + myPrefs.getString("Prefs9420_LogAll", "\n");
				}
				if (text != null) bodyTextMessage.setText(text);
									
			} 
		}
	}
	
	/**
	 * Writes minutes as "[Nd Nh Nm]", building from the right. For example, 1505 gives "5m]", then
	 * 25 hours gives "1h 5m]", then 1 day gives "[1d 1h 5m]".
	 */
	private void formatElapsedTime(long diff, StringBuilder lozBuilder){
		lozBuilder.setLength(0);
		long min = diff % 60;
		lozBuilder.append(min + "m]");
		diff /= 60;
		min = diff % 24;
		lozBuilder.insert(0, min + "h ");
		diff /=24;
		lozBuilder.insert(0, "[" + diff + "d ");
	}
	
	private void updateTimeLabels(View view){
		if (view == null) return;
		TextView tView1 = (TextView)view.findViewById(R.id.textview_timeuplast);
		TextView tView2 = (TextView)view.findViewById(R.id.textview_timemaster);
		if (tView1 == null || tView2 == null) return;
		
		// Read the last up time and the master time from the preferences.
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		long mSecNow = System.currentTimeMillis();
		// A missing master time defaults to now, so the label shows zero instead of a huge span.
		long mSecMasterLastTime = myPrefs.getLong("Prefs9420_TimeMaster", mSecNow);
		// The reconnect counter that follows the uptime in brackets; buttonServiceEnable and the
		// ResetMaster item set it to 0.
		int count = myPrefs.getInt("Prefs9420_CountReConnecter", 0);
		boolean serviceEnable = myPrefs.getBoolean("Prefs9420_ServiceEnable", true);
		String text1 = "";
		if (serviceEnable) {
			long mSecUpLast = myPrefs.getLong("Prefs9420_TimeUpLast", mSecNow);
			log("9420", "LastUpTime (Read from PREFS) = [" + mSecUpLast + "], Now=[" + mSecNow + "]......");
			// Whole minutes since the last up time. Zero or negative values, such as when the
			// clock moved back, are shown as all zeros.
			long msecDiff = (mSecNow - mSecUpLast) / (60*1000);
			if (msecDiff <= 0) text1 = "[0d 0h 0m] (" + count + ")" + "\n";
			else {
				formatElapsedTime(msecDiff, elapsedBuilder);
				text1 = elapsedBuilder.toString() + " (" + count + ")" + "\n";
			}
		} else text1 = "[Service Off]\n";
		long msecDiffMaster = (mSecNow - mSecMasterLastTime) / (60 * 1000);
		String text2 = "";
		if (msecDiffMaster<=0) text2 = "[0d 0h 0m]";
		else {
			formatElapsedTime(msecDiffMaster, elapsedBuilder);
			text2 = elapsedBuilder.toString();
		} 
		
		// text1 always ends with "\n", so indexOf finds the split point and the two halves become
		// the last-up label and the master label.
		String finalText = text1 + text2;
		int index = finalText.indexOf("\n");
		String tt1 = finalText.substring(0, index);
		
		String tt2 = (String) finalText.subSequence(index+1, finalText.length());
		tView1.setText(tt1);
		tView2.setText(tt2);
	}

	// Logging is disabled.
	static final void log(String tag, String message){
	}

	/**
	 * Binds with BIND_AUTO_CREATE and passes a Messenger around timerHandler so the service can
	 * post back to this screen. It then registers the repeating alarm unless one already exists.
	 */
	void bindServiceChecker(){
		serviceIntent = new Intent(this, ServiceBGChecker.class);
	    Messenger messenger = new Messenger(timerHandler);
		serviceIntent.putExtra("MESSENGER", messenger);
		if (bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			log("9421", "ActivityWiFiReConnector - doBindService()....   Blind the service - Success");
			setTitle("9420 WiFi ReConnector");
		} 
		else{
			log("9421", "ActivityWiFiReConnector - doBindService()....   Blind the service - Failed");
			setTitle("9420 WiFi ReConnector");
		}
		
		//Alarm check
			Intent intent = new Intent(context, MyStartServiceReceiver.class);
			// FLAG_NO_CREATE returns null when no matching PendingIntent exists, which serves as
			// the test for whether the alarm is already registered.
			PendingIntent sens = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
			if (sens == null) {
				//Alarm not existed.	 Register the Alarm.
				log("9421", "ActivityWiFiReConnector - doBindService()....   Alarm NOT existed..  (RegisterAlarm)");
				AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	sens = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

	    	Calendar time = Calendar.getInstance();
	    	time.add(Calendar.SECOND, 120);
			// First fires 120 s from now and then about every 120000 ms, waking the device;
			// inexact repeating lets the system batch it with other alarms.
			aManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), 120000, sens);
				
			}else {
				log("9421", "ActivityWiFiReConnector - doBindService()....   Alarm Already existed..  (DoNothing)");
			}
		    		  
	}
	
	protected boolean onTimerCallback(int message,  Object object){
		// Shows a toast on every call and always returns false.
		Toast.makeText(this, "MainActivity -  onTimerCallBack_Sleep()....  (Get Called)", Toast.LENGTH_SHORT).show();
		return false;
	}

	protected void onScreenRefresh(){
		log("9421", "ScrenRefresh.......");
		refreshLogView();
	}

	public void buttonServiceDisable(View view){
		if (service != null) {
			// Saves the service's logs before it is unbound and stopped. The field is cleared
			// afterwards, so later code sees the service as off.
			service.saveLogs();
			unbindService(serviceConnection);
			service.stopSelf();
			service=null;
			log("9421", "Service is On... (Turning Off Service)");
		}else{
			log("9421", "Service is already OFF");
		}
		setTitle("9420 WiFi ReConnector");
		
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = myPrefs.edit();
		// The flag that MyStartServiceReceiver, onCreate, onResume and refreshLogView all check;
		// commit writes it synchronously before the alarm code runs.
		ed.putBoolean("Prefs9420_ServiceEnable", false);
		ed.commit();
		
		Intent intent = new Intent(this, MyStartServiceReceiver.class);
		PendingIntent sens = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); 
		AlarmManager aManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		aManager.cancel(sens);
		sens.cancel();
		//Cancelling The handler (ScreenRefresh)
		timerHandler.clearMessages();
		refreshLogView();
	}
	
	/**
	 * Turns the service on, sets the reconnect counter to 0 and sets the last-up time to now, so
	 * the first label restarts from zero.
	 */
	public void buttonServiceEnable(View view){
		setTitle("9420 WiFi ReConnector");

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = myPrefs.edit();
		ed.putBoolean("Prefs9420_ServiceEnable", true);
		ed.putInt("Prefs9420_CountReConnecter", 0);
		ed.putLong("Prefs9420_TimeUpLast", System.currentTimeMillis());
		ed.commit();

			//Start the Alarm, so that after every 2mins, this alarm will be reStart and wake up the phone and connection
			// Set the Service alarm.
			Intent intent = new Intent(context, MyStartServiceReceiver.class);
			PendingIntent sens = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
			if (sens == null) {
				//Alarm not existed.	 Register the Alarm.
				log("9421", "ActivityWiFiReConnector - buttonServiceEnable()....   Alarm NOT existed..  (RegisterAlarm)");
				AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    		sens = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

	    		Calendar time = Calendar.getInstance();
	    		time.add(Calendar.SECOND, 120);
	    		aManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), 120000, sens);
			}else {
				log("9421", "ActivityWiFiReConnector - buttonServiceEnable()....   Alarm Already existed..  (DoNothing)");
			}

		// Schedules the next refresh in 120 s and redraws now, before binding, so the screen
		// updates even if the bind does not complete at once.
		timerHandler.scheduleScreenRefresh(120 * 1000);
		onScreenRefresh();
		
		bindServiceChecker();
		
		WifiManager wMgr = (WifiManager)context.getSystemService(WIFI_SERVICE);
		// Turns Wi-Fi on only when it is currently off.
		if (wMgr.isWifiEnabled() == false) wMgr.setWifiEnabled(true);
		refreshLogView();
	}

	


	
	public void buttonShowServiceData(View view){
		// Jumps straight back to the all-events view.
		logMode = 0;
		refreshLogView();
	}
	
	
	public void buttonShowServiceDataFail(View view){
		// Cycles 0, 1, 2 and back to 0 through modeCount.
		logMode++;
		if (logMode == modeCount) logMode=0;
		refreshLogView();
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

 		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		float m1MM = 0.0393701f * metrics.xdpi;   /// MM size in actual unit.
		int diagonal = getScreenDiagonal(context);

			// Used below as a pixel size (COMPLEX_UNIT_PX), because it is already in pixels from
			// the dpi-based m1MM.
			int result = scaleTextSize(diagonal, m1MM);

		setContentView(R.layout.activity_main);

		log("9421", "Device ScreenSize=[" + diagonal + "], Dicided TextSize=[" + result + "], m1MMSize=[" + m1MM + "]....");
		
		TextView tview = (TextView)findViewById(R.id.textview_timelabel1);
		tview.setTextSize(TypedValue.COMPLEX_UNIT_PX, result);
		tview = (TextView)findViewById(R.id.textview_timeuplast);
		tview.setTextSize(TypedValue.COMPLEX_UNIT_PX, result);
		tview = (TextView)findViewById(R.id.textview_timelabel2);
		tview.setTextSize(TypedValue.COMPLEX_UNIT_PX, result);
		tview = (TextView)findViewById(R.id.textview_timemaster);
		tview.setTextSize(TypedValue.COMPLEX_UNIT_PX, result);
		Button button1a = (Button)findViewById(R.id.button1a);
		button1a.setTextSize(TypedValue.COMPLEX_UNIT_PX, result);
		Button button1b = (Button)findViewById(R.id.button1b);
		button1b.setTextSize(TypedValue.COMPLEX_UNIT_PX, result);
		TextView textview2 = (TextView)findViewById(R.id.bodyText);
		textview2.setTextSize(TypedValue.COMPLEX_UNIT_PX, result);
	
		
		timerHandler = new ActivityHandler(this, this);
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Check if UserHas that time enabled Service Checker.  If so, then BindService.
		if (myPrefs.getBoolean("Prefs9420_ServiceEnable", true) == true) {
			bindServiceChecker();
		} else {
			setTitle("9420 WiFi ReConnector");
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.ServiceOn:
			buttonServiceEnable(null);
			break;
			
		case R.id.ServiceOff:
			buttonServiceDisable(null);
			break;
			
		case R.id.ScreenClear:
			// Asks the bound service, if any, to mark its logs for clearing, and resets the three
			// stored logs to a single newline for the service-off view.
			if (service != null) service.markLogsForClear();
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = myPrefs.edit();
			ed.putString("Prefs9420_LogAll", "\n");
			ed.putString("Prefs9420_LogFailOnly", "\n");
			ed.putString("Prefs9420_LogAttemp", "\n");
			ed.commit();
			refreshLogView();
			break;
			
		// Sets both reference times to the same instant and the counter to 0, so both labels read
		// "[0d 0h 0m]".
		case R.id.ResetMaster:
			SharedPreferences myPrefs1 = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed1 = myPrefs1.edit();
			long time = System.currentTimeMillis();
			ed1.putLong("Prefs9420_TimeUpLast", time);
			ed1.putLong("Prefs9420_TimeMaster", time);
			ed1.putInt("Prefs9420_CountReConnecter", 0);
			ed1.commit();
			refreshLogView();
			break;
		
		
		case R.id.About:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("About Software");
				builder.setMessage(getResources().getString(R.string.about_software));
				builder.setPositiveButton("Ok", new DismissClickListener(this));
				aboutDialog = builder.show();
			break;
		
		default:
			break;
		}

		// Returns true for every item, unknown ids included.
		return true;
	}

		@Override
		protected void onPause(){
			super.onPause();
			log("9421", "ServiceChecker  onPause()......................................(ENTER) ");
			// Dismisses a dialog left open so that it is not left attached to a paused activity.
			if (aboutDialog != null) {
				if (aboutDialog.isShowing()) aboutDialog.dismiss();
			}
				// Unbinding here matches the bind in onResume, which the flag decides; the service
				// field is only set once the bind answers. A service started by
				// MyStartServiceReceiver keeps running after the unbind, because it was started
				// and not only bound.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Prefs9420_ServiceEnable", true)) {
					unbindService(serviceConnection);
					service = null;
				}
				//Cancelling The handler (ScreenRefresh)
				timerHandler.clearMessages();
			log("9421", "ServiceChecker  onPause()......................................(EXIT) ");
		}
		
		
		
		@Override
		protected void onResume(){
			super.onResume();
			log("9421", "ServiceChecker  onResume()......................................(ENTER) ");
			//Check if UserHas that time enabled Service Checker.  If so, then BindService.
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Rebinds and re-schedules the 120 s refresh that onPause cleared.
			if (myPrefs.getBoolean("Prefs9420_ServiceEnable", true) == true) {
				bindServiceChecker();
				timerHandler.scheduleScreenRefresh(120 * 1000);
				setTitle("9420 WiFi ReConnector");
				refreshLogView();
			}else{
				setTitle("9420 WiFi ReConnector");
			}
			refreshLogView();
			log("9421", "ServiceChecker  onResume()......................................(EXIT) ");
		}
		
	
}
