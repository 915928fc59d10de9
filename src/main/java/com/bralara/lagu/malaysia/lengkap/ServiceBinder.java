package com.bralara.lagu.malaysia.lengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client the service it came from, held weakly. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
