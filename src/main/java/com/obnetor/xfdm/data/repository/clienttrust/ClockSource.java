package com.obnetor.xfdm.data.repository.clienttrust;

/**
 * Source of the current epoch time, in whole seconds, for client-trust issuance.
 */
public interface ClockSource {
    /**
     * Seconds, not milliseconds: two reads within one second may return equal values.
     */
    long currentEpochSeconds();
}
