/*
 * Shows a one-line note that a form was submitted, built by putting the form's title into a
 * formatted string. bindText parses the message text as JSON and reads its invitation id. It
 * prefers the title held in the SDK's form store and falls back to the formTitle carried in the
 * message itself.
 */
package com.evdedex.infra.messaging_ui.viewholder;

import android.view.View;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.StringResources;

import app.messaging.MessagingManager;
import app.sdk.messaging.model.ChatMessage;
import app.conversation.InvitationState;

import org.json.JSONException;
import org.json.JSONObject;

public class FormSubmissionViewHolder extends MessageViewHolder {
    /**
     * Set by bindText and kept across binds. When parsing fails, the title of the previously bound
     * message stays and is shown again.
     */
    private String formTitle;

    public FormSubmissionViewHolder(View itemView, ChatMessage.MessageType viewType) {
        super(itemView, viewType);
        textView.setText(String.format(itemView.getResources().getString(StringResources.form_submitted_format), formTitle));
    }

    @Override
    public void bindText(String text, boolean isHistory) {
        // A JSONException from text that is not JSON, or that lacks a required key, is logged with
        // the text masked. The note is still set using whatever formTitle holds at that point.
        try {
            JSONObject json = new JSONObject(text);
            String invitationId = json.getString("invitationId");
            InvitationState invitation = MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId);

            if (invitation != null) {
                formTitle = invitation.getTitle();
            } else {
                formTitle = json.getString("formTitle");
            }
        } catch (JSONException e) {
            Logger logger = Logger.INSTANCE;
            logger.error("AmsConsumerFormSubmissionViewHolder", ErrorCode.ERR_0000010D, "Error parsing message JSON. Original text: " + logger.mask(text), e);
        }

        textView.setText(String.format(itemView.getResources().getString(StringResources.form_submitted_format), formTitle));
    }

    @Override
    public void applyStyles() {
        // do nothing
    }

}
