/*
 * Dialog of the cobrowse channel that keeps its metaData object as a json string, or null when the
 * object is absent. The constructor throws IllegalArgumentException for json whose parsed channel
 * type is not COBROWSE.
 */
package app.conversation.data.history;

import org.json.JSONObject;

/**
 * Dialog of the cobrowse channel, keeping its raw metadata.
 *
 */

public class CobrowseDialogData extends Dialog {

    public final String metaDataJson;

    protected CobrowseDialogData(JSONObject json, String convId) {
        super(json, convId);
        if (!ChannelType.COBROWSE.equals(channelType)) {
            throw new IllegalArgumentException("Channel passed to CobrowseDialogData was not ChannelType.COBROWSE!");
        }
        final JSONObject metaData = json.optJSONObject("metaData");
        this.metaDataJson = metaData != null ? metaData.toString() : null;
    }
}
