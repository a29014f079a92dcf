/*
 * getService returns the object given at construction, typed by T, so the client needs no cast.
 */
package com.lornevex.media.teri.meri;

import android.os.Binder;

/**
 * Hands a bound client the service itself; the client runs in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
