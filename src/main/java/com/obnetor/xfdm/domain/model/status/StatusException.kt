package com.obnetor.xfdm.domain.model.status

/** Wraps a failed xf-status request. */
class StatusException(
    val error: StatusError,
    cause: Throwable? = null
) : Exception("xf-status request failed: $error", cause)
