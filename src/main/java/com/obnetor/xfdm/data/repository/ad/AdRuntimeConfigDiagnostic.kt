/*
 * Outcomes of ad runtime config cache lookups, cache writes and refreshes, reported as
 * diagnostics.
 */
package com.obnetor.xfdm.data.repository.ad

enum class AdRuntimeConfigDiagnostic {
    CacheHit,
    CacheMiss,
    CacheContextMismatch,
    CacheInvalid,
    CacheWriteFailed,
    RefreshSuccess,
    RefreshTransportFailed,
    RefreshInvalid,
}
