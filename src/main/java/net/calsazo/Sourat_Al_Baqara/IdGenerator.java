/*
 * Hands out increasing int codes from one AtomicInteger, so two concurrent calls get different
 * codes.
 */
package net.calsazo.Sourat_Al_Baqara;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. PendingIntents outlive the process, so the counter
 * starts from the clock rather than from zero, and a new process does not reuse the codes of the
 * last one.
 */
final class IdGenerator
{
    /**
     * The (int) cast keeps only the low 32 bits of the clock, so the seed and the codes after it
     * may be negative; incrementAndGet wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator()
    {
    }

    static int nextId()
    {
        return lastId.incrementAndGet();
    }
}
