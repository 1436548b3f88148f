/*
 * onCreate first records a push click when the intent carries a push id, then adds the
 * conversation fragment for the brand id from the same intent. The fragment is added only when
 * there is no saved state, because after recreation the fragment manager restores it. A push id is
 * handled again on every onCreate whose intent carries one.
 */
package com.evdedex.infra.messaging_ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.events.EventType;
import com.evdedex.infra.messaging_ui.fragment.ConversationFragment;
import com.evdedex.infra.preferences.PushMessagePreferences;

/**
 * The conversation screen of a brand; opened from the SDK's push notification, it marks that push
 * as the clicked one and tells the event manager that it was read.
 */
public class ConversationActivity extends AppCompatActivity {
    /**
     * A caller opening the screen puts the brand id under EXTRA_BRAND_ID; without it, the event
     * and the fragment both get a null brand id.
     */
    public static final String EXTRA_BRAND_ID = "brand_id";
    public static final String EXTRA_PUSH_ID = "push_message_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pushId = getIntent().getStringExtra(EXTRA_PUSH_ID);
        if (pushId != null) {
            PushMessagePreferences.INSTANCE.initialize(getApplicationContext());
            PushMessagePreferences.INSTANCE.setNotificationClicked(pushId);
            String brandId = getIntent().getStringExtra(EXTRA_BRAND_ID);
            // The transaction id is looked up by push id and brand id, and the event is logged as
            // READ with this activity passed in.
            SdkComponents.instance.getEventManager().logEvent(brandId, PushMessagePreferences.INSTANCE.getTransactionId(pushId, brandId),
                    true, EventType.READ, null, null, this);
        }
        if (savedInstanceState == null) {
            // The primary navigation fragment: the back key first closes what it shows over the conversation.
            ConversationFragment conversation = ConversationFragment.newInstance(getIntent().getStringExtra(EXTRA_BRAND_ID));
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, conversation)
                    .setPrimaryNavigationFragment(conversation)
                    .commit();
        }
    }
}
