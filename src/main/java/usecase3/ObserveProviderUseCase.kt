/*
 * Exposes the provider repository's observable Boolean items, passing the call straight through.
 */
package usecase3

import com.obnetor.xfdm.domain.repository.ObservableListRepository

class ObserveProviderUseCase(
    private val provider: ObservableListRepository<Boolean>
) {
    fun observe() = provider.observeItems()
}
