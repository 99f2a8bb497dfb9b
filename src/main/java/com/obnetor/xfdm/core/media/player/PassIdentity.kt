/*
 * Identifies a pass as either the single input pass or an output pass with a non-blank id.
 */
package com.obnetor.xfdm.core.media.player

sealed interface PassIdentity {
    data object InputPass : PassIdentity

    data class OutputPass(val passId: String) : PassIdentity {
        init {
            require(passId.isNotBlank()) { "Pass id must not be blank" }
        }
    }
}
