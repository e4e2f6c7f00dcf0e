/*
 * Binder through which a same-process client calls getService() and uses the service object
 * directly, with no IPC.
 */
package com.renletix.djrmxttdonate;

import android.os.Binder;

/**
 * Hands a service in this process to the clients that bind it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
