/*
 * Wires the activity to the bound service. On connect it stores the service and hands it a
 * Messenger over the activity's timerHandler, so the service can post refresh messages. It also
 * keeps the service's own messenger and starts the refresh cycle. On disconnect it undoes these
 * steps and drops the queued messages.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class ActivityServiceConnection implements ServiceConnection {
    final ActivityWiFiReConnectorReBootable activity;

    ActivityServiceConnection(ActivityWiFiReConnectorReBootable activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        ActivityWiFiReConnectorReBootable.log("9421", "ActivityWiFiReConnector.mConnectionLocalWord ............(onService-Connected)");
        // The cast holds only for a binder of type ServiceBinder, as handed to clients in the same
        // process.
        this.activity.service = ((ServiceBinder) service).getService();
        this.activity.service.setCallerMessenger(new Messenger(this.activity.timerHandler));
        this.activity.messenger = this.activity.service.getServiceMessenger();
        this.activity.refreshLogView();
        this.activity.timerHandler.scheduleScreenRefresh(120000);
        this.activity.onScreenRefresh();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        ActivityWiFiReConnectorReBootable.log("9421", "ActivityWiFiReConnector.mConnectionLocalWord ............(onService-Disconnected)");
        if (this.activity.service != null) {
            this.activity.service.setCallerMessenger(null);
            this.activity.service = null;
        }
        this.activity.messenger = null;
        // Clears both refresh and retry messages so none of them runs after the service is gone.
        this.activity.timerHandler.clearMessages();
        ActivityWiFiReConnectorReBootable.log("9421", "Service unbinded.....");
    }
}
