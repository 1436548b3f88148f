/*
 * Query operation with type code 1 that keeps a selection string and its arguments alongside the
 * base values. It does not override notifyResult, so any result given to it never reaches a
 * listener.
 */
package com.evdedex.infra.database.operation;

import android.content.ContentValues;

public class QueryOperation extends Operation {
    private String selection;
    private String[] selectionArgs;

    public QueryOperation(ContentValues values, String selection, String[] selectionArgs) {
        super(values);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public int getType() {
        return 1;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public String getSelection() {
        return selection;
    }
}
