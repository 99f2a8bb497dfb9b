/*
 * Turns the JSON text of profile-related backend replies into the app's result types. Each public
 * parse method decodes the string with one shared lenient Json instance into a private DTO and
 * checks its ok or success flag. It then builds either a success value or a failure that carries
 * an error code and a user-facing message, taken from the companion tables or from fixed strings.
 * Private helpers give every method the same fallbacks for numbers, timestamps, enums and orders.
 * The class holds no mutable state, so its methods can be called in any order, and
 * decodeFromString errors from malformed text are not caught anywhere here.
 */
package com.obnetor.xfdm.data.supabase.profile

import app.profile.DeletePlayProgressResult
import app.profile.EmailChangeResult
import app.profile.EmailVerificationResult
import app.profile.ExamOption
import app.profile.ExamResult
import app.profile.OrderDetailResult
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileExamAttempt
import app.profile.ProfileExamContributor
import app.profile.ProfileExamFeedback
import app.profile.ProfileExamQuestion
import app.profile.ProfileExamStatus
import app.profile.ProfileFavoriteAnime
import app.profile.ProfileFavoritePage
import app.profile.ProfileFavoriteSummary
import app.profile.ProfileMembershipPlan
import app.profile.ProfileOrder
import app.profile.ProfileOrderCounts
import app.profile.ProfileOrderPage
import app.profile.ProfilePresetAvatar
import app.profile.ProofResult
import app.profile.SetFavoriteResult
import app.profile.SubmitResult
import app.profile.UpdateResult
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.payment.PaymentSupport
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.model.profile.ProfileExamQuestionType
import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus
import app.timestamps.IsoTimestampParser
import javax.inject.Inject
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses profile-related responses.
 */
public class ProfileResponseParser @Inject constructor() {
    /**
     * Built once per instance from configureJson, so extra server keys, omitted nullable fields
     * and loosely formatted values decode instead of throwing.
     */
    private val json: Json = Json { configureJson() }

    /** Parses submit exam. */
    public fun parseSubmitExam(rawJson: String): ExamResult {
        val dto = json.decodeFromString<SubmitExamDto>(rawJson)
        // A failed reply without an error code becomes "unknown"; the success fields are copied
        // straight from the DTO.
        if (!dto.ok) return ExamResult.Failure(dto.error ?: "unknown")
        // In each feedback entry, a hint that is null or blank becomes null, so callers only have
        // one empty case to handle.
        return ExamResult.Success(
            passed = dto.passed,
            score = dto.score,
            maxScore = dto.maxScore,
            passRatio = dto.passRatio,
            wrongQuestionIds = dto.wrongQuestionIds,
            feedback = dto.feedback.map { item ->
                ProfileExamFeedback(
                    questionId = item.id,
                    correctAnswer = item.correctAnswer,
                    hint = item.hint?.takeIf { it.isNotBlank() },
                )
            },
        )
    }

    /** Parses update profile. */
    public fun parseUpdateProfile(rawJson: String): UpdateResult {
        val dto = json.decodeFromString<UpdateProfileDto>(rawJson)
        // A successful reply passes the server's changes through unchanged; only the failure path
        // builds a message.
        return if (dto.ok) UpdateResult.UpdateSuccess(dto.changes) else {
            val code = dto.reason ?: "unknown"
            // The message is chosen in three steps. A "length" reason on display_name or username
            // gets its own range text. Otherwise errorMessages is looked up by code, and if that
            // has no entry the generic text is used. Example: reason "length" with field "bio" has
            // no errorMessages entry and gets the generic text. A null field skips the block and
            // does the same lookup.
            val message = dto.field?.let {
                if (code == "length" && it == "display_name") "昵称长度需为 1–32 个字符"
                else if (code == "length" && it == "username") "用户名长度需为 1–20 个字符"
                else errorMessages[code]
            } ?: errorMessages[code] ?: "操作失败，请稍后重试"
            UpdateResult.UpdateFailure(dto.field, code, message, dto.nextAllowedAt)
        }
    }

