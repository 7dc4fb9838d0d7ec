/*
 * Checks for a working internet connection in the background by reading a whole web page, then
 * records the outcome on the main thread. The pass or fail flag travels from doInBackground to the
 * result step through the succeeded field, not through the return value. A failure prepends a
 * timestamped line to both the all and fail-only logs, switches Wi-Fi off, and asks the service's
 * ReconnectHandler to start turning it back on after 7000 ms. A success logs once and cancels that
 * pending turn-on. Either way the service then asks its caller to refresh its screen.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

class ConnectionCheckTask extends AsyncTask {
    private String statusSuffix;
    private boolean succeeded;
    final ServiceBGChecker service;

    ConnectionCheckTask(ServiceBGChecker service) {
        this.succeeded = false;
        this.statusSuffix = " ";
        this.service = service;
    }

    /**
     * Returns true only when the page opens and is read to its end; any exception on the way, from
     * a bad URL to a read error, is reported as false.
     */
    private boolean downloadUrl(String myurl, String osSuffix) {
        ServiceBGChecker.log("9420", "<AsyncTask>Download .............................(Enter)");
        try {
            URL url = new URL(myurl);
            InputStream is = url.openConnection().getInputStream();
            InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
            // Reads and discards every character, so the whole page has to arrive before success
            // is reported.
            do {
            } while (isReader.read() != -1);
            isReader.close();
            ServiceBGChecker.log("9420", "<AsyncTask>Download...........................(Exit-Success)");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ServiceBGChecker.log("9420", "<AsyncTask>Download Fail = [" + e.getLocalizedMessage() + "].............................(Exception)");
            return false;
        }
    }

    // Picks one of five pages by the current time and checks whether it can be read.
    protected Long checkConnection(URL... urls) {
        long urlStamp = System.currentTimeMillis();
        // currentTimeMillis is non-negative, so mod is 0 to 4; a stamp ending in 7 gives 7 % 5 = 2
        // and picks page2.
        int mod = (int) (urlStamp % 5);
        if (mod == 0) {
            this.succeeded = downloadUrl("http://www.wifi-checker.example", null);
        } else if (mod == 1) {
            this.succeeded = downloadUrl("http://blog.wifi-checker.example/page1.html", null);
        } else if (mod == 2) {
            this.succeeded = downloadUrl("http://blog.wifi-checker.example/page2.html", null);
        } else if (mod == 3) {
            this.succeeded = downloadUrl("http://blog.wifi-checker.example/page3.html", null);
        } else {
            this.succeeded = downloadUrl("http://blog.wifi-checker.example/page4.html", null);
        }
        return 0L;
    }

    protected void updateProgress(Integer... progress) {
    }

    protected void handleResult(Long result) {
        Time now = new Time();
        now.setToNow();
        String sTime = now.toString();
        // Time.toString starts with yyyyMMdd, a 'T' and HHmmss, so these substrings build 'MM/DD
        // HH:MM:SS', followed by the result and statusSuffix.
        String logEntry = sTime.substring(4, 6) + "/" + sTime.substring(6, 8) + "  " + sTime.substring(9, 11) + ":" + sTime.substring(11, 13) + ":" + sTime.substring(13, 15) + (this.succeeded ? " - Success" : " - Failed") + this.statusSuffix + "\n";
        ServiceBGChecker.log("9420", logEntry);
        this.service.logAllLock.lock();
        // A clear requested through markLogsForClear is carried out here, leaving just a newline
        // before the new entry.
        if (this.service.clearLogAll) {
            this.service.logAll.setLength(0);
            this.service.logAll.append("\n");
            this.service.clearLogAll = false;
        }
        this.service.logAll.insert(0, logEntry);
        // Entries go in newest first, so cutting the length to 10000 drops the oldest text at the
        // tail.
        if (this.service.logAll.length() > 10000) {
            this.service.logAll.setLength(10000);
        }
        this.service.logAllLock.unlock();
        if (!this.succeeded) {
            this.service.logFailOnlyLock.lock();
            if (this.service.clearLogFailOnly) {
                this.service.logFailOnly.setLength(0);
                this.service.logFailOnly.append("\n");
                this.service.clearLogFailOnly = false;
            }
            this.service.logFailOnly.insert(0, logEntry);
            if (this.service.logFailOnly.length() > 10000) {
                this.service.logFailOnly.setLength(10000);
            }
            this.service.logFailOnlyLock.unlock();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.service.context);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong("Prefs9420_TimeUpLast", System.currentTimeMillis());
            prefsEditor.commit();
            WifiManager wifiManager = (WifiManager) this.service.context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
            ServiceBGChecker.log("9420", "WiFi-ReConnector<AsyncTask>....  NoConnection....   Perform  WiFi-Diable ");
            // ReconnectHandler keeps calling autoTurnOnWifi at this 7000 ms interval until it
            // gives up or a later success cancels it.
            this.service.reconnectHandler.scheduleWifiTurnOn(7000);
        } else {
            this.service.reconnectHandler.cancelWifiTurnOn();
            ServiceBGChecker.log("9420", "WiFi-ReConnector<AsyncTask>....  HasConnection....    (Turning off WiFiTurnOn)");
        }
        this.service.refreshCallerScreen();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkConnection((URL[]) params);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Long) result);
    }

    /**
     * onCancelled runs instead of onPostExecute, so a check cancelled by a new onStartCommand
     * still takes the full failure path, including turning Wi-Fi off.
     */
    @Override
    protected void onCancelled() {
        ServiceBGChecker.log("9420", "WiFi-ReConnector<AsyncTask>onCancelled()......   (Consider Failed)");
        this.succeeded = false;
        handleResult(-1L);
    }
}
