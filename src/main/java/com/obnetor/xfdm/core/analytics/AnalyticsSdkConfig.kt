/*
 * Holds raw analytics settings and checks them into a trimmed copy, or null when they can't be
 * used.
 */
package com.obnetor.xfdm.core.analytics

data class AnalyticsSdkConfig(
    val clientId: String,
    val apiUrl: String,
    val channel: String,
    val clientSecret: String?,
    val debugLogging: Boolean,
) {
    /**
     * For example, a channel of ' Beta-2 ' becomes 'beta-2'. The channel must start with a letter
     * and be 1–32 letters, digits or hyphens, the clientId must be 1–64 characters after trimming,
     * and a blank clientSecret becomes null.
     */
    internal fun normalized(): AnalyticsSdkConfig? {
        val normalizedClientId = clientId.trim()
        val normalizedApiUrl = apiUrl.trim().trimEnd('/')
        val normalizedChannel = channel.trim().lowercase()
        if (
            normalizedClientId.isEmpty() ||
            normalizedClientId.length > 64 ||
            normalizedApiUrl.isEmpty() ||
            !normalizedChannel.matches(Regex("^[a-z][a-z0-9-]{0,31}$"))
        ) {
            return null
        }

        return copy(
            clientId = normalizedClientId,
            apiUrl = normalizedApiUrl,
            channel = normalizedChannel,
            clientSecret = clientSecret?.takeIf { it.isNotBlank() },
        )
    }
}
