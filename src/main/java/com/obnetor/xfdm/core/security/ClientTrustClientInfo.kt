/*
 * Holds client package, version code, channel and SDK level; construction throws
 * IllegalArgumentException when any value breaks its rule.
 */
package com.obnetor.xfdm.core.security

data class ClientTrustClientInfo(
    val packageName: String,
    val versionCode: Int,
    val channel: String,
    val sdkInt: Int,
) {
    init {
        require(packageName.matches(QUALIFIED_NAME_PATTERN)) {
            "Client Trust package name is invalid"
        }
        require(versionCode > 0) { "Client Trust version code must be positive" }
        // Channel: a lowercase letter or digit first, then up to 31 lowercase letters, digits or
        // hyphens.
        require(channel.matches(Regex("^[a-z0-9][a-z0-9-]{0,31}$"))) {
            "Client Trust channel is invalid"
        }
        require(sdkInt > 0) { "Client Trust SDK level must be positive" }
    }
}
