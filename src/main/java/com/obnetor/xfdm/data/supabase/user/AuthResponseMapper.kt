/*
 * Turns Supabase auth errors, legacy-login and edge-function JSON replies, and access-token claims
 * into the app's result types and Chinese user-facing messages. The sign-in and sign-up error
 * mappers test the exception's error code and HTTP status in a fixed order and return the first
 * match. Legacy login replies either become a UserSession, built with no user attached, or a
 * failure chosen by the status string. verifySession and toUserProfile both decode the JWT payload
 * and read VIP claims through parseVipStatus. The companion's formatter, JSON settings and
 * username message table are shared by all of these methods.
 */
package com.obnetor.xfdm.data.supabase.user

import dravovex.AdSessionState
import com.obnetor.xfdm.domain.repository.MaskedEmailResult
import com.obnetor.xfdm.domain.repository.Outcome
import com.obnetor.xfdm.domain.repository.SignInResult
import com.obnetor.xfdm.domain.repository.SignUpResult
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.gotrue.exception.AuthErrorCode
import io.github.jan.supabase.gotrue.exception.AuthRestException
import io.github.jan.supabase.gotrue.user.UserSession
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import app.session.UserProfile
import app.session.UsernameAvailability
import app.timestamps.IsoTimestampParser

/** 纯函数集合：错误码 → 用户可读文案、JWT 解码、会话校验。无状态。 */
class AuthResponseMapper @Inject constructor() {

    /**
     * Shared by mapSignUpError and mapSignUpRestError, so both sign-up paths show the same
     * domain-rejection message.
     */
    fun emailDomainNotAllowed(cause: Throwable): SignUpResult.Failure = SignUpResult.Failure(
        code = SignUpResult.FailureCode.EmailDomainNotAllowed,
        message = "该邮箱域名暂不支持注册，请使用 QQ、163、Gmail 等常用邮箱",
        cause = cause,
    )

    fun emailTaken(cause: Throwable? = null): SignUpResult.Failure = SignUpResult.Failure(
        code = SignUpResult.FailureCode.EmailTaken,
        message = "该邮箱已注册，请直接登录",
        cause = cause,
    )

    /**
     * A null input or a timestamp that parseOrNull rejects gives null, and callers then use their
     * own generic wording. The zone is applied on each call, so the device's current default zone
     * is used.
     */
    fun formatLockedUntil(lockedUntil: String?): String? {
        if (lockedUntil == null) return null
        val instant = IsoTimestampParser.parseOrNull(lockedUntil) ?: return null
        return timeFormatter.withZone(ZoneId.systemDefault()).format(instant)
    }

    /**
     * Matches on the English server text, checking both description and message, because the
     * rejection is recognised by wording rather than by an error code.
     */
    fun isEmailDomainNotAllowed(cause: RestException): Boolean = cause.description.orEmpty().contains("Email domain is not allowed") ||
            cause.message.orEmpty().contains("Email domain is not allowed")

    /**
     * Any one of three auth error codes, or a bare HTTP 409, counts as an existing account.
     */
    fun isUserAlreadyExists(cause: AuthRestException): Boolean = cause.errorCode == AuthErrorCode.UserAlreadyExists ||
            cause.errorCode == AuthErrorCode.EmailExists ||
            cause.errorCode == AuthErrorCode.Conflict ||
            cause.statusCode == 409

    /**
     * Picks the result from the status string alone. A null status or an unlisted one falls to the
     * final branch. Only the "migrated" and "already_migrated" statuses can yield a session, and
     * only when the reply carries one.
     */
    fun mapLegacyLoginResponse(dto: LegacyLoginResponseDto): SessionImportResult = when (dto.status) {
        "migrated", "already_migrated" -> dto.session?.let { session ->
            SessionImportResult.ImportSession(session.toUserSession())
        } ?: SessionImportResult.Failure(
            code = SignInResult.FailureCode.Unknown,
            message = "登录态返回异常，请重试",
            remoteCode = "session_missing",
        )

        "migration_incomplete" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.MigrationPending,
            message = "该账号的迁移未完成，请联系客服处理",
            remoteCode = dto.status,
        )

