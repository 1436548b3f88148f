/*
 * Defines the conversations table, keyed uniquely by conversation_id, and migrates databases older
 * than version 6. The migration renames the old table aside, recreates it with the current
 * columns, copies the rows across under the new column names, then fills the dialogs table from
 * the same old rows before dropping the copy. Each old conversation becomes one MAIN, MESSAGING
 * dialog whose dialog_id equals its conversation id.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.log.Logger;

public class ConversationsTable implements TableDefinition {
    @Override
    public String getDisplayName() {
        return "ConversationsTable";
    }

    @Override
    public String getTableName() {
        return "conversations";
    }

    @Override
    public String getCreateSql() {
        // The UNIQUE ... ON CONFLICT IGNORE clause makes an insert with an existing
        // conversation_id get skipped silently instead of failing.
        return "create table " + getTableName() + "(" +
                "_id integer primary key autoincrement," +
                "conversation_id text unique," +
                "brand_id text," +
                "target_id text," +
                "unread_msg_count integer default -1," +
                "start_timestamp big int not null," +
                "request_id big int," +
                "ttr_type integer," +
                "csat_status long default -1," +
                "end_timestamp long default -1," +
                "close_reason integer default -1," +
                "concurrent_requests_counter integer default 0," +
                "state integer," +
                " UNIQUE ( conversation_id) ON CONFLICT IGNORE" +
                ");";
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade from 5 to 7 runs this block; one from 6 to 7 leaves the table unchanged.
        if (oldVersion < 6) {
            // Recreate the conversations table and copy its data into the new dialogs table

            Logger.INSTANCE.debug("ConversationsTable", "**** Migrating from old DB version (" + oldVersion + ") to new DB version (" + newVersion + ") ****");
            final String TMP_OLD_CONVS_TABLE = "conversationsOld";

            // Renaming first keeps the old rows readable while the new table takes the original
            // name.
            db.execSQL("ALTER TABLE " + getTableName() + " RENAME TO " + TMP_OLD_CONVS_TABLE);

            db.execSQL(getCreateSql());

            // Columns map by position: conversationId to conversation_id, start_time to
            // start_timestamp, close_time to end_timestamp, showed_csat to csat_status and
            // updating_in_progress_semaphore to concurrent_requests_counter.
            final String CONVERSATIONS_INSERT_TMP_STATEMENT = "insert into " + getTableName() + " (" +
                    "conversation_id, " +
                    "brand_id, " +
                    "target_id, " +
                    "unread_msg_count, " +
                    "start_timestamp, " +
                    "end_timestamp, " +
                    "request_id, " +
                    "ttr_type, " +
                    "csat_status, " +
                    "close_reason, " +
                    "concurrent_requests_counter, " +
                    "state) " +
                    "select conversationId, brandId, targetId, unread_msg, start_time, close_time, request_id, ttr_type, " +
                    "showed_csat, close_reason, updating_in_progress_semaphore, state from " + TMP_OLD_CONVS_TABLE;

            db.execSQL(CONVERSATIONS_INSERT_TMP_STATEMENT);

            //Dialogs table
            TableDefinition dialogsTable = new DialogsTable();
            // Created here because DialogsTable.upgrade creates nothing; a fresh database gets
            // this table from onCreate instead.
            db.execSQL(dialogsTable.getCreateSql());

            // The old conversation id fills both conversation_id and dialog_id, and dialog_type
            // and channel_type get fixed literals because the old table has no such columns.
            final String INSERT_DIALOGS_STATEMENT = "insert into " + dialogsTable.getTableName() + " (" +
                    "conversation_id, " +
                    "dialog_id, " +
                    "dialog_type, " +
                    "channel_type, " +
                    "brand_id, " +
                    "target_id, " +
                    "assigned_agent_id, " +
                    "last_server_sequence, " +
                    "unread_msg_count, " +
                    "start_timestamp, " +
                    "end_timestamp, " +
                    "request_id, " +
                    "ttr_type, " +
                    "csat_status, " +
                    "close_reason, " +
                    "state, " +
                    "concurrent_requests_counter) " +
                    "select " +
                    "conversationId, " +
                    "conversationId, " +
                    "'MAIN' as dialog_type, " +
                    "'MESSAGING' as channel_type, " +
                    "brandId, " +
                    "targetId, " +
                    "assignedAgentId, " +
                    "last_server_sequence, " +
                    "unread_msg, " +
                    "start_time, " +
                    "close_time, request_id, ttr_type, " +
                    "showed_csat, close_reason, state, updating_in_progress_semaphore " +
                    "from " + TMP_OLD_CONVS_TABLE;

            db.execSQL(INSERT_DIALOGS_STATEMENT);

            // Dropped only after both inserts have read from it.
            db.execSQL("DROP TABLE " + TMP_OLD_CONVS_TABLE);
        }
    }
}
