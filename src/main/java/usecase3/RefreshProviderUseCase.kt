/*
 * Asks the Boolean provider repository to refresh and returns whatever its refresh call returns.
 */
package usecase3

import com.obnetor.xfdm.domain.repository.ObservableListRepository

class RefreshProviderUseCase(private val provider: ObservableListRepository<Boolean>) {
    fun refresh() = provider.refresh()
}
