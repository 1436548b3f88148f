/*
 * Contract for every table: a log name, its SQL name, creation SQL and an upgrade step.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public interface TableDefinition {
    String getDisplayName();

    String getCreateSql();

    String getTableName();

    void upgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
