/*
 * Treats a throwable as an auth failure when it is an invalid-refresh error or when any throwable
 * in its cause chain, walked until a cause is null, is a 401 or 403 auth response.
 */
package com.obnetor.xfdm.data.supabase.user

import com.obnetor.xfdm.core.network.isInvalidRefreshError
import io.github.jan.supabase.gotrue.exception.AuthRestException

internal fun unwrapCause(throwable: Throwable): Throwable? = throwable.cause

internal fun isNetworkFailure(e: Throwable): Boolean {
    return e.isInvalidRefreshError()
}

internal fun isAuthFailure(e: Throwable): Boolean {
    if (isNetworkFailure(e)) return true
    // Walk the cause chain looking for a 401/403 auth response
    return generateSequence(e, ::unwrapCause).any {
        it is AuthRestException && setOf(401, 403).contains(it.statusCode)
    }
}
