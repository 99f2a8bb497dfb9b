package com.obnetor.xfdm.core.media.download

import android.content.Context
import androidx.media3.exoplayer.offline.DownloadService

// Process-wide pause flag; resuming clears it before asking the download service to resume.
internal object DownloadResumeController {
    @Volatile
    private var paused = false

    val isPaused: Boolean
        get() = paused

    internal fun pause() {
        paused = true
    }

    internal fun resume(context: Context) {
        paused = false
        try {
            DownloadService.sendResumeDownloads(context, XfdmMediaDownloadService::class.java, true)
        } catch (exception: Exception) {
            // A service start refused in the background (IllegalStateException) is swallowed, so
            // paused stays false even if no resume request went out.
            if (exception !is IllegalStateException) {
                throw exception
            }
        }
    }
}
