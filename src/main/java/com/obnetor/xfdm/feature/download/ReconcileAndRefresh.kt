/*
 * Reconciles the download cache, then reads one session value and refreshes leases without
 * feedback; with no session, the user id passed is null.
 */
package com.obnetor.xfdm.feature.download

import com.obnetor.xfdm.domain.usecase.download.DownloadCache
import kotlinx.coroutines.flow.first

internal suspend fun reconcileAndRefresh(reconcile: DownloadCache, model: MediaDownloadViewModel) {
    reconcile.reconcile()
    val userId = model.observeCurrentUser.observeSession().first()?.id?.toString()
    model.refreshLeases(userId = userId, showFeedback = false)
}
