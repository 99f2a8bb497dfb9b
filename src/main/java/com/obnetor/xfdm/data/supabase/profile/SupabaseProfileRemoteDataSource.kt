/*
 * Reads and changes the signed-in user's profile data on a Supabase backend: membership plans,
 * avatars, favorites, watch progress, orders, exams and email changes. Most methods call a
 * Postgrest table select or an RPC function and pass the raw JSON result to ProfileResponseParser,
 * which builds the domain result. Captcha checks and email requests instead go through the Ktor
 * HttpClient as JSON posts to edge functions under /functions/v1. Those posts send the client's
 * apikey header and add a bearer token only when an auth session exists. After a confirmed email
 * change or verification, or a profile update that changed something, the auth session is
 * refreshed.
 */
package com.obnetor.xfdm.data.supabase.profile

import com.obnetor.xfdm.core.network.AuthSessionRefresher
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import app.profile.EmailChangeResult
import app.profile.OrderDetailResult
import app.profile.ProfileExamAnswer
import app.profile.ProfileExamCaptchaToken
import app.profile.ProfileUpdateInput
import app.profile.UpdateResult
import app.profile.DeletePlayProgressResult
import app.profile.EmailVerificationResult
import app.profile.ExamResult
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileExamStatus
import app.profile.ProfileFavoritePage
import app.profile.ProfileMembershipPlan
import app.profile.ProfileOrderPage
import app.profile.ProfilePresetAvatar
import app.profile.ProofResult
import app.profile.SetFavoriteResult
import app.profile.SubmitResult

/**
 * Implements ProfileExamRemoteSource. Exceptions from Postgrest propagate to the caller unless a
 * method catches RestException itself.
 */
class SupabaseProfileRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val sessionRefresher: AuthSessionRefresher,
    private val postgrest: Postgrest,
    private val parser: ProfileResponseParser,
    private val httpClient: HttpClient,
) : ProfileExamRemoteSource {
    /**
     * Used here only to encode request bodies for the edge-function posts.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Selects only products whose type is membership and is_active is true, ordered by sort_order
     * ascending, with the columns in profileColumns.
     */
    override suspend fun fetchMembershipPlans(): List<ProfileMembershipPlan> {
        val raw = postgrest["products"]
            .select(columns = profileColumns) {
                filter {
                    eq("type", "membership")
                    eq("is_active", true)
                }
                order(column = "sort_order", order = Order.ASCENDING)
            }
            .data

        return parser.parseMembershipPlans(raw)
    }

    override suspend fun fetchPresetAvatars(): List<ProfilePresetAvatar> {
        val raw = postgrest["preset_avatars"]
            .select(columns = presetAvatarColumns) {
                // nullsFirst = false puts avatars without a sort_order after the numbered ones;
                // url then breaks ties, so rows with equal sort_order come back in a fixed order.
                order(column = "sort_order", order = Order.ASCENDING, nullsFirst = false)
                order(column = "url", order = Order.ASCENDING)
            }
            .data

        return parser.parsePresetAvatars(raw)
    }

    /**
     * On success the session is refreshed so the local auth state matches the server. A
     * RestException is not rethrown: its message goes to parseEmailTakenResult, which turns it
     * into a result.
     */
    override suspend fun confirmEmailChange(content: String): EmailChangeResult {
        return try {
            val raw = postgrest.rpc(
                function = "confirm_email_change",
                parameters = EmailCodeParams(code = content),
            ).data
            val result = parser.parseConfirmEmailChange(raw)
            if (result is EmailChangeResult.EmailChangeSuccess) {
                sessionRefresher.refresh()
            }
            result
        } catch (error: RestException) {
            parser.parseEmailTakenResult(error.message)
        }
    }

    override suspend fun fetchFavorites(
        statusType: FavoriteStatus?,
        page: Int,
        pageSize: Int,
    ): ProfileFavoritePage {
        // page is clamped to 1..100 (0 becomes 1, 250 becomes 100). pageSize only has a floor (-3
        // becomes 0). A null statusType sends a null status.
        val raw = postgrest.rpc(
            function = "get_my_favorites",
            parameters = FavoritesParams(
                status = statusType?.code,
                page = page.coerceIn(1, 100),
                pageSize = pageSize.coerceAtLeast(0),
            ),
        ).data
        return parser.parseFavoritePage(raw)
    }

    override suspend fun setAnimeFavorite(
        animeId: Long,
        status: FavoriteStatus?,
    ): SetFavoriteResult {
        // A null status sends a null code to the RPC.
        val raw = postgrest.rpc(
            function = "set_anime_favorite",
            parameters = SetFavoriteParams(
                animeId = animeId,
                status = status?.code,
            ),
        ).data
        return parser.parseSetFavorite(raw)
    }

    override suspend fun fetchContinueWatching(
        limit: Int,
        offset: Int,
    ): List<ProfileContinueWatchingItem> {
        // limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100; a negative offset
        // becomes 0.
        val raw = postgrest.rpc(
            function = "get_continue_watching",
            parameters = ContinueWatchingParams(
                limit = limit.coerceIn(1, 100),
                offset = offset.coerceAtLeast(0),
            ),
        ).data
        return parser.parseContinueWatching(raw)
    }

    override suspend fun deletePlayProgress(animeId: Long): DeletePlayProgressResult {
        val raw = postgrest.rpc(
            function = "delete_play_progress",
            parameters = DeletePlayProgressParams(animeId = animeId),
        ).data
        return parser.parseDeleteWatchRecord(raw)
    }

    /**
     * Posts the captcha token fields with action exam_start and the exam part code to the
     * verify-geetest edge function. Without a session, only the apikey header is sent.
     */
    override suspend fun verifyExamCaptcha(
        part: ProfileExamPart,
        captchaResult: ProfileExamCaptchaToken,
    ): ProofResult {
        val response = httpClient.post(
            "${client.supabaseHttpUrl}/functions/v1/verify-geetest",
        ) {
            contentType(ContentType.Application.Json)
            header("apikey", client.supabaseKey)
            client.auth.currentSessionOrNull()?.accessToken?.let { bearerToken ->
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            setBody(
                json.encodeToString(
                    VerifyGeetestRequest.serializer(),
                    VerifyGeetestRequest(
                        action = "exam_start",
                        examType = ProfileExamPartMapper.toCode(part),
                        lotNumber = captchaResult.lotNumber,
                        captchaOutput = captchaResult.captchaOutput,
                        passToken = captchaResult.passToken,
                        genTime = captchaResult.genTime,
                    ),
                ),
            )
        }
        // The body is read whatever the HTTP status. The status only sets requireSuccess, so an
        // error response is still handed to the parser.
        return parser.parseVerifyGeetest(
            rawJson = response.bodyAsText(),
            requireSuccess = response.status.isSuccess(),
        )
    }

    /**
     * The clientVerificationToken is sent to start_exam_attempt as its captchaProof parameter.
     */
    override suspend fun startExamAttempt(
        part: ProfileExamPart,
        clientVerificationToken: String,
    ): SubmitResult {
        val raw = postgrest.rpc(
            function = "start_exam_attempt",
            parameters = StartExamParams(
                part = ProfileExamPartMapper.toCode(part),
                captchaProof = clientVerificationToken,
            ),
        ).data
        return parser.parseStartExam(raw)
    }

    override suspend fun submitExamAttempt(
        clientVerificationToken: String,
        records: List<ProfileExamAnswer>,
    ): ExamResult {
        // Here the clientVerificationToken is sent as the attemptId of the attempt being
        // submitted.
        val raw = postgrest.rpc(
            function = "submit_exam_attempt",
            parameters = SubmitExamParams(
                attemptId = clientVerificationToken,
                answers = buildJsonObject {
                    // Builds one JSON key per question id with an array of the chosen option keys.
                    // For example, question 7 with keys a and c gives {"7":["a","c"]}. A repeated
                    // question id overwrites the earlier entry, and an empty records list sends
                    // {}.
                    records.forEach { record ->
                        put(
                            record.questionId.toString(),
                            JsonArray(record.optionKeys.map { optionKey -> JsonPrimitive(optionKey) }),
                        )
                    }
                },
            ),
        ).data
        return parser.parseSubmitExam(raw)
    }

    override suspend fun fetchExamStatus(): ProfileExamStatus? {
        // Without a current session this returns null and makes no network call.
        client.auth.currentSessionOrNull() ?: return null
        val raw = postgrest.rpc(function = "get_exam_status").data
        return parser.parseExamStatus(raw)
    }

    override suspend fun requestEmailVerification(
        captchaResult: ProfileExamCaptchaToken,
    ): EmailVerificationResult {
        // The captcha token is mapped to the geetest payload shape before being wrapped in the
        // request.
        val requestBody = EmailVerificationRequest(
            geetest = ProfileExamPartMapper.toGeetestPayload(captchaResult),
        )
        return callEmailFunction(
            functionName = "request-email-verification",
            requestBody = json.encodeToString(EmailVerificationRequest.serializer(), requestBody),
        )
    }

    override suspend fun requestEmailChange(
        newEmail: String,
        captchaResult: ProfileExamCaptchaToken,
    ): EmailVerificationResult {
        val requestBody = EmailChangeRequest(
            newEmail = newEmail,
            geetest = ProfileExamPartMapper.toGeetestPayload(captchaResult),
        )
        // Goes through the same edge-function post as email verification, with the new address
        // added to the body.
        return callEmailFunction(
            functionName = "request-email-change",
            requestBody = json.encodeToString(EmailChangeRequest.serializer(), requestBody),
        )
    }

    /**
     * Works like confirmEmailChange, except that a RestException message is turned into a result
     * by parseAuthResult instead.
     */
    override suspend fun confirmEmailVerification(content: String): EmailChangeResult {
        return try {
            val raw = postgrest.rpc(
                function = "confirm_email_verification",
                parameters = EmailCodeParams(code = content),
            ).data
            val result = parser.parseConfirmEmailVerification(raw)
            if (result is EmailChangeResult.EmailChangeSuccess) {
                sessionRefresher.refresh()
            }
            result
        } catch (error: RestException) {
            parser.parseAuthResult(error.message)
        }
    }

    override suspend fun updateProfile(input: ProfileUpdateInput): UpdateResult {
        val raw = postgrest.rpc(
            function = "update_profile",
            parameters = UpdateProfileParams(
                username = input.username,
                displayName = input.displayName,
                avatarUrl = input.avatarUrl,
            ),
        ).data
        val result = parser.parseUpdateProfile(raw)
        // The refresh is skipped when the update succeeded but changes is 0, so an update that
        // changed nothing does not touch the session.
        if (result is UpdateResult.UpdateSuccess && result.changes > 0) {
            sessionRefresher.refresh()
        }
        return result
    }

    override suspend fun fetchOrders(
        status: String?,
        limit: Int,
        offset: Int,
    ): ProfileOrderPage {
        // limit is clamped to 1..50 here, unlike the 1..100 range used elsewhere. A RestException
        // is rethrown as ProfileOrdersException carrying its message, or unknown when the message
        // is null.
        val raw = try {
            postgrest.rpc(
                function = "get_my_orders",
                parameters = GetMyOrdersParams(
                    status = status,
                    limit = limit.coerceIn(1, 50),
                    offset = offset.coerceAtLeast(0),
                ),
            ).data
        } catch (error: RestException) {
            throw ProfileOrdersException(
                error.message ?: "unknown",
            )
        }
        return parser.parseOrderPage(raw)
    }

    override suspend fun clearPlayProgress(): DeletePlayProgressResult {
        // Takes no parameters; its result goes through parseClearHistory into the same result type
        // as the single-item delete.
        val raw = postgrest.rpc(function = "clear_play_progress").data
        return parser.parseClearHistory(raw)
    }

    override suspend fun fetchOrder(orderNo: String): OrderDetailResult {
        // A RestException ends the call with a Failure that has code unknown and a fixed
        // user-facing message, so the server's message is dropped. Other exceptions still
        // propagate.
        val raw = try {
            postgrest.rpc(
                function = "get_my_order",
                parameters = GetMyOrderParams(orderId = orderNo),
            ).data
        } catch (error: RestException) {
            return OrderDetailResult.Failure(
                code = "unknown",
                message = "订单加载失败，请稍后重试",
            )
        }
        return parser.parseOrderDetail(raw)
    }

    /**
     * Shared by both email request methods: posts the pre-encoded JSON body to the named edge
     * function with the same headers as verifyExamCaptcha.
     */
    private suspend fun callEmailFunction(
        functionName: String,
        requestBody: String,
    ): EmailVerificationResult {
        val response = httpClient.post("${client.supabaseHttpUrl}/functions/v1/$functionName") {
            contentType(ContentType.Application.Json)
            header("apikey", client.supabaseKey)
            client.auth.currentSessionOrNull()?.accessToken?.let { bearerToken ->
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            setBody(requestBody)
        }
        // isSend comes from the HTTP status, and the body is parsed even when the status is not a
        // success.
        return parser.parseEmailFunction(
            rawJson = response.bodyAsText(),
            isSend = response.status.isSuccess(),
        )
    }

    private companion object {
        /**
         * Columns selected from products for fetchMembershipPlans, so the parser sees only these
         * fields.
         */
        val profileColumns = Columns.list(
            "id",
            "name",
            "description",
            "price",
            "original_price",
            "duration_days",
            "badge",
            "is_recommended",
            "is_permanent",
            "promotion_start_at",
            "promotion_end_at",
            "sort_order",
        )

        /**
         * Columns selected from preset_avatars. sort_order is fetched along with url, and both are
         * used for ordering.
         */
        val presetAvatarColumns = Columns.list(
            "url",
            "sort_order",
        )
    }
}
