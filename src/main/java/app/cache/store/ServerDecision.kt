package app.cache.store

/**
 * What the server said when an expired lease was renewed just before offline playback.
 */
sealed interface ServerDecision {
    data object Ok : ServerDecision
    data object Forbidden : ServerDecision
    data object Expired : ServerDecision
    data object Unavailable : ServerDecision
    data class RetryAfter(val seconds: Int) : ServerDecision
}
