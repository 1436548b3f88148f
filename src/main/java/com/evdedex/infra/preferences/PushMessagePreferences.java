/*
 * Keeps push messages in a private SharedPreferences store, one key per field in the form
 * "field::messageId::brandId", with string fields encrypted using EncryptionVersion.VERSION_1. A
 * single "all_ids" string set tracks cached message ids for all brands. setCachedPushMessage
 * writes the fields and then registers the id, and getCachedPushMessage rebuilds a PushMessage
 * from the same keys. cleanUp purges expired entries through clearExpiredPushMessages and
 * clearPushMessage, then resets the clicked-notification state; the store also holds the push
 * type. initialize must run first; before that, writes are skipped or logged as errors and reads
 * yield null, "" or false.
 */
package com.evdedex.infra.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.PushMessage;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.encryption.Encryption;

import kotlin.collections.CollectionsKt;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * This class encapsulates the interactions with push messages - preferences
 *
 * **/

public final class PushMessagePreferences {
    /**
     * Single shared instance; the constructor is private, so every caller goes through INSTANCE
     * and shares the one static store below.
     */
    public static final PushMessagePreferences INSTANCE = new PushMessagePreferences();
    /**
     * Null until initialize runs; every method checks it, so nothing touches storage before
     * initialization.
     */
    private static SharedPreferences preferences;

    private PushMessagePreferences() {
    }

    /**
     * Builds the preferences key of a push message field: "field::messageId::brandId"
     *
     * @param {String} buildKey, the name of the push message field
     */
    private final String buildKey(String brandId, String messageId, String buildKey) {
        // Key layout is field, message id, brand id joined by "::"; for example brand "b1",
        // message "m7", field "id" gives "id::m7::b1". Reads, writes and removals all depend on
        // this exact format.
        return buildKey + "::" + messageId + "::" + brandId;
    }

    /**
     * Initializes the push message preferences
     *
     * @param {Context} applicationContext, instance of the app context
     */
    public final void initialize(Context applicationContext) {
        // Only the first call opens the store; later calls, even with another context, keep the
        // existing instance. Mode 0 is Context.MODE_PRIVATE.
        if (preferences == null) {
            preferences = applicationContext.getSharedPreferences("lp_push_message_shared_pref", 0);
        }

    }

