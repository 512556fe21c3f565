package com.evraro.laguqosidahlengkapoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a service's onBind hands its clients: a reference to the service itself. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
