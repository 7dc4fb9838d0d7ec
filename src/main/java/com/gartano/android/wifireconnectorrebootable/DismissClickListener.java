/*
 * Dialog button listener whose click only dismisses the dialog it came from, whatever button was
 * pressed.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final ActivityWiFiReConnectorReBootable activity;

    DismissClickListener(ActivityWiFiReConnectorReBootable activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
