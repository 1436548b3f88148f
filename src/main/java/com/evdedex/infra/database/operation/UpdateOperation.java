/*
 * Update operation with type code 2. It inherits the query's selection, arguments and base values,
 * which getPrimaryValues returns, and adds a second set of values to write. Unlike its query
 * parent, it passes each result on to the listener.
 */
package com.evdedex.infra.database.operation;

import android.content.ContentValues;

public class UpdateOperation extends QueryOperation {
    private ContentValues updateValues;

    public UpdateOperation(ContentValues updateValues, ContentValues values, String selection, String[] selectionArgs) {
        super(values, selection, selectionArgs);
        this.updateValues = updateValues;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void notifyResult(long result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    public ContentValues getUpdateValues() {
        return updateValues;
    }

    public ContentValues getPrimaryValues() {
        return getValues();
    }
}
