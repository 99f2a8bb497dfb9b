package com.obnetor.xfdm.data.repository.cast;

import app.cast.session.CastError;
import com.obnetor.xfdm.core.cast.CastEngineError;
import com.obnetor.xfdm.core.cast.CastPlayException;
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackFailure;

/**
 * Translates the two shapes of playback failure into the domain {@link CastError}:
 * a Cast-engine miss ({@link CastPlayException}) and an Android-layer failure
 * ({@link AndroidPlaybackFailure}).
 */
public abstract class PlaybackFailureMapper {
    /**
     * Overload kept so callers holding either failure type reach the same CastError family; it
     * only delegates.
     */
    public static final CastError toCastError(CastPlayException e) {
        return mapCastPlayException(e);
    }

    /**
     * Delegates without change, so both overloads always agree with the mapper methods below.
     */
    public static final CastError toCastError(AndroidPlaybackFailure failure) {
        return mapPlaybackFailure(failure);
    }

    public static final CastError mapCastPlayException(CastPlayException e) {
        CastEngineError error = e.getError();
        // A null error makes this enum switch throw NullPointerException rather than reach the
        // default branch.
        switch (error) {
            case DeviceUnreachable:
                return CastError.DeviceUnreachable.INSTANCE;
            default:
                // Every other engine miss is a rejection from the device, carrying the raw UPnP code.
                return new CastError.DeviceRejected(e.getUpnpErrorCode());
        }
    }

    /** Normalizes an Android-layer playback failure into the domain {@link CastError}. */
    public static final CastError mapPlaybackFailure(AndroidPlaybackFailure failure) {
        // Paired cases collapse on purpose, and a null failure throws NullPointerException. Any
        // constant not listed, including one added later, lands on Unexpected.
        switch (failure) {
            case CastNotSupported:
                return CastError.CastNotSupported.INSTANCE;
            case Forbidden:
                return CastError.Forbidden.INSTANCE;
            case UpdateRequired:
                return CastError.UpdateRequired.INSTANCE;
            case IntegrityRequired:
                return CastError.IntegrityRequired.INSTANCE;
            case ClientSessionRequired:
            case ClientSessionExpired:
                return CastError.ClientSessionUnavailable.INSTANCE;
            case RateLimited:
                return CastError.RateLimited.INSTANCE;
            case RecoverableTransport:
            case ServiceUnavailable:
                return CastError.ServiceUnavailable.INSTANCE;
            default:
                return CastError.Unexpected.INSTANCE;
        }
    }
}
