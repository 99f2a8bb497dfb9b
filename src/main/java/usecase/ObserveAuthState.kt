package usecase

import com.obnetor.xfdm.domain.repository.AccountRepository

/** The session as the WeChat binding page reads it. */
class ObserveAuthState(private val repository: AccountRepository) {
    operator fun invoke() = repository.observeAccount()
}
