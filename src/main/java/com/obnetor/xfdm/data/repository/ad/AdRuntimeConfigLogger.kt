/*
 * Writes each runtime-config diagnostic as one info-level Android log line made of key=value
 * pairs.
 */
package com.obnetor.xfdm.data.repository.ad

import android.util.Log

internal object AdRuntimeConfigLogger : AdRuntimeConfigReporter {
    override fun logRuntimeConfig(
        event: AdRuntimeConfigDiagnostic,
        source: String,
        schemaVersion: Int?,
        channel: String,
        versionCode: Int,
    ) {
        Log.i(
            "XfdmAdConfig",
            "event=${event.name} source=$source schema=${schemaVersion ?: 0} channel=$channel versionCode=$versionCode",
        )
    }
}
