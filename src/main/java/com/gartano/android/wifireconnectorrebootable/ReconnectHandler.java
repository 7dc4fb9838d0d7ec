/*
 * Runs the service's Wi-Fi turn-on loop as one message 9 that re-queues itself, with arg1 holding
 * the delay and arg2 the attempt count, starting at 0. Each delivery passes the count to
 * autoTurnOnWifi and re-queues with the returned count, until that count is negative or
 * cancelWifiTurnOn removes the message.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ReconnectHandler extends Handler {
    final ServiceBGChecker service;
    private final WeakReference serviceRef;

    ReconnectHandler(ServiceBGChecker service, ServiceBGChecker target) {
        this.service = service;
        this.serviceRef = new WeakReference(target);
    }

    public void cancelWifiTurnOn() {
        removeMessages(9);
    }

    public void scheduleWifiTurnOn(int millisToRun) {
        removeMessages(9);
        Message msg = obtainMessage(9);
        msg.arg1 = millisToRun;
        msg.arg2 = 0;
        sendMessageDelayed(msg, msg.arg1);
    }

    @Override
    public void handleMessage(Message msg) {
        ServiceBGChecker currentService = (ServiceBGChecker) this.serviceRef.get();
        if (currentService == null) {
            ServiceBGChecker.log("9420", "WiFi-ReConnector.handleMessage().   Panic.... Service is gone... (Aborted!!)");
            return;
        }
        if (msg.what == 9) {
            removeMessages(9);
            msg.arg2 = currentService.autoTurnOnWifi(msg.arg2);
            // autoTurnOnWifi returns -1 on its 101st call, so the loop makes 100 attempts; at 7000
            // ms per step it ends about 707 s after scheduling.
            if (msg.arg2 < 0) {
                return;
            }
            // A new message is obtained because the delivered one is recycled once handleMessage
            // returns.
            Message m = obtainMessage(9);
            m.arg1 = msg.arg1;
            m.arg2 = msg.arg2;
            sendMessageDelayed(m, m.arg1);
        }
        if (msg.what == 10) {
        }
    }
}
