/*
 * Typed form of WeakServiceBinder, where the type parameter only constrains what the constructor
 * accepts.
 */
package net.calsazo.Sourat_Al_Baqara;

/*
 * A local binder for a service of type S; clients read the service from serviceReference.
 */
public class ServiceBinder<S> extends WeakServiceBinder {
    public ServiceBinder(S service) {
        super(service);
    }
}