    /** Parses verify geetest. */
    public fun parseVerifyGeetest(rawJson: String, requireSuccess: Boolean): ProofResult {
        val dto = json.decodeFromString<VerifyGeetestDto>(rawJson)
        val proof = dto.proofId
        // Success needs all three conditions: requireSuccess set, dto.ok, and a non-blank proofId.
        // When requireSuccess is false the result is always a failure, whose error defaults to
        // "captcha_failed".
        return if (requireSuccess && dto.ok && !proof.isNullOrBlank()) {
            ProofResult.ProofSuccess(proof)
        } else {
            ProofResult.ProofFailure(dto.error ?: "captcha_failed", dto.reason)
        }
    }

    /** Parses start exam. */
    public fun parseStartExam(rawJson: String): SubmitResult {
        val dto = json.decodeFromString<StartExamDto>(rawJson)
        if (!dto.ok) {
            // The retry delay prefers retryAfterSeconds and falls back to retryAfter, so either
            // key name from the server is honoured.
            return SubmitResult.Failure(
                code = dto.error ?: "unknown",
                retryAfterSeconds = dto.retryAfterSeconds ?: dto.retryAfter,
                lockedUntil = dto.lockedUntil,
                lockReason = dto.reason,
            )
        }
        // Even with ok set, a missing attemptId or an unrecognised part gives a bare "unknown"
        // failure instead of a partial attempt.
        val attemptId = dto.attemptId ?: return SubmitResult.Failure("unknown")
        val part = parseExamPart(dto.part) ?: return SubmitResult.Failure("unknown")
        // Question types other than single, judge or multi become Unknown, and a contributor with
        // a blank name becomes null, so one odd question does not fail the whole attempt.
        val questions = dto.questions.map { question ->
            ProfileExamQuestion(
                question.id,
                parseQuestionType(question.type),
                question.body,
                question.options.map { ExamOption(it.key, it.text) },
                question.contributor?.let { parseExamContributor(it) },
            )
        }
        // Start and deadline times go through parseEpochMillis, so an absent or unparseable
        // timestamp becomes null instead of throwing.
        return SubmitResult.Success(
            ProfileExamAttempt(
                attemptId = attemptId,
                part = part,
                passRatio = dto.passRatio,
                questions = questions,
                minDurationSeconds = dto.minDurationSeconds,
                maxDurationSeconds = dto.maxDurationSeconds,
                startedAtEpochMs = parseEpochMillis(dto.startedAt),
                deadlineAtEpochMs = parseEpochMillis(dto.deadlineAt),
            ),
        )
    }

    /** Parses exam status. */
    public fun parseExamStatus(rawJson: String): ProfileExamStatus? {
        val dto = json.decodeFromString<ExamStatusDto>(rawJson)
        // Any non-ok reply becomes null, so the caller gets no error code. nextPart is also null
        // when absent or not one of the two known parts.
        if (!dto.ok) return null
        return ProfileExamStatus(
            emailVerified = dto.emailVerified,
            etiquettePassed = dto.etiquettePassed,
            comprehensivePassed = dto.comprehensivePassed,
            nextPart = parseExamPart(dto.nextPart),
            etiquetteCooldownUntil = dto.etiquetteCooldownUntil,
            comprehensiveCooldownUntil = dto.comprehensiveCooldownUntil,
            etiquetteLockedUntil = dto.etiquetteLockedUntil,
            etiquetteLockReason = dto.etiquetteLockReason,
            comprehensiveLockedUntil = dto.comprehensiveLockedUntil,
            comprehensiveLockReason = dto.comprehensiveLockReason,
        )
    }

    /** Parses set favorite. */
    public fun parseSetFavorite(rawJson: String): SetFavoriteResult {
        val dto = json.decodeFromString<SetFavoriteDto>(rawJson)
        if (!dto.ok) {
            val code = dto.error ?: "unknown"
            // Codes missing from favoriteMessages, including the "unknown" default, get the
            // generic favorite failure text.
            return SetFavoriteResult.Failure(code, favoriteMessages[code] ?: "收藏更新失败，请稍后重试")
        }
        // FavoriteStatus.fromCode can return null, as the fallback in parseFavoritePage shows, and
        // that null goes into Success unchanged.
        return SetFavoriteResult.Success(FavoriteStatus.fromCode(dto.status))
    }

