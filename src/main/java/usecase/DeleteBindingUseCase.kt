/*
 * Forwards to AccountRepository.deleteBinding and returns that suspend call's result.
 */
package usecase

import com.obnetor.xfdm.domain.repository.AccountRepository

/** Removes the account's binding. */
class DeleteBindingUseCase(private val repository: AccountRepository) {
    suspend operator fun invoke() = repository.deleteBinding()
}
