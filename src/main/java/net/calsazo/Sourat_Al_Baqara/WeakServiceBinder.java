/*
 * Binder base that keeps only a weak reference to its service. serviceReference.get() returns null
 * once the service has been collected, so a client must check the result.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/*
 * The binder the app's services return from onBind. It holds its service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class WeakServiceBinder extends Binder {
    final WeakReference<?> serviceReference;

    WeakServiceBinder(Object service) {
        serviceReference = new WeakReference<Object>(service);
    }
}
