/*
 * Stores consumer and agent profiles in the users table, with name, nickname, image, description
 * and contact fields encrypted per row. It also keeps an in-memory map from brand to consumer id.
 * Writes run on DatabaseExecutor. Saving a consumer profile schedules loadConsumerId, which
 * queries the table and updates the map; a changed value triggers a consumer-id broadcast. Profile
 * changes and user lookups are announced through LocalBroadcast. queryUser and
 * broadcastUserChanged read one row back through a DatabaseCommand and decrypt it with
 * cursorToUser.
 */
package app.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.database.DatabaseExecutor;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.infra.encryption.Encryption;

import app.sdk.api.model.types.user.UserType;

import java.util.HashMap;

/**
 * Consumer ids are cached per brand in userIdByBrand, and profile rows are read and written
 * through getTable(). The super constructor receives "users" as the table name.
 */
public class UserRepository extends BaseDbAccessor {

    private static final String LOG_TAG = "AmsUsers";
    /**
     * Caches the consumer id per brand. An entry may hold "" when a lookup found no row, and
     * getConsumerId and setConsumerIdIfAbsent treat that the same as a missing entry.
     */
    private HashMap<String, String> userIdByBrand = new HashMap<>();

    public UserRepository() {
        super("users");
    }

    /**
     * Forces VERSION_1 before building the values, so every field is encrypted with that version
     * and encryptVer records it. The row is written with replace before anything is broadcast.
     */
    private void updateUserProfile(UserDetails userDetails) {
        Logger.INSTANCE.debug(LOG_TAG, "updateUserProfile type:" + userDetails.getUserType() +
                ", id = " + userDetails.getOriginatorId());
        userDetails.setEncryptionVersion(EncryptionVersion.VERSION_1);
        ContentValues cv = toContentValues(userDetails);

        getTable().replace(cv);

        String action;
        Bundle bundle = new Bundle();

        // Any type other than CONSUMER, including null, is treated as an agent. Only the consumer
        // path refreshes the cached id, and it does so in a later executor task.
        if (userDetails.getUserType() == UserType.CONSUMER) {
            scheduleConsumerIdRefresh(userDetails.getBrandId());
            bundle.putString("EXTRA_KEY_ID", userDetails.getOriginatorId());
            bundle.putString("EXTRA_KEY_FULL_NAME", userDetails.getFullName());
            action = "BROADCAST_CONSUMER_CHANGED";
        } else { // Agent
            bundle.putString("EXTRA_KEY_AGENT_SERVER_ID", userDetails.getOriginatorId());
            bundle.putString("EXTRA_KEY_AGENT_FULL_NAME", userDetails.getFullName());
            bundle.putString("EXTRA_KEY_AGENT_NICKNAME", userDetails.getNickname());
            action = "BROADCAST_AGENT_CHANGED";
        }

        LocalBroadcast.send(action, bundle);
    }

    /**
     * Defers the query to DatabaseExecutor, so the cache is updated only after that task runs,
     * never before this method returns.
     */
    private void scheduleConsumerIdRefresh(final String brandId) {
        DatabaseExecutor.execute(() -> loadConsumerId(brandId));
    }

    /**
     * Updates the cache and broadcasts only when the value differs; TextUtils.equals also handles
     * nulls. For example, cached "c1" with loaded "c1" sends nothing, while cached "c1" with
     * loaded "" replaces the entry and broadcasts the brand id.
     */
    private void storeConsumerId(final String brandId, final String data) {

        String storedConsumerId = userIdByBrand.get(brandId);

        Logger.INSTANCE.debug(LOG_TAG, "Adding consumer Id " + Logger.INSTANCE.mask(data) + " for brand " + brandId);
        if (!TextUtils.equals(storedConsumerId, data)) {
            userIdByBrand.put(brandId, data);
            Bundle bundle = new Bundle();
            bundle.putString("BRAND_ID_EXTRA", brandId);
            LocalBroadcast.send("BROADCAST_CONSUMER_ID_ACTION", bundle);

        }
    }

