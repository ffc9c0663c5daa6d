/*
 * A bound component reaches its local service through service.get(), which returns null once the
 * service has been garbage-collected.
 */
package com.brireno.carinsuranceclaim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components that bind it. The reference is weak, so a binder kept by
 * the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<>(service);
    }
}
