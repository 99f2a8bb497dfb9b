/*
 * Reasons an update check is started, with two flags derived from the reason.
 */
package com.obnetor.xfdm.domain.model.update

enum class AppUpdateCheckReason {
    ColdStart,
    Automatic,
    Manual,
    ClientTrustUpdateRequired,
    ClientTrustIntegrityRequired,
    ;

    /**
     * True for every reason except Automatic, so ColdStart and Manual both bypass the cache.
     */
    val bypassesCache: Boolean get() = this != Automatic
    val suppressesDismissedOptional: Boolean get() = this == ColdStart || this == Automatic
}
