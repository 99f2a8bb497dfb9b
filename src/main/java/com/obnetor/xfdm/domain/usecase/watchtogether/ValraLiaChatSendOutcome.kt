/*
 * Result of sending a chat message: accepted, invalid with the validator's verdict, or
 * unavailable.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.TextValidator

sealed interface ValraLiaChatSendOutcome {
    data object Accepted : ValraLiaChatSendOutcome

    data class Invalid(val verdict: TextValidator.ValidationResult) : ValraLiaChatSendOutcome

    data object Unavailable : ValraLiaChatSendOutcome
}
