/*
 * Defines the files table, recording a file's preview, remote and local paths, type, load status
 * and related message row, plus the load states a file can be in.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class FilesTable implements TableDefinition {

    @Override
    public String getDisplayName() {
        return "FilesTable";
    }

    @Override
    public String getTableName() {
        return "files";
    }

    @Override
    public String getCreateSql() {
        return "create table " + getTableName() + "(" +
                "_id integer primary key autoincrement," +
                "preview text," +
                "swiftPath text," +
                "fileType text," +
                "localUrl text," +
                "loadStatus integer," +
                "localUrlTimestamp big int," +
                "relatedMessageRowID integer default -1" +
                ");";
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases before version 4 have no files table, so it is created from the current
        // schema; e.g. a 3 to 7 upgrade creates it, while 4 to 7 does nothing.
        if (oldVersion < 4) {
            final String CREATE_FILE_TABLE = getCreateSql();

            db.execSQL(CREATE_FILE_TABLE);
        }
    }

    public enum FileLoadStatus {
        NOT_STARTED,
        PROCESSING,
        REQUESTING_URL,
        UPLOADING,
        DOWNLOADING,
        COMPLETED,
        FAILED,
        PREVIEW_ERROR
    }
}
