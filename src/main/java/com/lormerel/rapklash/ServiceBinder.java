/*
 * Wraps a service in a Binder so that code in the same process can bind and call the service's
 * methods directly.
 */
package com.lormerel.rapklash;

import android.app.Service;
import android.os.Binder;

/**
 * Returned from onBind, so a bound caller in this process gets the service back.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
