package com.obnetor.xfdm.core.media.auth

import java.io.IOException

/**
 * Thrown when [ReauthorizingDataSource] cannot recover media authorization after a rejected
 * transfer.
 */
class MediaAuthorizationException(
    val reason: MediaAuthorizationFailure,
    val retryAfterSeconds: Long?,
    cause: Throwable,
) : IOException("media authorization failed: ${reason.name}", cause)
