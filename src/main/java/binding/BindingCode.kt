package binding

import java.time.Instant

/** A bind code the user sends to the WeChat official account before it expires. */
data class BindingCode(
    val code: String,
    val expiresAt: Instant,
    val expiresInSeconds: Int,
)
