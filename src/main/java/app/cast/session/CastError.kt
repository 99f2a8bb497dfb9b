package app.cast.session

/** Classified reason a cast operation failed. */
sealed interface CastError {
    /**
     * Because the interface is sealed, adding a case breaks every exhaustive when over CastError
     * until it handles the new case.
     */
    data object CastNotSupported : CastError

    data object DeviceUnreachable : CastError

    /** Device rejected the request; [upnpErrorCode] when the device supplied one. */
    data class DeviceRejected(val upnpErrorCode: Int? = null) : CastError

    data object ServiceUnavailable : CastError

    data object RateLimited : CastError

    data object UpdateRequired : CastError

    data object IntegrityRequired : CastError

    data object ClientSessionUnavailable : CastError

    data object Forbidden : CastError

    data object DiscoveryFailed : CastError

    data object Unexpected : CastError
}
