package app.cast.usecase

import com.obnetor.xfdm.domain.repository.EntityRepository

class RefreshAnimeDetailUseCase(
    private val repository: EntityRepository,
) {
    /**
     * Only asks the repository to refresh this entity.
     */
    suspend fun refreshAnimeDetail(animeId: Long) = repository.refreshEntity(animeId)
}