    /** Parses favorite page. */
    public fun parseFavoritePage(rawJson: String): ProfileFavoritePage {
        val dto = json.decodeFromString<FavoritePageDto>(rawJson)
        // Unlike most methods here, a failed favorites page is reported by throwing
        // ProfileFavoritesException instead of by returning a result.
        if (!dto.ok) throw ProfileFavoritesException(dto.error ?: "unknown")
        return ProfileFavoritePage(
            summary = ProfileFavoriteSummary(
                total = dto.counts.total,
                plan = dto.counts.plan,
                watching = dto.counts.watching,
                watched = dto.counts.watched,
            ),
            items = dto.items.mapNotNull { item ->
                val anime = item.anime ?: return@mapNotNull null
                // Items without an anime object are dropped by mapNotNull, so items can hold fewer
                // entries than the DTO. An unknown status defaults to PlanToWatch, and
                // bangumiScore accepts either a JSON number or numeric text.
                ProfileFavoriteAnime(
                    animeId = anime.id,
                    status = FavoriteStatus.fromCode(item.status) ?: FavoriteStatus.PlanToWatch,
                    favoritedAt = item.createdAt,
                    title = anime.title,
                    coverUrl = anime.coverUrl,
                    releaseYear = anime.releaseYear,
                    bangumiScore = parseDoubleOrNull(anime.bangumiScore),
                    isFinished = anime.isFinished,
                    totalEpisodes = anime.totalEpisodes,
                    currentEpisodes = anime.currentEpisodes,
                    format = anime.format,
                )
            },
            filteredTotal = dto.total,
            hidden = dto.hidden,
            limit = dto.limit,
            offset = dto.offset,
            hasMore = dto.hasMore,
        )
    }

    /** Parses order page. */
    public fun parseOrderPage(rawJson: String): ProfileOrderPage {
        val dto = json.decodeFromString<OrderPageDto>(rawJson)
        if (!dto.ok) {
            // Not being signed in yields an empty page with default totals instead of an error;
            // every other failure code throws ProfileOrdersException.
            if (dto.error == "not_signed_in") return ProfileOrderPage(emptyList())
            throw ProfileOrdersException(dto.error ?: "unknown")
        }
        // Every order goes through mapOrder, so list and detail views apply the same name, price
        // and payUrl rules.
        val items = dto.items.map { mapOrder(it) }
        return ProfileOrderPage(
            items = items,
            total = dto.total,
            counts = ProfileOrderCounts(
                pending = dto.counts.pending,
                paid = dto.counts.paid,
                cancelled = dto.counts.cancelled,
                expired = dto.counts.expired,
                refunded = dto.counts.refunded,
            ),
            hasMore = dto.hasMore,
        )
    }

    /** Parses order detail. */
    public fun parseOrderDetail(rawJson: String): OrderDetailResult {
        val dto = json.decodeFromString<OrderDetailDto>(rawJson)
        // Success needs both ok and a non-null order; an ok reply with no order falls through to a
        // failure coded with dto.error or "unknown".
        if (dto.ok && dto.order != null) return OrderDetailResult.Success(mapOrder(dto.order))
        // Only not_signed_in and order_not_found get specific messages; any other code, including
        // "unknown", gets the generic load-failure text.
        val error = dto.error ?: "unknown"
        return OrderDetailResult.Failure(
            error,
            when (error) {
                "not_signed_in" -> "请先登录"
                "order_not_found" -> "找不到这笔订单"
                else -> "订单加载失败，请稍后重试"
            },
        )
    }

