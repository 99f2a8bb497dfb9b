/*
 * Wraps a token string as an inline value class whose toString hides the value; of() rejects blank
 * input or input longer than 4096 characters.
 */
package app.clienttrust

@JvmInline
value class SessionToken(val token: String) {

    // The token value is never exposed through toString.
    override fun toString(): String =
        "[redacted]"

    companion object {
        fun of(value: String): SessionToken {
            require(value.isNotBlank()) { "Client Trust session token must not be blank" }
            require(value.length <= 4096) { "Client Trust session token is too long" }
            return SessionToken(value)
        }
    }
}
