/*
 * Holds a session token with its expiry in epoch seconds, rejects non-positive expiries at
 * construction, and compares the time left against a refresh window; equality and hashing use both
 * fields.
 */
package app.clienttrust

class ClientTrustSession(
    val token: SessionToken,
    val expiresAtEpochSeconds: Long,
) {
    init {
        require(expiresAtEpochSeconds > 0L) { "Client Trust session expiry must be positive" }
    }

    // True while the session has not expired and more than refreshWindowSeconds remain.
    fun isRefreshDue(nowEpochSeconds: Long, refreshWindowSeconds: Long = 0L): Boolean {
        require(refreshWindowSeconds >= 0L) { "Refresh window must not be negative" }
        // Example: expiry 1000, now 900, window 60 gives 100 > 60, so true; with now at 1000 or
        // later this early return gives false.
        if (expiresAtEpochSeconds <= nowEpochSeconds) {
            return false
        }
        return expiresAtEpochSeconds - nowEpochSeconds > refreshWindowSeconds
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClientTrustSession) return false
        return token == other.token &&
            expiresAtEpochSeconds == other.expiresAtEpochSeconds
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + expiresAtEpochSeconds.hashCode()
        return result
    }

    /**
     * The token prints through SessionToken.toString, so the output shows "[redacted]".
     */
    override fun toString(): String =
        "ClientTrustSession(token=$token, expiresAtEpochSeconds=$expiresAtEpochSeconds)"
}
