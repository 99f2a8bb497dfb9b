/*
 * Update outcome: success counts changes; failure gives an optional field, a reason and a message.
 */
package app.profile

sealed interface UpdateResult {
    data class UpdateSuccess(
        val changes: Int,
    ) : UpdateResult

    data class UpdateFailure(
        val field: String?,
        val reason: String,
        val message: String,
        val nextAllowedAt: String? = null,
    ) : UpdateResult
}
