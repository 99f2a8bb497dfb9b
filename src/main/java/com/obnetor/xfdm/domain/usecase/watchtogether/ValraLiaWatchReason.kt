/*
 * Plain set of reason constants, carrying no data or behaviour.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

enum class ValraLiaWatchReason {
    Finished,
    Unconfirmed,
    OtherAccountHosts,
    OtherInstanceHosts,
    LeaseLapsed,
    TakeoverWindowClosed,
}
