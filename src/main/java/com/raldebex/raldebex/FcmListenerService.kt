package com.raldebex.raldebex

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.heapanalytics.android.Heap
import com.evdedex.infra.messaging_ui.uicomponents.PushMessageParser
import com.evdedex.messaging.sdk.api.EvdeDexSdk

class FcmListenerService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Only messages whose "payload" string mentions conversationId are handled. All others get
        // just the superclass handling.
        val evdeDexPayload = remoteMessage.getData()["payload"] as String?
        if (evdeDexPayload != null && evdeDexPayload.contains("conversationId")) {
            EvdeDexSdk.handlePushMessage(this, remoteMessage.getData(), "YOUR_BRAND_ID", false)
            val message = PushMessageParser.parse("YOUR_BRAND_ID", this, remoteMessage.getData())
            if (message != null) {
                // "Updates" must match the channel id created in
                // MainActivity.createUpdatesChannel.
                val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, "Updates")
                builder.setContentTitle("New message from " + message.sender)
                builder.setContentText(message.text)
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                builder.setDefaults(Notification.DEFAULT_VIBRATE)
                builder.setVibrate(LongArray(0))
                builder.setSmallIcon(R.mipmap.icon_notification)
                builder.setAutoCancel(true)
                val intent = Intent(this, MainActivity::class.java)
                // Only the presence of this extra is checked, by
                // MainActivity.checkEvdedexExtra. The value is never read.
                intent.putExtra("evdedex", "anyValue")
                // The request code is the current time truncated to Int. FLAG_UPDATE_CURRENT
                // replaces the extras of a matching earlier PendingIntent.
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        System.currentTimeMillis().toInt(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                val notificationManager = (this@FcmListenerService
                        .getSystemService("notification") as NotificationManager)
                // The fixed id 0 makes each new message replace the previous notification.
                notificationManager.notify(0, builder.build())
                Heap.track(
                    "evdedex_push_message_received",
                    mapOf("from" to message.sender)
                )
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        startService(
            Intent(this, FirebaseRegistrationIntentService::class.java)
        )
    }
}
