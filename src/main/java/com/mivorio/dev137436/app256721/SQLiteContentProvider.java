/*
 * Abstract ContentProvider base that keeps a separate transaction flag for each thread.
 */
package com.mivorio.dev137436.app256721;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread reads its own value, which is null until that thread sets it.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
