/*
 * Turns one incoming push into a system notification for its brand, after storing the push in the
 * push preferences. The single instance holds no state of its own. Each call prepares the
 * preferences, makes sure the channel exists, builds the tap intent and then posts the
 * notification.
 */
package com.evdedex.infra.messaging_ui.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.evdedex.infra.preferences.PushMessagePreferences;
import com.evdedex.infra.message.PushMessage;
import com.evdedex.infra.messaging_ui.ConversationActivity;

/**
 * Caches a push message (after the brand's expired ones are dropped) and shows the SDK's
 * notification of it, one per brand: a tap opens the app (its launch activity) when isStartApp,
 * else the brand's conversation screen, which marks the push clicked.
 */
public final class NotificationController {
    public static final NotificationController instance = new NotificationController();
    public static final String CHANNEL_ID = "evdedex_messages";

    private NotificationController() {
    }

    public void showNotification(Context context, String brandId, PushMessage message, boolean isStartApp, int smallIcon) {
        PushMessagePreferences preferences = PushMessagePreferences.INSTANCE;
        // Initialized on every call, so showNotification does not depend on any other code having
        // set up the preferences first.
        preferences.initialize(context.getApplicationContext());
        preferences.cleanUp(brandId);
        preferences.setCachedPushMessage(brandId, message);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on, and creating a channel that already exists
            // leaves it in place, so this runs on every push.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH));
        }
        // The launch intent is null when the app has no launcher activity, and that case falls
        // back to the conversation screen as if isStartApp were false.
        Intent intent = isStartApp ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()) : null;
        if (intent == null) {
            intent = new Intent(context, ConversationActivity.class);
        }
        intent.putExtra(ConversationActivity.EXTRA_BRAND_ID, brandId).putExtra(ConversationActivity.EXTRA_PUSH_ID, message.getTimestampText());
        // One intent per push: a tap marks that push.
        PendingIntent contentIntent = PendingIntent.getActivity(context, message.getTimestampText().hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(TextUtils.isEmpty(message.getTitle()) ? message.getSender() : message.getTitle())
                .setContentText(message.getText())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // The id is the brand's hash, so a new push for a brand replaces that brand's shown
        // notification instead of adding another one.
        manager.notify(brandId.hashCode(), builder.build());
    }
}
