/*
 * Gives each subclass its own DbTable, bound to the singleton database helper and the table name
 * passed to the constructor.
 */
package com.evdedex.infra.database;

public abstract class BaseDbAccessor {
    private final DbTable table = new DbTable(DatabaseManager.getInstance().getHelper());

    public BaseDbAccessor(String tableName) {
        table.setTableName(tableName);
    }

    protected DbTable getTable() {
        return table;
    }
}
