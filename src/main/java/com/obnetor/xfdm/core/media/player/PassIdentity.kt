package com.obnetor.xfdm.core.media.player

sealed interface PassIdentity {
    data object Input : PassIdentity

    data class PassOutput(val passId: String) : PassIdentity {
        init {
            // A blank id would leave the output unidentifiable.
            require(passId.isNotBlank()) { "Pass id must not be blank" }
        }
    }
}
