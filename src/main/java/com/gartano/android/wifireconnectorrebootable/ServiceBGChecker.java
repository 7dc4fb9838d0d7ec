/*
 * Background service that keeps three capped text logs in memory: all checks, failed checks and
 * reconnect attempts. Each log sits behind its own lock and has a flag that requests a lazy clear.
 * The logs are loaded from shared preferences in onCreate and written back in saveLogs, which
 * onDestroy calls. Every onStartCommand starts a fresh ConnectionCheckTask, whose result writes
 * the logs and may start ReconnectHandler's loop of autoTurnOnWifi calls. A bound activity reaches
 * the service through ServiceBinder and receives screen refresh messages through callerMessenger.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceBGChecker extends Service {
    /**
     * Receives refresh messages from refreshCallerScreen. It is set from bind extras or
     * setCallerMessenger and cleared by onUnbind; while it is null nothing is sent.
     */
    private Messenger callerMessenger;
    protected Context context;
    ReconnectHandler reconnectHandler;
    /**
     * Wraps reconnectHandler, so anything sent through it is handled by the Wi-Fi turn-on loop's
     * handler.
     */
    private Messenger serviceMessenger;
    /**
     * A capacity of 10300 leaves room for the entry inserted before a log is cut back to its
     * 10000-character cap.
     */
    final StringBuilder logAll = new StringBuilder(10300);
    final StringBuilder logFailOnly = new StringBuilder(10300);
    private final StringBuilder logAttempts = new StringBuilder(10300);
    /**
     * Starts as an unexecuted instance so onStartCommand can query its status on the first start;
     * each start replaces it.
     */
    private ConnectionCheckTask checkTask = new ConnectionCheckTask(this);
    final Lock logAllLock = new ReentrantLock();
    final Lock logFailOnlyLock = new ReentrantLock();
    private final Lock logAttemptsLock = new ReentrantLock();
    /**
     * Set by markLogsForClear. The next writer empties the buffer, while the getters and saveLogs
     * treat a flagged log as empty.
     */
    boolean clearLogAll = false;
    boolean clearLogFailOnly = false;
    private boolean clearLogAttempts = false;
    private final IBinder binder = new ServiceBinder(this);
    private ArrayList pendingEntries = new ArrayList();

    /**
     * The body is empty, so every log call in these classes has no effect.
     */
    static final void log(String tag, String message) {
    }

    /**
     * Called by ReconnectHandler with the previous attempt count, and returns the next one. Counts
     * 1 to 100 make sure Wi-Fi is on. The first call of a round also raises a persisted counter
     * and prepends a timestamped line to the attempts log. Once the count would pass 100 it
     * returns -1 to stop the loop: 0 gives 1 and logs, while 100 gives -1.
     */
    protected int autoTurnOnWifi(int count) {
        int newCount = count + 1;
        if (newCount > 100) {
            newCount = -1;
        } else {
            if (newCount == 1) {
                Time time = new Time();
                time.setToNow();
                String sTime = time.toString();
                String logEntry = sTime.substring(4, 6) + "/" + sTime.substring(6, 8) + "  " + sTime.substring(9, 11) + ":" + sTime.substring(11, 13) + ":" + sTime.substring(13, 15) + " [TurnOnWiFi]" + "\n";
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Persisted count of reconnect rounds, raised once per round because only newCount
                // 1 reaches this point.
                int countLoop = prefs.getInt("Prefs9420_CountReConnecter", 0);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("Prefs9420_CountReConnecter", countLoop + 1);
                prefsEditor.commit();
                this.logAttemptsLock.lock();
                if (this.clearLogAttempts) {
                    this.logAttempts.setLength(0);
                    this.logAttempts.append("\n");
                    this.clearLogAttempts = false;
                }
                this.logAttempts.insert(0, logEntry);
                if (this.logAttempts.length() > 10000) {
                    this.logAttempts.setLength(10000);
                }
                this.logAttemptsLock.unlock();
            }
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // If Wi-Fi is already on nothing changes, but the loop still continues until the count
            // runs out or a successful check cancels it.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                log("9421", "AutoTurnOn (count=" + newCount + ")  [Turning it on]......  (WiFi is NOT on)");
            } else {
                log("9421", "AutoTurnOn (count=" + newCount + ")  [Success]......  (WiFi is on)");
            }
        }
        return newCount;
    }

    /**
     * Writes all three logs in one commit. A log flagged for clearing is stored as an empty string
     * and its flag is reset. Each log is copied under its own lock, so a writer cannot change it
     * mid-copy.
     */
    public void saveLogs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        this.logAllLock.lock();
        if (this.clearLogAll) {
            this.clearLogAll = false;
            prefsEditor.putString("Prefs9420_LogAll", "");
        } else {
            prefsEditor.putString("Prefs9420_LogAll", this.logAll.toString());
        }
        this.logAllLock.unlock();
        this.logFailOnlyLock.lock();
        if (this.clearLogFailOnly) {
            this.clearLogFailOnly = false;
            prefsEditor.putString("Prefs9420_LogFailOnly", "");
        } else {
            prefsEditor.putString("Prefs9420_LogFailOnly", this.logFailOnly.toString());
        }
        this.logFailOnlyLock.unlock();
        this.logAttemptsLock.lock();
        if (this.clearLogAttempts) {
            this.clearLogAttempts = false;
            prefsEditor.putString("Prefs9420_LogAttemp", "");
        } else {
            prefsEditor.putString("Prefs9420_LogAttemp", this.logAttempts.toString());
        }
        this.logAttemptsLock.unlock();
        prefsEditor.commit();
    }

    public void setCallerMessenger(Messenger callerMessenger) {
        this.callerMessenger = callerMessenger;
    }

    /**
     * Sends message 9 with arg1 set to 60000 to the caller, which ActivityHandler treats as a
     * refresh and then repeats every 60000 ms; a RemoteException is only logged.
     */
    final void refreshCallerScreen() {
        Message msg;
        log("9421", "ServiceChecker  performCallerScreenRefresh()......................................(Enter) ");
        if (this.callerMessenger != null) {
            log("9421", "ServiceChecker  performCallerScreenRefresh()......................................(Sending) ");
            msg = Message.obtain();
            msg.what = 9;
            msg.arg1 = 60000;
            try {
                this.callerMessenger.send(msg);
            } catch (RemoteException e) {
                log("9421", "Exception sending message [" + e.getLocalizedMessage() + "]");
            }
        } else {
            log("9421", "ServiceChecker  performCallerScreenRefresh()......................................(NoSending) ");
        }
        log("9421", "ServiceChecker  performCallerScreenRefresh()......................................(Exit) ");
    }

    /**
     * A pending clear returns just the header. tryLock keeps the caller from waiting on a writer;
     * if the lock is held the result is null, so callers must handle null. getLogFailOnly and
     * getLogAttempts follow the same pattern.
     */
    public String getLogAll() {
        String res = null;
        if (this.clearLogAll) {
            return "[Log - All Events]\n";
        }
        if (this.logAllLock.tryLock()) {
            try {
                res = "[Log - All Events]\n" + this.logAll.toString();
            } finally {
                this.logAllLock.unlock();
            }
        }
        return res;
    }

    public String getLogFailOnly() {
        String res = null;
        if (this.clearLogFailOnly) {
            return "[Log - Fail Only]\n";
        }
        if (this.logFailOnlyLock.tryLock()) {
            try {
                res = "[Log - Fail Only]\n" + this.logFailOnly.toString();
            } finally {
                this.logFailOnlyLock.unlock();
            }
        }
        return res;
    }

    public String getLogAttempts() {
        String res = null;
        if (this.clearLogAttempts) {
            return "[Log - ReConnect Attemps]\n";
        }
        if (this.logAttemptsLock.tryLock()) {
            try {
                res = "[Log - ReConnect Attemps]\n" + this.logAttempts.toString();
            } finally {
                this.logAttemptsLock.unlock();
            }
        }
        return res;
    }

    /**
     * Only sets the flags; each buffer is emptied later by the next write to that log.
     */
    public void markLogsForClear() {
        this.clearLogAll = true;
        this.clearLogFailOnly = true;
        this.clearLogAttempts = true;
    }

    public Messenger getServiceMessenger() {
        return this.serviceMessenger;
    }

    /**
     * Takes the caller's Messenger from the 'MESSENGER' extra when extras exist; otherwise
     * callerMessenger keeps its previous value.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log("9421", "ServiceChecker  onBind()......................................(Assign callerLazyRun-ENTER) ");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            log("9421", "ServiceChecker  onBind()......................................(Assign callerLazyRun) ");
            this.callerMessenger = (Messenger) extras.get("MESSENGER");
        } else {
            log("9421", "ServiceChecker  onBind()......................................(No Assign callerLazyRun) ");
        }
        log("9421", "ServiceChecker  onBind()......................................(Assign callerLazyRun-EXIT) ");
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("9420", "WiFi-ReConnector....  onStartCommand().......................................(Enter) ");
        // A check still running is cancelled, which runs its failure path, before a new one
        // starts, so only the newest task is tracked.
        if (this.checkTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.checkTask.cancel(true);
        }
        this.checkTask = new ConnectionCheckTask(this);
        // The parameters are null; checkConnection picks its URL by time and ignores them.
        this.checkTask.execute((Object[]) null);
        log("9420", "WiFi-ReConnector....  onStartCommand().......................................(Exit) ");
        // The system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("9421", "ServiceChecker  onUnbind()......................................(Reset callerLazyRun-ENTER) ");
        // Dropping the messenger stops refresh messages once the client has unbound.
        this.callerMessenger = null;
        log("9421", "ServiceChecker  onUnbind()......................................(Reset callerLazyRun-EXIT) ");
        return false;
    }

    /**
     * Handles the caller's messenger the same way as onBind, without returning a binder.
     */
    @Override
    public void onRebind(Intent intent) {
        log("9421", "ServiceChecker  onRebind()......................................(Assign callerLazyRun-ENTER) ");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            log("9421", "ServiceChecker  onRebind()......................................(Assign callerLazyRun) ");
            this.callerMessenger = (Messenger) extras.get("MESSENGER");
        } else {
            log("9421", "ServiceChecker  onRebind()......................................(No Assign callerLazyRun) ");
        }
        log("9421", "ServiceChecker  onRebind()......................................(Assign callerLazyRun-EXIT) ");
    }

    @Override
    public void onCreate() {
        this.context = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Buffers are filled from preferences only when empty, and default to a single newline
        // when nothing was saved.
        if (this.logAll.length() == 0) {
            this.logAll.append(prefs.getString("Prefs9420_LogAll", "\n"));
        }
        if (this.logFailOnly.length() == 0) {
            this.logFailOnly.append(prefs.getString("Prefs9420_LogFailOnly", "\n"));
        }
        if (this.logAttempts.length() == 0) {
            this.logAttempts.append(prefs.getString("Prefs9420_LogAttemp", "\n"));
        }
        long timeLastUP = prefs.getLong("Prefs9420_TimeUpLast", -1L);
        long timeMaster = prefs.getLong("Prefs9420_TimeMaster", -1L);
        long timeNow = System.currentTimeMillis();
        // -1 marks a missing time. If both are missing, both are set to now; a missing TimeUpLast
        // is set to now, and a missing TimeMaster copies TimeUpLast.
        if (timeLastUP == -1 && timeMaster == -1) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong("Prefs9420_TimeUpLast", timeNow);
            prefsEditor.putLong("Prefs9420_TimeMaster", timeNow);
            prefsEditor.commit();
        } else if (timeLastUP == -1) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong("Prefs9420_TimeUpLast", timeNow);
            prefsEditor.commit();
        } else if (timeMaster == -1) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong("Prefs9420_TimeMaster", timeLastUP);
            prefsEditor.commit();
        }
        // Created here on the main thread, so the handler uses the main looper and its turn-on
        // calls run there.
        this.reconnectHandler = new ReconnectHandler(this, this);
        this.serviceMessenger = new Messenger(this.reconnectHandler);
    }

    @Override
    public void onDestroy() {
        // Logs are saved before the buffers are emptied and trimmed to release their memory.
        saveLogs();
        this.logAll.setLength(0);
        this.logAll.trimToSize();
        this.logFailOnly.setLength(0);
        this.logFailOnly.trimToSize();
        this.logAttempts.setLength(0);
        this.logAttempts.trimToSize();
    }
}
