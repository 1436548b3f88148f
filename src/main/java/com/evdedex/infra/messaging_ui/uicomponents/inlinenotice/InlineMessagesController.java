/*
 * Shows at most one of two inline notices for a single conversation: the off-hours text and the
 * time-to-response snackbar. It listens for local broadcasts tagged with a conversation target id,
 * ignores those for other conversations, and hides the other notice whenever it shows one. Feature
 * flags read once in the constructor decide whether each receiver is created at all.
 * registerReceivers sets up both receivers before asking the conversation store to check the
 * brand's conversation state, and unregisterReceivers undoes both registrations.
 */
package com.evdedex.infra.messaging_ui.uicomponents.inlinenotice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.evdedex.infra.LocalBroadcastRegistration;
import com.evdedex.infra.configuration.FeatureFlags;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.BooleanResources;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.ui.view.model.ConversationRecord;

import app.messaging.MessagingManager;

/**
 * Controller class to show and hide the in-line messages:
 * Off Hours and TTR
 */
public class InlineMessagesController {

    private final ConversationRecord conversationRecord;
    private boolean offHoursEnabled;
    private boolean ttrEnabled;

    private InlineNotice ttrView;
    private InlineNotice offHoursView;

    private LocalBroadcastRegistration offHoursReceiver;
    protected LocalBroadcastRegistration ttrReceiver;

    private Context appContext;

    public InlineMessagesController(Context appContext, Resources resources, View anchorView, ConversationRecord conversationRecord) {
        this.conversationRecord = conversationRecord;
        offHoursEnabled = FeatureFlags.getBoolean(BooleanResources.offHoursEnabled);
        // The TTR flag is inverted: TTR is on unless ttrDisabled is true.
        ttrEnabled = !FeatureFlags.getBoolean(BooleanResources.ttrDisabled);
        ttrView = new TtrSnackBar(resources, anchorView.findViewById(IdResources.ttrAnchor));
        offHoursView = new OffHoursNotice(resources, anchorView.findViewById(IdResources.offHoursText));
        this.appContext = appContext;
    }

    private boolean isForCurrentConversation(Intent intent) {
        String targetId = intent.getStringExtra("CONVERSATION_TARGET_ID");
        // An intent without the extra gives a null targetId, which never equals the record's id,
        // so that broadcast is ignored.
        return conversationRecord.getTargetId().equals(targetId);
    }

    private void onOffHoursBroadcast(Context context, Intent intent) {
        Logger.INSTANCE.debug("InlineMessagesController", "Off hours broadcast");
        if (isForCurrentConversation(intent)) {
            showOffHours(context, intent);
        }
    }

    private void onTtrBroadcast(Context context, Intent intent) {
        Logger.INSTANCE.debug("InlineMessagesController", "TTR broadcast");
        if(isForCurrentConversation(intent)) {
            // Uses the stored application context rather than the receiver's context; TtrSnackBar
            // reads plurals, font assets and the accessibility state through it.
            showTtr(appContext, intent);
        }
    }

    @SuppressWarnings("Convert2MethodRef")
    private void registerOffHoursReceiver() {
        if (offHoursEnabled) {
            // The first call creates the registration through the builder, and later calls reuse
            // it with register(), for example after unregisterReceivers.
            if(offHoursReceiver == null) {
                LocalBroadcastRegistration.Builder builder = new LocalBroadcastRegistration.Builder();
                builder.addAction("BROADCAST_UPDATE_CONVERSATION_OFF_HOURS");
                offHoursReceiver = builder.build((context, intent) -> onOffHoursBroadcast(context, intent));
            } else {
                offHoursReceiver.register();
            }
        }
    }

    @SuppressWarnings("Convert2MethodRef")
    protected void registerTtrReceiver() {
        if (ttrEnabled) {
            if(ttrReceiver == null) {
                LocalBroadcastRegistration.Builder builder = new LocalBroadcastRegistration.Builder();
                builder.addAction("BROADCAST_UPDATE_CONVERSATION_TTR");
                ttrReceiver = builder.build((context, intent) -> onTtrBroadcast(context, intent));
            } else {
                ttrReceiver.register();
            }
        }
    }

    private void showOffHours(Context context, Intent intent) {
        ttrView.hide();
        offHoursView.show(context, intent);
    }

    private void showTtr(Context context, Intent intent) {
        offHoursView.hide();
        ttrView.show(context, intent);
    }

    public void hideAll() {
        offHoursView.hide();
        ttrView.hide();
    }

    public void hideTtr() {
        ttrView.hide();
    }

    public void registerReceivers(String brandId) {
        registerTtrReceiver();
        registerOffHoursReceiver();
        // Called only after both receiver setups have run.
        MessagingManager.getInstance().getSdk().conversationStore.checkConversationState(brandId);
    }

    public void unregisterReceivers() {
        // The null checks cover a disabled flag or receivers that were never registered.
        if(offHoursReceiver != null) {
            offHoursReceiver.unregister();
        }
        if(ttrReceiver != null) {
            ttrReceiver.unregister();
        }
    }
}
