/*
 * A welcome text with optional quick replies, shown according to a DisplayMode, that can be
 * parceled and turned into a quick-replies payload. toJson builds a JSON structure with one button
 * per reply and returns it after passing it through Encryption.encrypt. A new message defaults to
 * 8 items per row, an empty reply list and FIRST_TIME_CONVERSATION.
 */
package com.evdedex.infra.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evdedex.infra.encryption.Encryption;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.utils.EncryptionVersion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WelcomeMessage implements Parcelable {

    public enum DisplayMode {
        FIRST_TIME_CONVERSATION,
        EVERY_CONVERSATION
    }


    private String text;
    private int itemsPerRow;
    private List<MessageOption> replies;
    private DisplayMode mode;

    public WelcomeMessage(final String text) {
        this.text = text;
        this.itemsPerRow = 8;
        this.replies = new ArrayList<>();
        this.mode = DisplayMode.FIRST_TIME_CONVERSATION;
    }

    /** A message with quick replies, each publishing its text when tapped. */
    public WelcomeMessage(final String text, List<MessageOption> replies) {
        this(text);
        // addAll copies the references into this object's own list, so later changes to the
        // caller's list do not show here.
        this.replies.addAll(replies);
    }

    private WelcomeMessage(Parcel in) {
        text = in.readString();
        itemsPerRow = in.readInt();

        if (replies == null) {
            replies = new ArrayList<>();
        } else {
            replies.clear();
        }

        // Replies are read back as MessageOption parcelables with this class's loader, in the
        // order writeToParcel wrote them.
        in.readList(replies, WelcomeMessage.class.getClassLoader());
        // mode travels as its ordinal, so reordering or inserting DisplayMode constants changes
        // how old parcels map back. An ordinal out of range throws ArrayIndexOutOfBoundsException.
        mode = DisplayMode.values()[in.readInt()];
    }

    public static final Creator<WelcomeMessage> CREATOR = new Creator<WelcomeMessage>() {

        @Override
        public WelcomeMessage createFromParcel(Parcel in) {
            return new WelcomeMessage(in);
        }

        @Override
        public WelcomeMessage[] newArray(int size) {
            return new WelcomeMessage[size];
        }
    };

    public DisplayMode getMode() {
        return mode;
    }

    public String toJson(boolean limitOptions) {

        try {
            final JSONArray optionsJson = new JSONArray();
            for (MessageOption option : replies) {
                final JSONObject existingOption = new JSONObject();
                existingOption.put("type", "button");
                existingOption.put("tooltip", option.getTooltip());
                // The option's tooltip fills both the tooltip and the title fields.
                existingOption.put("title", option.getTooltip());

                JSONObject existingClick = new JSONObject();
                // When limitOptions is true, each click holds one publishText action with the
                // option's text, plus the option's metadata if it has any. When false, click is an
                // empty object.
                if (limitOptions) {
                    final JSONArray existingActionsArray = new JSONArray();
                    final JSONObject existingAction = new JSONObject();
                    existingAction.put("type", "publishText");
                    existingAction.put("text", option.getText());
                    existingActionsArray.put(existingAction);

                    existingClick.put("actions", existingActionsArray);
                    if (option.getMetadata() != null) {
                        existingClick.put("metadata", option.getMetadata());
                    }
                }

                existingOption.put("click", existingClick);
                optionsJson.put(existingOption);
            }

            final JSONObject existingContent = new JSONObject();
            existingContent.put("type", "quickReplies");
            existingContent.put("itemsPerRow", this.itemsPerRow);
            existingContent.put("replies", optionsJson);

            final JSONObject existingLeData = new JSONObject();
            existingLeData.put("quick_replies_key", existingContent);
            // These keys take fixed values for every welcome payload; only timestamp_key varies,
            // as the time of this call.
            existingLeData.put("timestamp_key", System.currentTimeMillis());
            existingLeData.put("originator_id_key", "originatorId");
            existingLeData.put("sequence_key", -4);
            existingLeData.put("show_key", true);

            // The JSON text is passed to Encryption.encrypt with VERSION_1, and that result is
            // returned.
            return Encryption.encrypt(EncryptionVersion.VERSION_1, existingLeData.toString());

        } catch (JSONException e) {
            Logger.INSTANCE.error("LPWelcomeMessage", ErrorCode.ERR_00000042, "Error when parsing json for welcome message quick replies", e);
            // A JSON error yields an empty string instead of an exception, so callers must check
            // for "".
            return "";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getText() {
        return text;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(text);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(itemsPerRow);
        dest.writeList(replies);
        // mode must be non-null here, since its ordinal is written.
        dest.writeInt(mode.ordinal());
    }
}
