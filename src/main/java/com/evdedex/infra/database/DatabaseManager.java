/*
 * Owns the SDK's SQLite database as a lazily created singleton that registers six table
 * definitions, creates or upgrades them through its helper, and can wipe their rows. The helper is
 * built before the tables are registered, but onCreate and onUpgrade read the tables list, so the
 * list must be filled before the getWritableDatabase call at the end of the constructor.
 */
package com.evdedex.infra.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.database.tables.BrandProfileTable;
import com.evdedex.infra.database.tables.ConversationsTable;
import com.evdedex.infra.database.tables.DialogsTable;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.infra.database.tables.TableDefinition;
import com.evdedex.infra.database.tables.UsersTable;
import com.evdedex.infra.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile DatabaseManager instance;
    private final DatabaseHelper helper;
    private List<TableDefinition> tables;

    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    private DatabaseManager() {
        tables = new ArrayList<>();
        helper = new DatabaseHelper();

        TableDefinition messagesTable = new MessagesTable();
        TableDefinition dialogsTable = new DialogsTable();
        TableDefinition conversationTable = new ConversationsTable();
        TableDefinition brandProfileTable = new BrandProfileTable();
        TableDefinition usersTable = new UsersTable();
        TableDefinition filesTable = new FilesTable();

        // Registration order is the order in which tables are created in onCreate and upgraded in
        // onUpgrade.
        addTable(messagesTable);
        addTable(dialogsTable);
        addTable(conversationTable);
        addTable(brandProfileTable);
        addTable(usersTable);
        addTable(filesTable);

        // Opening the database here runs onCreate or onUpgrade against the tables registered
        // above; calling it before the addTable calls would create or upgrade nothing.
        helper.getWritableDatabase();
    }


    private void addTable(TableDefinition table) {
        tables.add(table);
    }

    public void clearAllTables() {

        Logger.INSTANCE.debug("DatabaseManager", "deleting db");

        for (TableDefinition table : tables) {
            // A null where clause matches every row, so each table is emptied but its schema kept.
            helper.getWritableDatabase().delete(table.getTableName(), null, new String[0]);

        }
        // Emptying sqlite_sequence resets the autoincrement counters, so new _id values in the
        // emptied tables start again from 1.
        helper.getWritableDatabase().delete("sqlite_sequence", null, new String[0]);
        helper.getWritableDatabase().delete("android_metadata", null, new String[0]);
    }

    DatabaseHelper getHelper() {
        return helper;
    }

    class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper() {
            // Schema version 7: a device holding a lower stored version gets onUpgrade with that
            // version, e.g. 5 to 7 runs every table's upgrade once with oldVersion 5.
            super(SdkComponents.instance.getApplicationContext(), "lp_infra_tables.db", null, 7);
            Logger.INSTANCE.info("DatabaseHelper", "initializing db...");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (TableDefinition table : tables) {
                Logger.INSTANCE.debug("DatabaseHelper", "Creating table " + table.getDisplayName());
                db.execSQL(table.getCreateSql());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.INSTANCE.debug("DatabaseHelper", "Upgrading DB oldVersion = " + oldVersion + " newVersion = " + newVersion);
            for (TableDefinition table : tables) {
                Logger.INSTANCE.debug("DatabaseHelper", "Upgrading table " + table.getDisplayName());
                // Each table decides from oldVersion alone what to change, so it sees the whole
                // jump in one call rather than one call per version step.
                table.upgrade(db, oldVersion, newVersion);
            }
        }

    }
}
