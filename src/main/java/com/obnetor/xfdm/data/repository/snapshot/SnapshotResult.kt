/*
 * Models three outcomes: Fresh carries fetched data, Stale carries a cached value with its fetch
 * time and the failure, and Failed carries only the failure.
 */
package com.obnetor.xfdm.data.repository.snapshot

sealed interface SnapshotResult<out T> {
    data class Fresh<T>(val value: T) : SnapshotResult<T>

    data class Stale<T>(
        val value: T,
        val fetchedAtEpochMillis: Long,
        val cause: Throwable,
    ) : SnapshotResult<T>

    data class Failed(val cause: Throwable) : SnapshotResult<Nothing>
}
