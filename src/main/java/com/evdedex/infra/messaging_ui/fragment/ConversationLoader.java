/*
 * Builds one Snapshot for a brand by running four queries in turn on the messages database: the
 * messages, the files tied to them, the newest assigned agent, and a check for an open co-browse
 * dialog. FileRow takes its values from the files query's cursor, where column 0 holds the message
 * row id. Every query binds the brand id that load is given.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.database.Cursor;

import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.encryption.Encryption;
import com.evdedex.infra.utils.EncryptionVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.conversation.UserDetails;
import app.conversation.UserRepository;
import app.conversation.data.history.Channel;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.DialogState;
import app.sdk.messaging.model.ChatMessage;

/**
 * Reads what the conversation screen shows from the stores: the messages of the brand's dialogs
 * (and its welcome message) in time order with the files of file messages, the agent of its
 * latest dialog, and whether a co-browse dialog is open.
 */
class ConversationLoader extends BaseDbAccessor {
    /** What the screen shows at one moment. */
    static final class Snapshot {
        /**
         * Ordered by timeStamp, with ties broken by _id.
         */
        final List<ChatMessage> messages = new ArrayList<>();
        /** The files of file messages, by message row. */
        final Map<Long, FileRow> files = new HashMap<>();
        /**
         * Null when none of the brand's dialogs has an assigned agent.
         */
        UserDetails agent;
        boolean cobrowse;
    }

    /** A file message's file: its row, preview and local copy (paths on the device), path on the file service, type and load status. */
    static final class FileRow {
        final long id;
        final String preview;
        final String localUrl;
        final String swiftPath;
        final String fileType;
        final FilesTable.FileLoadStatus status;

        /**
         * Columns start at 1 because column 0 is the map key. A null file type becomes "". The
         * load status is read as an enum ordinal, so a stored number outside its values throws.
         */
        FileRow(Cursor cursor) {
            id = cursor.getLong(1);
            preview = cursor.getString(2);
            localUrl = cursor.getString(3);
            swiftPath = cursor.getString(4);
            fileType = cursor.getString(5) != null ? cursor.getString(5) : "";
            status = FilesTable.FileLoadStatus.values()[cursor.getInt(6)];
        }
    }

    private final UserRepository users;

    ConversationLoader(UserRepository users) {
        super("messages");
        this.users = users;
    }

    Snapshot load(String brandId) {
        Snapshot snapshot = new Snapshot();
        // A message is included if its dialog belongs to the brand or if it is in one of the
        // brand's LOCKED conversations. State is stored as an ordinal, so the query binds
        // LOCKED.ordinal().
        try (Cursor cursor = getTable().rawQuery("select originatorId, text, timeStamp, dialogId, eventId, type, status, encryptVer, _id, serverSequence, contentType, metadata"
                + " from messages where dialogId in (select dialog_id from dialogs where brand_id=?)"
                + " or dialogId in (select conversation_id from conversations where brand_id=? and state=?) order by timeStamp, _id",
                brandId, brandId, ConversationState.LOCKED.ordinal())) {
            while (cursor.moveToNext()) {
                // The text is decrypted with the version stored on the row, so the message is
                // built with NONE because its text is already plain.
                ChatMessage message = new ChatMessage(cursor.getString(0),
                        Encryption.decrypt(EncryptionVersion.fromInt(cursor.getInt(7)), cursor.getString(1)), cursor.getLong(2),
                        cursor.getString(3), cursor.getString(4), ChatMessage.MessageType.values()[cursor.getInt(5)],
                        ChatMessage.MessageState.values()[cursor.getInt(6)], cursor.getInt(9), cursor.getString(10), EncryptionVersion.NONE);
                message.setRowId(cursor.getLong(8));
                message.setMetadata(cursor.getString(11));
                snapshot.messages.add(message);
            }
        }
        // Only messages of the brand's dialogs are matched here. If two file rows point at one
        // message, the one read last stays in the map.
        try (Cursor cursor = getTable().rawQuery("select relatedMessageRowID, _id, preview, localUrl, swiftPath, fileType, loadStatus from files"
                + " where relatedMessageRowID in (select _id from messages where dialogId in (select dialog_id from dialogs where brand_id=?))", brandId)) {
            while (cursor.moveToNext()) {
                snapshot.files.put(cursor.getLong(0), new FileRow(cursor));
            }
        }
        String agentId = null;
        // The dialog with the newest start_timestamp that has an agent wins, and dialogs without
        // an agent are skipped.
        try (Cursor cursor = getTable().rawQuery("select assigned_agent_id from dialogs where brand_id=? and assigned_agent_id is not null"
                + " order by start_timestamp desc limit 1", brandId)) {
            if (cursor.moveToFirst()) {
                agentId = cursor.getString(0);
            }
        }
        if (agentId != null) {
            snapshot.agent = users.queryUser(agentId).getData();
        }
        try (Cursor cursor = getTable().rawQuery("select dialog_id from dialogs where brand_id=? and channel_type=? and state=?",
                brandId, Channel.ChannelType.COBROWSE.name(), DialogState.OPEN.ordinal())) {
            snapshot.cobrowse = cursor.moveToFirst();
        }
        return snapshot;
    }
}
