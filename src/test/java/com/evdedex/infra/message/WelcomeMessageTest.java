/*
 * Builds a WelcomeMessage from a hand-written Parcel and checks the JSON that toJson produces once
 * it is decrypted with version 1. The values are written in the order the CREATORs read them:
 * title, text and metadata JSON for each MessageOption, then text, items per row, the option list
 * and the display mode ordinal for the message. Writing them in any other order would assign them
 * to the wrong fields without an error. With true the reply carries its click actions and
 * metadata; with false its click object is empty.
 */
package com.evdedex.infra.message;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.encryption.Encryption;
import com.evdedex.infra.utils.EncryptionVersion;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeMessageTest {

    @Test
    public void toJsonBuildsEncryptedQuickReplies() throws Exception {
        SdkComponents.instance.init(RuntimeEnvironment.getApplication());
        Parcel option = Parcel.obtain();
        option.writeString("Yes please");
        option.writeString("yes");
        option.writeString("[{\"type\":\"ExternalId\",\"id\":\"y1\"}]");
        // Rewinding to position 0 makes createFromParcel read from the first string written, not
        // from the end.
        option.setDataPosition(0);
        List<MessageOption> replies = new ArrayList<>();
        replies.add(MessageOption.CREATOR.createFromParcel(option));
        Parcel parcel = Parcel.obtain();
        parcel.writeString("Welcome!");
        parcel.writeInt(3);
        // writeList stores the options so the WelcomeMessage creator can read them back as a list.
        parcel.writeList(replies);
        parcel.writeInt(WelcomeMessage.DisplayMode.EVERY_CONVERSATION.ordinal());
        parcel.setDataPosition(0);
        WelcomeMessage message = WelcomeMessage.CREATOR.createFromParcel(parcel);

        // toJson returns sealed text, so it is decrypted before being parsed.
        JSONObject payload = new JSONObject(Encryption.decrypt(EncryptionVersion.VERSION_1, message.toJson(true)));
        JSONObject content = payload.getJSONObject("quick_replies_key");
        assertEquals("quickReplies", content.getString("type"));
        assertEquals(3, content.getInt("itemsPerRow"));
        JSONObject reply = content.getJSONArray("replies").getJSONObject(0);
        assertEquals("Yes please", reply.getString("title"));
        JSONObject click = reply.getJSONObject("click");
        assertEquals("yes", click.getJSONArray("actions").getJSONObject(0).getString("text"));
        assertEquals("y1", click.getJSONArray("metadata").getJSONObject(0).getString("id"));
        assertEquals(-4, payload.getInt("sequence_key"));

        JSONObject limited = new JSONObject(Encryption.decrypt(EncryptionVersion.VERSION_1, message.toJson(false)));
        // With false, the reply is still present but its click object has no entries at all.
        assertEquals(0, limited.getJSONObject("quick_replies_key").getJSONArray("replies").getJSONObject(0).getJSONObject("click").length());
    }
}
