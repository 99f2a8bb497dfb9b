package com.obnetor.xfdm.core.update

interface UpdateChecker {
    /**
     * Suspends, so it can only be called from a coroutine.
     */
    suspend fun getInstallationId(): String
}
