package com.obnetor.xfdm.domain.model.profile

/**
 * Holds the result of setting a custom profile avatar: Success, or Failure with a FailureCode, a
 * message and a cause that defaults to null.
 */
sealed interface ProfileCustomAvatarResult {
    data object Success : ProfileCustomAvatarResult

    data class Failure(
        val code: FailureCode,
        val message: String,
        val cause: Throwable? = null,
    ) : ProfileCustomAvatarResult

    enum class FailureCode {
        MembershipRequired,
        ImageInvalid,
        ImageTooLarge,
        SessionExpired,
        Network,
        Unknown,
    }
}
