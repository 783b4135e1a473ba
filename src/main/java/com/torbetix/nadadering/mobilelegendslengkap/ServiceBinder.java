/*
 * Wraps the service in a binder that holds it only weakly.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to clients from onBind; serviceRef.get() gives the bound service. The reference is weak so
 * a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so each client must check the result
     * before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
