/*
 * Abstract content provider base that keeps a per-thread Boolean in inTransaction.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