    /**
     * Matches userType against the ordinal stored as text, the same ordinal toContentValues
     * writes. It returns the first matching originatorId, "" when no row matches, and null only
     * when the query gives no cursor. The finally block closes the cursor even on the early
     * return.
     */
    private String queryConsumerId(final String brandId) {
        String consumerIdResult = null;

        Cursor cursor = getTable().query(new String[]{"originatorId"},
                "userType =? AND brandId =? ",
                new String[]{
                        String.valueOf(UserType.CONSUMER.ordinal()),
                        brandId
                }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("originatorId"));
                } else {
                    consumerIdResult = "";
                }
            } finally {
                cursor.close();
            }
        }
        return consumerIdResult;
    }

    /**
     * Encrypts each personal field with the version set on the user, so that version must be set
     * first. Callers in this class set VERSION_1.
     */
    private ContentValues toContentValues(UserDetails user) {
        ContentValues cv = new ContentValues();

        final EncryptionVersion encryptionVersion = user.getEncryptionVersion();

        // Stored as an ordinal and turned back with EncryptionVersion.fromInt in cursorToUser.
        cv.put("encryptVer", encryptionVersion.ordinal());

        String firstName = Encryption.encrypt(encryptionVersion, user.getFirstName());
        String lastName = Encryption.encrypt(encryptionVersion, user.getLastName());
        String nickName = Encryption.encrypt(encryptionVersion, user.getNickname());
        String profileImage = Encryption.encrypt(encryptionVersion, user.getProfileImage());
        String description = Encryption.encrypt(encryptionVersion, user.getDescription());

        cv.put("firstName", firstName);
        cv.put("lastName", lastName);
        cv.put("nickname", nickName);
        cv.put("profileImage", profileImage);
        cv.put("description", description);

        // Contact info is optional
        if (user.getContactInfo() != null) {
            String email = Encryption.encrypt(encryptionVersion, user.getContactInfo().email);
            String phoneNumber = Encryption.encrypt(encryptionVersion, user.getContactInfo().phoneNumber);

            cv.put("email", email);
            cv.put("phoneNumber", phoneNumber);
        }

        cv.put("requestId", user.getRequestId());
        cv.put("originatorId", user.getOriginatorId());
        cv.put("brandId", user.getBrandId());
        // A null userType leaves the column out, so queryConsumerId would not match that row as a
        // consumer.
        if (user.getUserType() != null) {
            cv.put("userType", user.getUserType().ordinal());
        }
        return cv;
    }

    /**
     * Deletes every row with this originatorId, whatever its brand. A null id becomes the text
     * "null" through String.valueOf.
     */
    private void deleteOldConsumer(final String oldConsumerId) {
        final int deleted = getTable().delete("originatorId=?", new String[]{String.valueOf(oldConsumerId)});

        if (deleted == -1){
            Logger.INSTANCE.debug(LOG_TAG,"Could not find old consumer user");
        } else {
            Logger.INSTANCE.debug(LOG_TAG,"Deleted old consumer user");
        }
    }

    /**
     * Selects all columns, because cursorToUser reads _id, encryptVer and userType. It returns the
     * first match, or null when no row matches or no cursor is returned.
     */
    private UserDetails findUserByOriginatorId(final String originatorId) {
        Cursor cursor = getTable().query(null, "originatorId=?", new String[]{String.valueOf(originatorId)}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursorToUser(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Runs on the executor through scheduleConsumerIdRefresh. A missing row stores "", and
     * getConsumerId then reports that as null.
     */
    private void loadConsumerId(final String brandId) {
        final String consumerId = queryConsumerId(brandId);
        storeConsumerId(brandId, consumerId);
    }

    /**
     * Writes a consumer row with empty first and last names. The other profile fields are whatever
     * a new UserDetails holds.
     */
    private void insertConsumer(final String consumerId, final String brandId) {
        UserDetails user = new UserDetails("", "", UserType.CONSUMER);
        user.setOriginatorId(consumerId);
        user.setBrandId(brandId);
        user.setEncryptionVersion(EncryptionVersion.VERSION_1);
        ContentValues cv = toContentValues(user);

        getTable().replace(cv);
    }

    public void refreshConsumerId(final String brandId) {
        scheduleConsumerIdRefresh(brandId);
    }

    /**
     * An empty or null id returns without querying. When no row matches, the callback gets null
     * and nothing is sent.
     */
    public void broadcastUserChanged(final String originatorId) {

        if (TextUtils.isEmpty(originatorId)) {
            return;
        }

        DatabaseCommand<UserDetails> command = queryUser(originatorId);
        command.setResultCallback(user -> {
            if (user != null) {
                String action;
                Bundle bundle;
                // Unlike updateUserProfile, the agent bundle here carries only the server id,
                // without name or nickname.
                if (user.getUserType() == UserType.AGENT) {
                    action = "BROADCAST_AGENT_CHANGED";
                    bundle = new Bundle();
                    bundle.putString("EXTRA_KEY_AGENT_SERVER_ID", user.getOriginatorId());
                } else {
                    action = "BROADCAST_CONSUMER_CHANGED";
                    bundle = new Bundle();
                    bundle.putString("EXTRA_KEY_ID", user.getOriginatorId());
                    bundle.putString("EXTRA_KEY_FULL_NAME", user.getFullName());
                }
                LocalBroadcast.send(action, bundle);
            }
        });
        command.execute();
    }

    /**
     * Absence is judged by the cache only, not the table. A brand whose lookup cached "" counts as
     * absent and is overwritten. The cache entry is set right away, while the row insert is handed
     * to DatabaseExecutor.execute.
     */
    public void setConsumerIdIfAbsent(final String brandId, final String consumerId) {
        if (TextUtils.isEmpty(userIdByBrand.get(brandId))) {
            Logger.INSTANCE.debug(LOG_TAG, "No Consumer ID - Adding consumer Id " + Logger.INSTANCE.mask(consumerId) + " for brand " + brandId);
            userIdByBrand.put(brandId, consumerId);
            DatabaseExecutor.execute(() -> insertConsumer(consumerId, brandId));
        }
    }

    public void saveUserProfile(final UserDetails userDetails) {
        DatabaseExecutor.execute(() -> updateUserProfile(userDetails));
    }

    /**
     * Empties the map for every brand, not for one brand.
     */
    public void clearConsumerIds() {
        userIdByBrand.clear();
    }

    /**
     * Reads the old id on the calling thread before clearing the cache, then deletes its rows
     * later on the executor. Cached ids for all other brands are cleared too. For example, with
     * brands A and B cached, removing A leaves getConsumerId returning null for both until they
     * are loaded or set again.
     */
    public void removeConsumerUser(String brandId) {
        final String oldConsumerId = queryConsumerId(brandId);
        clearConsumerIds();
        DatabaseExecutor.execute(() -> deleteOldConsumer(oldConsumerId));
    }

    /**
     * Reads only the cache, never the table. Both a missing entry and "" return null, including
     * the time before a scheduled refresh has run.
     */
    public String getConsumerId(String brandId) {
        Logger.INSTANCE.debug(LOG_TAG, "getConsumerId for brand " + brandId);

        String consumerId = userIdByBrand.get(brandId);
        return TextUtils.isEmpty(consumerId) ? null : consumerId;
    }

    /**
     * Needs all columns, including _id, encryptVer and userType, which is why
     * findUserByOriginatorId queries with a null projection. A userType value outside
     * UserType.values() throws ArrayIndexOutOfBoundsException. brandId is not read back.
     */
    public UserDetails cursorToUser(Cursor cursor) {
        String encryptedFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
        String encryptedLastName = cursor.getString(cursor.getColumnIndex("lastName"));
        String encryptedNickname = cursor.getString(cursor.getColumnIndex("nickname"));
        String encryptedProfileImage = cursor.getString(cursor.getColumnIndex("profileImage"));
        String encryptedDescription = cursor.getString(cursor.getColumnIndex("description"));
        String encryptedEmail = cursor.getString(cursor.getColumnIndex("email"));
        String encryptedPhoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));


        int index = cursor.getColumnIndex("encryptVer");
        int encryptionVersionInt = cursor.getInt(index);

        EncryptionVersion encryptionVersion = EncryptionVersion.fromInt(encryptionVersionInt);

        String firstName = Encryption.decrypt(encryptionVersion, encryptedFirstName);
        String lastName = Encryption.decrypt(encryptionVersion, encryptedLastName);
        String nickname = Encryption.decrypt(encryptionVersion, encryptedNickname);
        String profileImage = Encryption.decrypt(encryptionVersion,encryptedProfileImage);
        String description = Encryption.decrypt(encryptionVersion, encryptedDescription);
        String email = Encryption.decrypt(encryptionVersion, encryptedEmail);
        String phoneNumber = Encryption.decrypt(encryptionVersion, encryptedPhoneNumber);

        UserType userType = UserType.values()[cursor.getInt(cursor.getColumnIndex("userType"))];

        UserDetails user = new UserDetails(firstName, lastName, userType);
        user.setNickname(nickname);
        user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        user.setOriginatorId(cursor.getString(cursor.getColumnIndex("originatorId")));
        user.setProfileImage(profileImage);
        user.setDescription(description);
        user.setRequestId(cursor.getInt(cursor.getColumnIndex("requestId")));
        user.setEmail(email);
        user.setPhoneNumber(phoneNumber);

        return user;
    }

    /**
     * findUserByOriginatorId is not called here; it is only wrapped as the lambda given to DatabaseCommand.
     */
    public DatabaseCommand<UserDetails> queryUser(final String originatorId) {
        return new DatabaseCommand<>(() -> findUserByOriginatorId(originatorId));
    }
}
