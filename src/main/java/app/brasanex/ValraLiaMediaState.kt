/*
 * Represents the media state for one binding as a sealed interface: ready with a ready stream,
 * failed with a StreamResult, or mismatched with a reason.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.ValraLiaMediaMismatch

sealed interface ValraLiaMediaState {
    /**
     * Declared on the interface, so callers can read the binding without first matching the case.
     */
    val binding: ValraLiaMediaBinding

    data class Ready(
        override val binding: ValraLiaMediaBinding,
        val source: StreamResult.Ready
    ) : ValraLiaMediaState

    data class Failed(
        override val binding: ValraLiaMediaBinding,
        val failure: StreamResult
    ) : ValraLiaMediaState

    data class Mismatch(
        override val binding: ValraLiaMediaBinding,
        val reason: ValraLiaMediaMismatch
    ) : ValraLiaMediaState
}
