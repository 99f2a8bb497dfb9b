/*
 * Gives the first trending item's id as text, or null when the repository, flow or item is
 * missing.
 */
package com.obnetor.xfdm.data.repository.play

import kotlinx.coroutines.flow.first

internal suspend fun PlaybackRepositoryImpl.loadCurrentAccountId(): String? {
    val repo = userRepository ?: return null
    return repo.observeTrending()?.first()?.id?.toString()
}
