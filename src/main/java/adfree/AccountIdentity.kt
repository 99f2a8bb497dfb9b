package adfree

/**
 * Whose permit is in question: a signed-in account, an explicit sign-out, or no account known yet.
 */
sealed interface AccountIdentity {
    data object NoAccount : AccountIdentity
    data object SignedOut : AccountIdentity
    data class SignedInAccount(val accountId: String) : AccountIdentity
}