        "wrong_password" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.InvalidCredentials,
            message = dto.attemptsRemaining
                ?.takeIf { it > 0 }
                ?.let { "密码不正确，还可尝试 $it 次" }
                ?: "密码不正确",
        )

        "locked" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.AccountLocked,
            message = formatLockedUntil(dto.lockedUntil)
                ?.let { "尝试过于频繁，账号已临时锁定，请于 $it 后再试" }
                ?: "尝试过于频繁，账号已临时锁定，请稍后再试",
        )

        "rate_limited" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.RateLimited,
            message = "操作过于频繁" + dto.retryAfter
                ?.takeIf { it > 0 }
                ?.let { "，请 $it 秒后再试" }
                .orEmpty()
                .ifEmpty { "，请稍后再试" },
            remoteCode = dto.status,
        )

        "needs_rename" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.MigrationPending,
            message = "你的老账号需要额外的迁移设置，该功能即将上线，敬请期待",
        )

        "needs_full_setup" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.MigrationPending,
            message = "你的老账号需要额外的迁移设置，该功能即将上线，敬请期待",
        )

        "username_unavailable" -> {
            // For example, reason "reserved" gives the reserved-name text from errorMessages. Null
            // or "taken" give the fixed migration text. An unknown key also falls back to that
            // text.
            val reason = dto.reason
            val message = when (reason) {
                null, "taken" -> "原用户名已被占用，迁移失败，请联系客服"
                else -> errorMessages[reason] ?: "原用户名已被占用，迁移失败，请联系客服"
            }
            // remoteCode carries the raw reason and may be null.
            SessionImportResult.Failure(
                code = SignInResult.FailureCode.MigrationPending,
                message = message,
                remoteCode = reason,
            )
        }

        "already_migrated_password_changed" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.AccountMigrated,
            message = "该账号已迁移完成，且密码已在新站修改过。请用新密码登录，或用绑定邮箱重置密码",
            remoteCode = dto.status,
        )

        "already_migrated_use_email" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.AccountMigrated,
            message = dto.emailHint
                ?.takeIf { it.isNotBlank() }
                ?.let { "该账号已迁移完成，登录邮箱已改为 $it，请改用邮箱登录" }
                ?: "该账号已迁移完成，登录邮箱已变更，请改用邮箱登录",
            remoteCode = dto.status,
        )

        "not_found" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.NotFound,
            message = "未找到该用户名，请检查输入",
        )

        "error" -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.Unknown,
            message = when (dto.code) {
                "sign_in_failed" -> "登录暂时不可用，请稍后重试"
                "sign_in_failed_after_migration" -> "账号迁移已完成，请重新登录"
                else -> "登录失败，请稍后重试"
            },
            remoteCode = dto.code ?: dto.status,
        )

        else -> SessionImportResult.Failure(
            code = SignInResult.FailureCode.Unknown,
            message = "登录失败，请稍后重试",
            remoteCode = dto.status ?: dto.code,
        )
    }

    /**
     * A missing access token yields default VipClaims. UUID.fromString throws
     * IllegalArgumentException on a malformed id, so a bad profile id fails the whole mapping.
     */
    fun toUserProfile(
        dto: ProfileDto,
        email: String?,
        accessToken: String?,
        avatarOverride: String?,
    ): UserProfile {
        // VIP data comes only from the token claims, never from the profile row.
        val vipStatus = accessToken?.let { parseVipStatus(it) } ?: VipClaims()
        // A non-null avatarOverride always wins over the stored avatar URL.
        return UserProfile(
            id = UUID.fromString(dto.id),
            email = email,
            username = dto.username,
            displayName = dto.displayName,
            avatarUrl = avatarOverride ?: dto.avatarUrl,
            needsEmailSetup = dto.needsEmailSetup,
            emailVerifiedAt = dto.emailVerifiedAt?.let { parseInstant(it) },
            vipExpiresAt = vipStatus.expiresAt,
            vipIsPermanent = vipStatus.isPermanent,
            usernameChangedAt = dto.usernameChangedAt?.let { parseInstant(it) },
            needsUsernameChange = dto.needsUsernameChange,
        )
    }

    /**
     * Branches are tried top to bottom. The raw error string "invalid_credentials" is checked
     * before any AuthErrorCode.
     */
    fun mapSignInError(cause: AuthRestException): SignInResult.Failure = when {
        cause.error == "invalid_credentials" -> SignInResult.Failure(
            code = SignInResult.FailureCode.InvalidCredentials,
            message = "邮箱或密码不正确",
            cause = cause,
        )

        // Only the last two branches fill remoteCode, with the raw error string.
        cause.errorCode == AuthErrorCode.EmailNotConfirmed -> SignInResult.Failure(
            code = SignInResult.FailureCode.EmailNotConfirmed,
            message = "邮箱尚未验证，请查收确认邮件",
            cause = cause,
        )

        // Both request-rate and email-send rate limits map to the same RateLimited failure.
        cause.errorCode == AuthErrorCode.OverRequestRateLimit || cause.errorCode == AuthErrorCode.OverEmailSendRateLimit -> SignInResult.Failure(
            code = SignInResult.FailureCode.RateLimited,
            message = "请求过于频繁，请稍后再试",
            cause = cause,
        )

        cause.errorCode == AuthErrorCode.UserBanned -> SignInResult.Failure(
            code = SignInResult.FailureCode.AccountLocked,
            message = "账号已被限制登录，请联系客服",
            cause = cause,
        )

        // A validation failure is reported as InvalidCredentials, but with an email-format
        // message.
        cause.errorCode == AuthErrorCode.ValidationFailed -> SignInResult.Failure(
            code = SignInResult.FailureCode.InvalidCredentials,
            message = "邮箱格式不正确",
            cause = cause,
        )

        cause.errorCode == AuthErrorCode.EmailProviderDisabled -> SignInResult.Failure(
            code = SignInResult.FailureCode.Unknown,
            message = "邮箱登录暂不可用，请稍后重试",
            cause = cause,
            remoteCode = cause.error,
        )

        else -> SignInResult.Failure(
            code = SignInResult.FailureCode.Unknown,
            message = "登录失败，请稍后重试",
            cause = cause,
            remoteCode = cause.error,
        )
    }

    /**
     * The order decides overlaps. A domain rejection that also carries status 409 still gets the
     * domain message, because the domain check comes first.
     */
    fun mapSignUpError(cause: AuthRestException): SignUpResult.Failure = when {
        isEmailDomainNotAllowed(cause) -> emailDomainNotAllowed(cause)
        isUserAlreadyExists(cause) -> emailTaken(cause)
        // Same rate-limit pair as in mapSignInError, mapped to the sign-up failure type.
        cause.errorCode == AuthErrorCode.OverRequestRateLimit || cause.errorCode == AuthErrorCode.OverEmailSendRateLimit -> SignUpResult.Failure(
            code = SignUpResult.FailureCode.RateLimited,
            message = "请求过于频繁，请稍后再试",
            cause = cause,
        )

        // AuthErrorCode.UnexpectedFailure is reported to the user as a username that was just
        // taken.
        cause.errorCode == AuthErrorCode.UnexpectedFailure -> SignUpResult.Failure(
            code = SignUpResult.FailureCode.UsernameTaken,
            message = "该用户名刚被占用，请换一个",
            cause = cause,
        )

        else -> SignUpResult.Failure(
            code = SignUpResult.FailureCode.Unknown,
            message = "操作失败，请稍后重试",
            cause = cause,
        )
    }

    /**
     * A plain RestException has no auth error code, so only the text check and status 409 are
     * available.
     */
    fun mapSignUpRestError(cause: RestException): SignUpResult.Failure = when {
        isEmailDomainNotAllowed(cause) -> emailDomainNotAllowed(cause)
        cause.statusCode == 409 -> emailTaken(cause)
        else -> SignUpResult.Failure(
            code = SignUpResult.FailureCode.Unknown,
            message = "操作失败，请稍后重试",
            cause = cause,
        )
    }

    /**
     * An available name returns at once and ignores any reason. A null reason becomes "unknown",
     * which has no entry in errorMessages, so the generic text is shown.
     */
    fun mapUsernameAvailability(dto: UsernameAvailabilityDto): UsernameAvailability {
        if (dto.available) return UsernameAvailability.Available
        val reason = dto.reason ?: "unknown"
        return UsernameAvailability.Unavailable(
            reason = reason,
            message = errorMessages[reason] ?: "该用户名不可用",
        )
    }

    fun parseInstant(value: String): Instant = IsoTimestampParser.parseOrThrow(value)

    /**
     * Any decode failure, whether malformed JSON or a field that fails deserialization, is caught
     * by runCatching and reported as "unavailable". Unknown keys are ignored by the shared Json.
     */
    fun parsePasswordResetResponse(rawJson: String, strict: Boolean): Outcome {
        val dto = runCatching {
            json.decodeFromString(PasswordResetFunctionDto.serializer(), rawJson)
        }.getOrNull()
        if (dto == null) {
            return Outcome.Failure(
                code = "unavailable",
                message = "服务暂时不可用，请稍后重试",
            )
        }
        // When strict is false, a Failure is returned whatever dto.ok holds. Its code is
        // dto.error, or "unknown" when that is null, and the server's retryAfter is passed on.
        if (!strict) {
            val code = dto.error ?: "unknown"
            return Outcome.Failure(
                code = code,
                message = passwordResetMessage(code, dto.message),
                retryAfterSeconds = dto.retryAfter,
            )
        }

        // In strict mode only dto.ok decides, and a false ok gets a generic malformed-reply
        // message.
        return if (dto.ok) {
            Outcome.Success
        } else {
            Outcome.Failure(code = "unknown", message = "返回数据异常，请重试")
        }
    }

    /**
     * Decodes the same PasswordResetFunctionDto and follows the same strict and non-strict split
     * as parsePasswordResetResponse. The difference is that success is judged by dto.sent and
     * returns the masked email and its expiry.
     */
    fun parseOtpSendResponse(rawJson: String, strict: Boolean): MaskedEmailResult {
        val dto = runCatching {
            json.decodeFromString(PasswordResetFunctionDto.serializer(), rawJson)
        }.getOrNull()
        if (dto == null) {
            return MaskedEmailResult.Failure(
                code = "unavailable",
                message = "服务暂时不可用，请稍后重试",
            )
        }
        if (!strict) {
            val code = dto.error ?: "unknown"
            return MaskedEmailResult.Failure(
                code = code,
                message = emailSendMessage(code, dto.message),
                retryAfterSeconds = dto.retryAfter,
            )
        }

        return if (dto.sent) {
            MaskedEmailResult.Success(maskedEmail = dto.maskedEmail, expiresAt = dto.expiresAt)
        } else {
            MaskedEmailResult.Failure(code = "unknown", message = "返回数据异常，请重试")
        }
    }

    /**
     * Known codes get fixed texts, and several share one text. An unknown code uses the server's
     * own message, or a generic line when that is null.
     */
    fun passwordResetMessage(code: String, fallback: String?): String = when (code) {
        "invalid_password" -> "密码至少需要 6 位"
        "weak_password" -> "密码强度不足，请换一个更复杂的密码"
        "invalid_or_expired_code" -> "验证码错误或已过期，请重新获取"
        "invalid_email" -> "请输入有效的邮箱地址"
        "too_many_requests" -> "尝试次数过多，请重新获取验证码"
        "invalid_code" -> "验证码格式错误，请输入 6 位数字"
        "same_password" -> "新密码不能与原密码相同"
        "too_many_attempts" -> "尝试次数过多，请重新获取验证码"
        "password_update_failed" -> "服务暂时不可用，请稍后重试"
        "auth_unavailable" -> "服务暂时不可用，请稍后重试"
        else -> fallback ?: "操作失败，请稍后重试"
    }

    /**
     * Like passwordResetMessage, but it covers captcha codes and has an email-send fallback.
     */
    fun emailSendMessage(code: String, fallback: String?): String = when (code) {
        "invalid_email" -> "请输入有效的邮箱地址"
        "too_many_requests" -> "操作过于频繁，请稍后再试"
        "captcha_failed" -> "人机验证未通过，请重试"
        "captcha_unavailable" -> "人机验证暂时不可用，请稍后重试"
        "captcha_required" -> "请先完成人机验证"
        "captcha_misconfigured" -> "人机验证配置异常，请联系管理员"
        else -> fallback ?: "邮件发送失败，请稍后重试"
    }

    /**
     * Any missing or malformed piece returns Restoring instead of throwing. The catch covers bad
     * Base64, JSON that is not an object, and errors from the claim accessors.
     */
    fun verifySession(session: UserSession): AdSessionState {
        try {
            // A JWT splits on '.' into header, payload and signature. A token with no second part
            // has no payload.
            val payload = session.accessToken.split('.').getOrNull(1) ?: return AdSessionState.Restoring
            val decoded = Base64.getUrlDecoder().decode(payload)
            val claims = json.parseToJsonElement(decoded.decodeToString()).jsonObject
            // A blank or missing "sub" claim is treated the same as an unreadable token.
            val userId = claims["sub"]?.jsonPrimitive?.contentOrNull
                ?.takeIf { it.isNotBlank() }
                ?: return AdSessionState.Restoring
            // The user-id match runs only when the session carries a user. Sessions built by
            // toUserSession have user = null, so they skip it.
            val sessionUserId = session.user?.id
            if (sessionUserId != null && sessionUserId != userId) return AdSessionState.Restoring

            // Numeric claims only; string-typed values are rejected.
            val expiresAtSeconds = claims["exp"]?.jsonPrimitive
                ?.takeUnless { it.isString }
                ?.longOrNull
                ?: return AdSessionState.Restoring
            // "iat" follows the same rule as "exp". For example, "iat": 123 is read as 123
            // seconds, while "iat": "123" returns Restoring.
            val issuedAtSeconds = claims["iat"]?.jsonPrimitive
                ?.takeUnless { it.isString }
                ?.longOrNull
                ?: return AdSessionState.Restoring
            // The token is decoded a second time here so that the VIP fields and their reliability
            // flag come from parseVipStatus.
            val vip = parseVipStatus(session.accessToken)
            return AdSessionState.Session(
                accountId = userId,
                tokenExpiresAt = Instant.ofEpochSecond(expiresAtSeconds),
                tokenIssuedAt = Instant.ofEpochSecond(issuedAtSeconds),
                isPermanent = vip.isPermanent,
                membershipExpiresAt = vip.expiresAt,
                claimsReliable = vip.reliableForMembership,
            )
        } catch (_: Throwable) {
            // Any exception, as well as the early returns above, yields Restoring.
            return AdSessionState.Restoring
        }
    }

    /**
     * Any decoding failure returns the default VipClaims.
     */
    fun parseVipStatus(accessToken: String): VipClaims = try {
        val payload = accessToken.split(".").getOrNull(1) ?: return VipClaims()
        // Rounds the length up to a multiple of 4 with '=' padding. A 10-character payload becomes
        // 12 characters, while a 12-character payload is left unchanged.
        val padded = payload.padEnd((payload.length + 3) / 4 * 4, '=')
        val decoded = Base64.getUrlDecoder().decode(padded)
        val claims = json.parseToJsonElement(decoded.decodeToString()).jsonObject
        // The boolean must be a JSON literal. The string "true" is rejected and leaves isPermanent
        // null.
        val isPermanent = claims["vip_is_permanent"]?.jsonPrimitive
            ?.takeUnless { it.isString }
            ?.booleanOrNull
        val expiresAtText = claims["vip_expires_at"]?.jsonPrimitive?.contentOrNull
        val expiresAt = expiresAtText?.let { IsoTimestampParser.parseOrNull(it) }
        // Membership fields are unreliable when both VIP claims are missing or the expiry can't be parsed.
        val hasMissingVipSignal = isPermanent == null && expiresAt == null
        // Examples: permanent true with a bad expiry is still reliable. A missing or false flag
        // with an unparseable expiry is unreliable. Both claims absent is also unreliable.
        val hasMalformedVipExpiry = isPermanent != true && expiresAtText != null && expiresAt == null
        VipClaims(
            isPermanent = isPermanent == true,
            expiresAt = expiresAt,
            reliableForMembership = !hasMissingVipSignal && !hasMalformedVipExpiry,
        )
    } catch (_: Throwable) {
        VipClaims()
    }

    /**
     * The session carries no user object, so verifySession skips its user-id check for sessions
     * imported this way.
     */
    private fun LegacySessionDto.toUserSession(): UserSession = UserSession(
        accessToken = accessToken,
        refreshToken = refreshToken,
        expiresIn = expiresIn,
        tokenType = tokenType,
        user = null,
    )

    private companion object {
        // Locale.ROOT keeps the output independent of device language. The zone is supplied later
        // by formatLockedUntil.
        val timeFormatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.ROOT)

        // ignoreUnknownKeys lets extra server fields pass without failing the decode in the
        // response parsers or the claim parsers.
        val json = Json {
            ignoreUnknownKeys = true
        }

        // Keys are server reason codes. The table is shared by mapUsernameAvailability and the
        // "username_unavailable" legacy branch.
        val errorMessages = mapOf(
            "empty" to "请输入用户名",
            "whitespace" to "用户名首尾不能有空格",
            "length" to "用户名长度需为 3–20 个字符",
            "charset" to "用户名只能使用字母、数字和下划线",
            "email_like" to "用户名不能包含 @",
            "control_char" to "用户名含有非法字符",
            "invisible" to "用户名含有不可见字符",
            "cjk" to "用户名暂不支持中文，请使用字母、数字",
            "reserved" to "该用户名为系统保留，请换一个",
            "taken" to "该用户名已被占用",
            "reserved_for_legacy" to "该用户名已被老用户预留",
        )
    }
}
