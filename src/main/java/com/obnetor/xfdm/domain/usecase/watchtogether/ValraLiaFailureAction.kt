/*
 * Declares ten failure-action constants, each without data or behavior of its own.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

enum class ValraLiaFailureAction {
    RetrySame,
    Superseded,
    LostControl,
    RenewLease,
    Rejected,
    Reconcile,
    ResultUnknown,
    RoomUnavailable,
    Blocked,
    ClientDefect,
}
