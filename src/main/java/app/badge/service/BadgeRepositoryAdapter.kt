package app.badge.service

import com.obnetor.xfdm.domain.repository.SyncToggleRepository

internal class BadgeRepositoryAdapter(private val repository: SyncToggleRepository) {
    /**
     * Called with no argument, this passes false to setSyncEnabled.
     */
    suspend fun loadBadges(enabled: Boolean = false) = repository.setSyncEnabled(enabled)
}
