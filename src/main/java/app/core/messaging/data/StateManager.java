package app.core.messaging.data;

import android.content.ContentValues;

import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.DatabaseCommand;

import app.conversation.ChatMessage;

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
            ContentValues values = new ContentValues();
            values.put("preview", file.getPreview());
            values.put("fileType", file.getFileType());
            values.put("localUrl", file.getFilePath());
            values.put("swiftPath", file.getFileUrl());
            values.put("relatedMessageRowID", messageRowId);
            return getTable().insert(values);
        });
    }

    /** Makes the file row belong to the message row; runs on the database thread. */
    public void linkMessage(long fileId, long messageRowId) {
        ContentValues values = new ContentValues();
        values.put("relatedMessageRowID", messageRowId);
        getTable().update(values, "_id=?", new String[]{String.valueOf(fileId)});
    }
}
