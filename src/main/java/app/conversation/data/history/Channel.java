/*
 * Base class for dialogs that carries their channel type, which defaults to messaging. It also
 * picks which dialog class to build from a json object's channelType.
 */
package app.conversation.data.history;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Holds the channel type for dialog.
 *
 */
public abstract class Channel {

    public enum ChannelType {
        MESSAGING,
        COBROWSE;

        /**
         * Matches the name ignoring case. An empty or unknown value falls back to MESSAGING, so
         * "cobrowse" gives COBROWSE and "video" gives MESSAGING.
         */
        public static ChannelType parse(String type) {
            ChannelType result =  ChannelType.MESSAGING;
            if (!TextUtils.isEmpty(type)) {
                for (ChannelType channelType : ChannelType.values()) {
                    if (channelType.name().equalsIgnoreCase(type)) {
                        result = channelType;
                    }
                }
            }

            return result;
        }
    }
    public ChannelType channelType = ChannelType.MESSAGING;

    protected Channel() {
    }

    protected Channel(JSONObject json) {
        final ChannelType parsedType = ChannelType.parse(json.optString("channelType"));
        if (ChannelType.COBROWSE == parsedType) {
            this.channelType = parsedType;
        }
    }

    /**
     * Uses the same parse, so only a COBROWSE channel type builds a CobrowseDialogData and any
     * other value builds a plain Dialog.
     */
    public static Dialog createDialog(JSONObject json, String convId) {
        ChannelType ct = ChannelType.parse(json.optString("channelType"));
        if (ChannelType.COBROWSE == ct) {
            return new CobrowseDialogData(json, convId);
        }
        return new Dialog(json, convId);
    }

    public ChannelType getChannelType() {
        return channelType;
    }
}
