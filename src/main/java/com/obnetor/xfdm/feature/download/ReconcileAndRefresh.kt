package com.obnetor.xfdm.feature.download

import cache.DownloadCache
import kotlinx.coroutines.flow.first

/**
 * Reconciles the cache first, so leases are refreshed against its reconciled contents.
 */
private suspend fun reconcileAndRefresh(reconcile: DownloadCache, model: MediaDownloadViewModel) {
    reconcile.reconcile()
    // Takes only the current user; the id is null when nobody is signed in.
    val userId = model.currentUserUseCase().first()?.id?.toString()
    model.updateLeasesFor(userId = userId, refresh = false)
}