    /** Parses membership plans. */
    public fun parseMembershipPlans(rawJson: String): List<ProfileMembershipPlan> {
        // The reply is a bare JSON array with no ok envelope. A missing or unreadable price
        // becomes 0.0, while originalPrice stays null, and promotion times that fail to parse
        // become null.
        return json.decodeFromString<List<MembershipPlanDto>>(rawJson).map { item ->
            ProfileMembershipPlan(
                id = item.id,
                name = item.name,
                description = item.description,
                durationDays = item.durationDays,
                price = parseDoubleOrZero(item.price),
                originalPrice = parseDoubleOrNull(item.originalPrice),
                badge = item.badge,
                isRecommended = item.isRecommended,
                isPermanent = item.isPermanent,
                promotionStartAt = IsoTimestampParser.parseOrNull(item.promotionStartAt),
                promotionEndAt = IsoTimestampParser.parseOrNull(item.promotionEndAt),
            )
        }
    }

    /** Parses preset avatars. */
    public fun parsePresetAvatars(rawJson: String): List<ProfilePresetAvatar> {
        // Also a bare array; each entry's url and sortOrder are copied as given, and the list
        // keeps the server's order.
        return json.decodeFromString<List<PresetAvatarDto>>(rawJson).map {
            ProfilePresetAvatar(url = it.url, sortOrder = it.sortOrder)
        }
    }

    /** Parses clear history. */
    public fun parseClearHistory(rawJson: String): DeletePlayProgressResult {
        // Shares DeletePlayProgressDto and its handling with parseDeleteWatchRecord; only the
        // fallback failure message differs, and the server's code is kept.
        val dto = json.decodeFromString<DeletePlayProgressDto>(rawJson)
        if (!dto.ok) {
            val code = dto.error ?: "unknown"
            return DeletePlayProgressResult.Failure(code, "清空观看历史失败，请稍后重试")
        }
        return DeletePlayProgressResult.Success(dto.deleted)
    }

    /** Parses continue watching. */
    public fun parseContinueWatching(rawJson: String): List<ProfileContinueWatchingItem> {
        // A bare array of progress rows. The episode number is normalised by parseEpisodeNumber,
        // so 3.0 becomes "3" and a missing value becomes an empty string.
        return json.decodeFromString<List<ContinueWatchingDto>>(rawJson).map {
            ProfileContinueWatchingItem(
                animeId = it.animeId,
                animeTitle = it.animeTitle,
                animeCoverUrl = it.animeCoverUrl,
                null,
                totalEpisodes = it.animeTotalEpisodes,
                isFinished = it.animeIsFinished,
                episodeId = it.episodeId,
                episodeNumber = parseEpisodeNumber(it.episodeNumber),
                episodeTitle = it.episodeTitle,
                positionMs = it.positionMs,
                durationMs = it.durationMs,
                lastPlayerCode = it.lastPlayerCode,
                lastPlayedAt = it.lastPlayedAt,
            )
        }
    }

    /** Parses delete watch record. */
    public fun parseDeleteWatchRecord(rawJson: String): DeletePlayProgressResult {
        // Same shape as parseClearHistory, except for the message used when deleting a single
        // record fails.
        val dto = json.decodeFromString<DeletePlayProgressDto>(rawJson)
        if (!dto.ok) {
            val code = dto.error ?: "unknown"
            return DeletePlayProgressResult.Failure(code, "删除观看记录失败，请稍后重试")
        }
        return DeletePlayProgressResult.Success(dto.deleted)
    }

