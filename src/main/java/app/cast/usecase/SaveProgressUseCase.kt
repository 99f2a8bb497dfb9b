package app.cast.usecase

import com.obnetor.xfdm.domain.repository.EntityRepository

class SaveProgressUseCase(
    private val repository: EntityRepository,
) {
    /**
     * Only asks the repository to refresh this entity; no position is passed.
     */
    suspend fun saveProgress(episodeId: Long) = repository.refreshEntity(episodeId)
}
