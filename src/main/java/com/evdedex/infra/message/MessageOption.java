/*
 * Holds one quick-reply option and carries it across Parcel boundaries. Metadata is set only by
 * the Parcel constructor; the public constructor leaves it null.
 */
package com.evdedex.infra.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A quick reply: the text it shows (tooltip), the text it sends, and the click's metadata.
 */
public final class MessageOption implements Parcelable {

    private String tooltip;
    private String text;
    private JSONArray metadata;

    public MessageOption(String tooltip, String text) {
        this.tooltip = tooltip;
        this.text = text;
    }

    private MessageOption(Parcel in) {
        tooltip = in.readString();
        text = in.readString();
        //Parcel to JSONArray
        String metadataString = in.readString();
        // writeToParcel stores null metadata as "", so an empty string here maps back to null.
        // Text that fails to parse is logged and also leaves metadata null.
        if (!TextUtils.isEmpty(metadataString)) {
            try {
                metadata = new JSONArray(metadataString);
            } catch (JSONException e) {
                Logger.INSTANCE.error("MessageOption", ErrorCode.ERR_00000043, "Failed to parse JSON.", e);
            }
        }
    }

    public static final Creator<MessageOption> CREATOR = new Creator<MessageOption>() {

        @Override
        public MessageOption createFromParcel(Parcel in) {
            return new MessageOption(in);
        }

        @Override
        public MessageOption[] newArray(int size) {
            return new MessageOption[size];
        }
    };

    public String getTooltip() {
        return tooltip;
    }

    public JSONArray getMetadata() {
        return metadata;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order: tooltip, text, metadata.
        dest.writeString(tooltip);
        dest.writeString(text);
        //jsonArray to String
        dest.writeString(metadata== null ? "" : metadata.toString());
    }
}
