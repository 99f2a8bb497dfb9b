package com.obnetor.xfdm.data.supabase.ad

/**
 * fetchAdConfig takes one AndroidAdConfigRequest per call and returns the raw JSON.
 */
interface AdRemoteSource {
    suspend fun fetchAdConfig(request: AndroidAdConfigRequest): String
}
