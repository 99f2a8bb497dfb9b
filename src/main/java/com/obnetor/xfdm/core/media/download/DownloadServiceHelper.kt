/*
 * Builds the notification tap intent and shuts the download service down before pausing.
 * pauseAndStop stops the service first, then pauses downloads through the caller's async runner,
 * so a failed pause cannot hold up the stop.
 */
package com.obnetor.xfdm.core.media.download

import android.app.PendingIntent
import android.content.Context

internal object DownloadServiceHelper {
    fun getContentIntent(context: Context): PendingIntent? {
        return createContentIntent(context)
    }

    fun createContentIntent(context: Context): PendingIntent? {
        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?: return null

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, whose extras are
        // replaced on every call; it returns null when the package has no launch activity.
        return PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun pauseAndStop(
        pauseDownloads: () -> Unit,
        stopService: () -> Unit,
        asyncRunner: (() -> Unit) -> Unit
    ) {
        // stopService runs synchronously on the caller, and pausing follows later; any
        // RuntimeException thrown by pauseDownloads is dropped inside the runner.
        stopService()
        asyncRunner {
            invokeQuietly(pauseDownloads)
        }
    }

    private fun invokeQuietly(function: () -> Unit) {
        try {
            function()
        } catch (_: RuntimeException) {
            // Failures while pausing are ignored.
        }
    }
}
