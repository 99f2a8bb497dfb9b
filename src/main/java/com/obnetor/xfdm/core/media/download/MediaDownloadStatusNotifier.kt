/*
 * Posts one status notification per download on a single channel that is created when the
 * singleton is built. The three notify methods differ only in their title and summary strings, and
 * all of them go through postNotification, which skips silently when the notification permission
 * is missing or revoked. Each download maps to a fixed notification id, so a later status replaces
 * the earlier one for the same download.
 */
package com.obnetor.xfdm.core.media.download

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.obnetor.xfdm.core.media.R

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MediaDownloadStatusNotifier @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    /**
     * Runs once per instance, and the channel must exist before any notification that targets
     * STATUS_CHANNEL_ID is posted.
     */
    init {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            STATUS_CHANNEL_ID,
            context.getString(R.string.media_download_status_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.media_download_status_channel_description)
        }
        manager?.createNotificationChannel(channel)
    }

    fun notifyQueued(downloadId: String) {
        postNotification(
            downloadId = downloadId,
            titleRes = R.string.media_download_queued_title,
            summaryRes = R.string.media_download_queued_summary,
            ongoing = false,
        )
    }

    fun notifyCompleted(downloadId: String) {
        postNotification(
            downloadId = downloadId,
            titleRes = R.string.media_download_completed_title,
            summaryRes = R.string.media_download_completed_summary,
            ongoing = false,
        )
    }

    fun notifyFailed(downloadId: String) {
        postNotification(
            downloadId = downloadId,
            titleRes = R.string.media_download_failed_title,
            summaryRes = R.string.media_download_failed_summary,
            ongoing = false,
        )
    }

    private fun postNotification(
        downloadId: String,
        titleRes: Int,
        summaryRes: Int,
        ongoing: Boolean,
    ) {
        // From Android 13, posting needs POST_NOTIFICATIONS at runtime; without it the status is
        // dropped rather than failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val notification = NotificationCompat.Builder(context, STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_media_download)
            .setContentTitle(context.getString(titleRes))
            .setContentText(context.getString(summaryRes))
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setOnlyAlertOnce(ongoing)
            .setContentIntent(DownloadServiceHelper.getContentIntent(context))
            .build()

        try {
            NotificationManagerCompat.from(context).notify(
                notificationIdFor(downloadId),
                notification,
            )
        } catch (_: SecurityException) {
            // Permission may be revoked after the check; the notification is then skipped.
        }
    }

    /**
     * Masks the hash to a non-negative value, keeps it below 100_000 and adds 10_000, giving ids
     * from 10_000 to 109_999; for example, a hash of -1 becomes 2147483647, leaves remainder 83647
     * and gives id 93647. Different download ids can collide and replace each other's
     * notification.
     */
    private fun notificationIdFor(downloadId: String): Int =
        10_000 + (downloadId.hashCode().toLong() and 0x7FFFFFFFL).rem(100_000).toInt()

    private companion object {
        const val STATUS_CHANNEL_ID = "xfdm_media_download_status"
    }
}
