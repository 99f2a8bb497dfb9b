package app.badge.service

import com.obnetor.xfdm.domain.repository.SyncToggleRepository

class BadgeRepositoryAdapter(private val repository: SyncToggleRepository) {
    /**
     * Called with no argument, this passes false to establishSession.
     */
    suspend fun loadBadges(enabled: Boolean = false) = repository.establishSession(enabled)
}
