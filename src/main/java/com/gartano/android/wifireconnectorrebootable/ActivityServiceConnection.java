package com.gartano.android.wifireconnectorrebootable;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Wires the activity to the service once bound and tears the link down on disconnect.
 */
class ActivityServiceConnection implements ServiceConnection {
    final ActivityWiFiReConnectorReBootable activity;

    ActivityServiceConnection(ActivityWiFiReConnectorReBootable activity) {
        this.activity = activity;
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName className, IBinder service) {
        ActivityWiFiReConnectorReBootable.log("9421", "ActivityWiFiReConnector.mConnectionLocalWord ............(onService-Connected)");
        this.activity.boundService = ((ServiceBinder) service).getService();
        this.activity.boundService.setCallerMessenger(new Messenger(this.activity.handler));
        this.activity.serviceMessenger = this.activity.boundService.getServiceMessenger();
        this.activity.onServiceReady();
        // The first screen refresh is scheduled two minutes out; after that the handler
        // reschedules every 60000 ms.
        this.activity.handler.scheduleScreenRefresh(120000);
        this.activity.refreshScreen();
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName className) {
        ActivityWiFiReConnectorReBootable.log("9421", "ActivityWiFiReConnector.mConnectionLocalWord ............(onService-Disconnected)");
        if (this.activity.boundService != null) {
            this.activity.boundService.setCallerMessenger(null);
            this.activity.boundService = null;
        }
        this.activity.serviceMessenger = null;
        this.activity.handler.clearMessages();
        ActivityWiFiReConnectorReBootable.log("9421", "Service unbinded.....");
    }
}