    /**
     * Stores configuration of PushMessage object
     *
     * @param {String} brandId, brand id
     * @param {PushMessage} pushMessage, element to store
     */
    public final void setCachedPushMessage(String brandId, PushMessage pushMessage) {
        // Without initialization nothing is stored and the id is not added to "all_ids"; only an
        // error is logged.
        if (preferences == null) {
            Logger.INSTANCE.error("PushMessagePreferences", ErrorCode.ERR_00000151, "setCachedPushMessage: PushMessage preferences is not initialized");
        } else {
            SharedPreferences.Editor editor;
            if (preferences != null) {
                editor = preferences.edit();
            } else {
                editor = null;
            }

            // The timestamp text serves as the message id: every field key and the entry added to
            // "all_ids" use it, so getCachedPushMessage must be given this same value.
            String messageId = pushMessage.getTimestampText();
            if (editor != null) {
                // Each string field is encrypted with VERSION_1 before storing;
                // getCachedPushMessage decrypts with the same version, so the two must stay in
                // step.
                editor.putString(buildKey(brandId, messageId, "id"), Encryption.encrypt(EncryptionVersion.VERSION_1, messageId));
            }

            if (editor != null) {
                String key = buildKey(brandId, messageId, "time_created");
                Long timestamp = pushMessage.getTimestamp();
                // The timestamp is stored as a plain long, unencrypted; a missing entry later
                // reads back as 0.
                editor.putLong(key, timestamp);
            }

            if (editor != null) {
                editor.putString(buildKey(brandId, messageId, "collapse_key"), Encryption.encrypt(EncryptionVersion.VERSION_1, pushMessage.getCollapseKey()));
            }

            if (editor != null) {
                editor.putString(buildKey(brandId, messageId, "conversationId"), Encryption.encrypt(EncryptionVersion.VERSION_1, pushMessage.getConversationId()));
            }

            if (editor != null) {
                editor.putString(buildKey(brandId, messageId, "message"), Encryption.encrypt(EncryptionVersion.VERSION_1, pushMessage.getText()));
            }

            if (editor != null) {
                editor.putString(buildKey(brandId, messageId, "backendService"), Encryption.encrypt(EncryptionVersion.VERSION_1, pushMessage.getBackendService()));
            }

            if (editor != null) {
                editor.putString(buildKey(brandId, messageId, "agentName"), Encryption.encrypt(EncryptionVersion.VERSION_1, pushMessage.getSender()));
            }

            if (editor != null) {
                // Field keys do not follow the getter names: "agentPid" holds the title,
                // "transactionId" the subject, "title" the event id and "event" the payload.
                // getCachedPushMessage reads them back with the same pairing, so changing one side
                // alone breaks the round trip.
                editor.putString(buildKey(brandId, messageId, "agentPid"), Encryption.encrypt(EncryptionVersion.VERSION_1, pushMessage.getTitle()));
            }

            if (editor != null) {
                editor.putString(buildKey(brandId, messageId, "transactionId"), Encryption.encrypt(EncryptionVersion.VERSION_1, pushMessage.getSubject()));
            }

            if (editor != null) {
                editor.putString(buildKey(brandId, messageId, "title"), Encryption.encrypt(EncryptionVersion.VERSION_1, pushMessage.getEventId()));
            }

            if (editor != null) {
                editor.putString(buildKey(brandId, messageId, "event"), Encryption.encrypt(EncryptionVersion.VERSION_1, pushMessage.getPayload()));
            }

            // Campaign fields are written only when app info exists; without them, reading finds
            // no ids and leaves app info unset.
            if (pushMessage.getAppInfo() != null) {
                if (editor != null) {
                    String key = buildKey(brandId, messageId, "leEngagementId");
                    EncryptionVersion version = EncryptionVersion.VERSION_1;
                    CampaignInfo campaignInfo = pushMessage.getAppInfo();
                    // The id is written as encrypted decimal text of the long, e.g. 42 becomes
                    // "42", so the read side can parse it back with Long.parseLong.
                    editor.putString(key, Encryption.encrypt(version, String.valueOf(campaignInfo.getEngagementId().longValue())));
                }

                if (editor != null) {
                    String key = buildKey(brandId, messageId, "leCampaignId");
                    EncryptionVersion version = EncryptionVersion.VERSION_1;
                    CampaignInfo campaignInfo = pushMessage.getAppInfo();
                    editor.putString(key, Encryption.encrypt(version, String.valueOf(campaignInfo.getCampaignId().longValue())));
                }

                if (editor != null) {
                    String key = buildKey(brandId, messageId, "isOutboundCampaign");
                    CampaignInfo campaignInfo = pushMessage.getAppInfo();
                    // The outbound flag is stored as a plain boolean, unencrypted.
                    editor.putBoolean(key, campaignInfo.isOutboundCampaign());
                }

                if (editor != null) {
                    String key = buildKey(brandId, messageId, "lookBackPeriod");
                    Long lookBack = pushMessage.getTtl();
                    // The "lookBackPeriod" key holds the message ttl; it is read back into setTtl,
                    // defaulting to -1 when absent.
                    editor.putLong(key, lookBack);
                }
            }

            if (editor != null) {
                // All field writes go out in one apply on a single editor, before the id is
                // registered.
                editor.apply();
            }

            // The id is registered only after the fields are applied, through a separate editor,
            // so "all_ids" gains the id once its data is already in the store.
            addIdToSet(messageId, brandId);
        }

    }

