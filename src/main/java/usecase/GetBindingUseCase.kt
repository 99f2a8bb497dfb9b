package usecase

import com.obnetor.xfdm.domain.repository.AccountRepository

/** The signed-in account's binding, or null when none exists. */
class GetBindingUseCase(private val repository: AccountRepository) {
    suspend operator fun invoke() = repository.getBinding()
}