    /** Parses email function. */
    public fun parseEmailFunction(rawJson: String, isSend: Boolean): EmailVerificationResult {
        val dto = json.decodeFromString<EmailFunctionDto>(rawJson)
        // isSend picks how the same DTO is read. When sending, an already-verified flag wins.
        // Otherwise sent counts as success only with both expiresAt and maskedEmail present, and
        // anything else is a generic failure.
        return if (isSend) {
            when {
                dto.alreadyVerified ->
                    EmailVerificationResult.EmailVerificationSuccess(
                        alreadyVerified = true,
                        expiresAt = null,
                        maskedEmail = null,
                    )
                dto.sent && dto.expiresAt != null && dto.maskedEmail != null ->
                    EmailVerificationResult.EmailVerificationSuccess(
                        alreadyVerified = false,
                        expiresAt = dto.expiresAt,
                        maskedEmail = dto.maskedEmail,
                    )
                else -> EmailVerificationResult.EmailVerificationFailure("unknown", "返回数据异常，请重试")
            }
        } else {
            // The non-send branch always builds a failure. Its message prefers the server's own
            // text and falls back to captchaErrorMessage for the code, with retryAfter passed
            // through.
            val code = dto.error ?: "unknown"
            EmailVerificationResult.EmailVerificationFailure(
                code = code,
                message = dto.message ?: captchaErrorMessage(code),
                retryAfterSeconds = dto.retryAfter,
            )
        }
    }

    /** Parses confirm email verification. */
    public fun parseConfirmEmailVerification(rawJson: String): EmailChangeResult {
        val dto = json.decodeFromString<ConfirmEmailVerificationDto>(rawJson)
        // Only the success flag is checked; alreadyVerified and rewardPoints are passed through as
        // decoded.
        return if (dto.success) {
            EmailChangeResult.EmailChangeSuccess(
                alreadyVerified = dto.alreadyVerified,
                rewardPoints = dto.rewardPoints,
            )
        } else {
            EmailChangeResult.EmailChangeFailure("unknown", "返回数据异常，请重试")
        }
    }

    /** Parses confirm email change. */
    public fun parseConfirmEmailChange(rawJson: String): EmailChangeResult {
        val dto = json.decodeFromString<ConfirmEmailChangeDto>(rawJson)
        val newEmail = dto.newEmail
        // Success also requires newEmail, because the change result is built around it; a missing
        // address becomes a generic failure.
        return if (dto.success && newEmail != null) {
            EmailChangeResult.EmailChangeSuccess(
                newEmail = newEmail,
                previousEmail = dto.previousEmail,
                rewardPoints = dto.rewardPoints,
            )
        } else {
            EmailChangeResult.EmailChangeFailure("unknown", "返回数据异常，请重试")
        }
    }

    /** Parses email taken result. */
    public fun parseEmailTakenResult(raw: String?): EmailChangeResult {
        // Recognises EMAIL_TAKEN and reports it with the failure code "email_taken".
        return parseAuthError(raw, emailTakenField = "email_taken")
    }

    /** Parses auth result. */
    public fun parseAuthResult(raw: String?): EmailChangeResult {
        // Passing null means EMAIL_TAKEN is not recognised and falls through to the later checks.
        return parseAuthError(raw, emailTakenField = null)
    }

    /** Parses auth error. */
    public fun parseAuthError(rawError: String?, emailTakenField: String?): EmailChangeResult {
        // A null input becomes an empty string and ends at the generic failure. Markers are
        // matched as case-insensitive substrings in this fixed order, and the first match wins.
        // For example, text containing both TOO_MANY_ATTEMPTS and TOO_MANY_REQUESTS yields
        // too_many_attempts.
        val text = rawError.orEmpty()
        return when {
            text.contains("INVALID_CODE", ignoreCase = true) ->
                EmailChangeResult.EmailChangeFailure("invalid_code", "验证码错误")
            text.contains("NO_ACTIVE_CODE", ignoreCase = true) ->
                EmailChangeResult.EmailChangeFailure("no_active_code", "没有有效的验证码，请重新发送")
            text.contains("TOO_MANY_ATTEMPTS", ignoreCase = true) ->
                EmailChangeResult.EmailChangeFailure("too_many_attempts", "尝试次数过多，请重新发送验证码")
            text.contains("TOO_MANY_REQUESTS", ignoreCase = true) ->
                EmailChangeResult.EmailChangeFailure("too_many_requests", "操作过于频繁，请稍后再试")
            // The failure code here is the caller-supplied emailTakenField, not a fixed string.
            text.contains("EMAIL_TAKEN", ignoreCase = true) && emailTakenField != null ->
                EmailChangeResult.EmailChangeFailure(emailTakenField, "该邮箱已被其它账号占用")
            text.contains("MISSING_USER_ASSETS", ignoreCase = true) ->
                EmailChangeResult.EmailChangeFailure("missing_user_assets", "账号资产初始化异常，请联系站点管理员")
            // AUTH_REQUIRED is reported with the code "unauthorized", not with the marker's own
            // name.
            text.contains("AUTH_REQUIRED", ignoreCase = true) ->
                EmailChangeResult.EmailChangeFailure("unauthorized", "请先登录")
            else -> EmailChangeResult.EmailChangeFailure("unknown", "操作失败，请稍后重试")
        }
    }

