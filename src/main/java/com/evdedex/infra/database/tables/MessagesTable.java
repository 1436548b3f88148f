/*
 * Defines the messages table and upgrades older databases in one of two ways. Before version 6 the
 * table is rebuilt: renamed aside, recreated with the current columns, refilled from the old rows
 * and the old copy dropped. At version 6 it only gains the metadata column.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.log.Logger;

public class MessagesTable implements TableDefinition {
    @Override
    public String getDisplayName() {
        return "MessagesTable";
    }

    @Override
    public String getTableName() {
        return "messages";
    }

    @Override
    public String getCreateSql() {
        return "create table " + getTableName() + "(" +
                "_id integer primary key autoincrement," +
                "eventId text UNIQUE," +
                "serverSequence integer," +
                "dialogId text," +
                "text text not null," +
                "contentType text not null," +
                "type integer not null," +
                "status integer not null," +
                "originatorId text," +
                "timeStamp big int not null," +
                "encryptVer integer not null," +
                "metadata text" +
                ");";
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Exactly one branch runs: below 6 the rebuild, otherwise below 7 the ALTER; 7 or later
        // changes nothing.
        if (oldVersion < 6) {
            final long start = System.currentTimeMillis();
            final String TMP_OLD_TABLE = "messagesOld";

            db.execSQL("ALTER TABLE " + getTableName() + " RENAME TO " + TMP_OLD_TABLE);
            db.execSQL(getCreateSql());

            // Each old _id cast to text becomes the eventId and convID moves to dialogId; metadata
            // is left null for copied rows.
            final String MESSAGES_INSERT_TMP_STATEMENT = "insert into " + getTableName() + " (" +
                    "eventId, " +
                    "serverSequence, " +
                    "dialogId, " +
                    "text, " +
                    "contentType, " +
                    "type, " +
                    "status, " +
                    "originatorId, " +
                    "timeStamp, " +
                    "encryptVer) " +
                    "select cast(_id as text) , serverSequence, convID, text, contentType, type, status, originatorId, timeStamp, encryptVer from " + TMP_OLD_TABLE;

            db.execSQL(MESSAGES_INSERT_TMP_STATEMENT);
            db.execSQL("DROP TABLE " + TMP_OLD_TABLE);
            // The rebuild's duration in milliseconds is logged.
            final long end = System.currentTimeMillis();
            Logger.INSTANCE.debug("MessagesTable", "Finished upgrading Messages table total time = " + (end - start));
        } else if (oldVersion < 7) {
            // The table rebuilt above already has metadata.
            final String UPGRADE_V7_command =
                    "alter table " + getTableName() +
                            " add metadata text";

            db.execSQL(UPGRADE_V7_command);
        }
    }
}
