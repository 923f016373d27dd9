package com.fentera.ringtonesmobilelegendnew;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service returns from onBind: a weak reference to the service itself. */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> service;

    public ServiceBinder(Service service) {
        this.service = new WeakReference<Service>(service);
    }
}
