package com.solrifen.ahmad;

import android.os.Binder;

/**
 * The Binder a service returns from onBind, holding the service for a bound client.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * A strong reference: the service stays reachable as long as this binder is.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
