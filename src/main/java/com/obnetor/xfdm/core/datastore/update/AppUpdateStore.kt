package com.obnetor.xfdm.core.datastore.update

/**
 * Coroutine-based update store.
 */
interface AppUpdateStore {
    suspend fun clearThrottle()

    suspend fun loadLastCheck(): Long?

    suspend fun loadPendingUpdate(): String?

    suspend fun loadThrottle(): AppUpdateThrottle

    suspend fun loadUpdateState(): StoredAppUpdateCache?

    /**
     * Whole seconds since the Unix epoch, the same unit as AppUpdateThrottle.retryAtEpochSeconds,
     * not milliseconds.
     */
    suspend fun saveLastCheck(epochSeconds: Long)

    suspend fun saveThrottle(throttle: AppUpdateThrottle)

    suspend fun saveUpdateInfo(info: StoredAppUpdateCache)

    suspend fun saveVersionSkip(skippedVersion: String)
}
