/*
 * Installation, key, version, channel and SDK values copied into both encoded client-trust request
 * bodies.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

data class ClientTrustRequestMetadata(
    val installationId: String,
    val keyId: String,
    val versionCode: Int,
    val channel: String,
    val sdkInt: Int
)