    private fun mapOrder(dto: OrderDto): ProfileOrder {
        // With no product snapshot, every derived field falls back to its last default: name "会员",
        // null duration and null original price.
        val snapshot = dto.productSnapshot
        val product = snapshot?.matchedProduct
        // Counts as legacy only when the snapshot's legacy flag is exactly true; a missing flag or
        // missing snapshot gives false.
        val legacy = snapshot?.legacy == true
        // The name comes from the matched product, then the snapshot's productName, then its name,
        // then a month label for legacy orders only, then a default. Duration uses month times 30
        // even for non-legacy orders, so month 3 gives 90 days. The payUrl is trimmed and kept
        // only when it is an HTTP URL and the order is Pending.
        return ProfileOrder(
            id = dto.id,
            tradeNo = dto.tradeNo,
            productName = product?.name
                ?: snapshot?.productName
                ?: snapshot?.name
                ?: snapshot?.month?.takeIf { legacy }?.let { "$it 月会员" }
                ?: "会员",
            durationDays = product?.durationDays
                ?: snapshot?.durationDays
                ?: snapshot?.month?.let { it * 30 },
            amount = parseDoubleOrZero(dto.amount),
            originalPrice = parseDoubleOrNull(product?.currentOriginalPrice)
                ?: parseDoubleOrNull(snapshot?.originalPrice),
            payMethod = dto.payMethod,
            status = parseOrderStatus(dto.status),
            createdAt = dto.createdAt,
            paidAt = dto.paidAt,
            isLegacy = legacy,
            payUrl = dto.payUrl
                ?.trim()
                ?.takeIf { PaymentSupport.isHttpUrl(it) }
                ?.takeIf { parseOrderStatus(dto.status) == ProfileOrderStatus.Pending },
            expiresAt = dto.expiresAt,
            canCancel = dto.canCancel,
        )
    }

    /** Reads a number from a JSON primitive, falling back to parsing its text. */
    private fun parseDoubleOrNull(element: JsonElement?): Double? {
        // Numbers and numeric text both give a value, and JSON null gives null. An object or array
        // makes jsonPrimitive throw, since it only accepts primitives.
        val primitive = element?.jsonPrimitive ?: return null
        return primitive.doubleOrNull ?: primitive.contentOrNull?.toDoubleOrNull()
    }

    /**
     * Used for amounts that must have a value: anything missing or unreadable counts as 0.0.
     */
    private fun parseDoubleOrZero(element: JsonElement?): Double {
        return parseDoubleOrNull(element) ?: 0.0
    }

    /** Formats an episode number, dropping the fraction of whole numbers. */
    private fun parseEpisodeNumber(element: JsonElement?): String {
        // Whole numbers lose their fraction and other text is kept as is: 12 and 12.0 give "12",
        // 12.5 stays "12.5", and non-numeric text such as "SP" stays unchanged.
        val primitive = element?.jsonPrimitive ?: return ""
        var text = primitive.content
        val number = text.toDoubleOrNull()
        if (number != null && number % 1.0 == 0.0) {
            text = number.toLong().toString()
        }
        return text
    }

