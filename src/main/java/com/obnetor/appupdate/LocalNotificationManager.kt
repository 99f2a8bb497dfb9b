/*
 * Posts on-device notifications through a high-importance default channel, and creates both
 * channels when the singleton is built. Each notification gets a tap intent that opens
 * MainActivity with a deep-link URI and carries the id as an extra. The id's hash serves as both
 * the notification id and the PendingIntent request code. canShowNotifications checks blocking at
 * the app level and the channel level.
 */
package com.obnetor.appupdate

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import notification.XfdmNotification
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Local notification manager for showing notifications on the device
 */
@Singleton
class LocalNotificationManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Runs once per instance, so the channels exist before any notify call; recreating an
        // existing channel keeps the importance the user chose.
        createChannels()
    }

    /**
     * Create notification channels
     */
    private fun createChannels() {
        val channels = listOf(
            NotificationChannel(
                CHANNEL_ID_DEFAULT,
                "站内通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "番剧更新、评论回复等站内通知"
                enableLights(true)
                enableVibration(true)
            },
            NotificationChannel(
                CHANNEL_ID_SYSTEM,
                "系统通知",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "应用运行状态提醒"
            }
        )

        channels.forEach { channel ->
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun canShowNotifications(): Boolean {
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!notificationsEnabled) return false

        val channel = notificationManager.getNotificationChannel(CHANNEL_ID_DEFAULT)
        // A channel that is not found counts as showable; only IMPORTANCE_NONE, meaning the user
        // blocked the channel, returns false.
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Show a local notification
     */
    fun showNotification(notification: XfdmNotification) {
        val intent = createContentIntent(notification.id)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID_DEFAULT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification.title)
            .setContentText(notification.body ?: "")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)

        try {
            NotificationManagerCompat.from(context)
                .notify(notification.id.hashCode(), builder.build())
        } catch (_: SecurityException) {
        }
    }

    private fun createContentIntent(notificationId: UUID): PendingIntent {
        val deepLinkUri = Uri.parse(buildDeepLink(notificationId))
        val intent = Intent(Intent.ACTION_VIEW, deepLinkUri).apply {
            // Setting the package and the class makes the intent explicit, so only MainActivity
            // receives it despite ACTION_VIEW.
            `package` = context.packageName
            setClass(context, MainActivity::class.java)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra("com.example.xfdm.extra.NOTIFICATION_ID", notificationId.toString())
        }
        return PendingIntent.getActivity(
            context,
            notificationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun cancelAll() {
        notificationManager.cancelAll()
    }

    fun buildDeepLink(notificationId: UUID): String {
        return "xfdm://notification/$notificationId"
    }

    companion object {
        const val CHANNEL_ID_DEFAULT = "xfdm_notifications"
        const val CHANNEL_ID_SYSTEM = "xfdm_system"
    }
}
