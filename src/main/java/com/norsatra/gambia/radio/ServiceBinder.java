/*
 * Hands out a weak reference to the service, so the binder does not keep the service alive and
 * get() can return null once it is collected.
 */
package com.norsatra.gambia.radio;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** The local binder of the app's services: the bound client reads the service from serviceReference. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
