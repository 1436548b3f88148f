package com.evdedex.infra.messaging_ui.fragment;

import android.database.Cursor;

import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.encryption.Encryption;
import com.evdedex.infra.utils.EncryptionVersion;

import java.util.ArrayList;
import java.util.List;

import app.conversation.UserDetails;
import app.conversation.UserRepository;
import app.sdk.messaging.model.ChatMessage;

/**
 * Reads what the conversation screen shows from the stores: the messages of the brand's dialogs in
 * time order, and the agent of its latest dialog.
 */
class ConversationLoader extends BaseDbAccessor {
    /** What the screen shows at one moment. */
    static final class Snapshot {
        final List<ChatMessage> messages = new ArrayList<>();
        UserDetails agent;
    }

    private final UserRepository users;

    ConversationLoader(UserRepository users) {
        super("messages");
        this.users = users;
    }

    Snapshot load(String brandId) {
        Snapshot snapshot = new Snapshot();
        try (Cursor cursor = getTable().rawQuery("select originatorId, text, timeStamp, dialogId, eventId, type, status, encryptVer, _id, serverSequence, contentType, metadata"
                + " from messages where dialogId in (select dialog_id from dialogs where brand_id=?) order by timeStamp, _id", brandId)) {
            while (cursor.moveToNext()) {
                ChatMessage message = new ChatMessage(cursor.getString(0),
                        Encryption.decrypt(EncryptionVersion.fromInt(cursor.getInt(7)), cursor.getString(1)), cursor.getLong(2),
                        cursor.getString(3), cursor.getString(4), ChatMessage.MessageType.values()[cursor.getInt(5)],
                        ChatMessage.MessageState.values()[cursor.getInt(6)], cursor.getInt(9), cursor.getString(10), EncryptionVersion.NONE);
                message.setRowId(cursor.getLong(8));
                message.setMetadata(cursor.getString(11));
                snapshot.messages.add(message);
            }
        }
        String agentId = null;
        try (Cursor cursor = getTable().rawQuery("select assigned_agent_id from dialogs where brand_id=? and assigned_agent_id is not null"
                + " order by start_timestamp desc limit 1", brandId)) {
            if (cursor.moveToFirst()) {
                agentId = cursor.getString(0);
            }
        }
        if (agentId != null) {
            snapshot.agent = users.queryUser(agentId).getData();
        }
        return snapshot;
    }
}
