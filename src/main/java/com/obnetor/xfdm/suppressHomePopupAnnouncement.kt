/*
 * Suppresses a home popup announcement for one day by passing the date string as the day key along
 * with the announcement's id, and discards any error.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

import app.home.HomeAnnouncement

internal suspend fun MainActivity.suppressHomePopupAnnouncement(
    announcement: HomeAnnouncement,
    currentLocalDate: String
) {
    runCatching {
        userPreferencesRepository.suppressHomePopupAnnouncementForDay(
            dayKey = currentLocalDate,
            announcementId = announcement.id,
        )
    }
}
