package usecase

import com.obnetor.xfdm.domain.repository.ItemSourceRepository

class ObserveScheduleUseCase(
    private val repository: ItemSourceRepository
) {
    /**
     * Cached schedule first (when there is one), then the refreshed result.
     */
    operator fun invoke() = repository.observeSchedule()
}
