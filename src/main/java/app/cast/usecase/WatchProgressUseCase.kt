package app.cast.usecase

import com.obnetor.xfdm.domain.repository.EntityRepository

class WatchProgressUseCase(
    private val repository: EntityRepository,
) {
    /**
     * The episode id is passed through unchanged as the entity id.
     */
    fun observeProgress(episodeId: Long) = repository.observeEntity(episodeId)
}
