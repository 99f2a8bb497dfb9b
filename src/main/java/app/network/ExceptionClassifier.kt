package app.network

import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/** Sorts failures by their cause chain. */
object ExceptionClassifier {

    /** A timeout or a failed connection (including an unresolved host). */
    fun isTimeoutOrConnect(error: Throwable): Boolean = error.causes().any {
        it is InterruptedIOException || it is HttpRequestTimeoutException ||
            it is ConnectException || it is NoRouteToHostException || it is UnknownHostException
    }

    /** Any transport failure: the request did not get an HTTP answer. */
    fun isNetworkError(error: Throwable): Boolean =
        error.causes().any { it is IOException || it is HttpRequestException || it is HttpRequestTimeoutException }

    /** The server refused the session (401 or 403). */
    fun isAuthFailure(error: Throwable): Boolean =
        error.causes().any { it is RestException && (it.statusCode == 401 || it.statusCode == 403) }

    /** Cancellation or a transport failure: nothing worth reporting. */
    fun isBenign(error: Throwable): Boolean =
        error.causes().any { it is CancellationException } || isNetworkError(error)

    private fun Throwable.causes(): Sequence<Throwable> = generateSequence(this) { it.cause?.takeIf { c -> c !== it } }
}
