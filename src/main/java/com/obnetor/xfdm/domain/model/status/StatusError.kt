package com.obnetor.xfdm.domain.model.status

/** Why an xf-status request failed; carried by [StatusException]. */
sealed interface StatusError {
    /** The server could not be reached or the round trip broke. */
    data object Network : StatusError

    /** HTTP 404: no such service or incident. */
    data object NotFound : StatusError

    /** HTTP 503: the status host has no data to give. */
    data object Unavailable : StatusError

    /** Any other HTTP status, or a body that does not parse. */
    data class Unexpected(val cause: Throwable) : StatusError
}
