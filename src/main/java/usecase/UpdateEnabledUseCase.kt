package usecase

import binding.BoundAccount
import com.obnetor.xfdm.domain.repository.AccountRepository

/** Turns WeChat push on or off, keeping the disabled notification types. */
class UpdateEnabledUseCase(private val repository: AccountRepository) {
    suspend operator fun invoke(binding: BoundAccount, enabled: Boolean) = repository.updateBinding(enabled, binding.disabledTypes)
}
