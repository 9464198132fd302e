/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open the
 * matching content screen when tapped. onMessageReceived reads the title, the body and two data
 * keys, packs the content type and contents id into a ContentsModel, and hands it to
 * sendNotification. sendNotification builds the tap intent through getContentsIntent and posts the
 * notification. On Android 8.0 and later, notifications need the channel that addChannelId
 * registers, and addChannelId runs only when a new registration token arrives.
 */
package com.dorbetra.coupon.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dorbetra.coupon.R
import com.dorbetra.coupon.constant.NOTIFICATION_KEY_CONTENTS_ID
import com.dorbetra.coupon.constant.NOTIFICATION_KEY_CONTENTS_TYPE_ID
import com.dorbetra.coupon.model.ContentsModel
import com.dorbetra.coupon.util.getContentsIntent

import java.util.UUID

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(p0: String?) {
        super.onNewToken(p0)
        addChannelId();
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        // Calling toString on a null chain yields the text "null". A message with no notification
        // payload or data key therefore produces that string, not an empty one.
        val title = remoteMessage?.notification?.title.toString()
        val messageBody = remoteMessage?.notification?.body.toString()
        val contentType = remoteMessage?.getData()?.get(NOTIFICATION_KEY_CONTENTS_TYPE_ID).toString()
        // Only the content type goes into the constructor, and the other fields start empty.
        // contents_id is filled from the data payload just below.
        val rowModel = ContentsModel(
            contentType,
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
        rowModel.contents_id = remoteMessage?.getData()?.get(NOTIFICATION_KEY_CONTENTS_ID).toString()
        sendNotification(title, messageBody, rowModel)
    }

    private fun sendNotification(title: String?, messageBody: String, rowModel: ContentsModel) {
        val mIntent = getContentsIntent(this, rowModel)

        // CLEAR_TOP brings an existing instance of the target activity forward and finishes the
        // activities above it.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. A random request code per
        // message keeps each notification's own extras instead of reusing an earlier one's.
        val pendingIntent = PendingIntent.getActivity(
                this,
                UUID.randomUUID().hashCode(),
                mIntent,
                PendingIntent.FLAG_ONE_SHOT
        )

        // Each newline-separated part of the body becomes one line of the expanded inbox view. For
        // example, "a\nb" gives two lines.
        val inbox = NotificationCompat.InboxStyle()
        messageBody.split("\n").forEach {
            inbox.addLine(it)
        }

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(
                this,
                resources.getString(R.string.default_notification_channel_id)
        )
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(inbox)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(defaultSoundUri)

        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fresh random id for each message means a new notification never replaces an earlier
        // one.
        val notificationId = UUID.randomUUID().hashCode()
        notificationManager.notify(notificationId,  notificationBuilder.build())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(resources.getString(R.string.default_notification_channel_id))
        }
    }
    /**
     * Notification channels exist only from Android 8.0 (API 26). Creating a channel with an id
     * that is already registered updates its name instead of adding a duplicate.
     */
    private fun addChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name = resources.getString(R.string.default_notification_channel_name)
            // HIGH importance lets the notification make a sound and appear on screen as a
            // heads-up.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(
                    resources.getString(R.string.default_notification_channel_id),
                    name,
                    importance
            )
            // With PUBLIC visibility, the full content shows on the lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel)
        }
    }
}
