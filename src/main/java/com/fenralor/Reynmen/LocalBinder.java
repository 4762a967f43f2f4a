package com.fenralor.Reynmen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients bound to a service of this process: gives them the service itself.
 * The reference is weak so that a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected; check it on each use.
     */
    public final WeakReference<T> serviceRef;

    /**
     * Only classes in this package can create it.
     */
    LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
