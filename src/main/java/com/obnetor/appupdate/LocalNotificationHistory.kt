/*
 * Stores notification ids as boolean keys in a private preferences file, answers whether an id is
 * stored, and trims the file once it passes a fixed count.
 */
package com.obnetor.appupdate

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Local store for ids of notifications that have already been shown.
 */
@Singleton
class LocalNotificationHistory @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("xfdm_local_notification_history", Context.MODE_PRIVATE)

    fun isShown(notificationId: String): Boolean {
        // Any stored key counts, whatever its value.
        return prefs.contains(notificationId)
    }

    fun markShown(notificationId: String) {
        prefs.edit {
            putBoolean(notificationId, true)

            // Keep the store bounded.
            val ids = prefs.all.keys.filterNot { it == "__meta__" }
            val maxEntries = 200
            if (ids.size > maxEntries) {
                ids.take(ids.size - maxEntries).forEach { remove(it) }
            }
        }
    }
}
