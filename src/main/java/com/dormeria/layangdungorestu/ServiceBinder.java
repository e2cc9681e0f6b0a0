package com.dormeria.layangdungorestu;

import android.os.Binder;

/**
 * Binder that hands a local service to its bound clients
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Works only within one process: clients cast the binder and call the service directly.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
