/*
 * Groups a challenge with installation, package, version, channel and timestamp values as one
 * comparable value.
 */
package com.obnetor.xfdm.core.security

public data class ClientTrustProofRequest public constructor(
    public val challenge: String,
    public val installationId: String,
    public val packageName: String,
    public val versionCode: Int,
    public val channel: String,
    public val timestampEpochSeconds: Long,
)
