package com.obnetor.xfdm.data.supabase.update

/**
 * Suspending update check, driven entirely by the request object.
 */
interface UpdateRemoteSource {
    suspend fun checkUpdate(request: AppUpdateRemoteRequest): AppUpdateRemoteResponse
}
