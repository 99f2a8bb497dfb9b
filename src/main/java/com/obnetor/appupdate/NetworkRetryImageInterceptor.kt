/*
 * Retries an image request in Coil while the result is an ErrorResult with a transient throwable,
 * once per backoff entry. Each retry follows a wait that ends on the first network recovery signal
 * or after that entry's milliseconds.
 */
package com.obnetor.appupdate

import coil3.intercept.Interceptor
import coil3.request.ErrorResult
import coil3.request.ImageResult
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull

class NetworkRetryImageInterceptor(
    private val networkRecoveries: Flow<Unit>,
    private val backoffMillis: List<Long> = defaultBackoffMillis,
) : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        var result = chain.proceed()
        // With the defaults there are at most three proceed calls, with waits of up to 1500 ms and
        // then 5000 ms. An empty list gives a single attempt.
        for (delayMillis in backoffMillis) {
            val error = (result as? ErrorResult)?.throwable
            // A success or a non-transient error is returned at once, without waiting.
            if (error == null || !error.isTransient()) return result
            // Wait for a network recovery signal, at most delayMillis; an empty flow just waits out the timeout.
            withTimeoutOrNull(delayMillis) {
                networkRecoveries.firstOrNull() ?: awaitCancellation()
            }
            result = chain.proceed()
        }
        // After the last retry, the result is returned even if it is still a transient error.
        return result
    }

    companion object {
        val defaultBackoffMillis = listOf(1_500L, 5_000L)
    }
}
