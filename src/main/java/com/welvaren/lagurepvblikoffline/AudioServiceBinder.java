package com.welvaren.lagurepvblikoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so that a client that outlives
 * the service does not keep it.
 */
public class AudioServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    public AudioServiceBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
