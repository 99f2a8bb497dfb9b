package com.obnetor.xfdm.domain.repository

import dravovex.AndroidAdRuntimeConfig
import kotlinx.coroutines.flow.Flow

/** The Android ad runtime configuration: the cached copy first, then what loadPreferences fetches. */
interface UserPreferenceRepository {
    fun observePreferences(): Flow<AndroidAdRuntimeConfig>

    /**
     * This suspends and resumes once with its result, unlike the Flow above.
     */
    suspend fun loadPreferences(): Result<AndroidAdRuntimeConfig>
}
