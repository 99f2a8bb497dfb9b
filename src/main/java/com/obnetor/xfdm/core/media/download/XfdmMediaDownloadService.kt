/*
 * Runs Media3 downloads as a foreground service. It takes the DownloadManager from the Hilt
 * application graph and shows a notification counting active and queued downloads, or an
 * interrupted message when requirements are unmet. It schedules restarts with the platform
 * scheduler. On a foreground-service timeout, it pauses DownloadResumeController, then hands
 * DownloadServiceHelper a pause action, stopSelf and a thread runner.
 */
package com.obnetor.xfdm.core.media.download

import android.app.Notification
import android.os.Handler
import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler
import com.obnetor.xfdm.core.media.R
import dagger.hilt.android.EntryPointAccessors

/**
 * Android foreground service managed by Media3 [DownloadManager] to run media downloads.
 */
@OptIn(UnstableApi::class)
class XfdmMediaDownloadService : DownloadService(
    6203,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    "xfdm_media_downloads",
    R.string.media_download_channel_name,
    R.string.media_download_channel_description,
) {
    /**
     * The manager is looked up through the entry point on every call rather than stored, including
     * from the timeout path.
     */
    override fun getDownloadManager(): DownloadManager =
        EntryPointAccessors
            .fromApplication(applicationContext, MediaDownloadEntryPoint::class.java)
            .getDownloadManager()

    override fun getForegroundNotification(
        downloads: List<Download>,
        notMetRequirements: Int,
    ): Notification {
        // Only downloading and queued states are counted, so stopped, failed or completed
        // downloads appear in neither number.
        val activeCount = downloads.count { it.state == Download.STATE_DOWNLOADING }
        val waitingCount = downloads.count { it.state == Download.STATE_QUEUED }
        // Any non-zero bitmask of unmet requirements switches both the title and the text to the
        // interrupted strings.
        val waitingForRequirements = notMetRequirements != 0
        // The channel id matches the one given to the DownloadService constructor, which creates
        // that channel.
        return NotificationCompat.Builder(this, "xfdm_media_downloads")
            .setSmallIcon(R.drawable.ic_media_download)
            .setContentTitle(
                getString(
                    if (waitingForRequirements) {
                        R.string.media_download_notification_interrupted_title
                    } else {
                        R.string.media_download_notification_title
                    },
                ),
            )
            .setContentText(
                if (waitingForRequirements) {
                    getString(R.string.media_download_notification_interrupted_summary)
                } else {
                    getString(R.string.media_download_notification_summary, activeCount, waitingCount)
                },
            )
            .setOngoing(downloads.any { !it.isTerminalState })
            .setOnlyAlertOnce(true)
            .setContentIntent(DownloadServiceHelper.getContentIntent(this))
            .build()
    }

    /**
     * Lets Media3 restart the service through the platform job scheduler once requirements are met
     * again.
     */
    override fun getScheduler(): Scheduler = PlatformScheduler(this, 6204)

    override fun onTimeout(startId: Int, fgsType: Int) {
        DownloadResumeController.pause()
        DownloadServiceHelper.pauseAndStop(
            pauseDownloads = { pauseDownloadsOnMainLooper(this) },
            stopService = ::stopSelf,
            asyncRunner = ::runOnTimeoutThread,
        )
    }

    companion object {
        private fun pauseDownloadsOnMainLooper(service: XfdmMediaDownloadService) {
            val downloadManager = service.getDownloadManager()
            // DownloadManager must be called on its application looper, so the pause is posted
            // there rather than run on the calling thread.
            Handler(downloadManager.applicationLooper).post {
                downloadManager.pauseDownloads()
            }
        }

        private fun runOnTimeoutThread(action: () -> Unit) {
            // Runs the action on a new named thread, off the thread that called onTimeout.
            Thread(action, "xfdm-download-timeout-pause").start()
        }
    }
}
