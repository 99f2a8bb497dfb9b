package com.obnetor.xfdm.domain.usecase.watchtogether

/**
 * How far a position can be relied on. Trusted and Untrusted both carry an uncertainty in
 * milliseconds; Unknown carries none.
 */
sealed interface PositionTrust {
    data class Trusted(val uncertaintyMs: Long) : PositionTrust
    data object Unknown : PositionTrust
    data class Untrusted(val uncertaintyMs: Long) : PositionTrust
}
