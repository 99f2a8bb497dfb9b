/*
 * Answer to a confirmation check: allowed, already confirmed, or rejected with a reason.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

sealed interface ValraLiaConfirmation {
    data object Allowed : ValraLiaConfirmation
    data object AlreadyConfirmed : ValraLiaConfirmation
    data class Rejected(val reason: ValraLiaCommandRejection) : ValraLiaConfirmation
}
