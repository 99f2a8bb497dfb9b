package usecase

import binding.BoundAccount
import com.obnetor.xfdm.domain.model.wechat.WechatNotificationPreference
import com.obnetor.xfdm.domain.repository.AccountRepository

/** Turns one notification preference on or off, keeping push as it is. */
class UpdatePreferenceUseCase(private val repository: AccountRepository) {
    suspend operator fun invoke(binding: BoundAccount, preference: WechatNotificationPreference, enabled: Boolean) =
        repository.updateBinding(binding.enabled, binding.withPreference(preference, enabled))
}
