package com.obnetor.xfdm.domain.model.status

import status.StatusError

/** Wraps a failed xf-status request. */
class StatusException(
    val error: StatusError,
    cause: Throwable? = null
) : Exception("xf-status request failed: $error", cause)
