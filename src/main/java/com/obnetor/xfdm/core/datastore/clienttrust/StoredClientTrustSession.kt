/*
 * Holds a Client Trust session and checks every field on construction, throwing
 * IllegalArgumentException for a blank token, a non-positive expiry or version code, or a
 * malformed app id, channel, key id or user id.
 */
package com.obnetor.xfdm.core.datastore.clienttrust

data class StoredClientTrustSession(
    val token: String,
    val expiresAtEpochSeconds: Long,
    val appId: String,
    val versionCode: Int,
    val channel: String,
    val keyId: String,
    val userId: String?,
) {
    init {
        require(token.isNotBlank()) { "Client Trust session token must not be blank" }
        require(expiresAtEpochSeconds > 0) {
            "Client Trust session expiry must be positive"
        }
        require(APP_ID_REGEX.matches(appId)) {
            "Client Trust session app id is invalid"
        }
        require(versionCode > 0) {
            "Client Trust session version code must be positive"
        }
        require(CHANNEL_REGEX.matches(channel)) {
            "Client Trust session channel is invalid"
        }
        require(KEY_ID_REGEX.matches(keyId)) {
            "Client Trust session key id is invalid"
        }
        // A null user id is allowed, but a present one must be in canonical UUID form.
        require(userId == null || isValidUuid(userId)) {
            "Client Trust session user id is invalid"
        }
    }

    private companion object {
        /**
         * Needs at least two dot-separated segments that each start with a letter, so
         * "com.example" passes and "app" fails.
         */
        val APP_ID_REGEX = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
        val CHANNEL_REGEX = Regex("^[a-z0-9][a-z0-9-]{0,31}$")
        val KEY_ID_REGEX =
            Regex("^android-[1-9][0-9]{0,9}-[a-z0-9][a-z0-9-]{0,31}-[a-z0-9][a-z0-9-]{0,31}$")
    }
}
