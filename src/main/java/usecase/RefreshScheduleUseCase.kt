/*
 * Runs ItemSourceRepository.refreshSchedule as a suspend call and returns its result.
 */
package usecase

import com.obnetor.xfdm.domain.repository.ItemSourceRepository

class RefreshScheduleUseCase(
    private val repository: ItemSourceRepository
) {
    suspend operator fun invoke() = repository.refreshSchedule()
}
