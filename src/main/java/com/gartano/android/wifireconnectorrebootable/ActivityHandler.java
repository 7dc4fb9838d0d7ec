/*
 * Runs two delayed jobs for the activity on one Handler: message 9 repeats a screen refresh, and
 * message 10 repeats a retry callback while that callback asks for it. Each schedule call first
 * removes any queued message of the same kind, so at most one of each waits in the queue. A weak
 * reference to the target lets messages be dropped once the activity is collected, which also ends
 * both chains.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ActivityHandler extends Handler {
    final ActivityWiFiReConnectorReBootable activity;
    private final WeakReference activityRef;

    ActivityHandler(ActivityWiFiReConnectorReBootable activity, ActivityWiFiReConnectorReBootable target) {
        this.activity = activity;
        this.activityRef = new WeakReference(target);
    }

    public void clearMessages() {
        removeMessages(10);
        removeMessages(9);
    }

    public void scheduleScreenRefresh(int milisToRun) {
        removeMessages(9);
        Message m = obtainMessage(9);
        // The first delay is milisToRun, but arg1 fixes every later interval at 60000 ms, so
        // scheduleScreenRefresh(120000) fires after 120 s and then every 60 s.
        m.arg1 = 60000;
        sendMessageDelayed(m, milisToRun);
    }

    public void scheduleRetry(int millisToRun, int attemptsRemaining) {
        removeMessages(10);
        Message m = obtainMessage(10);
        m.arg1 = millisToRun;
        m.arg2 = attemptsRemaining;
        sendMessageDelayed(m, millisToRun);
    }

    @Override
    public void handleMessage(Message msg) {
        ActivityWiFiReConnectorReBootable currentActivity = (ActivityWiFiReConnectorReBootable) this.activityRef.get();
        if (currentActivity != null) {
            if (msg.what == 9) {
                removeMessages(9);
                currentActivity.onScreenRefresh();
                scheduleScreenRefresh(msg.arg1);
            }
            if (msg.what == 10) {
                boolean rescheduleMe = currentActivity.onTimerCallback(msg.arg2, msg.obj);
                if (rescheduleMe) {
                    // Retries repeat with the same delay and arg2 for as long as onTimerCallback
                    // returns true.
                    scheduleRetry(msg.arg1, msg.arg2);
                }
            }
        }
    }
}
