package com.obnetor.xfdm.data.repository.ad

interface AdRuntimeConfigReporter {
    /**
     * schemaVersion is nullable, so a call may carry no schema at all.
     */
    fun logRuntimeConfig(
        diagnostic: AdRuntimeConfigDiagnostic,
        source: String,
        schemaVersion: Int?,
        channel: String,
        versionCode: Int,
    )
}
