/*
 * Defines the dialogs table, one row per dialog keyed uniquely by dialog_id and linked to its
 * conversation through conversation_id. Its upgrade only logs; for older databases the
 * conversations migration creates and fills this table.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.log.Logger;

public class DialogsTable implements TableDefinition {
    @Override
    public String getDisplayName() {
        return "DialogsTable";
    }

    @Override
    public String getTableName() {
        return "dialogs";
    }

    @Override
    public String getCreateSql() {
        // Same columns as conversations plus dialog_id, dialog_type, channel_type,
        // assigned_agent_id and last_server_sequence; an insert with a dialog_id already present
        // is ignored.
        return "create table " + getTableName() + "(" +
                "_id integer primary key autoincrement," +
                "dialog_id text unique," +
                "conversation_id text," +
                "dialog_type text," +
                "channel_type text," +
                "brand_id text," +
                "target_id text," +
                "assigned_agent_id text," +
                "unread_msg_count integer default -1," +
                "start_timestamp big int not null," +
                "request_id big int," +
                "ttr_type integer," +
                "last_server_sequence integer default -1," +
                "csat_status long default -1," +
                "end_timestamp long default -1," +
                "close_reason integer default -1," +
                "concurrent_requests_counter integer default 0," +
                "state integer," +
                " UNIQUE ( dialog_id) ON CONFLICT IGNORE" +
                ");";
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 6) {
            Logger.INSTANCE.info(getDisplayName(), "It's the version of this table's arrival");
        }
    }
}
