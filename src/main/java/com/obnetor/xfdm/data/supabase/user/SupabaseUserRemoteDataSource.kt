/*
 * Connects the app's user layer to Supabase. It handles Auth sign-up, sign-in and sign-out,
 * PostgREST profile and username lookups, and direct edge-function POSTs for password reset and
 * legacy login. The refresher's session status feeds two cold flows: one turns each status into a
 * UserSessionState by fetching the profile row, and the other reads VIP claims from the access
 * token into a MembershipStatus. Sign-up, both sign-in paths and the legacy session import run
 * inside sessionRefresher.changeSession, and sign-out runs inside its signOut. AuthResponseMapper
 * turns raw bodies and auth errors into domain results.
 */
package com.obnetor.xfdm.data.supabase.user

import com.obnetor.xfdm.core.network.AuthSessionRefresher
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.domain.model.user.MembershipStatus
import com.obnetor.xfdm.domain.model.user.UserSessionErrorKind
import com.obnetor.xfdm.domain.repository.SignInResult
import com.obnetor.xfdm.domain.repository.SignUpResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.gotrue.SessionSource
import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.exception.AuthRestException
import io.github.jan.supabase.gotrue.exception.AuthWeakPasswordException
import io.github.jan.supabase.gotrue.providers.builtin.Email
import io.github.jan.supabase.gotrue.user.UserInfo
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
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
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import app.network.ExceptionClassifier
import app.payment.MembershipSnapshot
import dravovex.AdSessionState
import app.profile.ProfileExamCaptchaToken
import app.session.LoginIdentifier
import app.session.UserProfile
import app.session.UserSessionState
import app.session.UsernameAvailability
import app.session.isVipActive
import com.obnetor.xfdm.domain.repository.MaskedEmailResult
import com.obnetor.xfdm.domain.repository.Outcome
import java.time.Instant
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException

/**
 * client supplies Auth, the project URL and the API key. postgrest serves table and RPC calls.
 * httpClient posts to edge functions directly, outside the Supabase plugins.
 */
class SupabaseUserRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val sessionRefresher: AuthSessionRefresher,
    private val postgrest: Postgrest,
    internal val mapper: AuthResponseMapper,
    private val httpClient: HttpClient,
    private val avatarUrlResolver: AvatarPublicUrlResolver,
) : UserRemoteSource {
    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing. A field that a DTO
     * requires but the response lacks still throws during decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * mapLatest cancels a profile fetch still running for the previous status when a new one
     * arrives, so a slow fetch cannot emit SignedIn after a later sign-out. The flow is cold, so
     * each collector runs its own fetches.
     */
    private val sessionState: Flow<UserSessionState> = sessionRefresher.status.mapLatest { status ->
        when (status) {
            SessionStatus.LoadingFromStorage -> UserSessionState.Loading

            is SessionStatus.Authenticated -> mapAuthenticatedSession(status)

            is SessionStatus.NotAuthenticated -> UserSessionState.SignedOut

            is SessionStatus.NetworkError -> UserSessionState.Error(
                message = "登录状态检查失败，请稍后重试",
                kind = UserSessionErrorKind.Network,
            )
        }
    }

    /**
     * Only a SignedIn state yields a profile; Loading, SignedOut and Error all become null.
     */
    private val currentUser: Flow<UserProfile?> = sessionState.map { state ->
        (state as? UserSessionState.SignedIn)?.profile
    }

    /**
     * This reads client.auth.sessionStatus directly, not sessionRefresher.status. The token decides
     * the session (the mapper's verifySession), so a legacy sign-in without a user still counts, and
     * a session loading from storage is Restoring, not SignedOut.
     */
    private val adSessionState: Flow<AdSessionState> =
        SupabaseUserRemoteDataSourceAdSessionFlow(client.auth.sessionStatus, this)

    /**
     * Instant.now() is read once per status emission, so an expiry that passes while the status
     * stays unchanged is not reflected until the next emission.
     */
    private val membershipStatus: Flow<MembershipStatus?> = sessionRefresher.status.map { status ->
        when (status) {
            is SessionStatus.Authenticated -> resolveMembershipStatus(status)

            is SessionStatus.NotAuthenticated -> MembershipStatus.Unknown

            // Loading and network errors give Unknown rather than NonMember, so a transient state
            // does not read as a lapsed membership.
            SessionStatus.LoadingFromStorage,
            is SessionStatus.NetworkError,
            -> MembershipStatus.Unknown
        }
    }

    /**
     * Unknown counts as false here, the same as NonMember.
     */
    private val isMember: Flow<Boolean> = membershipStatus.map { status ->
        status == MembershipStatus.Member
    }

    override fun observeCurrentUser(): Flow<UserSessionState> {
        return sessionState
    }

    override suspend fun currentMembershipSnapshot(): MembershipSnapshot? {
        // Waits until the stored session has been loaded, so currentSessionOrNull does not return
        // null merely because loading is still in progress.
        client.auth.awaitInitialization()
        val session = client.auth.currentSessionOrNull() ?: return null
        // A session without a user object gives null, even if its token carries VIP claims.
        val userId = session.user?.id ?: return null
        // claimsReliable is passed through unchanged, so callers decide how to treat unreliable
        // claims; resolveMembershipStatus maps them to Unknown.
        val vipStatus = mapper.parseVipStatus(session.accessToken)
        return MembershipSnapshot(
            accountId = userId,
            vipIsPermanent = vipStatus.isPermanent,
            vipExpiresAt = vipStatus.expiresAt,
            claimsReliable = vipStatus.reliableForMembership,
        )
    }

    /**
     * This is the membership boolean, not a signed-in flag: a signed-in user without active VIP
     * claims yields false.
     */
    override fun observeSession(): Flow<Boolean> {
        return isMember
    }

    override suspend fun signUp(
        email: String,
        password: String,
        username: String,
    ): SignUpResult {
        // A taken username returns before any Auth call, so no account is created in that case.
        when (val availability = checkUsernameAvailable(username)) {
            UsernameAvailability.Available -> Unit
            is UsernameAvailability.Unavailable ->
                return SignUpResult.Failure(
                    code = SignUpResult.FailureCode.UsernameTaken,
                    message = availability.message,
                )
        }

        return try {
            // The user returned from changeSession is used only for the duplicate-e-mail check
            // below.
            val user = sessionRefresher.changeSession {
                client.auth.signUpWith(
                    provider = Email,
                    redirectUrl = "xfdm://auth/confirm",
                ) {
                    this.email = email
                    this.password = password
                    data = buildJsonObject {
                        put("username", username)
                    }
                }
            }
            // An empty identity list means the e-mail is already registered.
            if (user?.identities?.isEmpty() == true) {
                return mapper.emailTaken()
            }
            // When e-mail confirmation is required, Supabase creates the user without a session,
            // so a missing current session means the user must confirm first.
            val needsEmailConfirmation = client.auth.currentSessionOrNull() == null
            SignUpResult.Success(
                needsEmailConfirmation = needsEmailConfirmation,
            )
        } catch (error: AuthWeakPasswordException) {
            // Kotlin tries these catch clauses in order, so the weak-password type must stay above
            // the broader auth and REST types. Any other exception, such as a transport failure,
            // propagates out of signUp.
            SignUpResult.Failure(
                code = SignUpResult.FailureCode.WeakPassword,
                message = "密码强度不足，至少 6 位",
                cause = error,
            )
        } catch (error: io.github.jan.supabase.gotrue.exception.AuthRestException) {
            mapper.mapSignUpError(error)
        } catch (error: io.github.jan.supabase.exceptions.RestException) {
            mapper.mapSignUpRestError(error)
        }
    }

    override suspend fun requestPasswordReset(
        email: String,
        captcha: ProfileExamCaptchaToken,
    ): MaskedEmailResult {
        // The project key is always sent. The bearer token is added only when a session exists, so
        // a signed-out user can still request a reset.
        val response = httpClient.post("${client.supabaseHttpUrl}/functions/v1/request-password-reset") {
            contentType(ContentType.Application.Json)
            header("apikey", client.supabaseKey)
            client.auth.currentSessionOrNull()?.accessToken?.let { accessToken ->
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
            setBody(
                json.encodeToString(
                    PasswordResetRequestBody.serializer(),
                    PasswordResetRequestBody(
                        email = email,
                        geetest = GeetestPayloadDtoMapper.toDto(captcha),
                    ),
                ),
            )
        }
        // The body is parsed whatever the HTTP status; strict tells the mapper whether the status
        // was 2xx.
        return mapper.parseOtpSendResponse(
            rawJson = response.bodyAsText(),
            strict = response.status.isSuccess(),
        )
    }

    override fun observeTokens(): Flow<AdSessionState> {
        return adSessionState
    }

    override suspend fun checkUsernameAvailable(username: String): UsernameAvailability {
        // The RPC result's raw JSON is decoded here. Decoding or request failures propagate to the
        // caller, including signUp, which calls this before its try block.
        val result = postgrest.rpc(
            "check_username_available",
            UsernameAvailabilityParams(username),
        )
        return mapper.mapUsernameAvailability(
            json.decodeFromString<UsernameAvailabilityDto>(result.data),
        )
    }

    override suspend fun signOut() {
        // Running the Auth sign-out inside the refresher's signOut lets the refresher act around
        // the session change.
        sessionRefresher.signOut {
            client.auth.signOut()
        }
    }

    override suspend fun uploadAvatar(
        identifier: LoginIdentifier,
        password: String,
    ): SignInResult {
        // Email identifiers go through Supabase Auth directly. Legacy usernames go through the
        // legacy-login edge function and then a session import.
        return when (identifier) {
            is LoginIdentifier.Email -> signInWithEmail(
                email = identifier.value,
                password = password,
            )

            is LoginIdentifier.LegacyUsername -> signInWithLegacyUsername(
                username = identifier.value,
                password = password,
            )
        }
    }

    override suspend fun confirmPasswordReset(
        email: String,
        code: String,
        newPassword: String,
    ): Outcome {
        // Headers follow requestPasswordReset: always the key, plus a bearer token only when
        // signed in.
        val response = httpClient.post("${client.supabaseHttpUrl}/functions/v1/confirm-password-reset") {
            contentType(ContentType.Application.Json)
            header("apikey", client.supabaseKey)
            client.auth.currentSessionOrNull()?.accessToken?.let { accessToken ->
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
            setBody(
                json.encodeToString(
                    PasswordResetConfirmBody.serializer(),
                    PasswordResetConfirmBody(
                        email = email,
                        code = code,
                        password = newPassword,
                    ),
                ),
            )
        }
        // As with the reset request, non-2xx bodies still reach the mapper, with strict set to
        // false.
        return mapper.parsePasswordResetResponse(
            rawJson = response.bodyAsText(),
            strict = response.status.isSuccess(),
        )
    }

    override suspend fun refreshCurrentUser(): UserProfile? {
        client.auth.awaitInitialization()
        // With no stored session the result is null and no profile query runs.
        val status = client.auth.currentSessionOrNull() ?: return null
        val user = status.user
        val accessToken = status.accessToken
        // Unlike the session flow, failures from the fetch are not caught here and reach the
        // caller.
        return fetchCurrentUser(
            userInfo = user,
            accessToken = accessToken,
        )
    }

    override suspend fun watchTokenRefresh() {
        // Keeps the refresher's session status observed for as long as the session flow is
        // collected.
        sessionRefresher.status.collect { }
    }

    override suspend fun currentSessionUserId(): String? {
        client.auth.awaitInitialization()
        return client.auth.currentSessionOrNull()?.user?.id
    }

    override fun observeSettings(): Flow<MembershipStatus?> {
        return membershipStatus
    }

    private fun resolveMembershipStatus(authenticated: SessionStatus.Authenticated): MembershipStatus {
        val vipStatus = mapper.parseVipStatus(authenticated.session.accessToken)
        // Unreliable claims give Unknown before any expiry check, so an untrusted token never
        // yields Member or NonMember.
        if (!vipStatus.reliableForMembership) return MembershipStatus.Unknown
        return if (
            isVipActive(
                vipIsPermanent = vipStatus.isPermanent,
                vipExpiresAt = vipStatus.expiresAt,
                now = Instant.now(),
            )
        ) {
            MembershipStatus.Member
        } else {
            MembershipStatus.NonMember
        }
    }

    private suspend fun fetchCurrentUser(
        userInfo: UserInfo?,
        accessToken: String?,
    ): UserProfile? {
        // The session's user object is used when present. With no token, the current session's
        // user is fetched without rewriting the session. Otherwise the user is fetched with a
        // token that has first passed through validAccessToken.
        val activeUser = when {
            userInfo != null -> userInfo
            accessToken == null -> client.auth.retrieveUserForCurrentSession(updateSession = false)
            else -> client.auth.retrieveUser(sessionRefresher.validAccessToken(accessToken))
        }
        // The select list is PROFILE_COLUMNS, filtered to the row whose id is the user's id.
        val response = postgrest.from("profiles")
            .select(columns = PROFILE_COLUMNS) {
                filter {
                    eq("id", activeUser.id)
                }
            }
        // A user with no profiles row gives null, which mapAuthenticatedSession reports as
        // ProfileUnavailable.
        val profile = json.decodeFromString<List<ProfileDto>>(response.data).firstOrNull() ?: return null
        // The avatar URL is resolved from the avatar reference, stored URL and object path before
        // mapping, and is passed as an override.
        return mapper.toUserProfile(
            dto = profile,
            email = activeUser.email,
            accessToken = accessToken,
            avatarOverride = avatarUrlResolver.resolveAvatarUrl(
                ref = profile.avatar,
                url = profile.avatarUrl,
                path = profile.avatarObjectPath,
            ),
        )
    }

    private suspend fun mapAuthenticatedSession(
        authenticated: SessionStatus.Authenticated,
    ): UserSessionState {
        // The outcome is one of four: a profile gives SignedIn, no row gives ProfileUnavailable,
        // an auth failure gives SignedOut, and other errors give Network or Unknown.
        return try {
            val user = fetchCurrentUser(
                userInfo = authenticated.session.user,
                accessToken = authenticated.session.accessToken,
            ) ?: return UserSessionState.Error(
                message = "用户资料加载失败，请稍后重试",
                kind = UserSessionErrorKind.ProfileUnavailable,
            )
            UserSessionState.SignedIn(profile = user)
        } catch (cancellationException: CancellationException) {
            // Rethrowing keeps mapLatest's cancellation working; catching it below would turn a
            // cancelled fetch into an error state.
            throw cancellationException
        } catch (throwable: Throwable) {
            // An auth failure while loading the profile is treated as signed out, not as an error.
            if (ExceptionClassifier.isAuthFailure(throwable)) {
                UserSessionState.SignedOut
            } else {
                // Network failures carry no causeType; any other failure records the exception's
                // simple class name.
                val networkFailure = ExceptionClassifier.isNetworkError(throwable)
                UserSessionState.Error(
                    message = "用户资料加载失败，请稍后重试",
                    kind = if (networkFailure) {
                        UserSessionErrorKind.Network
                    } else {
                        UserSessionErrorKind.Unknown
                    },
                    causeType = if (networkFailure) {
                        null
                    } else {
                        throwable.javaClass.simpleName
                    },
                )
            }
        }
    }

    private suspend fun signInWithEmail(
        email: String,
        password: String,
    ): SignInResult {
        return try {
            // Only AuthRestException is mapped; other exceptions from the sign-in propagate out of
            // the call.
            sessionRefresher.changeSession {
                client.auth.signInWith(Email) {
                    this.email = email
                    this.password = password
                }
            }
            SignInResult.Success
        } catch (error: io.github.jan.supabase.gotrue.exception.AuthRestException) {
            mapper.mapSignInError(error)
        }
    }

    private suspend fun signInWithLegacyUsername(
        username: String,
        password: String,
    ): SignInResult {
        // No Authorization header is sent, only the project key.
        val response = httpClient.post("${client.supabaseHttpUrl}/functions/v1/legacy-login") {
            contentType(ContentType.Application.Json)
            header("apikey", client.supabaseKey)
            setBody(
                json.encodeToString(
                    LegacyLoginRequestDto.serializer(),
                    LegacyLoginRequestDto(
                        username = username,
                        password = password,
                    ),
                ),
            )
        }
        // The body is decoded whatever the HTTP status. A body that does not match
        // LegacyLoginResponseDto throws from decodeFromString rather than returning a Failure.
        return when (
            val importResult = mapper.mapLegacyLoginResponse(
                json.decodeFromString<LegacyLoginResponseDto>(response.bodyAsText()),
            )
        ) {
            is SessionImportResult.ImportSession -> {
                // The session returned by the edge function is imported as External inside
                // changeSession, the same wrapper used by e-mail sign-in.
                sessionRefresher.changeSession {
                    client.auth.importSession(importResult.session, source = SessionSource.External)
                }
                SignInResult.Success
            }

            is SessionImportResult.Failure -> SignInResult.Failure(
                message = importResult.message,
                code = importResult.code,
                remoteCode = importResult.remoteCode,
            )
        }
    }

    private companion object {
        /**
         * These columns must cover every ProfileDto field that has no default, or decoding the
         * profile row will throw. Extra columns are ignored.
         */
        val PROFILE_COLUMNS = Columns.list(
            "id",
            "username",
            "display_name",
            "avatar",
            "avatar_url",
            "avatar_object_path",
            "needs_email_setup",
            "email_verified_at",
            "username_changed_at",
            "needs_username_change",
        )
    }
}
