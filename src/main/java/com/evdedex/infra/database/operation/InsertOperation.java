/*
 * Reports type code 0 and, unlike the base no-op, passes each result it is given to the registered
 * listener, if one is set.
 */
package com.evdedex.infra.database.operation;

import android.content.ContentValues;

public class InsertOperation extends Operation {
    public InsertOperation(ContentValues values) {
        super(values);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void notifyResult(long result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