    /**
     * Loads configuration of PushMessage object
     *
     * @param {String} messageId, message id
     * @param {String} brandId, brand id
     * @return {PushMessage} The stored push message, null if not found
     */
    public final PushMessage getCachedPushMessage(String messageId, String brandId) {
        PushMessage pushMessage = null;
        // An uninitialized store returns null after logging, just as a missing message does.
        if (preferences == null) {
            Logger.INSTANCE.error("PushMessagePreferences", ErrorCode.ERR_00000151, "getCachedPushMessage: PushMessage preferences is not initialized");
            return null;
        } else {
            EncryptionVersion version = EncryptionVersion.VERSION_1;
            SharedPreferences sharedPreferences = preferences;
            String event = null;
            String storedMessage;
            if (sharedPreferences != null) {
                // The "message" field decides whether a message exists: it is read first, with ""
                // when the key is missing, and the lookup stops before any other field is read.
                storedMessage = sharedPreferences.getString(buildKey(brandId, messageId, "message"), "");
            } else {
                storedMessage = null;
            }

            String messageText = Encryption.decrypt(version, storedMessage);
            // Null or empty text means no message is cached under this brand and id;
            // clearExpiredPushMessages relies on this null to skip such ids.
            if (messageText == null || messageText.length() == 0) {
                return null;
            } else {
                String agentName = Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "agentName"), "") : null);
                // The sender (key "agentName") and text go into the constructor; the other fields
                // are set afterwards, each read with "" as the default when missing.
                pushMessage = new PushMessage(brandId, agentName, messageText);
                sharedPreferences = preferences;
                pushMessage.setBackendService(Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "backendService"), "") : null));
                sharedPreferences = preferences;
                // The stored "id" field decrypts back to the timestamp text, which is the message
                // id.
                pushMessage.setTimestampText(Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "id"), "") : null));
                sharedPreferences = preferences;
                Long timeCreated;
                if (sharedPreferences != null) {
                    // A missing timestamp reads as 0 rather than null.
                    timeCreated = sharedPreferences.getLong(this.buildKey(brandId, messageId, "time_created"), 0L);
                } else {
                    timeCreated = null;
                }

                pushMessage.setTimestamp(timeCreated);
                sharedPreferences = preferences;
                pushMessage.setCollapseKey(Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "collapse_key"), "") : null));
                sharedPreferences = preferences;
                pushMessage.setConversationId(Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "conversationId"), "") : null));
                sharedPreferences = preferences;
                // -1 marks a look-back period that was never stored, e.g. for a message cached
                // without app info.
                Long lookBackPeriod = sharedPreferences != null ? sharedPreferences.getLong(this.buildKey(brandId, messageId, "lookBackPeriod"), -1L) : null;
                pushMessage.setTtl(lookBackPeriod);
                sharedPreferences = preferences;
                pushMessage.setTitle(Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "agentPid"), "") : null));
                sharedPreferences = preferences;
                pushMessage.setSubject(Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "transactionId"), "") : null));
                sharedPreferences = preferences;
                String campaignId = Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "leCampaignId"), "") : null);
                sharedPreferences = preferences;
                String engagementId = Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "leEngagementId"), "") : null);
                sharedPreferences = preferences;
                Boolean isOutboundCampaign;
                if (sharedPreferences != null) {
                    isOutboundCampaign = sharedPreferences.getBoolean(this.buildKey(brandId, messageId, "isOutboundCampaign"), false);
                } else {
                    isOutboundCampaign = null;
                }

                boolean outboundCampaign = isOutboundCampaign;
                // The campaign and engagement ids are parsed from the decrypted decimal text
                // written by setCachedPushMessage, which writes them only when app info is present.
                if (!TextUtils.isEmpty(campaignId) && !TextUtils.isEmpty(engagementId)) {
                    // parseLong throws NumberFormatException if the decrypted text is not a
                    // decimal long; values written by setCachedPushMessage always are.
                    Long campaignIdValue = Long.parseLong(campaignId);
                    Long engagementIdValue = Long.parseLong(engagementId);
                    // The outbound flag defaults to false when it was never stored.
                    pushMessage.setAppInfo(new CampaignInfo(campaignIdValue, engagementIdValue, outboundCampaign));
                }
                sharedPreferences = preferences;
                // The "title" key holds the event id, and the "event" key below holds the payload,
                // mirroring the write side.
                pushMessage.setEventId(Encryption.decrypt(version, sharedPreferences != null ? sharedPreferences.getString(this.buildKey(brandId, messageId, "title"), "") : null));
                sharedPreferences = preferences;
                if (sharedPreferences != null) {
                    event = sharedPreferences.getString(this.buildKey(brandId, messageId, "event"), "");
                }

                pushMessage.setPayload(Encryption.decrypt(version, event));
                return pushMessage;
            }
        }
    }

    /**
     * It holds a set without duplicates of Ids.
     * Validate push set of ids and then validate each id one by one for expiration.
     * If expired remove whole data from database.
     *
     * @param {String} brandId, brand id
     */
    private final void clearExpiredPushMessages(String brandId) {
        SharedPreferences.Editor editor;

        String messageId;
        SharedPreferences.Editor newEditor;
        // "all_ids" is shared by all brands; an id whose message is not found under this brandId
        // gets null from getCachedPushMessage and is kept.
        Set<String> storedIds = getAllIds();
        // Work on a copy: the set returned by SharedPreferences must not be modified
        Set<String> allIds = storedIds != null ? new HashSet<>(storedIds) : null;
        if (preferences != null) {
            // This editor only writes the filtered id set back; field removal goes through
            // clearPushMessage's own editor.
            newEditor = preferences.edit();
        } else {
            newEditor = null;
        }

        editor = newEditor;
        Logger logger = Logger.INSTANCE;

        logger.debug("PushMessagePreferences", "Stored Push Message Ids: " + logger.mask(allIds));

        if (allIds != null) {
            Iterator<String> iterator = allIds.iterator();

            while (iterator.hasNext()) {
                messageId = iterator.next();
                // Each message is fully loaded just to ask isExpired; a missing message is never
                // treated as expired, so its id stays in the set.
                PushMessage pushMessage = getCachedPushMessage(messageId, brandId);
                if (pushMessage != null && pushMessage.isExpired()) {
                    Logger expiredLogger = Logger.INSTANCE;

                    expiredLogger.debug("PushMessagePreferences",
                            "clearExpiredPushMessages: Found expired push message in prefs. id: " + expiredLogger.mask(messageId)
                            + ". Removing related data.");

                    clearPushMessage(brandId, messageId);
                    // Removing through the iterator keeps the loop valid while shrinking the copy;
                    // e.g. ids {a, b} with only a expired leaves {b} to be written back.
                    iterator.remove();
                }
            }

            if (editor != null) {
                // The filtered copy is written back even when nothing was removed; if no set was
                // stored, nothing is written at all.
                SharedPreferences.Editor putStringSet = editor.putStringSet("all_ids", allIds);
                if (putStringSet != null) {
                    putStringSet.apply();
                }
            }

            if (editor != null) {
                editor.apply();
            }
        }

    }

    /**
     * Adds the message id to the stored set of push message ids
     *
     * @param {String} messageId, message id
     */
    private final void addIdToSet(String messageId, String brandId) {
        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = preferences;
        Set<String> set;
        if (sharedPreferences != null) {
            // The set returned here belongs to SharedPreferences, so it is copied before any
            // change.
            set = sharedPreferences.getStringSet("all_ids", null);
        } else {
            set = null;
        }

        Set<String> ids = set;
        Logger logger = Logger.INSTANCE;

        logger.debug("PushMessagePreferences", "addIdToSet: Adding notification id: " + logger.mask(messageId) + " into the list.");

        // Both branches write a set that contains messageId: the existing ids plus the new one, or
        // a fresh one-element set when no set or an empty set was stored. A duplicate id leaves
        // the set unchanged because it is a Set.
        if (ids != null && !ids.isEmpty()) {
            // Work on a copy: the set returned by SharedPreferences must not be modified
            ids = new HashSet<>(ids);
            ids.add(messageId);
            sharedPreferences = preferences;
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    editor = edit;
                    SharedPreferences.Editor putStringSet = editor.putStringSet("all_ids", ids);
                    if (putStringSet != null) {
                        putStringSet.apply();
                    }
                }
            }

        } else {
            ids = new HashSet<>();
            ids.add(messageId);
            sharedPreferences = preferences;
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    editor = edit;
                    SharedPreferences.Editor putStringSet = editor.putStringSet("all_ids", ids);
                    if (putStringSet != null) {
                        putStringSet.apply();
                    }
                }
            }

        }
    }

    /**
     * Removes all stored data of a push message
     *
     * @param {String} brandId, brand id
     * @param {String} messageId, message id
     */
    public final void clearPushMessage(String brandId, String messageId) {
        // Removes only the field keys; the id stays in "all_ids", which clearExpiredPushMessages
        // prunes itself after calling this.
        StringBuilder builder = new StringBuilder();
        builder.append("clearPushMessage: Clearing PushMessage with id: ");
        builder.append(messageId);
        builder.append(" from preferences");
        String logMessage = builder.toString();
        Logger.INSTANCE.debug("PushMessagePreferences", logMessage);
        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = preferences;
        String brandId_messageId;
        if (sharedPreferences != null) {
            // All keys are removed through one editor and applied once at the end. Removing a key
            // that was never stored has no effect, so a message cached without campaign fields
            // clears the same way.
            SharedPreferences.Editor updated = sharedPreferences.edit();
            if (updated != null) {
                editor = updated;
                // The loop removes five fields and the chain below the other ten; together they
                // cover all fifteen keys setCachedPushMessage can write.
                for (String field : new String[]{"agentName", "agentPid", "transactionId", "title", "event"}) {
                    editor.remove(buildKey(brandId, messageId, field));
                }
                brandId_messageId = buildKey(brandId, messageId, "id");
                updated = editor.remove(brandId_messageId);
                if (updated != null) {
                    SharedPreferences.Editor current = updated;
                    brandId_messageId = buildKey(brandId, messageId, "time_created");
                    updated = current.remove(brandId_messageId);
                    if (updated != null) {
                        current = updated;
                        brandId_messageId = buildKey(brandId, messageId, "collapse_key");
                        updated = current.remove(brandId_messageId);
                        if (updated != null) {
                            current = updated;
                            brandId_messageId = buildKey(brandId, messageId, "conversationId");
                            updated = current.remove(brandId_messageId);
                            if (updated != null) {
                                current = updated;
                                brandId_messageId = buildKey(brandId, messageId, "message");
                                updated = current.remove(brandId_messageId);
                                if (updated != null) {
                                    current = updated;
                                    brandId_messageId = buildKey(brandId, messageId, "backendService");
                                    updated = current.remove(brandId_messageId);
                                    if (updated != null) {
                                        current = updated;
                                        brandId_messageId = buildKey(brandId, messageId, "leEngagementId");
                                        updated = current.remove(brandId_messageId);
                                        if (updated != null) {
                                            current = updated;
                                            brandId_messageId = buildKey(brandId, messageId, "leCampaignId");
                                            updated = current.remove(brandId_messageId);
                                            if (updated != null) {
                                                current = updated;
                                                brandId_messageId = buildKey(brandId, messageId, "isOutboundCampaign");
                                                updated = current.remove(brandId_messageId);
                                                if (updated != null) {
                                                    SharedPreferences.Editor lastEditor = updated;
                                                    brandId_messageId = buildKey(brandId, messageId, "lookBackPeriod");
                                                    SharedPreferences.Editor removed = lastEditor.remove(brandId_messageId);
                                                    if (removed != null) {
                                                        // apply runs only if every chained remove returned
                                                        // an editor; otherwise none of the removals are
                                                        // committed.
                                                        removed.apply();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * clean all preferences from data
     *
     * @param {String} brandId, brand id
     */
    public final void cleanUp(String brandId) {
        String tag = "PushMessagePreferences";
        StringBuilder builder = new StringBuilder();
        builder.append("cleanUp: Cleaning up PushMessage preferences.");
        String logMessage = builder.toString();
        Logger.INSTANCE.debug(tag, logMessage);
        SharedPreferences.Editor editor;
        // Expired messages are purged first; unexpired cached messages and the saved push type are
        // kept.
        clearExpiredPushMessages(brandId);
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor updated = sharedPreferences.edit();
            if (updated != null) {
                editor = updated;
                // The clicked flag and clicked id are cleared in one apply. Afterwards
                // isNotificationClicked returns false and getClickedNotificationId returns "".
                updated = editor.remove("is_push_notification_clicked");
                if (updated != null) {
                    editor = updated;
                    updated = editor.remove("clicked_notification_id");
                    if (updated != null) {
                        editor = updated;
                        editor.apply();
                    }
                }
            }
        }

    }

    /**
     * Marks the push message as the notification that opened the app
     *
     * @param {String} messageId, the clicked push message id
     */
    public final void setNotificationClicked(String messageId) {
        if (preferences != null) {
            // The flag and id go into one editor and one apply, so they are committed together;
            // before initialize this does nothing.
            preferences.edit().putBoolean("is_push_notification_clicked", true).putString("clicked_notification_id", messageId).apply();
        }
    }

    /**
     * Checks is app opened by push notification or not
     */
    public final boolean isNotificationClicked() {
        SharedPreferences sharedPreferences = preferences;
        // False both when the store is uninitialized and when no click was ever recorded.
        return sharedPreferences != null ? sharedPreferences.getBoolean("is_push_notification_clicked", false) : false;
    }

    /**
     * Saves the push type
     *
     * @param {String} pushType, push type
     */
    public final void setPushType(String pushType) {
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // A single key shared by all brands; each call overwrites the previous type.
                editor = editor.putString("key_push_type", pushType);
                if (editor != null) {
                    editor.apply();
                }
            }
        }

    }

    /**
     * Method used to return saved push type
     */
    public final String getPushType() {
        SharedPreferences sharedPreferences = preferences;
        String pushType;
        if (sharedPreferences != null) {
            String stored = sharedPreferences.getString("key_push_type", "");
            // Gives "" when the store is uninitialized, when no type was saved, or when a null was
            // stored.
            pushType = stored != null ? stored : "";
        } else {
            pushType = "";
        }

        return pushType;
    }

    /**
     * Method used to get current clicked notification id
     *
     * @return {String} clicked notification id, empty if none
     */
    public final String getClickedNotificationId() {
        SharedPreferences sharedPreferences = preferences;
        String notificationId = "";
        if (sharedPreferences != null) {
            String stored = sharedPreferences.getString("clicked_notification_id", "");
            if (stored != null) {
                notificationId = stored;
            }
        }

        String clickedNotificationId = notificationId;
        Logger logger = Logger.INSTANCE;

        // The id is masked before logging, as elsewhere in this class.
        logger.debug("PushMessagePreferences", "getClickedNotificationId: Clicked notification id: " + logger.mask(notificationId));

        return clickedNotificationId;
    }

    /**
     * Method used to get transaction id of a push message from preferences
     *
     * @param {String} messageId, the push message id
     * @return {String} the push message transaction id, null if doesn't exists
     */
    public final String getTransactionId(String messageId, String brandId) {
        SharedPreferences sharedPreferences = preferences;
        String storedTransactionId;
        if (sharedPreferences != null) {
            String key;
            if (messageId != null) {
                // Reads the "transactionId" key, which setCachedPushMessage fills with the message
                // subject; a null messageId builds no field key.
                key = buildKey(brandId, messageId, "transactionId");
            } else {
                key = null;
            }

            storedTransactionId = sharedPreferences.getString(key, null);
        } else {
            storedTransactionId = null;
        }

        // Decrypts with the same VERSION_1 used for writing.
        storedTransactionId = Encryption.decrypt(EncryptionVersion.VERSION_1, storedTransactionId);

        return storedTransactionId;
    }

    /**
     * Method used to get message from preferences
     *
     * @param {String} messageId, the message id
     * @return {String} the message in string format
     */
    public final String getMessage(String messageId, String brandId) {
        EncryptionVersion version = EncryptionVersion.VERSION_1;
        SharedPreferences sharedPreferences = preferences;
        // Reads only the "message" field, with "" when it is not stored, and decrypts it; unlike
        // getCachedPushMessage it builds no PushMessage.
        String storedMessage = sharedPreferences != null ? sharedPreferences.getString(messageId != null ? INSTANCE.buildKey(brandId, messageId, "message") : null, "") : null;
        String message = Encryption.decrypt(version, storedMessage);
        return message;
    }

    /**
     * Method used to get the first stored notification id
     *
     * @return {String} the message id
     */
    public final String getFirstId() {
        Set<String> allIds = getAllIds();
        // String sets in SharedPreferences keep no insertion order, so "first" is the first id in
        // iteration order, not the oldest message; null when no set is stored.
        return allIds != null ? CollectionsKt.firstOrNull(allIds) : null;
    }

    /**
     * Method used to retrieve the ids in the set
     *
     * @return {Set<String>} the notification ids
     */
    private final Set<String> getAllIds() {
        SharedPreferences sharedPreferences = preferences;
        Set<String> ids;
        if (sharedPreferences != null) {
            // Returns the store's own set; callers that change it copy it first, as
            // clearExpiredPushMessages and addIdToSet do.
            ids = sharedPreferences.getStringSet("all_ids", null);
        } else {
            ids = null;
        }

        return ids;
    }

}
