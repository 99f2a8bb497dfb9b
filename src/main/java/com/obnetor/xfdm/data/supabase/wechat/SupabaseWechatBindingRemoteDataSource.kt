/*
 * Handles the signed-in user's WeChat binding on the server. Three database RPCs read, update and
 * delete the binding, and a separate HTTP POST to a configured base URL issues a binding
 * challenge. The auth plugin's session status is mapped into a screen-state flow that callers
 * observe. Every remote call uses the same catch ladder, so callers only see cancellation or a
 * WechatBindingRemoteException carrying a failure reason. Response data goes to the injected
 * parser, which turns it into an enabled flag, a binding or a binding code.
 */
package com.obnetor.xfdm.data.supabase.wechat

import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import binding.BindingCode
import binding.BindingScreenState
import binding.BoundAccount
import com.obnetor.xfdm.core.network.SupabaseNetworkModule

class SupabaseWechatBindingRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val postgrest: Postgrest,
    private val httpClient: HttpClient,
    private val parser: WechatBindingResponseParser,
    @param:Named("wxconnect_public_base_url")
    private val wxconnectPublicBaseUrl: String,
) : WeChatAccountRepository {
    /**
     * Built once per instance but cold, so each collector re-runs the mapping over the session
     * status stream. An authenticated session yields Unbound only when its user id parses as a
     * UUID; the other states map directly.
     */
    private val bindingState: Flow<BindingScreenState> =
        client.auth.sessionStatus.map { status ->
            when (status) {
                is SessionStatus.LoadingFromStorage -> BindingScreenState.Loading
                is SessionStatus.NotAuthenticated -> BindingScreenState.SignedOut
                is SessionStatus.NetworkError -> BindingScreenState.Bound("登录状态检查失败，请稍后重试")
                is SessionStatus.Authenticated -> {
                    // A missing user, or an id that is not a UUID such as "abc", gives null here
                    // because runCatching swallows the parse error.
                    val userId = status.session.user?.id?.let { rawId ->
                        runCatching { UUID.fromString(rawId) }.getOrNull()
                    }
                    if (userId == null) {
                        BindingScreenState.Bound("登录状态异常，请重新登录")
                    } else {
                        BindingScreenState.Unbound(userId)
                    }
                }
            }
        }

    override fun observeAccount(): Flow<BindingScreenState> = bindingState

    override suspend fun deleteBinding(): Boolean =
        try {
            // The returned Boolean comes straight from parseEnabled applied to the RPC's data.
            parser.parseEnabled(postgrest.rpc("delete_my_wechat_binding").data)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (remote: WechatBindingRemoteException) {
            throw remote
        } catch (rest: RestException) {
            throw WechatBindingRemoteException(rest.toBindingFailureReason(), rest)
        } catch (network: IOException) {
            throw WechatBindingRemoteException(WechatBindingFailureReason.Network, network)
        } catch (cause: Throwable) {
            throw WechatBindingRemoteException(WechatBindingFailureReason.Unknown, cause)
        }

    override suspend fun updateBinding(
        pushEnabled: Boolean,
        scopes: Set<String>,
    ): Boolean =
        try {
            // The scopes are sent sorted as disabledTypes, so {"b","a"} goes out as ["a","b"]
            // whatever the set's iteration order.
            val params = UpdateWechatBindingParams(
                enabled = pushEnabled,
                disabledTypes = scopes.sorted(),
            )
            parser.parseEnabled(postgrest.rpc("update_my_wechat_binding", params).data)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (remote: WechatBindingRemoteException) {
            throw remote
        } catch (rest: RestException) {
            throw WechatBindingRemoteException(rest.toBindingFailureReason(), rest)
        } catch (network: IOException) {
            throw WechatBindingRemoteException(WechatBindingFailureReason.Network, network)
        } catch (cause: Throwable) {
            throw WechatBindingRemoteException(WechatBindingFailureReason.Unknown, cause)
        }

    override suspend fun issueChallenge(): BindingCode =
        try {
            val endpoint = WechatBindingUrls.normalizeBaseUrl(
                rawBaseUrl = wxconnectPublicBaseUrl,
                // Plain http only when the setting points at the replacement server on this machine.
                allowLocalHttp = SupabaseNetworkModule.isOverridden,
            )
            // Waiting for auth initialization first means a session still being restored from
            // storage is seen rather than read as missing. A blank token counts as no token.
            val authToken = client.auth.awaitInitialization().let {
                client.auth.currentSessionOrNull()?.accessToken?.takeIf(String::isNotBlank)
            }
            // No request is sent without a token. This AuthRequired is thrown inside the try and
            // passes through the WechatBindingRemoteException rethrow unchanged.
            if (authToken == null) {
                throw WechatBindingRemoteException(WechatBindingFailureReason.AuthRequired)
            }
            val response = httpClient.post(endpoint) {
                accept(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $authToken")
            }
            // Only 2xx bodies reach the parser. For example, 403 gives AuthRequired, 404 falls to
            // else and gives InvalidResponse, and 503 gives ServiceUnavailable.
            when (response.status.value) {
                in 200..299 -> parser.parseChallenge(response.bodyAsText())
                401, 403 -> throw WechatBindingRemoteException(WechatBindingFailureReason.AuthRequired)
                409 -> throw WechatBindingRemoteException(WechatBindingFailureReason.AlreadyBound)
                429 -> throw WechatBindingRemoteException(WechatBindingFailureReason.RateLimited)
                in 500..599 -> throw WechatBindingRemoteException(WechatBindingFailureReason.ServiceUnavailable)
                else -> throw WechatBindingRemoteException(WechatBindingFailureReason.InvalidResponse)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (remote: WechatBindingRemoteException) {
            throw remote
        } catch (rest: RestException) {
            throw WechatBindingRemoteException(rest.toBindingFailureReason(), rest)
        } catch (network: IOException) {
            throw WechatBindingRemoteException(WechatBindingFailureReason.Network, network)
        } catch (cause: Throwable) {
            throw WechatBindingRemoteException(WechatBindingFailureReason.Unknown, cause)
        }

    override suspend fun fetchBinding(): BoundAccount? =
        try {
            // The nullable BoundAccount is whatever parseBinding makes of the RPC data; errors
            // follow the same ladder as the other calls.
            parser.parseBinding(postgrest.rpc("get_my_wechat_binding").data)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (remote: WechatBindingRemoteException) {
            throw remote
        } catch (rest: RestException) {
            throw WechatBindingRemoteException(rest.toBindingFailureReason(), rest)
        } catch (network: IOException) {
            throw WechatBindingRemoteException(WechatBindingFailureReason.Network, network)
        } catch (cause: Throwable) {
            throw WechatBindingRemoteException(WechatBindingFailureReason.Unknown, cause)
        }

    // Maps the server's error codes in the REST error message to a failure reason.
    private fun RestException.toBindingFailureReason(): WechatBindingFailureReason {
        // A null message becomes empty, so it matches none of the codes and ends as
        // ServiceUnavailable.
        val text = message.orEmpty()
        // Checks run in order and the first contained code wins. Both the disabled-type code and
        // the update-empty code count as an invalid request.
        return when {
            text.contains("WECHAT_BINDING_AUTH_REQUIRED") -> WechatBindingFailureReason.AuthRequired
            text.contains("WECHAT_BINDING_DISABLED_TYPE") -> WechatBindingFailureReason.InvalidRequest
            text.contains("WECHAT_BINDING_UPDATE_EMPTY") -> WechatBindingFailureReason.InvalidRequest
            else -> WechatBindingFailureReason.ServiceUnavailable
        }
    }

}
