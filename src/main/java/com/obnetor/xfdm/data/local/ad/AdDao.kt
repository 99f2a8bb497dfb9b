package com.obnetor.xfdm.data.local.ad

import kotlinx.coroutines.flow.Flow

interface AdDao {
    suspend fun clear()

    suspend fun getAllAds(): StoredAdFreeLease?

    suspend fun insertAd(lease: StoredAdFreeLease)

    /**
     * Emits updates over time, unlike the one-shot getAllAds.
     */
    fun observeAds(): Flow<StoredAdFreeLease?>
}
