/*
 * Reads and writes rows of the files table, each tied to a message row through
 * relatedMessageRowID. Most methods return a DatabaseCommand for the caller to run; linkMessage
 * writes at once, and updateFile executes its own command. A file row is normally added by
 * addFileMessage after its message row exists. updateFile then records the transfer status and
 * paths as they arrive, and clearOlderFiles later drops local paths and resets the status. The
 * load status is stored as the ordinal of FilesTable.FileLoadStatus, so reordering that enum
 * changes the meaning of rows already stored.
 */
package app.core.messaging.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.database.tables.FilesTable;

import app.conversation.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of file messages (the "files" table).
 */
public class StateManager extends BaseDbAccessor {

    public StateManager() {
        super("files");
    }

    /** Stores the file of the message row; gives the file's row id. */
    public DatabaseCommand<Long> addFileMessage(long messageRowId, ChatMessage file) {
        return new DatabaseCommand<>(() -> {
            // loadStatus is not written here, so a new row gets the table's default for that
            // column.
            ContentValues values = new ContentValues();
            values.put("preview", file.getPreview());
            values.put("fileType", file.getFileType());
            // The message's file path goes to localUrl and its file URL to swiftPath; getFile
            // reads them back into the same constructor positions.
            values.put("localUrl", file.getFilePath());
            values.put("swiftPath", file.getFileUrl());
            values.put("relatedMessageRowID", messageRowId);
            return getTable().insert(values);
        });
    }

    /** Makes the file row belong to the message row; runs on the database thread. */
    public void linkMessage(long fileId, long messageRowId) {
        // The update runs immediately instead of as a command; an id that matches no row leaves
        // the table unchanged.
        ContentValues values = new ContentValues();
        values.put("relatedMessageRowID", messageRowId);
        getTable().update(values, "_id=?", new String[]{String.valueOf(fileId)});
    }

    /** The row of the message row's file, -1 when it has none. */
    public DatabaseCommand<Long> getFileRowId(long messageRowId) {
        return new DatabaseCommand<>(() -> {
            // Only _id is fetched, and no order is given, so if several file rows point at one
            // message, whichever row the cursor returns first wins.
            try (Cursor cursor = getTable().query(new String[]{"_id"}, "relatedMessageRowID=?", new String[]{String.valueOf(messageRowId)},
                    null, null, null)) {
                // A null cursor and an empty result both give -1L, so callers cannot tell them
                // apart.
                return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1L;
            }
        });
    }

    /** The file row, null when there is none. */
    public DatabaseCommand<ChatMessage> getFile(long fileId) {
        return new DatabaseCommand<>(() -> {
            // A null projection reads every column, which the constructor call below needs by
            // name.
            try (Cursor cursor = getTable().query(null, "_id=?", new String[]{String.valueOf(fileId)}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                // Columns are looked up by name, so their order in the table does not matter; the
                // arguments follow preview, type, local path, remote path, message row, as
                // addFileMessage stores them.
                return new ChatMessage(cursor.getString(cursor.getColumnIndex("preview")), cursor.getString(cursor.getColumnIndex("fileType")),
                        cursor.getString(cursor.getColumnIndex("localUrl")), cursor.getString(cursor.getColumnIndex("swiftPath")),
                        cursor.getLong(cursor.getColumnIndex("relatedMessageRowID")));
            }
        });
    }

    /** The file's transfer went on: its load status, and the paths it got (a null path is kept). */
    public void updateFile(long fileId, FilesTable.FileLoadStatus status, String swiftPath, String localUrl) {
        // The command is executed here and the method returns nothing, so callers get no signal
        // when the update is done.
        new DatabaseCommand<Void>(() -> {
            ContentValues values = new ContentValues();
            // The status is stored as its enum ordinal, the same form clearOlderFiles writes for
            // NOT_STARTED.
            values.put("loadStatus", status.ordinal());
            // A null path leaves the column as it is rather than clearing it; for example,
            // updateFile(id, s, null, p) changes only loadStatus, localUrl and localUrlTimestamp.
            if (swiftPath != null) {
                values.put("swiftPath", swiftPath);
            }
            if (localUrl != null) {
                values.put("localUrl", localUrl);
                // The timestamp is written only together with a new localUrl.
                values.put("localUrlTimestamp", System.currentTimeMillis());
            }
            getTable().update(values, "_id=?", new String[]{String.valueOf(fileId)});
            return null;
        }).execute();
    }

    /**
     * Forgets the local copies of the brand's files of messages of that type, but the newest
     * limit ones; gives their paths. The rows keep their paths on the file service.
     */
    public DatabaseCommand<List<String>> clearOlderFiles(String brandId, int messageType, int limit) {
        return new DatabaseCommand<>(() -> {
            // ids and paths are filled in the same loop, so index i in each list refers to the
            // same row.
            List<String> paths = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            // Keeps files of that message type in the brand's dialogs that still have a local
            // path, newest first. In SQLite, limit -1 means no limit, so offset skips the newest
            // limit rows and every older one comes back; with 10 such files and limit 3, the 7
            // oldest are returned.
            try (Cursor cursor = getTable().rawQuery("select f._id, f.localUrl from files f join messages m on m._id = f.relatedMessageRowID"
                    + " where m.type=? and m.dialogId in (select dialog_id from dialogs where brand_id=?) and f.localUrl is not null"
                    + " order by m.timeStamp desc limit -1 offset ?", messageType, brandId, limit)) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                    paths.add(cursor.getString(1));
                }
            }
            // Rows are updated after the try block has closed the cursor. A nulled localUrl takes
            // the row out of the localUrl is not null filter on the next call.
            for (String id : ids) {
                ContentValues values = new ContentValues();
                values.putNull("localUrl");
                values.put("loadStatus", FilesTable.FileLoadStatus.NOT_STARTED.ordinal());
                getTable().update(values, "_id=?", new String[]{id});
            }
            // Files on disk are never touched here; only their paths are returned.
            return paths;
        });
    }
}
