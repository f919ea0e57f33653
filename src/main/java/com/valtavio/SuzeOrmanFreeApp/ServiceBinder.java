/*
 * Wraps a local service in a Binder for onBind; a client gets the service back from
 * serviceReference, whose get() returns null once the service is collected.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service through a weak reference,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
