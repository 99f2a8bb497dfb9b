package com.obnetor.xfdm.data.status

import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.model.status.StatusException
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import app.status.Incident
import app.status.ServiceHistory
import app.status.ServiceStatus
import app.status.ServiceUpdates
import com.obnetor.xfdm.domain.model.status.StatusError

/**
 * [ServiceStatusRepository] backed by the status HTTP API.
 *
 * Every method performs a GET against `{baseUrl}v1/services/{slug}/...`, maps the
 * body through [StatusResponseParser] into one of the shared-model types, and turns
 * transport / API failures into [StatusException] carrying a typed [StatusError].
 *
 * `forceRefresh=true` adds `Cache-Control: no-cache` to the request; `forceRefresh=false`
 * leaves the request's cache control untouched.
 */
class LookglassStatusRemoteDataSource @Inject constructor(
    @param:Named("xf_status_http_client") private val httpClient: OkHttpClient,
    @param:Named("xf_status_base_url") private val baseUrl: String,
    private val parser: StatusResponseParser,
) : ServiceStatusRepository {

    override suspend fun fetchStatus(id: ServiceId, forceRefresh: Boolean): ServiceStatus {
        return request(path = "${id.slug}/status", forceRefresh = forceRefresh, parse = { body -> parser.parseServiceStatus(body, id) })
    }

    override suspend fun fetchServiceUpdates(id: ServiceId, forceRefresh: Boolean): ServiceUpdates {
        return request(path = "${id.slug}/service-updates", forceRefresh = forceRefresh, parse = { body -> parser.parseServiceUpdates(body, id) })
    }

    override suspend fun fetchHistory(
        id: ServiceId,
        days: Int,
        forceRefresh: Boolean,
    ): ServiceHistory {
        return request(
            path = "${id.slug}/history",
            forceRefresh = forceRefresh,
            query = mapOf("days" to days.toString()),
        ) { body -> parser.parseServiceHistory(body, id) }
    }

    override suspend fun fetchIncident(id: ServiceId, incidentId: Long): Incident {
        // Incident details always go through normal cache handling and never send no-cache.
        return request(path = "${id.slug}/incidents/$incidentId", forceRefresh = false) { body -> parser.parseIncidentDetail(body) }
    }

    /**
     * Executes one `GET {baseUrl}v1/services/{path}` request and runs [parse] on the success
     * body. Runs on the IO dispatcher (networking + parsing stay off the caller's thread).
     * Any transport failure throws [StatusError.Network]; any non-2xx delegates to
     * [mapHttpError], which picks the error from the status code.
     *
     * [forceRefresh] `true` sends `Cache-Control: no-cache` with this GET; `false` (the
     * default) doesn't touch `Cache-Control` at all.
     */
    private suspend fun <T> request(
        path: String,
        forceRefresh: Boolean,
        query: Map<String, String> = emptyMap(),
        parse: (String) -> T,
    ): T = withContext(Dispatchers.IO) {
        val url = baseUrl.toHttpUrl().newBuilder()
            .addPathSegments("v1/services/$path")
            .apply { for ((name, value) in query) addQueryParameter(name, value) }
            .build()
        val requestBuilder = Request.Builder().url(url).get()
        if (forceRefresh) {
            requestBuilder.cacheControl(CacheControl.Builder().noCache().build())
        }
        val request = requestBuilder.build()
        val body = try {
            // use closes the response even when a StatusException is thrown inside.
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw StatusException(error = mapHttpError(response.code, text))
                text
            }
        } catch (cause: StatusException) {
            // Rethrown as-is so the error chosen by mapHttpError reaches the caller unchanged
            // instead of falling into the Network branch below.
            throw cause
        } catch (cause: IOException) {
            // The server could not be reached or the round trip broke mid-flight.
            throw StatusException(error = StatusError.Network, cause = cause)
        }
        // Parser failures, such as malformed JSON, also surface as StatusException, so callers
        // handle a single exception type.
        try {
            parse(body)
        } catch (cause: CancellationException) {
            // Coroutine cancellation must propagate; wrapping it would turn a cancelled call into
            // a reported Unexpected error.
            throw cause
        } catch (cause: Throwable) {
            throw StatusException(error = StatusError.Unexpected(cause), cause = cause)
        }
    }

    /**
     * Maps a non-2xx response to a typed error: 404 is [StatusError.NotFound], 503 is
     * [StatusError.Unavailable], and anything else falls through to [StatusError.Unexpected].
     */
    private fun mapHttpError(code: Int, body: String): StatusError = when (code) {
        404 -> StatusError.NotFound
        503 -> StatusError.Unavailable
        else -> StatusError.Unexpected(
            IllegalStateException("Unexpected HTTP $code (${parser.parseErrorMessage(body) ?: "no error code"})"),
        )
    }
}
