/*
 * Fetches a remote payload, storing its raw JSON as a local snapshot and falling back to that
 * snapshot when the fetch fails. readThrough saves each success with the clock time and schema
 * version, then returns Fresh. On failure, readCached supplies a usable row, which becomes Stale,
 * or nothing, which becomes Failed.
 */
package com.obnetor.xfdm.data.repository.snapshot

import com.obnetor.xfdm.data.local.snapshot.SnapshotDao
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import app.remote.RemotePayload

@Singleton
class RemoteSnapshotStore internal constructor(
    private val localStore: SnapshotDao,
    private val clock: () -> Long,
) {

    @Inject
    constructor(localStore: SnapshotDao) : this(
        localStore = localStore,
        clock = { System.currentTimeMillis() },
    )

    suspend fun <T> readThrough(
        key: String,
        version: Int,
        maxAgeMillis: Long = DEFAULT_SNAPSHOT_MAX_AGE_MILLIS,
        fetch: suspend () -> RemotePayload<T>,
        decode: (rawJson: String, fetchedAtEpochMillis: Long) -> T,
    ): SnapshotResult<T> {
        // Cancellation propagates; any other fetch failure falls back to the cached snapshot.
        val remotePayload = try {
            fetch()
        } catch (fetchCancellation: CancellationException) {
            // This rethrow must come before the Throwable catch below; otherwise that catch would
            // turn a cancellation into a Stale or Failed result.
            throw fetchCancellation
        } catch (fetchFailure: Throwable) {
            val cachedResult = readCached(
                key = key,
                version = version,
                maxAgeMillis = maxAgeMillis,
                decode = decode,
            )
            return if (cachedResult == null) {
                SnapshotResult.Failed(fetchFailure)
            } else {
                SnapshotResult.Stale(
                    value = cachedResult.first,
                    fetchedAtEpochMillis = cachedResult.second,
                    cause = fetchFailure,
                )
            }
        }

        try {
            // One timestamp serves both as the saved fetch time and as the base of the prune
            // cutoff.
            val fetchedAt = clock()
            localStore.saveSnapshot(key, remotePayload.rawJson, fetchedAt, version)
            localStore.deleteOlderSnapshots(fetchedAt - ARCHIVE_RETENTION_MILLIS)
        } catch (storeCancellation: CancellationException) {
            throw storeCancellation
        } catch (storeFailure: Exception) {
            // Persisting the snapshot is best effort; the fresh value is still returned.
        }

        return SnapshotResult.Fresh(remotePayload.value)
    }

    suspend fun <T> readCached(
        key: String,
        version: Int,
        maxAgeMillis: Long = DEFAULT_SNAPSHOT_MAX_AGE_MILLIS,
        decode: (rawJson: String, fetchedAtEpochMillis: Long) -> T,
    ): Pair<T, Long>? {
        // A failing read becomes null, so it is handled the same as an absent row.
        val snapshot = try {
            localStore.getSnapshot(key)
        } catch (readCancellation: CancellationException) {
            throw readCancellation
        } catch (readFailure: Exception) {
            null
        } ?: return null
        // A row saved under another schema version is treated as a miss rather than decoded.
        if (snapshot.schemaVersion != version) {
            return null
        }
        // An age equal to maxAgeMillis still passes: with maxAgeMillis 1000 and fetchedAt 5000, a
        // clock of 6000 keeps the row and 6001 rejects it.
        if (clock() - snapshot.fetchedAtEpochMillis > maxAgeMillis) {
            return null
        }

        // A decode that throws, or one that returns null, also counts as a miss.
        val decodedValue = runCatching {
            decode(snapshot.payloadJson, snapshot.fetchedAtEpochMillis)
        }.getOrNull() ?: return null

        return decodedValue to snapshot.fetchedAtEpochMillis
    }

    private companion object {
        const val DEFAULT_SNAPSHOT_MAX_AGE_MILLIS = 604_800_000L
        const val ARCHIVE_RETENTION_MILLIS = 1_209_600_000L
    }
}
