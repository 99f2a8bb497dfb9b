package usecase

import com.obnetor.xfdm.domain.repository.AccountRepository

/** Asks wxconnect for a new bind code. */
class IssueChallengeUseCase(private val repository: AccountRepository) {
    suspend operator fun invoke() = repository.issueChallenge()
}
