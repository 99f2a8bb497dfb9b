package com.obnetor.xfdm.domain.repository

import app.update.AppUpdateCheckContext
import app.update.UpdateCheckResult

interface AppUpdateRepository {
    /** Remembers the dismissed optional release, so it is not offered again. */
    suspend fun dismissRelease(releaseId: String)

    /**
     * This suspends; its only input is an AppUpdateCheckContext.
     */
    suspend fun checkForUpdate(context: AppUpdateCheckContext): UpdateCheckResult
}
