/*
 * Four outcomes of resolving an invite code; only Confirm carries the code itself.
 */
package com.obnetor.xfdm.feature.play.watchtogether

/**
 * Result of resolving a watch-together invite code.
 */
sealed interface JoinResult {
    data class Confirm(val code: String) : JoinResult {
        /**
         * String output masks the code, so printing this result does not expose it.
         */
        override fun toString(): String = "Confirm(code=<redacted>)"
    }

    data object AlreadyInRoom : JoinResult
    data object Disabled : JoinResult
    data object Invalid : JoinResult
}
