package com.evdedex.infra.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.database.operation.Operation;
import com.evdedex.infra.database.operation.QueryOperation;
import com.evdedex.infra.database.operation.UpdateOperation;
import com.evdedex.infra.log.Logger;

import java.util.List;

/**
 * This class wraps database functionality which is relevant for every table
 * and table-specific values are set as members
 */
public class DbTable implements Cloneable {

    private final DatabaseManager.DatabaseHelper dbHelper;
    private String tableName;

    DbTable(DatabaseManager.DatabaseHelper databaseHelper) {
        this.dbHelper = databaseHelper;
    }

    /**
     * Set absolute table name
     *
     * @param tableName table name
     */
    void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long insert(ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insert(tableName, null, values);
    }

    /**
     * This method simulates insertOrReplace functionality.<br>
     * Check for existing row based on 'search' values,
     * will insert row if no match is found or will update row if found a match based on 'update' and 'search' values.<br>
     *
     * @param insert       Content Values to insert in case of no row match
     * @param update       Content Values to update in case of match found based on search values
     * @param whereClause  condition to search by
     * @param selectionArg the selection class to use
     * @return index of database row, or -1 if the row was updated or failed to insert.
     */
    public long insertOrUpdateInTransaction(ContentValues insert, ContentValues update, String whereClause, String[] selectionArg) {

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowID = -1;

        try {
            db.beginTransaction();
            Logger.INSTANCE.debug("DBUtilities", "insertOrUpdate started");
            rowID = insertOrUpdate(db, insert, update, whereClause, selectionArg);
            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception er) {
                Logger.INSTANCE.warn("DBUtilities", "Error while ending transaction: ", er);
            }
        }

        return rowID;
    }

    /**
     * Looks for a row first, then updates or inserts. The check and the write are only atomic
     * because both callers run this inside a transaction. Returns -1 when a row was updated or
     * when the insert was ignored on conflict.
     */
    private long insertOrUpdate(SQLiteDatabase db, ContentValues insert, ContentValues update, String whereClause, String[] selectionArg) {
        long rowId = -1;

        //check if db contains value
        Cursor c = db.rawQuery("SELECT * FROM " + tableName + " WHERE " + whereClause, selectionArg);
        boolean itemsFound = c.moveToFirst();
        // Only existence matters, so the cursor is closed before writing.
        c.close();

        //insert (or update if value is found)
        if (itemsFound) {
            Logger.INSTANCE.debug("DBUtilities", "insertOrUpdate: update");
            db.update(tableName, update, whereClause, selectionArg);
        } else {
            Logger.INSTANCE.debug("DBUtilities", "insertOrUpdate: insert");
            // CONFLICT_IGNORE returns -1 and leaves the existing row when a unique constraint is
            // hit.
            rowId = db.insertWithOnConflict(tableName, null, insert, SQLiteDatabase.CONFLICT_IGNORE);
        }

        return rowId;
    }

    /**
     * Despite its name, this uses CONFLICT_IGNORE: on a conflict the existing row is kept and -1
     * is returned.
     */
    public long insertOrReplace(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public Cursor query(String[] projection, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
        return queryWithLimit(projection, whereClause, whereArgs, groupBy, having, orderBy, null);
    }

    /**
     * The cursor comes back already on its first row. A caller that loops with moveToNext before
     * reading will skip that row.
     */
    public Cursor queryWithLimit(String[] projection, String whereClause, String[] whereArgs, String groupBy,
                                 String having, String orderBy, String limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(tableName, projection, whereClause, whereArgs, groupBy, having, orderBy, limit);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * The query must name its table itself. Each argument is bound through toString, so a null
     * argument throws before the query runs.
     */
    public Cursor rawQuery(String query, Object... args) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] argStrings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            argStrings[i] = args[i].toString();
        }

        return db.rawQuery(query, argStrings);
    }


    public int delete(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableName, whereClause, whereArgs);
    }

    /**
     * SQLite REPLACE deletes any row that conflicts and inserts a new one, so the row gets a new
     * id.
     */
    public long replace(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.replace(tableName, null, values);
    }

    /**
     * All operations share one transaction: an exception in any of them rolls back the whole
     * batch. Type codes other than 0, 1 and 2 are skipped.
     */
    public void executeBatch(List<Operation> operations) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;

        try {
            db.beginTransaction();
            Logger.INSTANCE.debug("DBUtilities", "Transaction started");

            for (Operation operation : operations) {
                switch (operation.getType()) {
                    case 0: { // insert
                        // notifyResult gets -1 when the insert was ignored on conflict.
                        rowId = db.insertWithOnConflict(tableName, null, operation.getValues(), SQLiteDatabase.CONFLICT_IGNORE);
                        operation.notifyResult(rowId);
                    }
                    break;
                    case 1: { // update
                        // A type 1 operation must be a QueryOperation. Any other class throws
                        // ClassCastException and the batch is rolled back.
                        db.update(tableName, operation.getValues(), ((QueryOperation) operation).getSelection(), ((QueryOperation) operation).getSelectionArgs());
                    }
                    break;
                    case 2: { // update or insert
                        rowId = insertOrUpdate(db, ((UpdateOperation) operation).getPrimaryValues(), ((UpdateOperation) operation).getUpdateValues(), ((UpdateOperation) operation).getSelection(), ((UpdateOperation) operation).getSelectionArgs());
                        // Callers are only notified when a row was inserted, never after an
                        // update.
                        if (rowId != -1) {
                            operation.notifyResult(rowId);
                        }
                    }
                    break;
                }
            }

            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception er) {
                Logger.INSTANCE.warn("DBUtilities", "Error while ending transaction: ", er);
            }
        }
    }

    public int update(ContentValues cv, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(tableName, cv, whereClause, whereArgs);
    }

}
