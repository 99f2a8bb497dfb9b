package com.obnetor.xfdm.data.local.ad

/**
 * Every operation suspends and must run inside a coroutine.
 */
interface AdCacheStore {
    suspend fun clear()

    suspend fun loadAds(): StoredAndroidAdRuntimeConfig?

    suspend fun saveAd(config: StoredAndroidAdRuntimeConfig)
}
