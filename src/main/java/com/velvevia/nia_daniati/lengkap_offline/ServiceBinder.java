package com.velvevia.nia_daniati.lengkap_offline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; it gives the service to the bound client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
