/*
 * Passes a RankingQuery unchanged to EventUploadRepository.getRanking and returns that suspend
 * call's result.
 */
package usecase

import com.obnetor.xfdm.domain.repository.EventUploadRepository
import ranking.RankingQuery

class GetRankingUseCase(
    private val repository: EventUploadRepository
) {
    suspend operator fun invoke(query: RankingQuery) = repository.getRanking(query)
}
