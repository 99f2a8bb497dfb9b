/*
 * Forwards a series ID to the view-record repository and returns whatever it gives back.
 */
package seriesdetail

import com.obnetor.xfdm.domain.repository.ViewRecordRepository

class GetSeriesDetailUseCase(
    private val repository: ViewRecordRepository
) {
    suspend fun execute(seriesId: Long) = repository.getSeriesDetail(seriesId)
}
