/*
 * Binder returned by onBind; a client in the same process casts it and calls getService to reach
 * the service directly.
 */
package com.gartano.android.wifireconnectorrebootable;

import android.os.Binder;

public class ServiceBinder extends Binder {
    final ServiceBGChecker service;

    public ServiceBinder(ServiceBGChecker service) {
        this.service = service;
    }

    ServiceBGChecker getService() {
        return this.service;
    }
}
