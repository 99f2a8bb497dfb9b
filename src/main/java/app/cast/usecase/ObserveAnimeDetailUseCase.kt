package app.cast.usecase

import com.obnetor.xfdm.domain.repository.EntityRepository

class ObserveAnimeDetailUseCase(
    private val repository: EntityRepository,
) {
    /**
     * The anime id is passed through unchanged as the entity id.
     */
    fun observeAnimeDetail(animeId: Long) = repository.observeEntity(animeId)
}
