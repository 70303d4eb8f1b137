/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * alive; get() yields null once the service is collected.
 */
package com.brarovex.topbirdringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its local service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
