/*
 * Base for database operations: keeps the content values given at construction and an optional
 * result listener, and leaves the type code to subclasses. The package-private constructor means
 * only classes in this package can extend it.
 */
package com.evdedex.infra.database.operation;

import android.content.ContentValues;

public abstract class Operation {
    protected ResultListener listener;

    private ContentValues values;

    Operation(ContentValues values) {
        this.values = values;
    }

    public ContentValues getValues() {
        return values;
    }

    /**
     * @return operation type (0 for insert, 1 for query, 2 for update)
     */
    public abstract int getType();

    /**
     * The default drops the result, so a listener hears nothing unless the subclass overrides
     * this.
     */
    public void notifyResult(long result) {}

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public interface ResultListener {
        void onResult(long result);
    }
}
