package com.obnetor.xfdm

import app.home.HomeAnnouncement

private suspend fun MainActivity.suppressHomePopupAnnouncement(
    announcement: HomeAnnouncement,
    currentLocalDate: String
) {
    // Suppression is keyed by announcement id and date, and errors are discarded.
    runCatching {
        userPreferencesRepository.suppressHomePopupAnnouncementForDay(
            id = announcement.id,
            localDate = currentLocalDate,
        )
    }
}
