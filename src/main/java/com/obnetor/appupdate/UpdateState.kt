/*
 * Models an update's lifecycle as a closed set of states. Every state except Idle carries the
 * AppUpdate and a blocking flag. A `when` over this type can therefore be checked for
 * completeness.
 */
package com.obnetor.appupdate

import app.update.AppUpdate

internal sealed interface UpdateState {
    data object Idle : UpdateState

    data class AwaitingConfirmation(
        val update: AppUpdate,
        val blocking: Boolean,
    ) : UpdateState

    /**
     * The byte counts are non-null Longs, but bytesPerSecond is nullable. A rate can be absent
     * while progress counts are present.
     */
    data class Downloading(
        val update: AppUpdate,
        val blocking: Boolean,
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val bytesPerSecond: Long?,
        val isDeltaUpdate: Boolean,
    ) : UpdateState

    data class AwaitingPermission(
        val update: AppUpdate,
        val blocking: Boolean,
    ) : UpdateState

    data class Verifying(
        val update: AppUpdate,
        val blocking: Boolean,
    ) : UpdateState

    data class Installing(
        val update: AppUpdate,
        val blocking: Boolean,
    ) : UpdateState

    /**
     * The code and message are free-form strings. The recoverable flag is passed along for whoever
     * handles the failure.
     */
    data class Failed(
        val update: AppUpdate,
        val blocking: Boolean,
        val code: String,
        val message: String,
        val recoverable: Boolean,
    ) : UpdateState
}
