package com.mivorio.dev137436.app256721;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients without keeping it alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
