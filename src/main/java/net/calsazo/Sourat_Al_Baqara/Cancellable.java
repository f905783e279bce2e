/*
 * Common contract for the cancel tokens that long-running work checks.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * A request that another thread may cancel.
 */
public interface Cancellable
{
    void cancel();

    boolean isCancelled();
}
