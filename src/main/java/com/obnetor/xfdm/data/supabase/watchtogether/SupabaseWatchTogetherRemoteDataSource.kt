/*
 * Posts one watch-together room action to a Supabase edge function and turns the reply into a
 * RoomOutcome. The action is encoded first. Then auth initialization is awaited so the current
 * session, if any, can be read. The access token is sent as a bearer header only when it is
 * non-blank, and the client session token goes in its own header. Transport and parsing exceptions
 * become a Transport failure outcome, while cancellation is rethrown.
 */
package com.obnetor.xfdm.data.supabase.watchtogether

import app.clienttrust.SessionToken
import app.valralia.RoomAction
import app.valralia.RoomOutcome
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject

class SupabaseWatchTogetherRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val httpClient: HttpClient,
    private val encoder: WatchTogetherRequestEncoder,
    private val parser: WatchTogetherResponseParser,
) : RoomSignalSender {
    override suspend fun send(
        request: RoomAction,
        deviceInstanceId: String,
        clientSessionId: SessionToken?,
    ): RoomOutcome {
        val encoded = encoder.encodeRequest(request, deviceInstanceId).toString()
        client.auth.awaitInitialization()
        val session = client.auth.currentSessionOrNull()
        // Encoding and the auth wait run before this try, so their exceptions reach the caller
        // instead of becoming a Transport outcome.
        return try {
            val response = httpClient.post("${client.supabaseHttpUrl}/functions/v1/android-watch-together") {
                header(HttpHeaders.ContentType, "application/json")
                header("apikey", client.supabaseKey)
                session?.accessToken
                    ?.takeIf { it.isNotBlank() }
                    ?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                clientSessionId?.let { header("X-Xfdm-Client-Session", it.token) }
                setBody(encoded)
            }
            // The body is passed to the parser without any check of the status code here.
            parser.parse(response.bodyAsText())
        } catch (error: CancellationException) {
            // On the JVM, coroutine cancellation uses this exception type. Rethrowing it keeps
            // cancellation propagating; otherwise the Exception catch below would swallow it.
            throw error
        } catch (_: IOException) {
            RoomOutcome.FailureOutcome(WatchTogetherError.Transport)
        } catch (_: Exception) {
            // Anything else is also reported as a Transport error, such as the parser throwing on
            // an unexpected body.
            RoomOutcome.FailureOutcome(WatchTogetherError.Transport)
        }
    }
}
