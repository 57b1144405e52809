package com.ixlerel.dev354025.app687698;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. It holds the service weakly, so a bound client does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
