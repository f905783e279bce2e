/*
 * Cancel token backed by one volatile flag, so a cancel made on one thread is seen by the worker
 * without locking.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * A cancel token: set on one thread, read on the thread doing the work.
 */
public class CancelFlag implements Cancellable
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
