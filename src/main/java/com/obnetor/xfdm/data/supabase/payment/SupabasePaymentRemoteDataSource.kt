/*
 * Reaches the backend's payment edge functions over Ktor, reads membership state from the Supabase
 * auth session, and refreshes that session. Order calls (create, query, cancel) each encode a
 * request object to JSON, send it through invokeFunction, and hand the raw text plus an HTTP
 * success flag to PaymentResponseParser for a typed result. All three map any non-cancellation
 * throw to an Unknown failure. The auth session on SupabaseClient is the shared state: it supplies
 * the membership snapshot and the bearer token, read fresh at each call, so a refreshSession
 * affects later requests.
 */
package com.obnetor.xfdm.data.supabase.payment

import app.payment.CancelOrderResult
import app.payment.CreateOrderResult
import app.payment.MembershipSnapshot
import app.payment.QueryOrderResult

import com.obnetor.xfdm.core.network.AuthSessionRefresher
import com.obnetor.xfdm.core.network.RefreshHttpException
import com.obnetor.xfdm.core.network.SessionRefreshRateLimitedException
import com.obnetor.xfdm.data.supabase.user.AuthResponseMapper
import com.obnetor.xfdm.domain.model.payment.CancelOrderErrorCode
import com.obnetor.xfdm.domain.model.payment.CreateOrderErrorCode
import com.obnetor.xfdm.domain.model.payment.MembershipRefreshOutcome
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.domain.model.payment.QueryOrderErrorCode

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.serialization.json.Json

class SupabasePaymentRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val sessionRefresher: AuthSessionRefresher,
    private val authMapper: AuthResponseMapper,
    private val parser: PaymentResponseParser,
    private val httpClient: HttpClient,
) : PaymentRemoteSource {
    /**
     * In this class the instance is used only to encode request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun currentMembershipSnapshot(): MembershipSnapshot? {
        // Suspends until the auth plugin finishes initializing, so the session check below does
        // not return null just because startup is still running.
        client.auth.awaitInitialization()
        val session = client.auth.currentSessionOrNull() ?: return null
        // No session or no user id both yield null rather than a partial snapshot.
        val userId = session.user?.id ?: return null
        // VIP claims come from the access token itself, and the reliability flag is passed through
        // untouched for callers to weigh.
        val vipStatus = authMapper.parseVipStatus(session.accessToken)
        return MembershipSnapshot(
            accountId = userId,
            vipIsPermanent = vipStatus.isPermanent,
            vipExpiresAt = vipStatus.expiresAt,
            claimsReliable = vipStatus.reliableForMembership
        )
    }

    override suspend fun queryOrder(orderId: String, forceRefresh: Boolean): QueryOrderResult {
        return try {
            val requestBody = json.encodeToString(QueryOrderRequest.serializer(), QueryOrderRequest(orderId, forceRefresh))
            val response = invokeFunction("query-order", requestBody)
            // The body is parsed even when the status is not 2xx, with checkOk telling the parser
            // which case it is.
            parser.parseQueryResponse(rawJson = response.body, checkOk = response.success)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            QueryOrderResult.Failure(code = QueryOrderErrorCode.Unknown, message = "查询订单失败，请稍后重试")
        }
    }

    override suspend fun cancelOrder(orderId: String): CancelOrderResult {
        return try {
            val requestBody = json.encodeToString(CancelOrderRequest.serializer(), CancelOrderRequest(orderId))
            val response = invokeFunction("cancel-order", requestBody)
            // Same flow as queryOrder: the parser sees the raw body and the success flag.
            parser.parseCancelResponse(rawJson = response.body, checkOk = response.success)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            CancelOrderResult.Failure(code = CancelOrderErrorCode.Unknown, message = "取消失败，请稍后重试")
        }
    }

    override suspend fun refreshSession(): MembershipRefreshOutcome {
        // Every refresher failure is translated to a typed outcome; cancellation still propagates.
        return try {
            sessionRefresher.refresh()
            MembershipRefreshOutcome.Success
        } catch (error: CancellationException) {
            throw error
        } catch (error: SessionRefreshRateLimitedException) {
            MembershipRefreshOutcome.RateLimited
        } catch (error: RefreshHttpException) {
            // A 429 status maps to RateLimited, while any other status, for example 401 or 500,
            // maps to NetworkFailure.
            if (error.status == HttpStatusCode.TooManyRequests.value) {
                MembershipRefreshOutcome.RateLimited
            } else {
                MembershipRefreshOutcome.NetworkFailure
            }
        } catch (error: Exception) {
            MembershipRefreshOutcome.Unknown
        }
    }

    override suspend fun createOrder(
        productId: String,
        payMethod: PayMethod,
        returnUrl: String,
        device: String,
    ): CreateOrderResult {
        return try {
            val requestBody = json.encodeToString(
                CreateOrderRequest.serializer(),
                CreateOrderRequest(
                    productId = productId,
                    payMethod = payMethod.apiValue,
                    returnUrl = returnUrl,
                    device = device
                )
            )
            val response = invokeFunction("create-order", requestBody)
            // The parser also receives the requested pay method alongside the response.
            parser.parseCreateResponse(rawJson = response.body, requestedMethod = payMethod, checkOk = response.success)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            CreateOrderResult.Failure(
                code = CreateOrderErrorCode.Unknown,
                message = "下单失败，请稍后重试"
            )
        }
    }

    /** POSTs the JSON body to the named Supabase edge function and returns its raw text and success flag. */
    private suspend fun invokeFunction(functionName: String, body: String?): FunctionResponse {
        // For "create-order" the URL is the client's HTTP base followed by
        // /functions/v1/create-order.
        val httpResponse = httpClient.request("${client.supabaseHttpUrl}/functions/v1/$functionName") {
            contentType(ContentType.Application.Json)
            header("apikey", client.supabaseKey)
            // The token is read at request time, and with no session the call goes out with only
            // the apikey header.
            client.auth.currentSessionOrNull()?.accessToken?.let { token ->
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            setBody(body)
            method = HttpMethod.Post
        }
        // The body is read as text whatever the status, and isSuccess is true only for 2xx codes.
        return FunctionResponse(body = httpResponse.bodyAsText(), success = httpResponse.status.isSuccess())
    }

    private data class FunctionResponse(val body: String, val success: Boolean)
}
