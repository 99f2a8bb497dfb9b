package com.obnetor.xfdm.data.supabase.adfree

/**
 * sync takes the optional Client Trust session token alongside the sync request.
 */
internal interface AdFreeRemoteSource {
    suspend fun sync(request: AdFreePermitSyncRequest, clientIdentifier: String?): AdFreePermitResponse
}
