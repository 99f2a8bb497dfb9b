/*
 * Enumerates the five events that can start an ad-free sync.
 */
package com.obnetor.xfdm.domain.model.adfree

enum class AdFreeSyncTrigger {
    Startup,
    Foreground,
    Payment,
    Manual,
    NetworkRecovery
}
