package com.obnetor.xfdm.domain.repository

import app.update.AppUpdateCheckContext
import app.update.UpdateCheckResult

interface ProfileUpdateRepository {
    /** Remembers the dismissed optional release, so it is not offered again. */
    suspend fun updateDisplayName(displayName: String)

    /**
     * This suspends; its only input is an AppUpdateCheckContext.
     */
    suspend fun saveProfile(context: AppUpdateCheckContext): UpdateCheckResult
}