    private fun parseExamContributor(dto: ExamContributorDto): ProfileExamContributor? {
        // A blank display name means no contributor at all. The avatar URL is kept only when the
        // avatar kind is "url" and the trimmed URL is non-empty.
        val name = dto.displayName.trim()
        if (name.isEmpty()) return null
        val avatarUrl = dto.avatar
            ?.takeIf { it.kind == "url" }
            ?.url
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return ProfileExamContributor(name, avatarUrl)
    }

    /**
     * A null or unparseable timestamp gives null instead of an exception.
     */
    private fun parseEpochMillis(value: String?): Long? {
        return IsoTimestampParser.parseOrNull(value)?.toEpochMilli()
    }

    /**
     * Matching is exact and case-sensitive; any other value, including null, means no part.
     */
    private fun parseExamPart(value: String?): ProfileExamPart? =
        when (value) {
            "etiquette" -> ProfileExamPart.Etiquette
            "comprehensive" -> ProfileExamPart.Comprehensive
            else -> null
        }

    /**
     * Unrecognised statuses map to Unknown instead of failing. mapOrder calls this twice, once for
     * status and once for the payUrl check.
     */
    private fun parseOrderStatus(value: String): ProfileOrderStatus =
        when (value) {
            "expired" -> ProfileOrderStatus.Expired
            "refunded" -> ProfileOrderStatus.Refunded
            "pending" -> ProfileOrderStatus.Pending
            "paid" -> ProfileOrderStatus.Paid
            "cancelled" -> ProfileOrderStatus.Cancelled
            else -> ProfileOrderStatus.Unknown
        }

    /**
     * Any unrecognised type string maps to Unknown, so new server types do not break parsing.
     */
    private fun parseQuestionType(value: String): ProfileExamQuestionType =
        when (value) {
            "single" -> ProfileExamQuestionType.Single
            "judge" -> ProfileExamQuestionType.Judge
            "multi" -> ProfileExamQuestionType.Multi
            else -> ProfileExamQuestionType.Unknown
        }

    /**
     * Holds the message tables and helpers shared by all instances; only errorMessages is public.
     */
    public companion object {
        /** Messages for profile update failure reasons. */
        public val errorMessages: Map<String, String> = mapOf(
            "empty" to "请输入用户名",
            "whitespace" to "用户名首尾不能有空格",
            "charset" to "用户名含有非法字符",
            "email_like" to "用户名不能包含 @",
            "control_char" to "用户名含有非法字符",
            "invisible" to "用户名含有不可见字符",
            "cjk" to "用户名暂不支持中文，请使用字母、数字",
            "reserved" to "该用户名为系统保留，请换一个",
            "reserved_for_legacy" to "该用户名已被老用户预留",
            "taken" to "该用户名已被占用",
            "cooldown" to "距离上次修改不足 30 天，请稍后再试",
            "not_in_preset" to "请选择预设头像",
            "unauthenticated" to "请先登录",
            "profile_not_found" to "账号资料缺失，请联系管理员",
        )

        /**
         * Codes that are not listed here use the fallback text supplied in parseSetFavorite.
         */
        private val favoriteMessages = mapOf(
            "not_signed_in" to "请先登录",
            "not_found" to "未找到该番剧",
            "invalid" to "收藏状态无效",
        )

        /**
         * Reached only when the email reply carries no message of its own; unknown codes get the
         * generic text.
         */
        private fun captchaErrorMessage(code: String): String =
            when (code) {
                "captcha_failed" -> "安全验证未通过，请重试"
                "captcha_unavailable" -> "验证服务暂时不可用，请稍后重试"
                "captcha_required" -> "请先完成安全验证"
                "captcha_misconfigured" -> "验证配置异常，请联系管理员"
                "captcha_error" -> "验证数据异常，请重新验证"
                else -> "操作失败，请稍后重试"
            }

        /**
         * ignoreUnknownKeys tolerates extra fields, explicitNulls = false lets omitted nullable
         * fields decode as null, and isLenient accepts loosely quoted input.
         */
        private fun JsonBuilder.configureJson() {
            ignoreUnknownKeys = true
            explicitNulls = false
            isLenient = true
        }
    }
}
