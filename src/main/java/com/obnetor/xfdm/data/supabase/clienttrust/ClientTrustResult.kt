/*
 * Either a typed success value or a failure reason; Failure's Nothing type lets it fit any
 * ClientTrustResult.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

sealed interface ClientTrustResult<out T> {
    data class Success<T>(val value: T) : ClientTrustResult<T>
    data class Failure(val reason: ClientTrustFailureReason) : ClientTrustResult<Nothing>
}
